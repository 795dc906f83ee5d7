/*
 * Launches the main activity on a fresh install and checks what the first launch stored and
 * showed: the default "phone" command, eight category rows and the enable button's label.
 */
package com.lorrarix.smartvoiceassistant.views;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.lorrarix.smartvoiceassistant.Host;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Job 1: a fresh install's first launch fills the English commands and shows the 8 categories. */
    @Test
    public void firstLaunchFillsCommandsAndShowsCategories() throws Exception {
        // Host.launchMain returns a controller; get gives the running activity whose first launch
        // has already stored its commands.
        ActivityMain activity = Host.launchMain().get();

        // The command stored under key "phone" must have the English sentence "call".
        assertEquals("call", new DbHandler(activity).getCommand("phone").getSentence());
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.fragment_recycle_view_actions_recycle_view);
        assertEquals(8, categories.getAdapter().getItemCount());
        Button enable = (Button) activity.findViewById(R.id.enable_btn);
        assertNotNull(enable);
        // The button's text must match the string resource, which ties the label to the app's own
        // resources.
        assertEquals(activity.getString(R.string.layout_enable), enable.getText().toString());
    }
}
