/*
 * Keeps one object per string key in a subdirectory of the app cache directory. It reads the
 * object back through a converter and, when the file is absent or unreadable, creates it with a
 * builder and writes it out. The constructor creates the directory once, and get is synchronized,
 * so concurrent callers on one instance take turns over read, build and save.
 */
package com.lorrarix.smartvoiceassistant.service.database;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class CacheStorage<T> {

    private File directory;
    private CacheBuilder<T> builder;
    private CacheConverter<T> converter;

    /**
     * Resolves name under context.getCacheDir() and creates it along with any missing parent
     * folders; an existing directory is reused as it is.
     */
    private synchronized File ensureCacheDirectory(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public CacheStorage(Context context, String directoryName, CacheBuilder<T> builder, CacheConverter<T> converter) {
        this.directory = this.ensureCacheDirectory(context, directoryName);
        this.builder = builder;
        this.converter = converter;
    }

    public synchronized T get(String key, Map<String,Object> argsToStore) throws IOException {

        // The Base64 text of the key's bytes becomes the file name, so the same key always maps to
        // the same file.
        String encodedKey = Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
        File file = new File(this.directory, encodedKey);

        T object = null;

        if(file.exists()) {
            object = this.converter.fromFile(file);
            Log.d("CacheStorage", "successfull read object from file: " + key);
        }

        // A null from fromFile is handled like a missing file, so an unreadable entry is rebuilt
        // and overwritten.
        if(object == null) {
            object = this.builder.build(argsToStore);
            Log.d("CacheStorage", "successfull build new object");
            if(null == object) {
                throw new IllegalStateException("Cannot get object from cache and cannot build new");
            }
            // A failed save only logs a warning; the built object is still returned and is built
            // again on the next call for that key.
            if(this.converter.saveFile(file, object)) {
                Log.d("CacheStorage", "successfull save new object");
            } else {
                Log.w("CacheStorage", "failed save new objecT");
            }
        }

        return object;
    }

    public interface CacheConverter<T> {
        T fromFile(File file);
        boolean saveFile(File file, T input);
    }

    public interface CacheBuilder<T> {
        T build(Map<String,Object> data);
    }

}
