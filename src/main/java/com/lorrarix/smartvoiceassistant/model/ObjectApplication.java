/*
 * Mutable holder for an application entry: link, sentence, name and icon. getAppFromCursor
 * rebuilds one from a database row, taking the icon from a drawable cache keyed by the link.
 */
package com.lorrarix.smartvoiceassistant.model;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.service.database.CacheStorage;

import java.util.HashMap;
import java.util.Map;

public class ObjectApplication{

    private String link;
    private String sentence;
    private String name;
    private Drawable icon;

    public ObjectApplication(String link, String sentence, String name, Drawable icon) {
        this.link = link;
        this.sentence = sentence;
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Reads columns 1 to 3 as link, sentence and name, skipping column 0. Any exception, from the
     * cursor or the cache, is logged as a warning and null is returned instead of being thrown.
     */
    public static ObjectApplication getAppFromCursor(Cursor cursor, CacheStorage<Drawable> iconCache){
        ObjectApplication app = null;
        try {
            String link = cursor.getString(1);
            String sentence = cursor.getString(2);
            String name = cursor.getString(3);
            // Extra arguments for the cache lookup; only the link is passed, under the key
            // appLink.
            Map<String,Object> objectMap = new HashMap<>();
            objectMap.put("appLink",link);
            Drawable icon = iconCache.get(link,objectMap);
            app = new ObjectApplication(link, sentence, name, icon);
        }catch(Exception e){
            Log.w("ObjectApplication", "Cannot get object application from cursor", e);
        }
        return app;
    }
}
