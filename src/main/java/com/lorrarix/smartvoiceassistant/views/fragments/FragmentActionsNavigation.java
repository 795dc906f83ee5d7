/*
 * Supplies the navigation category to the shared action-list base class: a one-entry list pairing
 * the "navigation" identifier with its localized label, wrapped in an adapter with no contact data
 * and the final flag false.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Navigation management fragment
 */
public class FragmentActionsNavigation extends AbstractFragmentActions {

    @Override
    protected CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> actionKeywordList, ActionsHandler actionsHandler) {
        return new CustomRecyclerViewActionsAdapter(actionKeywordList, null, null, actionsHandler, false);
    }

    @Override
    protected List<ObjectActionKeyword> buildActionKeywordList() {
        List<ObjectActionKeyword> actionKeywordList = new ArrayList<>();
        // The label is read through the attached activity, so the fragment must be attached when
        // the list is built.
        actionKeywordList.add(new ObjectActionKeyword("navigation", getAttachedActivity().getResources().getString(R.string.layout_key_navigation)));
        return actionKeywordList;
    }
}
