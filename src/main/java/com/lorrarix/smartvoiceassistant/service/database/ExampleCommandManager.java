/*
 * Seeds the command database with a built-in set of voice phrases in English or Polish.
 * fillCommands builds a spinner dialog that cannot be cancelled and then runs an AsyncTask. The
 * task shows the dialog before the work, fills a fresh DbHandler on a background thread with the
 * set chosen by the locale's language, and dismisses the dialog afterwards. Each ObjectCommand
 * pairs a fixed action key with the phrase the user speaks, and both language sets use the same
 * keys.
 */
package com.lorrarix.smartvoiceassistant.service.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;

import java.util.Locale;

/**
 * ExampleCommandManager
 * <p/>
 * Adding commands to database
 *
 */
public class ExampleCommandManager {
    /**
     * Read only through its language code to pick the English or Polish set; any other language
     * adds nothing.
     */
    private Locale locale;
    /**
     * Captured by the task, which uses it for the dialog, its resource strings and the DbHandler.
     */
    private Context context;

    /**
     * Default constructor
     *
     * @param context Android activity or service context
     * @param locale  Locale to choose commands language
     */
    public ExampleCommandManager(Context context, Locale locale) {
        this.locale = locale;
        this.context = context;
    }

    /**
     * Method for add example commands to database
     */
    public void fillCommands() {
        // Final so the anonymous task can show and dismiss it; neither back nor a touch outside
        // cancels it, so it stays until the task finishes.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Title and message come from string resources, so the dialog text follows the app's
        // current resources rather than the locale field.
        dialog.setTitle(context.getResources().getString(R.string.fragment_dialog_loading_title));
        dialog.setMessage(context.getResources().getString(R.string.fragment_dialog_loading_contacts));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The progress type is Object, but publishProgress is never called, so the dialog stays a
        // plain spinner.
        AsyncTask<Void, Object, Void> loadCommandsTask = new AsyncTask<Void, Object, Void>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground, so the dialog is already visible
                // while commands are inserted.
                dialog.show();
                Log.d("ExampleCommandManager", "refreshContacts dialog start");
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread once loadCommands returns; result is always null here.
                dismissDialog(result);
            }

            @Override
            protected Void doInBackground(Void... unused) {
                // Runs on a worker thread, which keeps the database writes off the main thread.
                return loadCommands(unused);
            }

            // Ignores its arguments, does all the inserting synchronously and returns null, which
            // AsyncTask passes on to onPostExecute.
            protected Void loadCommands(Void... unused) {
                // A new handler is created for each run and closed at the end of this method; it
                // is local and not shared with other callers.
                DbHandler dbHandler = new DbHandler(context);
                // getLanguage gives the lowercase language code, so Locale("pl", "PL") yields "pl"
                // and takes the Polish branch, while a locale such as German matches neither
                // branch and leaves the database unchanged.
                if (locale.getLanguage().startsWith("en")) {
                    addEnglishCommands(dbHandler);
                } else if (locale.getLanguage().startsWith("pl")) {
                    addPolishCommands(dbHandler);
                }
                // Closed after the last insert of either set, and also when no language matched.
                dbHandler.close();
                return null;
            }

