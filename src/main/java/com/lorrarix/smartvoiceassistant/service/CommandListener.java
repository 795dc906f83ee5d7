/*
 * Turns a list of recorded sentences into one Decision that names a stored voice command and,
 * where needed, its argument. The constructor loads commands, contacts and applications once
 * through DbHandler. makeDecision then checks the sentences against each command: matchCommand
 * tests the command phrase, and findTarget looks for a contact or app name. Each command key is
 * gated by the current VoiceService mode, and some keys also by ActivityNotepad.write or a shared
 * preference. The caller reads the Decision's type to know how to cast its payload.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityNotepad;

import java.util.List;

public class CommandListener {
    /**
     * Result returned by makeDecision: a type tag, a payload whose class depends on the
     * constructor used, and the matched command's key, which is null for TEXT and NONE. Nothing
     * checks that the type fits the payload, so callers must cast getObject by type. As
     * makeDecision builds them, APP_COMMAND and CONTACT_COMMAND carry a Pair of command and app or
     * contact, TARGET_COMMAND a Pair of command and String, SIMPLE_COMMAND the ObjectCommand
     * itself, TEXT the raw sentence, and NONE null.
     */
    public static class Decision {
        private final Object object;
        private final DecisionType type;
        private final String key;

        public enum DecisionType {SIMPLE_COMMAND, APP_COMMAND, CONTACT_COMMAND, TARGET_COMMAND, TEXT, NONE}

        /**
         * Every constructor that takes a command reads its key at once, so a null command throws
         * NullPointerException.
         */
        public Decision(DecisionType type, ObjectCommand command, ObjectApplication app) {
            this.type = type;
            object = new Pair<>(command, app);
            key = command.getKey();
        }

        public Decision(DecisionType type, ObjectCommand command, ObjectContact contact) {
            this.type = type;
            object = new Pair<>(command, contact);
            key = command.getKey();
        }

        public Decision(DecisionType type, ObjectCommand command, String target) {
            this.type = type;
            object = new Pair<>(command, target);
            key = command.getKey();
        }

        /**
         * No command is involved here, so the key stays null and the payload is a bare String
         * rather than a Pair.
         */
        public Decision(DecisionType type, String sentence) {
            this.type = type;
            object = sentence;
            key = null;
        }

        public Decision(DecisionType type, ObjectCommand command) {
            this.type = type;
            object = command;
            key = command.getKey();
        }

        public Decision(DecisionType type) {
            this.type = type;
            object = null;
            key = null;
        }

        public Object getObject() {
            return object;
        }

        public DecisionType getType() {
            return type;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * These lists are assigned only in the constructor and never reloaded by this class.
     */
    private List<ObjectCommand> commands;
    private List<ObjectContact> contacts;
    private List<ObjectApplication> apps;
    /**
     * Kept so that the confirmCommand branch can read the default shared preferences.
     */
    private Context context;

    public CommandListener(Context context) {
        this.context = context;
        // The handler is closed right after the three reads; only the returned lists are kept.
        DbHandler dbHandler = new DbHandler(context);
        commands = dbHandler.getAllCommandsByLength();
        contacts = dbHandler.getAllContactsByLength();
        apps = dbHandler.getAllAppsByLength();
        dbHandler.close();
    }

    /**
     * The test is a case-sensitive substring search for the phrase padded with spaces. Because
     * makeDecision lowercases the input, a stored phrase containing any uppercase letter can never
     * match. For example, the phrase "call" matches " please call mom " but not " recall it ".
     */
    private ObjectCommand matchCommand(ObjectCommand command, String sentence) {
        if (!sentence.contains(" " + command.getSentence() + " ")) {
            return null;
        }
        return command;
    }

    /**
     * Only the keys phone and writeSMS search contacts, and only app searches applications; every
     * other key returns null. The first entry in list order whose padded name appears in the
     * sentence wins, so list order settles overlapping names. Names are compared case-sensitively
     * against the lowercased sentence.
     */
    private Object findTarget(ObjectCommand command, String sentence) {

        if (command.getKey().equals("phone") || command.getKey().equals("writeSMS")) {
        for (ObjectContact contact : contacts) {
                if (sentence.contains(" " + contact.getSentence() + " ")) {
                    return contact;
                }
            }
        }

        else if (command.getKey().equals("app")) {
        for (ObjectApplication app : apps) {
            if (sentence.contains(" " + app.getSentence() + " ")) {
                return app;
            }
            }

        }
        return null;
    }


    public Decision makeDecision(List<String> recordedSentences) {
        // At most the first five sentences are tried, in order, so a match in an earlier sentence
        // beats any match in a later one. Within a sentence, commands are tried in list order. The
        // first one whose phrase matches and whose mode condition holds returns at once. A
        // matching command whose condition fails does not stop the search.
        for (int i = 0; i < 5 && i < recordedSentences.size(); ++i) {
            String recordSentence = recordedSentences.get(i);
            Log.d("CommandListener", "recordSentence: " + recordSentence);
            for (ObjectCommand command : commands) {
                // padded with spaces so that only whole words match
                String sentence = " " + recordSentence.toLowerCase() + " ";
                ObjectCommand commandMatch = matchCommand(command, sentence);
                // A target is looked up for every command, but it is used only when the command
                // phrase also matched.
                Object targetMatch = findTarget(command, sentence);
                if (commandMatch != null) {
                    // The target checks run before the key chain. When a contact or app is found
                    // in normal mode, the result is CONTACT_COMMAND or APP_COMMAND. When none is
                    // found, or the mode is not normal, phone, writeSMS and app reach the chain,
                    // which has no branch for them, so the loop moves on to the next command.
                    if (targetMatch != null && VoiceService.isNormalMode() && targetMatch instanceof ObjectApplication) {
                        return new Decision(Decision.DecisionType.APP_COMMAND, command, (ObjectApplication) targetMatch);
                    }
                    if (targetMatch != null && VoiceService.isNormalMode() && targetMatch instanceof ObjectContact) {
                        return new Decision(Decision.DecisionType.CONTACT_COMMAND, command, (ObjectContact) targetMatch);
                    }
                    // replySMS is accepted only when mode is exactly 2, unlike the helper-based
                    // checks used elsewhere.
                    if (command.getKey().equals("replySMS") && VoiceService.mode == 2) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("navigation") && VoiceService.isNormalMode()) {
                        // The argument is the lowercased sentence with every occurrence of the
                        // command phrase removed, then trimmed. For example, "Navigate to Main
                        // Street" with the phrase "navigate to" gives "main street". If only the
                        // phrase was spoken, the argument is an empty string. search, newNote,
                        // openNote and deleteSinceNote derive their argument the same way.
                        String userText = recordSentence.toLowerCase();
                        String commandText = command.getSentence().toLowerCase();
                        userText = userText.replace(commandText, "").trim();
                        return new Decision(Decision.DecisionType.TARGET_COMMAND, command, userText);
                    }
                    else if (command.getKey().equals("search") && VoiceService.isNormalMode()) {
                        String userText = recordSentence.toLowerCase();
                        String commandText = command.getSentence().toLowerCase();
                        userText = userText.replace(commandText, "").trim();
                        return new Decision(Decision.DecisionType.TARGET_COMMAND, command, userText);
                    }
                    else if (command.getKey().equals("newNote") && VoiceService.isNormalMode()) {
                        String userText = recordSentence.toLowerCase();
                        String commandText = command.getSentence().toLowerCase();
                        userText = userText.replace(commandText, "").trim();
                        return new Decision(Decision.DecisionType.TARGET_COMMAND, command, userText);
                    }
                    else if (command.getKey().equals("openNote") && VoiceService.isNormalMode()) {
                        String userText = recordSentence.toLowerCase();
                        String commandText = command.getSentence().toLowerCase();
                        userText = userText.replace(commandText, "").trim();
                        return new Decision(Decision.DecisionType.TARGET_COMMAND, command, userText);
                    }
                    else if (command.getKey().equals("home") && VoiceService.isGlobalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("wakeUp") && VoiceService.isGlobalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("confirmCommand") && VoiceService.isGlobalMode()) {

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                        // The preference defaults to false. When it is false, no Decision is
                        // returned and the loop continues with the next command.
                        if (pref.getBoolean("pref_key_cancel_or_confirm", false))
                            return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("off") && VoiceService.isGlobalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }

                    else if (command.getKey().equals("sendSMS") && VoiceService.mode == 1) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("deleteAllNote") && VoiceService.isEditMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("deleteNote") && VoiceService.isEditMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("deleteSinceNote") && VoiceService.isEditMode()) {
                        String userText = recordSentence.toLowerCase();
                        String commandText = command.getSentence().toLowerCase();
                        userText = userText.replace(commandText, "").trim();
                        return new Decision(Decision.DecisionType.TARGET_COMMAND, command, userText);
                    }
                    else if (command.getKey().equals("copyClipboardNote") && VoiceService.isReadableMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("pasteClipboardNote") && VoiceService.isEditMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("saveNote") && VoiceService.mode == 4 && ActivityNotepad.write) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("fileDeleteNote") && VoiceService.mode == 4 && ActivityNotepad.write) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("readNote") && VoiceService.mode != 3 && VoiceService.mode != 5) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("writeAccess") && VoiceService.mode == 4 && !ActivityNotepad.write) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("readAccess") && VoiceService.mode == 4 && ActivityNotepad.write) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("showNotes") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("showCommands") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }

                    else if (command.getKey().equals("answerCall") && VoiceService.mode == 5) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("rejectCall") && VoiceService.mode == 5) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }

                    else if (command.getKey().equals("wifiOn") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("wifiOff") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("mobileOn") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("mobileOff") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("bluetoothOn") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if (command.getKey().equals("bluetoothOff") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }

                    else if (command.getKey().equals("readBattery") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    // social commands only apply to the "pro" flavour
                    else if ("free".equals("pro") && command.getKey().equals("social_note") && VoiceService.isNormalMode()) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }

                    else if ("free".equals("pro") && command.getKey().equals("social_facebook_post") && VoiceService.mode == 7) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }
                    else if ("free".equals("pro") && command.getKey().equals("social_twitter_post") && VoiceService.mode == 7) {
                        return new Decision(Decision.DecisionType.SIMPLE_COMMAND, command);
                    }

                }
            }
        }

        // This point is reached when no sentence produced a Decision, including when the list is
        // empty. In edit mode the first sentence is returned unchanged, with its original case, as
        // TEXT; with an empty list, get(0) throws IndexOutOfBoundsException. In every other mode
        // the result is NONE.
        if (VoiceService.isEditMode()) {
            return new Decision(Decision.DecisionType.TEXT, recordedSentences.get(0));
        } else return new Decision(Decision.DecisionType.NONE);

    }
}
