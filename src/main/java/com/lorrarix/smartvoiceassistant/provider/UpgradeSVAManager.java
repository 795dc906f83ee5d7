/*
 * Copies user data from other SVA installations into this app's local tables through content
 * providers. showImportDialog asks the user; on confirmation an AsyncTask runs five imports in
 * order on a background thread: legacy contacts, legacy actions, then commands, contacts and apps
 * from the database provider. Each import queries a provider URI, returns NOT_INSTALLED when the
 * resolver gives no cursor, and otherwise replaces the matching local table with the rows read.
 * showResult then folds the five codes into one and shows a toast.
 */
package com.lorrarix.smartvoiceassistant.provider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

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
import com.lorrarix.smartvoiceassistant.util.CommonUtils;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogMigration;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to manage the import of SQlite TABLES
 */
public class UpgradeSVAManager {

    /**
     * Used as context for dialogs, resolver queries and database handlers, and to start
     * DialogMigration; held for the life of this manager and its import task.
     */
    private Activity activity;

    public UpgradeSVAManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks the user whether to import commands, contacts, apps and actions
     * from the content providers of another SVA installation.
     */
    public void showImportDialog() {

        // Both buttons dismiss the dialog first. Declining goes straight to DialogMigration;
        // accepting runs the import, and DialogMigration opens only if the folded result is
        // SUCCESS.
        ApplicationSVA.getAlertDialogBuilder(activity)
                .setTitle(R.string.dialog_import_title)
                .setMessage(R.string.dialog_import_msg)
                .setIcon(R.drawable.ic_launcher)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(activity, DialogMigration.class));
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A plain ProgressDialog rather than the themed one from ApplicationSVA;
                        // it cannot be cancelled by back or an outside touch, so it stays up until
                        // showResult dismisses it.
                        final ProgressDialog importProgressDialog = new ProgressDialog(activity);
                        importProgressDialog.setCancelable(false);
                        importProgressDialog.setCanceledOnTouchOutside(false);
                        importProgressDialog.setTitle(activity.getResources().getString(R.string.fragment_dialog_loading_title));
                        importProgressDialog.setIndeterminate(false);
                        importProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        new AsyncTask<Void, Void, Void>(){
                            // Task fields written in doInBackground and read in onPostExecute;
                            // AsyncTask runs those in that order, so showResult sees all five
                            // values.
                            ImportErrorCode legacyContactsResult;
                            ImportErrorCode legacyActionsResult;
                            ImportErrorCode commandsResult;
                            ImportErrorCode contactsResult;
                            ImportErrorCode appsResult;
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Imports run one after another and each clears and rewrites its
                                // own local table, so a later failure does not undo an earlier
                                // import.
                                legacyContactsResult = importLegacyContacts();
                                legacyActionsResult = importLegacyActions();
                                commandsResult = importCommands();
                                contactsResult = importContacts();
                                appsResult = importApps();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // onPostExecute receives the null returned by doInBackground;
                                // showResult ignores that argument and reads the fields instead.
                                showResult(aVoid);
                            }

                            @Override
                            protected void onPreExecute() {
                                // Locks the current orientation while importing so a rotation does
                                // not recreate the activity under the open dialog; showResult sets
                                // it back to UNSPECIFIED.
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                                importProgressDialog.show();
                            }