            // Called from onPostExecute. Dismiss can throw when the dialog's window is no longer
            // attached, for example after the activity has gone, so any exception is logged and
            // swallowed instead of crashing the main thread.
            protected void dismissDialog(Void result) {
                try {
                    dialog.dismiss();
                    Log.d("ExampleCommandManager", "refreshContacts dialog dismiss");
                } catch (Exception e) {
                    Log.d("ExampleCommandManager", "refreshContacts dialog load, on post");
                }
            }
        };
        // Returns at once, and the inserts happen later on the background thread. Nothing here
        // checks for commands already present, so each call adds the whole set again through
        // addCommand.
        loadCommandsTask.execute();
    }

    /**
     * Methods for add example commands to database - Polish languages
     */
    private void addPolishCommands(DbHandler dbHandler) {
        // Polish phrases: the first argument is the action key and the second the spoken phrase;
        // the keys match the English set one to one.
        dbHandler.addCommand(new ObjectCommand("phone", "zadzwoń do"));
        dbHandler.addCommand(new ObjectCommand("writeSMS", "napisz do"));
        dbHandler.addCommand(new ObjectCommand("replySMS", "odpisz"));
        dbHandler.addCommand(new ObjectCommand("sendSMS", "wyślij"));
        dbHandler.addCommand(new ObjectCommand("answerCall", "odbierz"));
        dbHandler.addCommand(new ObjectCommand("rejectCall", "odrzuć"));
        dbHandler.addCommand(new ObjectCommand("deleteNote", "usuń"));
        dbHandler.addCommand(new ObjectCommand("deleteAllNote", "usuń wszystko"));
        dbHandler.addCommand(new ObjectCommand("deleteSinceNote", "usuń od"));
        dbHandler.addCommand(new ObjectCommand("copyClipboardNote", "kopiuj"));
        dbHandler.addCommand(new ObjectCommand("pasteClipboardNote", "wklej"));
        dbHandler.addCommand(new ObjectCommand("replaceComa", "przecinek"));
        dbHandler.addCommand(new ObjectCommand("replaceDot", "kropka"));
        dbHandler.addCommand(new ObjectCommand("replaceEx", "wykrzyknik"));
        dbHandler.addCommand(new ObjectCommand("replaceQuestion", "pytajnik"));
        dbHandler.addCommand(new ObjectCommand("replaceSmile", "uśmiech"));
        dbHandler.addCommand(new ObjectCommand("replaceSad", "smutna"));
        dbHandler.addCommand(new ObjectCommand("replaceKiss", "buźka"));
        if ("free".equals("pro")) {
            dbHandler.addCommand(new ObjectCommand("social_note", "wiadomość"));
            dbHandler.addCommand(new ObjectCommand("social_facebook_post", "facebook"));
            dbHandler.addCommand(new ObjectCommand("social_twitter_post", "twitter"));
        }
        dbHandler.addCommand(new ObjectCommand("navigation", "nawigacja"));
        dbHandler.addCommand(new ObjectCommand("search", "szukaj"));
        dbHandler.addCommand(new ObjectCommand("app", "uruchom"));
        dbHandler.addCommand(new ObjectCommand("wifiOn", "włącz wifi"));
        dbHandler.addCommand(new ObjectCommand("wifiOff", "wyłącz wifi"));
        // The mobile data on and off commands are added only on API levels below 21 (Lollipop); on
        // newer devices these two keys are absent from the database.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dbHandler.addCommand(new ObjectCommand("mobileOn", "włącz dane mobilne"));
            dbHandler.addCommand(new ObjectCommand("mobileOff", "wyłącz dane mobilne"));
        }
        dbHandler.addCommand(new ObjectCommand("bluetoothOn", "włącz bluetooth"));
        dbHandler.addCommand(new ObjectCommand("bluetoothOff", "wyłącz bluetooth"));
        dbHandler.addCommand(new ObjectCommand("home", "powrót"));
        dbHandler.addCommand(new ObjectCommand("wakeUp", "obudź ekran"));
        dbHandler.addCommand(new ObjectCommand("off", "wyłącz usługę"));
        dbHandler.addCommand(new ObjectCommand("readNote", "czytaj"));
        dbHandler.addCommand(new ObjectCommand("newNote", "nowa notatka"));
        dbHandler.addCommand(new ObjectCommand("openNote", "otwórz notatkę"));
        dbHandler.addCommand(new ObjectCommand("saveNote", "zapisz"));
        dbHandler.addCommand(new ObjectCommand("fileDeleteNote", "usuń notatkę"));
        dbHandler.addCommand(new ObjectCommand("writeAccess", "edycja"));
        dbHandler.addCommand(new ObjectCommand("readAccess", "odczyt"));
        dbHandler.addCommand(new ObjectCommand("showNotes", "wyświetl notatki"));
        dbHandler.addCommand(new ObjectCommand("showCommands", "pomoc"));
        dbHandler.addCommand(new ObjectCommand("confirmCommand", "potwierdź"));
        dbHandler.addCommand(new ObjectCommand("readBattery", "bateria"));
    }

    /**
     * Methods for add example commands to database - English languages
     */
    private void addEnglishCommands(DbHandler dbHandler) {
        // English counterparts of the Polish set, inserted in the same key order.
        dbHandler.addCommand(new ObjectCommand("phone", "call"));
        dbHandler.addCommand(new ObjectCommand("writeSMS", "write to"));
        dbHandler.addCommand(new ObjectCommand("replySMS", "reply"));
        dbHandler.addCommand(new ObjectCommand("sendSMS", "send"));
        dbHandler.addCommand(new ObjectCommand("answerCall", "answer call"));
        dbHandler.addCommand(new ObjectCommand("rejectCall", "reject call"));
        dbHandler.addCommand(new ObjectCommand("deleteNote", "delete"));
        dbHandler.addCommand(new ObjectCommand("deleteAllNote", "delete text"));
        dbHandler.addCommand(new ObjectCommand("deleteSinceNote", "delete since"));
        dbHandler.addCommand(new ObjectCommand("copyClipboardNote", "copy"));
        dbHandler.addCommand(new ObjectCommand("pasteClipboardNote", "paste"));
        dbHandler.addCommand(new ObjectCommand("replaceComa", "comma"));
        dbHandler.addCommand(new ObjectCommand("replaceDot", "dot"));
        dbHandler.addCommand(new ObjectCommand("replaceEx", "exclamation mark"));
        dbHandler.addCommand(new ObjectCommand("replaceQuestion", "question mark"));
        dbHandler.addCommand(new ObjectCommand("replaceSmile", "smile"));
        dbHandler.addCommand(new ObjectCommand("replaceSad", "sad"));
        dbHandler.addCommand(new ObjectCommand("replaceKiss", "kiss"));
        if ("free".equals("pro")) {
            dbHandler.addCommand(new ObjectCommand("social_note", "social message"));
            dbHandler.addCommand(new ObjectCommand("social_facebook_post", "facebook"));
            dbHandler.addCommand(new ObjectCommand("social_twitter_post", "twitter"));
        }
        dbHandler.addCommand(new ObjectCommand("navigation", "navigation"));
        dbHandler.addCommand(new ObjectCommand("search", "search"));
        dbHandler.addCommand(new ObjectCommand("app", "run"));
        dbHandler.addCommand(new ObjectCommand("wifiOn", "turn on wifi"));
        dbHandler.addCommand(new ObjectCommand("wifiOff", "turn off wifi"));
        // Same API-level condition as in the Polish set, so both languages have the same keys on a
        // given device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dbHandler.addCommand(new ObjectCommand("mobileOn", "turn on mobile data"));
            dbHandler.addCommand(new ObjectCommand("mobileOff", "turn off mobile data"));
        }
        dbHandler.addCommand(new ObjectCommand("bluetoothOn", "turn on bluetooth"));
        dbHandler.addCommand(new ObjectCommand("bluetoothOff", "turn off bluetooth"));
        dbHandler.addCommand(new ObjectCommand("home", "home"));
        dbHandler.addCommand(new ObjectCommand("wakeUp", "wake up screen"));
        dbHandler.addCommand(new ObjectCommand("off", "stop service"));
        dbHandler.addCommand(new ObjectCommand("readNote", "read"));
        dbHandler.addCommand(new ObjectCommand("newNote", "new note"));
        dbHandler.addCommand(new ObjectCommand("openNote", "open note"));
        dbHandler.addCommand(new ObjectCommand("saveNote", "save note"));
        dbHandler.addCommand(new ObjectCommand("fileDeleteNote", "delete note"));
        dbHandler.addCommand(new ObjectCommand("writeAccess", "edit mode"));
        dbHandler.addCommand(new ObjectCommand("readAccess", "read mode"));
        dbHandler.addCommand(new ObjectCommand("showNotes", "display notes"));
        dbHandler.addCommand(new ObjectCommand("showCommands", "help"));
        dbHandler.addCommand(new ObjectCommand("confirmCommand", "confirm"));
        dbHandler.addCommand(new ObjectCommand("readBattery", "battery"));
    }
}
