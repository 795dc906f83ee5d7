/*
 * Checks that the icon cache builds a drawable on a miss, writes it to a file in its cache folder
 * and later serves that file without building again. The first cache instance does the build and
 * the write. A second instance, whose builder always returns null, proves the read path.
 */
package com.lorrarix.smartvoiceassistant.service.database;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.lorrarix.smartvoiceassistant.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheStorageTest {

    /** An app icon is built on a miss, saved as PNG under the Base64 key, and read back from the file. */
    @Test
    public void iconIsBuiltSavedAsPngAndReloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = context.getPackageName();
        Map<String, Object> args = new HashMap<>();
        args.put("appLink", key);
        // The cache is empty at this point, so get must call DrawableCacheBuilder, which takes the
        // package name from the "appLink" entry of args.
        Drawable built = new CacheStorage<>(context, "AppIconCache", new DrawableCacheBuilder(context),
                new DrawableCacheConverter(context)).get(key, args);

        // The file name is the key in Base64 with the DEFAULT flags, so it only matches if the
        // cache encodes its keys the same way.
        File file = new File(new File(context.getCacheDir(), "AppIconCache"),
                Base64.encodeToString(key.getBytes(), Base64.DEFAULT));
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(file);
        assertEquals(4, in.read(head));
        in.close();
        // The first four bytes must match the start of the PNG signature, which shows the drawable
        // was written as PNG and not as some other format.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);

        // A cache that cannot build anything still answers from the saved file.
        CacheStorage<Drawable> reloaded = new CacheStorage<>(context, "AppIconCache",
                a -> null, new DrawableCacheConverter(context));
        // The builder here always returns null, so a non-null drawable can only come from the file
        // read back through DrawableCacheConverter.
        Drawable again = reloaded.get(key, new HashMap<String, Object>());
        assertTrue(again instanceof BitmapDrawable);
        // The reloaded bitmap is a new object decoded from PNG, so the test compares widths rather
        // than identity.
        assertEquals(ImageUtils.drawableToBitmap(built).getWidth(), ((BitmapDrawable) again).getBitmap().getWidth());
    }
}
