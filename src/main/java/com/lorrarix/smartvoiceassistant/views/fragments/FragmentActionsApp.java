/*
 * Custom app launch category: it offers the single keyword "app" and lists the launchable
 * installed apps as its adapter's application data. refreshAction runs on a background task that
 * reads stored apps unless forced, and rescans installed packages when forced or when the database
 * gave nothing. A rescan reuses stored rows, builds new entries with cleaned names and cached
 * icons, and then replaces the whole app table. The applications list is a new object each time,
 * so the adapter is always rebuilt afterwards.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectActionKeyword;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.service.database.CacheStorage;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.service.database.DrawableCacheBuilder;
import com.lorrarix.smartvoiceassistant.service.database.DrawableCacheConverter;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewActionsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentActionsApp extends AbstractFragmentActions {
    /**
     * Created in init, which onCreateView runs before the first refreshAction, and used only by
     * loadInstalledApps.
     */
    private CacheStorage<Drawable> iconCache;
    /**
     * Reassigned to a new list on each refresh, so an adapter built earlier keeps the old list.
     */
    private ArrayList<ObjectApplication> applications;


    @Override
    protected CustomRecyclerViewActionsAdapter buildNewAdapter(List<ObjectActionKeyword> list, ActionsHandler actionsHandler) {
        // Reads applications at call time. The first call from onCreateView can come before the
        // background task assigns it, so it may be null until onPostExecute rebuilds the adapter.
        return new CustomRecyclerViewActionsAdapter(list, null, applications, actionsHandler, true);
    }

    @Override
    protected List<ObjectActionKeyword> buildActionKeywordList() {
        List<ObjectActionKeyword> list = new ArrayList<>();
        list.add(new ObjectActionKeyword("app", getAttachedActivity().getResources().getString(R.string.layout_key_launch_app)));
        return list;
    }

    @Override
    public void init(ViewGroup v) {
        DrawableCacheConverter drawableCacheConverter = new DrawableCacheConverter(getAttachedActivity());
        DrawableCacheBuilder drawableCacheBuilder = new DrawableCacheBuilder(getAttachedActivity());
        // Icons are cached under the name AppIconCache; the builder creates missing drawables and
        // the converter handles their stored form.
        iconCache = new CacheStorage<>(getAttachedActivity(), "AppIconCache", drawableCacheBuilder, drawableCacheConverter);
    }

    @Override
    protected void refreshAction(final boolean refresh) {
        final ProgressDialog progressDialog = new ProgressDialog(getAttachedActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getAttachedActivity().getResources().getString(R.string.fragment_dialog_loading_title));
        progressDialog.setMessage(getAttachedActivity().getResources().getString(R.string.fragment_dialog_loading_apps));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Orientation stays locked until onPostExecute, so the activity is not recreated
                // while the dialog is up.
                getAttachedActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                progressDialog.show();
                Log.d("FragmentActionsApp", "refreshContacts dialog start");
            }

            @Override
            protected Void doInBackground(Void... params) {
                applications = new ArrayList<>();
                if(!refresh) applications.addAll(loadAppsFromDatabase());
                // For example, with refresh=false and 40 stored apps the list holds those 40 and
                // no scan runs. An empty table, or refresh=true, triggers a full scan instead.
                if(applications.isEmpty() || refresh) applications.addAll(loadInstalledApps()); //  on refresh=true or database is empty
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A full refresh is required because the adapter must be given the new
                // applications list object.
                refreshRecyclerView(true);
                try {
                    progressDialog.dismiss();
                    getAttachedActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    Log.d("FragmentActionsApp", "refresh apps dialog dismiss");
                } catch (Exception e) {
                    Log.d("FragmentActionsApp", "refresh apps dialog load, on post");
                }
            }
        }.execute();
    }

    private ArrayList<ObjectApplication> loadInstalledApps() {
        ArrayList<ObjectApplication> list = new ArrayList<>();
        try {
            DbHandler dbHandler = new DbHandler(getAttachedActivity());
            PackageManager packageManager = getAttachedActivity().getPackageManager();
            // Sorting by display name gives the list alphabetical order by label; the loop below
            // then keeps only apps with a launch intent.
            List<ApplicationInfo> packs = packageManager.getInstalledApplications(0);
            Collections.sort(packs, new ApplicationInfo.DisplayNameComparator(packageManager));
            // keep only apps that have a launch intent
            for(int i = 0; i < packs.size(); i++){
                if(getAttachedActivity().getPackageManager().getLaunchIntentForPackage(packs.get(i).packageName) != null){
                    ApplicationInfo p = packs.get(i);
                    try {
                        String link = p.packageName;
                        // An app that is already stored keeps its stored row, including any
                        // sentences edited earlier.
                        ObjectApplication app = dbHandler.getApp(link);
                        if(app != null){
                            // app info found in database
                            list.add(app);
                        }else{
                            // we must collect information about app
                            String name = p.loadLabel(getAttachedActivity().getPackageManager()).toString();
                            // prepare app icon and put them to cache
                            Map<String, Object> params = new HashMap<>();
                            params.put("appInfo", p);
                            params.put("appLink", p.packageName);
                            // If the icon or label lookup throws, only this app is skipped and
                            // logged.
                            Drawable drawable = iconCache.get(link, params);
                            // clear app name
                            String sentence = name.toLowerCase()
                                    .replaceAll("[()!@#$%^&*\\-_\\.,\\/;'\\+=\\[\\]`~|?:]", " ")
                                    .replaceAll("\\s\\s+", " ")
                                    .trim();
                            list.add(new ObjectApplication(link, sentence, name, drawable));
                        }
                    } catch (Exception e1) {
                        Log.w("FragmentActionsApp", "Cannot get drawable from app: " + p.packageName, e1);
                    }
                }
            }
            // delete stored list and use collected list
            dbHandler.deleteApps();
            for (ObjectApplication app: list) {
                // save all collected apps
                dbHandler.addApp(app);
            }
            dbHandler.close();
        } catch (Exception e) {
            // An earlier failure returns whatever was collected so far, and the table may not have
            // been rewritten.
            Log.w("FragmentActionsApp", "Cannot build app list", e);
        }
        return list;
    }

    private List<ObjectApplication> loadAppsFromDatabase() {
        List<ObjectApplication> list = new ArrayList<>();
        try {
            DbHandler dbHandler = new DbHandler(getAttachedActivity());
            // On error an empty list is returned, which makes refreshAction fall back to a full
            // scan.
            list.addAll(dbHandler.getAllUniqueAppsByName());
            dbHandler.close();
            Log.d("FragmentActionsApp", "doAppListFromDatabase successfull");
        } catch (Exception e) {
            Log.e("FragmentActionsApp", "doAppListFromDatabase unsuccessfull", e);
        }
        return list;
    }
}
