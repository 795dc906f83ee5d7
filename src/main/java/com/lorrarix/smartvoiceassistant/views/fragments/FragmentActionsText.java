/*
 * Supplies the text-editing category to the shared action-list base class, with delete, clipboard
 * and replace entries. buildActionKeywordList creates a fresh list of twelve pairs, each a fixed
 * identifier and a localized label from the attached activity's resources. buildNewAdapter wraps
 * that list with no contact data and the final flag false.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentActionsText extends AbstractFragmentActions {

    @Override
    protected CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> actionKeywordList, ActionsHandler actionsHandler) {
        return new CustomRecyclerViewActionsAdapter(actionKeywordList, null, null, actionsHandler, false);
    }

    @Override
    protected List<ObjectActionKeyword> buildActionKeywordList() {
        List<ObjectActionKeyword> actionKeywordList = new ArrayList<>();
        // Only the labels are localized; the identifier strings are fixed literals and stay the
        // same in every language. "deleteNote" here differs from "fileDeleteNote" in the others
        // category.
        actionKeywordList.add(new ObjectActionKeyword("deleteNote", getAttachedActivity().getResources().getString(R.string.layout_key_delete_one_word)));
        actionKeywordList.add(new ObjectActionKeyword("deleteAllNote", getAttachedActivity().getResources().getString(R.string.layout_key_delete_text)));
        actionKeywordList.add(new ObjectActionKeyword("deleteSinceNote", getAttachedActivity().getResources().getString(R.string.layout_key_delete_since_word)));
        actionKeywordList.add(new ObjectActionKeyword("copyClipboardNote", getAttachedActivity().getResources().getString(R.string.layout_key_copy_clipboard)));
        actionKeywordList.add(new ObjectActionKeyword("pasteClipboardNote", getAttachedActivity().getResources().getString(R.string.layout_key_paste_clipboard)));
        // Seven replace entries end the list, each with its own label resource; the identifiers
        // are used exactly as written, for example "replaceComa" and "replaceEx".
        actionKeywordList.add(new ObjectActionKeyword("replaceComa", getAttachedActivity().getResources().getString(R.string.layout_key_coma_paste)));
        actionKeywordList.add(new ObjectActionKeyword("replaceDot", getAttachedActivity().getResources().getString(R.string.layout_key_dot_paste)));
        actionKeywordList.add(new ObjectActionKeyword("replaceEx", getAttachedActivity().getResources().getString(R.string.layout_key_exclamation_paste)));
        actionKeywordList.add(new ObjectActionKeyword("replaceQuestion", getAttachedActivity().getResources().getString(R.string.layout_key_question_paste)));
        actionKeywordList.add(new ObjectActionKeyword("replaceSmile", getAttachedActivity().getResources().getString(R.string.layout_key_smile_paste)));
        actionKeywordList.add(new ObjectActionKeyword("replaceSad", getAttachedActivity().getResources().getString(R.string.layout_key_sad_paste)));
        actionKeywordList.add(new ObjectActionKeyword("replaceKiss", getAttachedActivity().getResources().getString(R.string.layout_key_kiss_paste)));
        return actionKeywordList;
    }
}
