/*
 * Main actions screen: a fixed list of eight categories, each pairing a colour, icon and title
 * with a new sub-fragment, is shown through CustomRecyclerViewCategoriesAdapter. An enable button
 * starts or stops the voice service by broadcasting intents. The button is held in a static field
 * so that the static setStartEnableBtn can restyle it from anywhere while this view exists. When
 * UniBilling reports a non-pro build, onCreateView also loads ads and initialises Unity Ads.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.unibilling.lib.UniBilling;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectLayoutAction;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewCategoriesAdapter;

import java.util.ArrayList;

import org.mobilytics.ads.AdsManager;
import org.mobilytics.ads.LoadAdsListener;

public class FragmentActions extends Fragment implements View.OnClickListener {
    private Activity activity;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CustomRecyclerViewCategoriesAdapter categoriesAdapter;

    /**
     * Every callback is empty; the listener exists only to be passed to UnityAds.initialize.
     */
    private final UnityAdsListener unityAdsListener = new UnityAdsListener();

    /**
     * Static so setStartEnableBtn can reach it without an instance. It is set in onCreateView and
     * cleared in onDestroy, and while it is null the setter does nothing.
     */
    private static Button enableButton;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        activity = a;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v;
        // The same preference key chooses dark layouts in AbstractFragmentActions.
        boolean nightVision = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_theme_dark", false);
        if (nightVision) {
            v = (ViewGroup) inflater.inflate(R.layout.dark_fragment_recycle_view_actions, null);
        } else {
            v = (ViewGroup) inflater.inflate(R.layout.fragment_recycle_view_actions, null);
        }

        if (container != null) {
            recyclerView = (RecyclerView) v.findViewById(R.id.fragment_recycle_view_actions_recycle_view);
            layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            // Each onCreateView builds fresh sub-fragment instances, so no category fragment
            // survives a view rebuild.
            ObjectLayoutAction smsAndCalls = new ObjectLayoutAction(R.color.material_red, R.drawable.icon_phone_btn, getResources().getString(R.string.layout_phone_sms), new FragmentActionsContacts());
            ObjectLayoutAction textAndEdit = new ObjectLayoutAction(R.color.material_pink, R.drawable.icon_edit_btn, getResources().getString(R.string.layout_edit_sms), new FragmentActionsText());
            ObjectLayoutAction mediaAndSocial = new ObjectLayoutAction(R.color.material_purple, R.drawable.icon_social_btn, getResources().getString(R.string.layout_social), new FragmentActionsSocial());
            ObjectLayoutAction navigation = new ObjectLayoutAction(R.color.material_deep_purple, R.drawable.icon_navigation_btn, getResources().getString(R.string.layout_navigation), new FragmentActionsNavigation());
            ObjectLayoutAction searching = new ObjectLayoutAction(R.color.material_indigo, R.drawable.icon_search_btn, getResources().getString(R.string.layout_search), new FragmentActionsSearch());
            ObjectLayoutAction customAppLaunch = new ObjectLayoutAction(R.color.material_blue, R.drawable.icon_app_btn, getResources().getString(R.string.layout_custom_app_launch), new FragmentActionsApp());
            ObjectLayoutAction wifiAndBluetooth = new ObjectLayoutAction(R.color.material_teal, R.drawable.icon_toggle_btn, getResources().getString(R.string.layout_connection), new FragmentActionsConnectivity());
            ObjectLayoutAction others = new ObjectLayoutAction(R.color.material_green, R.drawable.icon_others_btn, getResources().getString(R.string.layout_others), new FragmentActionsOthers());

            // Items go to the adapter in the order they are added here.
            ArrayList<ObjectLayoutAction> items = new ArrayList<>();
            items.add(smsAndCalls);
            items.add(textAndEdit);
            items.add(mediaAndSocial);
            items.add(navigation);
            items.add(searching);
            items.add(customAppLaunch);
            items.add(wifiAndBluetooth);
            items.add(others);


            // The cast requires the host to be ActivityMain; any other host throws
            // ClassCastException.
            categoriesAdapter = new CustomRecyclerViewCategoriesAdapter((ActivityMain) activity, items);
            recyclerView.setAdapter(categoriesAdapter);

            enableButton = (Button) v.findViewById(R.id.enable_btn);
            enableButton.setOnClickListener(this);
            // Status 1 is treated as running. Otherwise the button keeps the text and background
            // from the layout.
            if (VoiceService.status == 1) {
                setStartEnableBtn(activity, true);
            }
            // Both ad setups run only when UniBilling reports no pro licence, and again on every
            // onCreateView.
            if(!UniBilling.isPro()) {
                // free version
                // load ADs
                loadAds();
                UnityAds.initialize(activity, "1497943", unityAdsListener);
            }
        } else {
            v = null;
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing the static field keeps it from holding the button, and through it the old view,
        // after the fragment is destroyed.
        enableButton = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_btn:
                // Status 0 broadcasts the start action and any other value broadcasts stop; the
                // button itself is not restyled here.
                if (VoiceService.status == 0) { // if off -> turn on
                    activity.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.startservice"));
                } else { // if on -> turn off
                    activity.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.stopservice"));
                }
            default:
                break;
        }
    }

    /**
     * Does nothing if the button or the context is null. For example, on=true with the dark
     * preference set gives the layout_disable text and dark_button_selector2_on, while on=false
     * with the light theme gives layout_enable and button_selector2_off.
     */
    public static void setStartEnableBtn(Context context, boolean on) {
        if (enableButton != null && context != null) {
            if (on) {
                enableButton.setText(context.getResources().getString(R.string.layout_disable));
                boolean nightVision = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_theme_dark", false);
                if (nightVision)
                    enableButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dark_button_selector2_on));
                else
                    enableButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_selector2_on));
            } else {
                enableButton.setText(context.getResources().getString(R.string.layout_enable));
                boolean nightVision = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_theme_dark", false);
                if (nightVision)
                    enableButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dark_button_selector2_off));
                else
                    enableButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_selector2_off));
            }
        }
    }

    private void loadAds() {
        // Skips loading when an ad is already ready. The listener ignores every result and error.
        if(!AdsManager.getInstance().isAdReady()) {
            AdsManager.getInstance().loadAds(activity, new LoadAdsListener() {
                @Override
                public void onLoadResult(int resultCode) {
                }

                @Override
                public void onError(String exceptionMessage) {
                }

                @Override
                public void onAdRequestResult(int resultCode, String adInfo) {
                }
            });
        }
    }

    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }
    }
}
