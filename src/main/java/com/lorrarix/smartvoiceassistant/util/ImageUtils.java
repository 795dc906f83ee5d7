/*
 * Converts any drawable to a bitmap. It reuses the bitmap the drawable already holds where there
 * is one, and otherwise renders the drawable into a new ARGB_8888 bitmap.
 */
package com.lorrarix.smartvoiceassistant.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtils {
    /**
     * Returns the bitmap of a BitmapDrawable as it is; any other drawable is drawn on a canvas of
     * its intrinsic size (1 pixel where it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic size is -1 for drawables that have none, such as a plain color. Math.max turns
        // that into 1, since createBitmap rejects a zero or negative size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
