/*
 * Drives the SMS screen's text helper the way dictation does and checks the resulting text and the
 * shared capitalise flag. Each case first sets the starting text and flag, then calls addText,
 * deleteWord or deleteSinceWord, then reads both back. The flag is one ObjContainer that the test
 * and EditTextUtils share, so it carries the sentence state from one call to the next.
 */
package com.lorrarix.smartvoiceassistant.util;

import android.widget.EditText;
import android.widget.ScrollView;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.service.DeviceTestBase;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dictation rules of the SMS screen: spoken punctuation, capitalisation, deleting words. */
@RunWith(RobolectricTestRunner.class)
public class EditTextUtilsTest extends DeviceTestBase {
    EditText text;
    /**
     * The test and EditTextUtils hold the same container, so a value assigned here is the value
     * the helper reads, and the helper's updates are visible to the assertions.
     */
    ObjContainer<Boolean> capitalize = new ObjContainer<>(true);
    EditTextUtils utils;

    @Before
    public void openSmsScreen() {
        // setup runs the activity through create, start and resume, so smsText and scrollView
        // exist before they are looked up.
        ActivitySms sms = Robolectric.buildActivity(ActivitySms.class).setup().get();
        text = (EditText) sms.findViewById(R.id.smsText);
        utils = new EditTextUtils(sms, (ScrollView) sms.findViewById(R.id.scrollView), text, capitalize);
    }

    /**
     * Every case depends on its starting text and flag, so both are reset together before each
     * case.
     */
    void given(String start, boolean cap) {
        text.setText(start);
        capitalize.assign(cap);
    }

    @Test
    public void spokenPunctuationAndCapitalisation() {
        // The flag starts true, so "fine" becomes "Fine", and the spoken "Exclamation Mark"
        // becomes "!" joined to the word before it.
        utils.addText("fine Exclamation Mark");
        assertEquals("Fine!", text.getText().toString());
        utils.addText("see you smile");
        utils.addText("bye KISS");
        utils.addText("sad dot");
        // The spoken words become symbols: smile is ":-)", KISS is ":-*", sad is ":-(" and dot is
        // ".". "See" is capitalised because it follows "!", but "bye" stays lower case after
        // ":-)".
        assertEquals("Fine! See you :-) bye :-* :-(.", text.getText().toString());
        // The text now ends with ".", so the next word must be capitalised.
        assertTrue(capitalize.get());

        given("", false);
        utils.addText("sadly the ambassador kissed smiley dotted lines comma ok");
        // Only whole words are replaced. "sadly", "kissed", "smiley" and "dotted" stay as they
        // are, while "comma" becomes "," attached to "lines".
        assertEquals("sadly the ambassador kissed smiley dotted lines, ok", text.getText().toString());
    }

    @Test
    public void deleteWordDropsLastWordAndCapitalisesAfterSentenceEnd() {
        given("one two", false);
        utils.deleteWord();
        // "two" is dropped along with its separating space, and "one" ends no sentence, so the
        // flag stays false.
        assertEquals("one", text.getText().toString());
        assertFalse(capitalize.get());

        given("Hi. There ", false);
        utils.deleteWord();
        // The trailing space and "There" are both removed, and the remaining text ends with ".",
        // so the flag turns true.
        assertEquals("Hi.", text.getText().toString());
        assertTrue(capitalize.get());

        given("Hello", false);
        utils.deleteWord();
        // Deleting the only word leaves empty text, and empty text counts as a sentence start, so
        // the flag turns true.
        assertEquals("", text.getText().toString());
        assertTrue(capitalize.get());
    }

    @Test
    public void deleteSinceWordCutsFromTheLastOccurrence() {
        given("I see how you see it", false);
        utils.deleteSinceWord("see");
        // Only the last "see" is cut, along with everything after it and the space before it. The
        // first "see" stays.
        assertEquals("I see how you", text.getText().toString());
        assertFalse(capitalize.get());

        given("Hello. See you", false);
        utils.deleteSinceWord("see");
        // The match ignores case, since "see" removes "See". What remains ends with ".", so the
        // flag turns true.
        assertEquals("Hello.", text.getText().toString());
        assertTrue(capitalize.get());

        given("Hello there", false);
        utils.deleteSinceWord("why");
        // A word that does not occur changes neither the text nor the flag.
        assertEquals("Hello there", text.getText().toString());
        assertFalse(capitalize.get());

        given("Hello mother", false);     // only inside a word
        utils.deleteSinceWord("other");
        assertEquals("Hello mother", text.getText().toString());
    }
}
