/*
 * Checks the row layout of CustomRecyclerViewActionsAdapter: each case builds the adapter from
 * fixed actions, contacts or apps and a refresh flag, then compares getItemCount and every
 * getItemViewType with an expected sequence of view types.
 */
package com.lorrarix.smartvoiceassistant.views.adapters;

import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActionsAdapterTest {

    /**
     * Two actions, so every expected sequence starts with two VIEW_TYPE_ACTIONS rows.
     */
    private static final List<ObjectActionKeyword> ACTIONS = Arrays.asList(
            new ObjectActionKeyword("phone", "Call"), new ObjectActionKeyword("writeSMS", "Write"));
    private static final List<ObjectContact> CONTACTS = Arrays.asList(
            new ObjectContact("Anna", "1", "anna"), new ObjectContact("Bob", "2", "bob"));
    private static final List<ObjectApplication> APPS = Arrays.asList(
            new ObjectApplication("a.b", "maps", "Maps", null));

    /** Action rows come first, then the refresh row when asked for, then the contact or app rows. */
    @Test
    public void rowTypesAndCounts() {
        // With only actions and the flag false, the count is just the two action rows.
        assertTypes(new CustomRecyclerViewActionsAdapter(ACTIONS, null, null, null, false),
                VIEW_TYPE_ACTIONS, VIEW_TYPE_ACTIONS);
        // The last constructor argument adds the refresh row between the actions and the contacts:
        // 2 actions + 1 refresh + 2 contacts gives 5 rows.
        assertTypes(new CustomRecyclerViewActionsAdapter(ACTIONS, CONTACTS, null, null, true),
                VIEW_TYPE_ACTIONS, VIEW_TYPE_ACTIONS, VIEW_TYPE_REFRESH, VIEW_TYPE_CONTACTS, VIEW_TYPE_CONTACTS);
        assertTypes(new CustomRecyclerViewActionsAdapter(ACTIONS, CONTACTS, null, null, false),
                VIEW_TYPE_ACTIONS, VIEW_TYPE_ACTIONS, VIEW_TYPE_CONTACTS, VIEW_TYPE_CONTACTS);
        // The third argument takes apps in place of contacts; one app gives one VIEW_TYPE_APPS row
        // after the refresh row.
        assertTypes(new CustomRecyclerViewActionsAdapter(ACTIONS, null, APPS, null, true),
                VIEW_TYPE_ACTIONS, VIEW_TYPE_ACTIONS, VIEW_TYPE_REFRESH, VIEW_TYPE_APPS);
        assertTypes(new CustomRecyclerViewActionsAdapter(ACTIONS, null, APPS, null, false),
                VIEW_TYPE_ACTIONS, VIEW_TYPE_ACTIONS, VIEW_TYPE_APPS);
    }

    /**
     * The count is compared first, so a missing or extra row fails before the loop runs; the "row
     * i" message names the first position whose type differs.
     */
    private static void assertTypes(CustomRecyclerViewActionsAdapter adapter, int... types) {
        assertEquals(types.length, adapter.getItemCount());
        for (int i = 0; i < types.length; i++) assertEquals("row " + i, types[i], adapter.getItemViewType(i));
    }
}
