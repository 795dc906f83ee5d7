/*
 * Lists the spoken sentences of one command as rows, with the row layout chosen by the dark-theme
 * preference. A long press asks for confirmation, and a yes removes the sentence from the list
 * shared with ActivityCommandSettings and asks that activity to refresh. The adapter edits the
 * caller's list object in place.
 */
package com.lorrarix.smartvoiceassistant.views.adapters;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityCommandSettings;

import java.util.List;

public class CustomRecyclerViewCommandsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Same list object the activity passed in, so removals made here are seen by the activity.
     */
    private List<String> commands;
    private ActivityCommandSettings activity;

    public CustomRecyclerViewCommandsAdapter(ActivityCommandSettings activity, List<String> commands) {
        this.activity = activity;
        this.commands = commands;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
        View view;

        if (prefs.getBoolean("pref_key_theme_dark", false)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_row_command_settings, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_command_settings, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder itemHolder = (ViewHolder) holder;
        itemHolder.commandTV.setText(commands.get(position));

        // A new listener is set on every bind, capturing that bind's position for the removal
        // below.
        itemHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ApplicationSVA.getAlertDialogBuilder(activity)
                        .setTitle(R.string.dialog_clear_sentence_title)
                        .setMessage(R.string.dialog_clear_sentence_msg)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the entry at the position captured at bind time, then
                                // leaves the redraw to the activity; the adapter itself sends no
                                // notify call.
                                commands.remove(position);
                                activity.refreshView();
                            }
                        })
                        .show();
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return commands.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView commandTV;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            commandTV = (TextView) view.findViewById(R.id.row_command_text_view);
        }
    }
}
