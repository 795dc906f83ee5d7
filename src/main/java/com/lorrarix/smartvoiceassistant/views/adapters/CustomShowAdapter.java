/*
 * Shows a plain list of strings in single-text rows, tinting the text white in dark theme and
 * grey_light otherwise. Rows are recycled through a view holder kept in each row's tag.
 */
package com.lorrarix.smartvoiceassistant.views.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.R;

import java.util.List;

public class CustomShowAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Snapshot of the list taken in the constructor; getView reads its text from this array, not
     * from the adapter's own list.
     */
    private String[] items;

    public CustomShowAdapter(Context context, List<String> objects) {
        super(context, R.layout.row_show, objects);
        this.context = context;
        items = new String[objects.size()];
        items = objects.toArray(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShowViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.row_show, parent, false);
            holder = new ShowViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.row_show_text);

            // Text color is set only when a row is first inflated, so recycled rows keep the color
            // picked at that time.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("pref_key_theme_dark", false)) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.grey_light));
            }
            convertView.setTag(holder);
        } else {
            holder = (ShowViewHolder) convertView.getTag();
        }
        holder.textView.setText(items[position]);

        return convertView;
    }

    /**
     * Held in the row's tag so a recycled row skips findViewById.
     */
    private static class ShowViewHolder {
        TextView textView;
    }
}
