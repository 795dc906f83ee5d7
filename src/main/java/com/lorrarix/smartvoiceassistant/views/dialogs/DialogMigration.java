/*
 * Moves saved data from the older action and contact tables into the tables handled by DbHandler,
 * then marks the move as done. onCreate reads the runService extra and calls needsMigration. When
 * a move is needed, migrate runs migrateActions and then migrateContacts on an AsyncTask behind a
 * spinner, and finishMigration then starts either the service or a fresh main activity. Both paths
 * end in saveStatus, which stores the db_migrated flag and finishes this activity.
 */
package com.lorrarix.smartvoiceassistant.views.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectAction;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.CacheStorage;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.service.database.DbHandlerAction;
import com.lorrarix.smartvoiceassistant.service.database.DbHandlerContact;
import com.lorrarix.smartvoiceassistant.service.database.DrawableCacheBuilder;
import com.lorrarix.smartvoiceassistant.service.database.DrawableCacheConverter;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogMigration extends Activity {
    /**
     * Read from the intent extras only on a fresh start; after the activity is recreated it stays
     * false.
     */
    private boolean runService;
    private CacheStorage<Drawable> iconCache;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        activity = this;

        DrawableCacheConverter drawableCacheConverter = new DrawableCacheConverter(this);
        DrawableCacheBuilder drawableCacheBuilder = new DrawableCacheBuilder(this);
        iconCache = new CacheStorage<Drawable>(this, "AppIconCache", drawableCacheBuilder, drawableCacheConverter);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                this.runService= extras.getBoolean("runService", false);
            }
        }

        // When no migration is needed, the flag is still stored, so this check is not repeated,
        // and a start asked for the service is broadcast as finishMigration does.
        if (needsMigration()) {
            migrate();
        } else {
            if (runService) {
                activity.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.startservice"));
            }
            saveStatus();
        }
    }

    /**
     * Sets db_migrated to true with a synchronous commit and closes the activity; each path out of
     * onCreate calls it once.
     */
    public void saveStatus() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("db_migrated", true);
        editor.commit();
        activity.finish();
    }

    public void migrate() {
        final ProgressDialog progressDialog = ApplicationSVA.getProgressDialog(activity);
        // Back press and outside touches cannot cancel it, so the spinner stays until
        // finishMigration dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getResources().getString(R.string.fragment_dialog_loading_title));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                migrateActions();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                finishMigration(result);
            }

            protected void onPreExecute() {
                // Locking orientation keeps a rotation from recreating the activity while the
                // background task runs.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                progressDialog.show();
                Log.d("DialogMigration", "refreshContacts dialog start");
            }

            void finishMigration(Void result) {
                // Dismissal errors are logged and ignored, so the service start or main restart
                // and the status save still happen.
                try {
                    progressDialog
                            .dismiss();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    Log.d("DialogMigration", "refreshContacts dialog dismiss");
                } catch (Exception e) {
                    Log.d("DialogMigration", "refreshContacts dialog load, on post");
                }
                if (runService) {
                    activity.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.startservice"));
                } else {
                    ActivityMain.close();
                    activity.startActivity(new Intent(activity, ActivityMain.class));
                }

                saveStatus();
            }

        }.execute();
    }

    private boolean needsMigration() {
        DbHandler dbHandler = new DbHandler(activity);
        DbHandlerAction dbHandlerAction = new DbHandlerAction(activity);
        try {
            // A move is needed only when the new command table is empty and the old action table
            // still has rows. For example, 0 commands with 5 actions gives true, while any
            // existing command, or no actions at all, gives false.
            if (dbHandler.getAllCommandsByName().isEmpty() && !dbHandlerAction.getAllActions().isEmpty()) {
                return true;
            } else {
                return false;
            }
        } finally {
            dbHandler.close();
            dbHandlerAction.close();
        }
    }

    private void migrateActions() {
        DbHandlerAction dbHandlerAction = new DbHandlerAction(activity);
        List<ObjectAction> allActions = dbHandlerAction.getAllActions();
        // Old actions are read into memory before the table is deleted, so the loop below works
        // from that list.
        dbHandlerAction.deleteActions();
        dbHandlerAction.close();

        DbHandler dbHandler = new DbHandler(activity);
        // Commands and apps are wiped first, so the new tables hold only rows built from the
        // actions read above.
        dbHandler.deleteCommands();
        dbHandler.deleteApps();


        for (ObjectAction action : allActions) {
            String command = action.getCommand();
            String commandS = action.getCommandS().toLowerCase();
            if (command.equals("app")) {
                // add app object for later, to support icons
                String what = action.getWhat();
                String whatS = action.getWhatS().toLowerCase();
                // An app row is added once per package and lowercased-name pair; later actions
                // with the same pair find it and skip the package lookup.
                ObjectApplication app = dbHandler.getApp(what, whatS);
                if (app == null) {
                    try {
                        ApplicationInfo item = activity.getPackageManager().getApplicationInfo(what, 0);
                        Map<String, Object> requiredData = new HashMap<String, Object>();
                        requiredData.put("appInfo", item);
                        dbHandler.addApp(new ObjectApplication(what, whatS,
                                item.loadLabel(activity.getPackageManager()).toString(), iconCache
                                .get(what, requiredData)));
                    } catch (Exception e) {
                        Log.w("DialogMigration", "Cannot add app object to database", e);
                    }
                }
            }

            // A command is added only when getCommand finds none for this pair. For example, "Open
            // Mail" and "open mail" under the same type both lowercase to one pair and give one
            // row.
            ObjectCommand objectCommand = dbHandler.getCommand(command, commandS);
            if (objectCommand == null) {
                dbHandler.addCommand(new ObjectCommand(command, commandS));
            }
        }

        dbHandler.close();

        migrateContacts();
    }

    private void migrateContacts() {
        DbHandlerContact dbHandlerContact = new DbHandlerContact(activity);
        // Contacts are read and that handler closed before the new contact table is cleared and
        // refilled, with each sentence lowercased.
        List<ObjectContact> allContacts = dbHandlerContact.getAllContactsByName();
        dbHandlerContact.close();

        DbHandler dbHandler = new DbHandler(activity);
        dbHandler.deleteContacts();

        for (ObjectContact contact : allContacts) {
            dbHandler.addContact(new ObjectContact(contact.getName(), contact.getNumber(), contact.getSentence().toLowerCase()));
        }
        dbHandler.close();
    }
}
