/*
 * Supplies the connectivity category to the shared action-list base class. buildActionKeywordList
 * creates a fresh list on each call, pairing each fixed action identifier with its localized label
 * from the attached activity's resources, and buildNewAdapter wraps that list in an adapter with
 * no contact data.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.os.Build;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentActionsConnectivity extends AbstractFragmentActions{

    @Override
    protected CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> actionKeywordList, ActionsHandler actionsHandler) {
        // Both extra data slots are null and the final flag is false, unlike the contacts
        // fragment, which passes its loaded contacts and true.
        return new CustomRecyclerViewActionsAdapter(actionKeywordList, null, null, actionsHandler, false);
    }

    @Override
    protected List<ObjectActionKeyword> buildActionKeywordList() {
        List<ObjectActionKeyword> actionKeywordList = new ArrayList<>();
        actionKeywordList.add(new ObjectActionKeyword("wifiOn", getAttachedActivity().getResources().getString(R.string.layout_key_wifi_on)));
        actionKeywordList.add(new ObjectActionKeyword("wifiOff", getAttachedActivity().getResources().getString(R.string.layout_key_wifi_off)));
        // Mobile-data on and off entries are added only below API level 21 (Lollipop), so on newer
        // devices the list holds just the four Wi-Fi and Bluetooth entries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actionKeywordList.add(new ObjectActionKeyword("mobileOn", getAttachedActivity().getResources().getString(R.string.layout_key_mobile_on)));
            actionKeywordList.add(new ObjectActionKeyword("mobileOff", getAttachedActivity().getResources().getString(R.string.layout_key_mobile_off)));
        }
        actionKeywordList.add(new ObjectActionKeyword("bluetoothOn", getAttachedActivity().getResources().getString(R.string.layout_key_bluetooth_on)));
        actionKeywordList.add(new ObjectActionKeyword("bluetoothOff", getAttachedActivity().getResources().getString(R.string.layout_key_bluetooth_off)));
        return actionKeywordList;
    }
}
