/*
 * Edits the text of a dictation EditText. Dictated words go in through addText, which capitalizes
 * when needed and passes them through replaceText. replaceText turns spoken command sentences,
 * loaded once from DbHandler, into punctuation or emoticons. The delete methods trim words from
 * the end. All of these share the capitalizeNext flag: it is set after sentence-ending punctuation
 * or when the text becomes empty, and cleared once a capital has been applied. After each edit the
 * caret goes to the end and the ScrollView scrolls to the bottom.
 */
package com.lorrarix.smartvoiceassistant.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EditTextUtils {
    private final Context context;
    private final ScrollView scrollView;
    private final EditText editText;
    /**
     * Shared holder for whether the next added text starts with a capital; both read and written
     * here.
     */
    private final ObjContainer<Boolean> capitalizeNext;
    private final ObjectCommand comaCommand;
    private final ObjectCommand dotCommand;
    private final ObjectCommand exclamationCommand;
    private final ObjectCommand questionCommand;
    private final ObjectCommand smileCommand;
    private final ObjectCommand sadCommand;
    private final ObjectCommand kissCommand;
    /**
     * Compiled patterns keyed by the full regex string, so each command regex is compiled once per
     * instance.
     */
    private final Map<String, Pattern> patternCache = new HashMap<String, Pattern>();

    public EditTextUtils(Context context, ScrollView scrollView, EditText editText, ObjContainer<Boolean> capitalizeNext) {
        this.context = context;
        this.scrollView = scrollView;
        this.editText = editText;
        this.capitalizeNext = capitalizeNext;
        // The seven commands are read once here; any of them may be null, and replaceText skips a
        // null command. Later database changes are not seen by this instance.
        DbHandler dbHandler = new DbHandler(context);
        comaCommand = dbHandler.getCommand("replaceComa");
        dotCommand = dbHandler.getCommand("replaceDot");
        exclamationCommand = dbHandler.getCommand("replaceEx");
        questionCommand = dbHandler.getCommand("replaceQuestion");
        smileCommand = dbHandler.getCommand("replaceSmile");
        sadCommand = dbHandler.getCommand("replaceSad");
        kissCommand = dbHandler.getCommand("replaceKiss");
        dbHandler.close();
    }

    /**
     * Empty input changes nothing; otherwise the first character is upper-cased if capitalizeNext
     * is set, and the flag is cleared.
     */
    public void addText(String newText) {
        if (!newText.equals("")) {
            if (capitalizeNext.get()) {
                newText = newText.substring(0, 1).toUpperCase()
                        + newText.substring(1, newText.length());
                capitalizeNext.assign(false);
            }
            if (this.editText.getText().toString().equals("")) {
                this.editText.setText(replaceText(newText));
                final int pos = this.editText.getLayout().getLineEnd(
                        this.editText.getLineCount() - 1);
                this.editText.setSelection(pos);
            } else {
                // The leading space lets replaceText's "\s" pass remove it when the new text is
                // only a command, e.g. "hello" plus "comma" becomes "hello" + "," = "hello,".
                this.editText.setText(this.editText.getText().toString()
                        + replaceText(" " + newText));
                final int pos = this.editText.getLayout().getLineEnd(
                        this.editText.getLineCount() - 1);
                this.editText.setSelection(pos);
            }
            // Posted so the scroll happens after the new text has been laid out.
            editText.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Case-insensitive regex replace of key in phrase; a blank phrase or key, or a null value,
     * returns phrase unchanged.
     */
    private String replaceWithPattern(String phrase, String key, String value) {
        Log.d("EditTextUtils", "Target: " + phrase + ", sentence: " + key + ", out: " + value);
        if (StringUtils.isBlank(phrase) || StringUtils.isBlank(key) || value == null) {
            return phrase;
        }
        try {
            Pattern pattern = patternCache.get(key);
            if (pattern == null) {
                pattern = Pattern.compile(key, Pattern.CASE_INSENSITIVE);
                patternCache.put(key, pattern);
            }
            // The sentence is not quoted, so regex metacharacters in it act as regex syntax.
            return pattern.matcher(phrase).replaceAll(value);
        } catch (Exception e) {
            Log.e("EditTextUtils", "Replace error occured", e);
            // If compiling or replacing throws, the key is instead replaced as literal text.
            return phrase.replace(key, value);
        }
    }

    /**
     * Wraps a sentence so that it matches only where no letter or digit touches either end.
     */
    private static String wholeWord(String sentence) {
        return "(?<![\\p{L}\\p{N}])(?:" + sentence + ")(?![\\p{L}\\p{N}])";
    }

    public String replaceText(String phrase) {
        if (comaCommand != null) {
            // The "\s" pass runs first so the space before the command is eaten, e.g. "hello
            // comma" -> "hello,". The plain pass then catches a command with no space before it.
            // Both match the sentence only as a whole word, so "sadly" or "dotted" stay.
            phrase = replaceWithPattern(phrase, "\\s" + wholeWord(comaCommand.getSentence()), ",");
            phrase = replaceWithPattern(phrase, wholeWord(comaCommand.getSentence()), ",");
        }
        if (dotCommand != null) {
            phrase = replaceWithPattern(phrase, "\\s" + wholeWord(dotCommand.getSentence()), ".");
            phrase = replaceWithPattern(phrase, wholeWord(dotCommand.getSentence()), ".");
        }
        if (exclamationCommand != null) {
            phrase = replaceWithPattern(phrase, "\\s" + wholeWord(exclamationCommand.getSentence()), "!");
            phrase = replaceWithPattern(phrase, wholeWord(exclamationCommand.getSentence()), "!");
        }
        if (questionCommand != null) {
            phrase = replaceWithPattern(phrase, "\\s" + wholeWord(questionCommand.getSentence()), "?");
            phrase = replaceWithPattern(phrase, wholeWord(questionCommand.getSentence()), "?");
        }
        if (smileCommand != null) {
            // Emoticons have no "\s" pass, so the space before them stays: "hi smile" gives "hi
            // :-)".
            phrase = replaceWithPattern(phrase, wholeWord(smileCommand.getSentence()), ":-)");
        }
        if (sadCommand != null) {
            phrase = replaceWithPattern(phrase, wholeWord(sadCommand.getSentence()), ":-(");
        }
        if (kissCommand != null) {
            phrase = replaceWithPattern(phrase, wholeWord(kissCommand.getSentence()), ":-*");
        }
        // Any '.', '!' or '?' anywhere in the result, not only at its end, sets capitalization for
        // the next add.
        if (phrase.contains(".") || phrase.contains("!") || phrase.contains("?")) {
            capitalizeNext.assign(true);
        }
        return phrase;
    }

    /**
     * Drops one trailing space, then removes characters until the text ends in a space, and then
     * drops that space too. For example, "Hi there. Foo bar" becomes "Hi there. Foo", and "Hi
     * there. Foo" becomes "Hi there." with capitalize set.
     */
    public void deleteWord() {
        boolean capitalize = false;
        String text = editText.getText().toString();
        if (text.length() != 0) {
            if (text.endsWith(" ")) {
                text = text.substring(0, text.length() - 1);
            }
            while (true) {
                if (text.length() != 0 && !text.endsWith(" ")) {
                    text = text.substring(0, text.length() - 1);
                    // Checked after each removed character, so stopping right after sentence
                    // punctuation keeps that punctuation and asks for a capital.
                    if (text.endsWith(". ") || text.endsWith("? ")
                            || text.endsWith("! ")) {
                        text = text.substring(0, text.length() - 1);
                        capitalize = true;
                        break;
                    } else if (text.endsWith(" ")) {
                        text = text.substring(0, text.length() - 1);
                        break;
                    }
                } else {
                    break;
                }
            }

            // A single word is removed down to "", which also asks for a capital.
            if (text.length() == 0 || capitalize) {
                capitalizeNext.assign(true);
            }
        }
        editText.setText(text);
        final int pos = editText.getLayout().getLineEnd(
                editText.getLineCount() - 1);
        editText.setSelection(pos);
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void deleteAll() {
        editText.setText("");
        capitalizeNext.assign(true);
    }

    public void deleteSinceWord(String phrase) {
        String text = editText.getText().toString();
        String capitalizedPhrase = phrase.substring(0, 1).toUpperCase() + phrase.substring(1, phrase.length());
        // The phrase has to start a word, as the loop below looks for it after a space.
        if (text.length() != 0 && phrase.length() != 0 && ((" " + text).contains(" " + phrase) || (" " + text).contains(" " + capitalizedPhrase))) {
            while (true) {
                // Trimming from the end stops at the latest match, so earlier occurrences survive.
                if (text.length() == 0 || text.endsWith(" " + phrase) || text.endsWith(" " + capitalizedPhrase)) {
                    break;
                } else {
                    text = text.substring(0, text.length() - 1);
                }
            }
            if (text.endsWith(" " + phrase) || text.endsWith(" " + capitalizedPhrase)) {
                // Cuts the phrase plus the space before it.
                text = text.substring(0, text.length() - phrase.length() - 1);
            }
            if (text.endsWith(".") || text.endsWith("!") || text.endsWith("?")
                    || text.length() == 0) {
                capitalizeNext.assign(true);
            }
            Log.d("delete since", phrase);
        }
        editText.setText(text);
        final int pos = editText.getLayout().getLineEnd(
                editText.getLineCount() - 1);
        editText.setSelection(pos);
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void copyToClipboard() {
        // Below Honeycomb only android.text.ClipboardManager exists; newer versions use the
        // ClipData-based manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            copyToClipboardLegacy();
        } else {
            copyToClipboardModern();
        }
    }

    @SuppressWarnings("deprecation")
    private void copyToClipboardLegacy() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setText(this.editText.getText().toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyToClipboardModern() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "copyNote" is only the label of the clip; the content is the whole EditText text.
        ClipData clipData = ClipData.newPlainText("copyNote", this.editText.getText().toString());
        if(clipboard != null) {
            clipboard.setPrimaryClip(clipData);
        }
    }

    /**
     * Pasted text goes through addText, so command sentences in it are replaced and capitalization
     * applies.
     */
    public void pasteFromClipboard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            pasteFromClipboardLegacy();
        } else {
            pasteFromClipboardModern();
        }
    }

    private void pasteFromClipboardLegacy() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getText() != null) {
            addText(clipboard.getText().toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pasteFromClipboardModern() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.getText() != null) {
            addText(clipboard.getText().toString());
        }
    }
}
