/*
 * Base fragment for one voice-action category: it shows the category's keywords in a RecyclerView,
 * and each subclass supplies the keyword list, the adapter and optional setup and refresh hooks.
 * onCreateView inflates a light or dark layout, then calls buildActionKeywordList, init,
 * refreshAction(false) and refreshRecyclerView in that order. ActionsHandler gets row clicks from
 * the adapter. A normal click opens ActivityCommandSettings for a result, and onActivityResult
 * rewrites that key's database rows on a background task before refreshing the list. A long click
 * asks for confirmation and then changes the rows on the UI thread.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityCommandSettings;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.List;

public abstract class AbstractFragmentActions extends Fragment {
    /**
     * Set in onAttach and used for resources, dialogs and database access everywhere below, so it
     * is null until the fragment is attached.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private List<ObjectActionKeyword> actionKeywords;
    private CustomRecyclerViewActionsAdapter adapter;
    private ActionsHandler actionsHandler;

    /**
     * Called once per onCreateView, before init. The returned list instance is kept and passed to
     * every adapter built later.
     */
    protected abstract List<ObjectActionKeyword> buildActionKeywordList();
    /**
     * Called on the first refresh and on every full refresh, with the handler so adapter rows can
     * route their clicks back here.
     */
    protected abstract CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> list, ActionsHandler actionsHandler);


    /**
     * Runs after the RecyclerView, handler and keyword list exist but before the first
     * refreshAction, so a subclass can prepare state that its refresh relies on.
     */
    protected void init(ViewGroup v) {}
    /**
     * Called with false from onCreateView and with true from ActionsHandler.onRefreshClick; the
     * base does nothing.
     */
    protected void refreshAction(boolean force) {}




    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        activity = a;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v;

        // The same preference key picks the theme in FragmentActions; a missing value means the
        // light layout.
        boolean nightVision = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_theme_dark", false);
        if(nightVision) {
            // Inflated with a null root, so the view is not attached here and the fragment manager
            // adds it to the container.
            v = (ViewGroup) inflater.inflate(R.layout.dark_fragment_recycle_view_list, null);
        }else{
            v = (ViewGroup) inflater.inflate(R.layout.fragment_recycle_view_list, null);
        }
        // With no container there is nowhere to show a view, so null is returned and none of the
        // list fields or hooks are set up.
        if (container != null) {
            recyclerView = (RecyclerView) v.findViewById(R.id.fragment_recycle_view_list_recycle_view);
            layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            actionsHandler = new ActionsHandler(this);
            actionKeywords = buildActionKeywordList();
            init(v);
            // Subclass refreshes may finish later on a background thread, so the adapter built on
            // the next line can start with incomplete data until the refresh rebuilds it.
            refreshAction(false);
            refreshRecyclerView(false);
        } else {
            v = null;
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored. The request code is not checked,
        // so any result delivered to this fragment with data and RESULT_OK is saved.
        if (data != null && resultCode == Activity.RESULT_OK) {
            // save sentence from result
            saveActionResult(data, data.getStringExtra("key"), (ActivityCommandSettings.Type) data.getSerializableExtra("type"), data.getStringArrayListExtra("sentenceList"));
        }
    }

    /**
     * Replaces every stored row for one key with one row per sentence, deleting first and then
     * adding. An empty sentence list therefore just clears the key.
     */
    private void saveActionResult(final Intent data, final String key, final ActivityCommandSettings.Type type, final List<String> sentences){
        // Not cancelable, so the user cannot touch the list while rows are being deleted and
        // re-added.
        final ProgressDialog progressDialog = new ProgressDialog(this.activity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(this.activity.getResources().getString(R.string.fragment_dialog_saving_title));
        progressDialog.setMessage(this.activity.getResources().getString(R.string.fragment_dialog_saving_text));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Orientation is locked so a rotation does not recreate the activity while the
                // dialog and task refer to it; onPostExecute unlocks it.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                // Showing a dialog for an activity that is finishing can fail, so the dialog is
                // only shown while the activity is alive.
                if (!activity.isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // A new handler is opened on the worker thread and closed before returning, so no
                // database connection is shared with the UI thread.
                DbHandler dbHandler = new DbHandler(AbstractFragmentActions.this.activity);
                switch (type) {
                    case COMMAND:
                        dbHandler.deleteCommand(key);
                        // put all selected sentences
                        for (String sentence : sentences) {
                            dbHandler.addCommand(new ObjectCommand(key, sentence));
                        }
                        break;
                    case CONTACT:
                        // Contacts are keyed by number here, as in the long-click clear.
                        dbHandler.deleteContactNo(key);
                        // put all contact sentences
                        for (String sentence : sentences) {
                            // Every added row carries the name from the result's contactName extra
                            // and the same number as its key.
                            dbHandler.addContact(new ObjectContact(data.getStringExtra("contactName"), key, sentence));
                        }
                        break;
                    case APP:
                        dbHandler.deleteApp(key);
                        // put all application sentences
                        for (String sentence : sentences) {
                            dbHandler.addApp(new ObjectApplication(key, sentence, data.getStringExtra("appName"), null));
                        }
                        break;
                    default:
                        break;
                }
                dbHandler.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the fragment or activity has gone by now, the exception is logged instead of
                // crashing. A failure in the refresh also skips the dismiss and the orientation
                // unlock.
                try {
                    refreshRecyclerView(false);
                    progressDialog.dismiss();
                    AbstractFragmentActions.this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } catch (Exception e) {
                    Log.e("AbstractFragmentActions", "", e);
                }
            }
        }.execute();
    }

    // if do full refresh then rebuild adapter
    protected void refreshRecyclerView(boolean fullRefresh) {
        // A notify alone leaves the adapter holding the lists it was built with. A subclass that
        // swaps in a new list object, as FragmentActionsApp does, must pass true.
        if (fullRefresh) adapter = null;
        if (adapter == null) {
            adapter = buildNewAdapter(actionKeywords, actionsHandler);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    protected Activity getAttachedActivity() {
        return activity;
    }

    /**
     * Static nested class holding an explicit fragment reference. Being nested, it can read the
     * fragment's private activity field directly.
     */
    public static class ActionsHandler {
        private AbstractFragmentActions fragment;

        public ActionsHandler(AbstractFragmentActions fragment) {
            this.fragment = fragment;
        }

        /**
         * Opens the editor with the command as key and type COMMAND under request code 20. The
         * edited sentences come back through onActivityResult.
         */
        public void onActionClick(final ObjectActionKeyword obj, final int position) {
            Intent i = new Intent(fragment.activity, ActivityCommandSettings.class);
            i.putExtra("key", obj.getCommand());
            i.putExtra("type", ActivityCommandSettings.Type.COMMAND);
            fragment.startActivityForResult(i, 20);
        }

        /**
         * A null item is ignored. The delete runs only on the confirm button and happens
         * synchronously on the UI thread.
         */
        public void onActionLongClick(final ObjectActionKeyword obj, final int position) {
            if (obj != null) {
                showClearConfirm(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DbHandler dbHandler = new DbHandler(fragment.getAttachedActivity());
                        dbHandler.deleteCommand(obj.getCommand());
                        dbHandler.close();
                        fragment.refreshRecyclerView(false);
                    }
                });
            }
        }

        /**
         * The number is the key, which matches the CONTACT branch of saveActionResult, where rows
         * are deleted by number.
         */
        public void onContactClick(final ObjectContact obj, final int position) {
            Intent i = new Intent(fragment.activity, ActivityCommandSettings.class);
            i.putExtra("key", obj.getNumber());
            i.putExtra("contactName", obj.getName());
            i.putExtra("type", ActivityCommandSettings.Type.CONTACT);
            fragment.startActivityForResult(i, 20);
        }

        public void onContactLongClick(final ObjectContact obj, final int position) {
            if (obj != null) {
                showClearConfirm(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DbHandler dbHandler = new DbHandler(fragment.getAttachedActivity());
                        dbHandler.deleteContactNo(obj.getNumber());
                        // The contact is deleted by number, then the same object is added back with
                        // its sentence replaced by this fixed value.
                        obj.setSentence("####");
                        // The object is changed in place, so the item the adapter holds shows the
                        // new sentence after the notify.
                        dbHandler.addContact(obj);
                        dbHandler.close();
                        fragment.refreshRecyclerView(false);
                    }
                });
            }
        }

        public void onAppClick(final ObjectApplication obj, final int position) {
            Intent i = new Intent(fragment.activity, ActivityCommandSettings.class);
            // The package name is the key, the same value loadInstalledApps stores as the link.
            i.putExtra("key", obj.getLink());
            i.putExtra("appName", obj.getName());
            i.putExtra("type", ActivityCommandSettings.Type.APP);
            fragment.startActivityForResult(i, 20);
        }

        public void onAppLongClick(final ObjectApplication obj, final int position) {
            if (obj != null) {
                showClearConfirm(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DbHandler dbHandler = new DbHandler(fragment.getAttachedActivity());
                        dbHandler.deleteApp(obj.getLink());
                        // As with contacts, one row for the app is written back with the
                        // placeholder sentence instead of being removed. The shown object is
                        // updated in place.
                        obj.setSentence("####");
                        dbHandler.addApp(obj);
                        dbHandler.close();
                        fragment.refreshRecyclerView(false);
                    }
                });
            }
        }

        public void onRefreshClick() {
            // Passes true to request a forced reload; FragmentActionsApp uses it to rescan
            // installed apps.
            fragment.refreshAction(true);
        }

        public void onPremiumClick() {
            // full version AD
            ApplicationSVA.getAlertDialogBuilder(fragment.getAttachedActivity())
                    .setTitle(R.string.dialog_pro_title)
                    .setMessage(R.string.dialog_pro_command_msg)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.dialog_pro_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // If no activity handles the store URI, a toast is shown instead;
                                // the dialog closes in both cases.
                                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorrarix.smartvoiceassistant.pro")));
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(fragment.getAttachedActivity(), "Google play not installed?", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

        /**
         * The negative button has no listener, so choosing it only closes the dialog and nothing
         * is deleted.
         */
        private void showClearConfirm(DialogInterface.OnClickListener positiveYes) {
            ApplicationSVA.getAlertDialogBuilder(fragment.getAttachedActivity())
                    .setTitle(R.string.dialog_clear_command_title)
                    .setMessage(R.string.dialog_clear_command_msg)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, positiveYes)
                    .show();
        }
    }
}
