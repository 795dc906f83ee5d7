/*
 * Supplies the Drawable cache with application icons. It takes the ApplicationInfo stored under
 * "appInfo" in the data map, or else resolves one through the PackageManager from the package name
 * stored under "appLink", and loads that application's icon.
 */
package com.lorrarix.smartvoiceassistant.service.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Map;

/**
 * Builds an application icon from either the given application info or the package name.
 */
public class DrawableCacheBuilder implements CacheStorage.CacheBuilder<Drawable> {

    private Context context;

    public DrawableCacheBuilder(Context context) {
        this.context = context;
    }

    @Override
    public Drawable build(Map<String, Object> data) {
        ApplicationInfo appInfo = (ApplicationInfo) data.get("appInfo");
        PackageManager pm = context.getPackageManager();
        if (appInfo == null) {
            String appLink = (String) data.get("appLink");
            try {
                appInfo = pm.getApplicationInfo(appLink, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                Log.w("DrawableCacheBuilder", "Cannot get application info: " + appLink, e);
            }
        }
        // Null when neither key gave application info, for example when "appLink" names a package
        // that is not installed.
        return (appInfo != null) ? appInfo.loadIcon(pm) : null;
    }
}
