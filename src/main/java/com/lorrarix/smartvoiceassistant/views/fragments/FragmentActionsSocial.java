/*
 * Supplies the social category to the shared action-list base class and adds an account button to
 * its layout. Each of its three keywords is tagged ObjectActionKeyword.Type.PRO, unlike the
 * entries in the other categories. init finds the button in the fragment view and makes it open
 * ActivityLoginSocial.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityLoginSocial;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentActionsSocial extends AbstractFragmentActions{

    @Override
    protected CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> actionKeywordList, ActionsHandler actionsHandler) {
        return new CustomRecyclerViewActionsAdapter(actionKeywordList, null, null, actionsHandler, false);
    }

    @Override
    protected List<ObjectActionKeyword> buildActionKeywordList() {
        List<ObjectActionKeyword> actionKeywordList = new ArrayList<>();
        // These entries use the three-argument constructor to carry the PRO type; the other
        // categories use the two-argument form.
        actionKeywordList.add(new ObjectActionKeyword("social_note", getAttachedActivity().getResources().getString(R.string.layout_key_social_note), ObjectActionKeyword.Type.PRO));
        actionKeywordList.add(new ObjectActionKeyword("social_facebook_post", getAttachedActivity().getResources().getString(R.string.layout_key_facebook_post), ObjectActionKeyword.Type.PRO));
        actionKeywordList.add(new ObjectActionKeyword("social_twitter_post", getAttachedActivity().getResources().getString(R.string.layout_key_twitter_post), ObjectActionKeyword.Type.PRO));
        return actionKeywordList;
    }

    @Override
    protected void init(ViewGroup view) {
        // The view passed to init must contain a Button with this id; otherwise findViewById
        // returns null and setOnClickListener throws.
        Button manageAccountBtn = (Button)view.findViewById(R.id.manage_account_btn);
        manageAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started through the attached activity rather than the fragment,
                // so the fragment must still be attached when the button is clicked.
                Intent intent = new Intent(getAttachedActivity(), ActivityLoginSocial.class);
                getAttachedActivity().startActivity(intent);
            }
        });

        if("free".equals("free")){
            manageAccountBtn.setVisibility(View.GONE);
        }
        else {
            manageAccountBtn.setVisibility(View.VISIBLE);
        }
    }
}
