/*
 * Feeds the main screen's list of action categories, where each row shows an item's icon, title
 * and a tinted icon background, with the row layout and tint chosen by the dark-theme preference.
 * A tap first runs an ad step, picking the ad source by row position and by which ad is ready. It
 * then swaps the item's fragment into the activity's main container. The activity reference serves
 * both as the ad host and as the source of the fragment manager.
 */
package com.lorrarix.smartvoiceassistant.views.adapters;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.staticads.lib.StaticAds;
import com.unity3d.ads.UnityAds;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectLayoutAction;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import java.util.ArrayList;

import org.mobilytics.ads.AdsManager;
import org.mobilytics.ads.LoadAdsListener;
import org.mobilytics.ads.PlayAdListener;

public class CustomRecyclerViewCategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row data, where each entry supplies the icon and background color resource ids, the title,
     * and the fragment opened on tap.
     */
    private ArrayList<ObjectLayoutAction> items;
    private ActivityMain activity;

    public CustomRecyclerViewCategoriesAdapter(ActivityMain activity, ArrayList<ObjectLayoutAction> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The dark-theme flag is read when a holder is created, so holders made before the flag
        // changes keep the layout they were inflated with.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
        View view;

        if (prefs.getBoolean("pref_key_theme_dark", false)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_row_action, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_action, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder itemHolder = (ViewHolder) holder;

        int resId = items.get(position).getIcon();
        Drawable drawable = itemHolder.view.getContext().getResources().getDrawable(resId);
        itemHolder.iconIV.setImageDrawable(drawable);

        // The icon view's background is cast to GradientDrawable, so both row layouts must give
        // that view a shape background, or this cast throws ClassCastException.
        GradientDrawable background = (GradientDrawable) itemHolder.iconIV.getBackground();

        // In dark theme every row gets the same grey_light tint and the item's own color is
        // ignored; otherwise the tint comes from the item's color resource id.
        if (PreferenceManager.getDefaultSharedPreferences(itemHolder.view.getContext()).getBoolean("pref_key_theme_dark", false)) {
            background.setColor(itemHolder.view.getContext().getResources().getColor(R.color.grey_light));
        } else {
            int backColorId = items.get(position).getBackgroundColor();
            background.setColor(itemHolder.view.getContext().getResources().getColor(backColorId));
        }
        itemHolder.titleTV.setText(items.get(position).getTitle());

        itemHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row at index 2 uses UnityAds when it is ready and falls back to a StaticAds
                // interstitial; every other row tries AdsManager first.
                if (position == 2) {
                    // Comparing the two literals is always false, so the negated check lets the ad
                    // step run on every tap.
                    if (!"free".equals("pro")) {
                        if (UnityAds.isReady()) {
                            UnityAds.show(activity);
                        } else {
                            StaticAds.showInterstitial("Interstitial");
                        }
                    }
                } else {
                    if (!"free".equals("pro")) {
                        if (AdsManager.getInstance().isAdReady()) {
                            // The playback callbacks are empty, so nothing waits for the ad to end
                            // before openFragment runs below.
                            AdsManager.getInstance().playAd(new PlayAdListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onAdError(String error) {
                                }

                                @Override
                                public void onAdComplete() {
                                }

                                @Override
                                public void onAdClose() {
                                }

                                @Override
                                public void onAdClick() {

                                }
                            });
                        } else {
                            // With no AdsManager ad ready, a load is started for later taps and a
                            // StaticAds interstitial is shown for this one.
                            loadAds();
                            StaticAds.showInterstitial("Interstitial");
                        }
                    }
                }
                openFragment(position);
            }
        });
    }

    /**
     * Replaces the fragment in R.id.main with the tapped item's fragment and pushes the change
     * under the "back" name, so the back button returns to the previous fragment.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state, though that transaction may then not be restored.
     */
    private void openFragment(int position) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main, items.get(position).getFragment())
                .addToBackStack("back")
                .commitAllowingStateLoss();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView iconIV;
        public TextView titleTV;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            iconIV = (ImageView) view.findViewById(R.id.row_action_image);
            titleTV = (TextView) view.findViewById(R.id.row_action_name);
        }
    }

    /**
     * Asks AdsManager to fetch ads for the host activity. All load callbacks are empty, so the
     * outcome is only seen through isAdReady on a later tap.
     */
    private void loadAds() {
        AdsManager.getInstance().loadAds(activity, new LoadAdsListener() {

            @Override
            public void onLoadResult(int adsLoadeds) {
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onAdRequestResult(int requestState, String requestId) {
            }
        });
    }

}
