package com.lorrarix.smartvoiceassistant.service.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores drawables as PNG files and loads them back.
 */
public class DrawableCacheConverter implements CacheStorage.CacheConverter<Drawable> {

    private Context context;

    public DrawableCacheConverter(Context context) {
        this.context = context;
    }

    /**
     * Returns false when the file cannot be opened for writing or the bitmap is not written; the
     * stream is flushed and closed in finally whichever way the method leaves.
     */
    @Override
    public boolean saveFile(File file, Drawable input) {
        Bitmap bitmap = ImageUtils.drawableToBitmap(input);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (IOException e) {
            Log.e("DrawableCacheConverter", "cannot save file", e);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Log.e("DrawableCacheConverter", "cannot save file", e);
                }
            }
        }

        return false;

    }

    /**
     * If the file is missing or not an image, decodeFile yields null and the result is a drawable
     * wrapping no bitmap, not null.
     */
    @Override
    public Drawable fromFile(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