                            protected void showResult(Void aVoid) {
                                try {
                                    importProgressDialog.dismiss();
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    // Stays UNKNOWN when no branch below matches.
                                    ImportErrorCode result = ImportErrorCode.UNKNOWN;

                                    // If any database import found no provider, the result comes
                                    // from the two legacy imports alone; otherwise it is EMPTY or
                                    // SUCCESS only when all three database imports agree. Example:
                                    // commands NOT_INSTALLED with legacy contacts SUCCESS and
                                    // legacy actions EMPTY matches no inner branch, so result
                                    // stays UNKNOWN and only a warning is logged. Likewise
                                    // commands and contacts SUCCESS with apps EMPTY stays UNKNOWN.
                                    if(commandsResult == ImportErrorCode.NOT_INSTALLED || contactsResult == ImportErrorCode.NOT_INSTALLED || appsResult == ImportErrorCode.NOT_INSTALLED){
                                        // One missing legacy provider is enough to report
                                        // NOT_INSTALLED, even if the other legacy import
                                        // succeeded.
                                        if(legacyContactsResult==ImportErrorCode.NOT_INSTALLED || legacyActionsResult==ImportErrorCode.NOT_INSTALLED){
                                            result = ImportErrorCode.NOT_INSTALLED;
                                        } else if(legacyContactsResult==ImportErrorCode.EMPTY && legacyActionsResult==ImportErrorCode.EMPTY){
                                            result = ImportErrorCode.EMPTY;
                                        } else if(legacyContactsResult==ImportErrorCode.SUCCESS && legacyActionsResult==ImportErrorCode.SUCCESS){
                                            result = ImportErrorCode.SUCCESS;
                                        }
                                    }else if(commandsResult == ImportErrorCode.EMPTY && contactsResult == ImportErrorCode.EMPTY && appsResult == ImportErrorCode.EMPTY){
                                        result = ImportErrorCode.EMPTY;
                                    }else if(commandsResult == ImportErrorCode.SUCCESS && contactsResult == ImportErrorCode.SUCCESS && appsResult == ImportErrorCode.SUCCESS) {
                                        result = ImportErrorCode.SUCCESS;
                                    }

                                    switch (result) {
                                        case NOT_INSTALLED:
                                            Toast.makeText(activity, R.string.dialog_toast_import_not_installed_msg, Toast.LENGTH_SHORT).show();
                                            break;
                                        case EMPTY:
                                            Toast.makeText(activity, R.string.dialog_toast_import_no_actions_msg, Toast.LENGTH_SHORT).show();
                                            break;
                                        case SUCCESS:
                                            Toast.makeText(activity, R.string.dialog_toast_import_success_msg, Toast.LENGTH_SHORT).show();
                                            // DialogMigration is opened only here; EMPTY and
                                            // NOT_INSTALLED only show their toast.
                                            activity.startActivity(new Intent(activity, DialogMigration.class));
                                            break;
                                        case UNKNOWN:
                                            Log.w("UpgradeSVAManager","unknown state");
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Any exception while dismissing the dialog or showing the
                                    // result is logged and swallowed.
                                    Log.e("UpgradeSVAManager", "import data unsuccessfull",e);
                                }

                            }
                        }.execute();
                    }
                })
                .show();
    }

    //error codes for importing
    private enum ImportErrorCode{
        /**
         * Besides an empty source, EMPTY is also what every import returns when it throws, so a
         * failed read is reported as empty.
         */
        EMPTY,
        NOT_INSTALLED,
        SUCCESS,
        UNKNOWN,
        ERROR;
    }

    /***
     * Performs import of legacy SVA Contact database
     * @return result of performed import
     */
    private ImportErrorCode importLegacyContacts() {
        // Reads every row from the legacy contacts provider, then deletes all local contacts and
        // adds the rows read. Deletion comes after reading, so an exception while reading leaves
        // local contacts untouched, while a cursor with zero rows still clears them and returns
        // EMPTY.
        ImportErrorCode importErrorCode;
        try {
            Cursor c = activity.getContentResolver().query(Uri.parse("content://com.lorrarix.smartvoiceassistant.provider.SVAContactsContentProvider" + "/contacts_table"), null, null, null, null);
            if (c != null) {
                List<ObjectContact> contacts = new ArrayList<>();
                if (c.moveToFirst()) {
                    do {
                        // Column 0 is parsed as an int id, so a non-numeric or null value throws
                        // and the whole import returns EMPTY; columns 1 to 3 go to ObjectContact
                        // in order.
                        ObjectContact contact = new ObjectContact(Integer.parseInt(c.getString(0)), c.getString(1), c.getString(2), c.getString(3));
                        contacts.add(contact);
                        Log.d("UpgradeSVAManager", "name: " + contact.getName() + ", key: " + contact.getSentence());
                    } while (c.moveToNext());
                }
                c.close();

                //save all contacts from legacy db in our database
                DbHandlerContact dbContacts = new DbHandlerContact(activity);
                dbContacts.deleteContacts();
                for (ObjectContact contact : contacts) {
                    dbContacts.addContact(contact);
                }
                dbContacts.close();

                if(contacts.isEmpty()){
                    importErrorCode = ImportErrorCode.EMPTY;
                }else{
                    importErrorCode = ImportErrorCode.SUCCESS;
                }
            } else {
                importErrorCode = ImportErrorCode.NOT_INSTALLED;
            }
        }catch (Exception e){
            Log.d("UpgradeSVAManager", "Error occured while populate contact db",e);
            importErrorCode = ImportErrorCode.EMPTY;
        }
        return importErrorCode;
    }

    /**
     * Performs import of legacy SVA Actions database
     * @return result of performed import
     */
    private ImportErrorCode importLegacyActions() {
        ImportErrorCode importErrorCode;
        try {
            // Same flow as importLegacyContacts for the legacy action_table: each ObjectAction
            // takes column 0 as an int id and columns 1 to 4 as strings, and the local actions
            // table is replaced.
            Cursor c = activity.getContentResolver().query(Uri.parse("content://com.lorrarix.smartvoiceassistant.provider.SVAActionsContentProvider" + "/action_table"), null, null, null, null);
            if (c != null) {
                List<ObjectAction> actions = new ArrayList<>();
                if (c.moveToFirst()) {
                    do {
                        ObjectAction action = new ObjectAction(Integer.parseInt(c.getString(0)), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
                        actions.add(action);
                        Log.d("UpgradeSVAManager", "command: " + action.getCommand() + ", sentence: " + action.getCommandS());
                    } while (c.moveToNext());
                }
                c.close();
                //populate app's actions database
                DbHandlerAction dbActions = new DbHandlerAction(activity);
                // Existing actions are removed even when the cursor held no rows.
                dbActions.deleteActions();
                for (ObjectAction action : actions) {
                    dbActions.addAction(action);
                }
                dbActions.close();
                if(actions.isEmpty()){
                    importErrorCode = ImportErrorCode.EMPTY;
                }else{
                    importErrorCode = ImportErrorCode.SUCCESS;
                }
            } else {
                importErrorCode = ImportErrorCode.NOT_INSTALLED;
            }
        }catch (Exception e){
            Log.d("UpgradeSVAManager", "Error occured while populate action db",e);
            importErrorCode = ImportErrorCode.EMPTY;
        }
        return importErrorCode;
    }

    //generic function to import from contentProvider table
    private <T> ImportErrorCode importFromProvider(String uri, CommonUtils.ListBuildingCursorIterator<T> iterator, CommonUtils.Consumer<List<T>> importFunction){
        // Shared flow for the three database tables: query the URI with no projection, selection
        // or sort, let the iterator build a list from the cursor, hand the list to importFunction,
        // then classify by list size. A null cursor gives NOT_INSTALLED; any exception, from the
        // query, the iterator or the save step, gives EMPTY.
        ImportErrorCode importErrorCode;
        try {
            Cursor c = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null);
            if (c != null) {
                CommonUtils.iterateCursor(c,iterator);
                // The iterator accumulates the built items; the list goes to importFunction even
                // when empty, so an empty provider table still clears the local table.
                List<T> list = iterator.getList();

                //populate from list
                importFunction.consume(list);

                // The code depends only on the list size, not on how many rows were actually
                // saved.
                if(list.isEmpty()){
                    importErrorCode = ImportErrorCode.EMPTY;
                }else{
                    Log.d("UpgradeSVAManager", "import db:, size list "+list.size());
                    importErrorCode = ImportErrorCode.SUCCESS;
                }
            } else {
                importErrorCode = ImportErrorCode.NOT_INSTALLED;
            }
        }catch (Exception e){
            Log.d("UpgradeSVAManager", "Error occured while importFromDb",e);
            importErrorCode = ImportErrorCode.EMPTY;
        }
        return importErrorCode;
    }

    //import app table
    private ImportErrorCode importApps(){
        // Icons are not read from the provider rows; each is looked up by app link in a drawable
        // cache named AppIconCache, built with this builder and converter.
        DrawableCacheConverter converter = new DrawableCacheConverter(activity);
        DrawableCacheBuilder builder = new DrawableCacheBuilder(activity);
        final CacheStorage<Drawable> iconCache = new CacheStorage<>(activity, "AppIconCache",builder,converter);

        // read database from table
        return importFromProvider("content://com.lorrarix.smartvoiceassistant.provider.SVADatabaseContentProvider/apps_table", new CommonUtils.ListBuildingCursorIterator<ObjectApplication>(){
            @Override
            public ObjectApplication build(Cursor cursor) {
                return toApplication(cursor);
            }

            public ObjectApplication toApplication(Cursor cursor){
                // A row whose fields or icon cannot be read comes back as null from
                // getAppFromCursor rather than ending the iteration.
                return ObjectApplication.getAppFromCursor(cursor,iconCache);
            }

        },new CommonUtils.Consumer<List<ObjectApplication>>(){

            @Override
            public void consume(List<ObjectApplication> list) {
                saveApps(list);
            }

            public void saveApps(List<ObjectApplication> objectApplicationList){
                DbHandler dbHandlerApps = new DbHandler(activity);
                // Clears every stored app before inserting the imported list, so local apps are
                // replaced rather than merged.
                dbHandlerApps.deleteApps();
                for (ObjectApplication app : objectApplicationList) {
                    dbHandlerApps.addApp(app);
                }
                dbHandlerApps.close();
            }
        });
    }

    //import contact table
    private ImportErrorCode importContacts(){
        // read database from table
        return importFromProvider("content://com.lorrarix.smartvoiceassistant.provider.SVADatabaseContentProvider/contacts_table", new CommonUtils.ListBuildingCursorIterator<ObjectContact>(){
            @Override
            public ObjectContact build(Cursor cursor) {
                return toContact(cursor);
            }

            public ObjectContact toContact(Cursor cursor){
                // Row conversion is delegated to ObjectContact.getContactFromCursor; saving uses
                // the same delete-then-add pattern on DbHandler, not the legacy DbHandlerContact.
                return ObjectContact.getContactFromCursor(cursor);
            }

        },new CommonUtils.Consumer<List<ObjectContact>>(){

            @Override
            public void consume(List<ObjectContact> list) {
                saveContacts(list);
            }

            public void saveContacts(List<ObjectContact> objectContactList){
                DbHandler dbHandlerContacts = new DbHandler(activity);
                dbHandlerContacts.deleteContacts();
                for (ObjectContact contact : objectContactList) {
                    dbHandlerContacts.addContact(contact);
                }
                dbHandlerContacts.close();
            }
        });
    }

    //import command table
    private ImportErrorCode importCommands(){
        // read database from table
        return importFromProvider("content://com.lorrarix.smartvoiceassistant.provider.SVADatabaseContentProvider/commands_table", new CommonUtils.ListBuildingCursorIterator<ObjectCommand>(){
            @Override
            public ObjectCommand build(Cursor cursor) {
                return toCommand(cursor);
            }

            public ObjectCommand toCommand(Cursor cursor){
                // Builds each command from columns 1 and 2 of the row; an unreadable row becomes a
                // null entry instead of stopping the import.
                return ObjectCommand.getCommandFromCursor(cursor);
            }

        },new CommonUtils.Consumer<List<ObjectCommand>>(){

            @Override
            public void consume(List<ObjectCommand> list) {
                saveCommands(list);
            }

            public void saveCommands(List<ObjectCommand> objectCommandList){
                DbHandler dbHandlerCommands = new DbHandler(activity);
                // Deletes all local commands before adding the imported ones; the handler is
                // closed after the loop.
                dbHandlerCommands.deleteCommands();
                for (ObjectCommand command : objectCommandList) {
                    dbHandlerCommands.addCommand(command);
                }
                dbHandlerCommands.close();
            }
        });
    }
}
