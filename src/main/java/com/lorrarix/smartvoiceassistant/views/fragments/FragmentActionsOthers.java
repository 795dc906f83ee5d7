/*
 * Supplies the miscellaneous category to the shared action-list base class, covering device, note,
 * command and battery entries. buildActionKeywordList creates a fresh list on each call, pairing
 * each fixed identifier with its localized label from the attached activity's resources, and
 * buildNewAdapter wraps it with no contact data.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentActionsOthers extends AbstractFragmentActions{

    @Override
    protected CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> actionKeywordList, ActionsHandler actionsHandler) {
        // Same construction as the other non-contact categories: both data slots are null and the
        // final flag is false.
        return new CustomRecyclerViewActionsAdapter(actionKeywordList, null, null, actionsHandler, false);
    }

    @Override
    protected List<ObjectActionKeyword> buildActionKeywordList() {
        List<ObjectActionKeyword> actionKeywordList = new ArrayList<>();
        // Insertion order is the order handed to the adapter: first these three device entries,
        // then the note and command group, then battery.
        actionKeywordList.add(new ObjectActionKeyword("home", getAttachedActivity().getResources().getString(R.string.layout_key_home_app)));
        actionKeywordList.add(new ObjectActionKeyword("wakeUp", getAttachedActivity().getResources().getString(R.string.layout_key_wake_up)));
        actionKeywordList.add(new ObjectActionKeyword("off", getAttachedActivity().getResources().getString(R.string.layout_key_off)));

        // Ten note and command entries sit together here. The file-deletion entry is
        // "fileDeleteNote", a different identifier from "deleteNote" in the text category.
        actionKeywordList.add(new ObjectActionKeyword("readNote", getAttachedActivity().getResources().getString(R.string.layout_key_read)));
        actionKeywordList.add(new ObjectActionKeyword("newNote", getAttachedActivity().getResources().getString(R.string.layout_key_new_note)));
        actionKeywordList.add(new ObjectActionKeyword("openNote", getAttachedActivity().getResources().getString(R.string.layout_key_open_note)));
        actionKeywordList.add(new ObjectActionKeyword("saveNote", getAttachedActivity().getResources().getString(R.string.layout_key_save_note)));
        actionKeywordList.add(new ObjectActionKeyword("fileDeleteNote", getAttachedActivity().getResources().getString(R.string.layout_key_delete_note)));
        actionKeywordList.add(new ObjectActionKeyword("writeAccess", getAttachedActivity().getResources().getString(R.string.layout_key_write_access)));
        actionKeywordList.add(new ObjectActionKeyword("readAccess", getAttachedActivity().getResources().getString(R.string.layout_key_read_access)));
        actionKeywordList.add(new ObjectActionKeyword("showNotes", getAttachedActivity().getResources().getString(R.string.layout_key_show_notes)));
        actionKeywordList.add(new ObjectActionKeyword("showCommands", getAttachedActivity().getResources().getString(R.string.layout_key_show_commands)));
        actionKeywordList.add(new ObjectActionKeyword("confirmCommand", getAttachedActivity().getResources().getString(R.string.layout_key_confirm_command)));

        // The list always holds fourteen entries, with battery state last.
        actionKeywordList.add(new ObjectActionKeyword("readBattery", getAttachedActivity().getResources().getString(R.string.layout_key_read_battery_state)));
        return actionKeywordList;
    }
}
