/*
 * Makes the device's absolute data path exist on the test host as a symbolic link, so code that
 * builds that path directly reaches Robolectric's data folder. link replaces any earlier link, and
 * unlink removes it.
 */
package com.lorrarix.smartvoiceassistant;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The host's part for the device paths StorageUtils and ApplicationSVA use (/data/data/&lt;package&gt;):
 * links that folder to Robolectric's data folder of the app, and removes the link again.
 */
public class DeviceDataDir {
    public static final Path PATH = Paths.get("/data/data/com.lorrarix.smartvoiceassistant");

    public static void link(Context context) throws Exception {
        Files.createDirectories(PATH.getParent());
        Files.deleteIfExists(PATH);
        Files.createSymbolicLink(PATH, context.getDataDir().toPath());
    }

    public static void unlink() throws Exception {
        Files.deleteIfExists(PATH);
    }
}
