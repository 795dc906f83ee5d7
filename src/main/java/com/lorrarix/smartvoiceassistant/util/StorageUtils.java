/*
 * Backs up and restores the preferences file and database files by copying them between the app's
 * own directories and a caller-given location. copyFile streams the source through a buffer, while
 * restoreFile copies it with a FileChannel transfer. Both return true when the source is missing
 * or the copy finishes, and false when an exception is thrown. cleanDirectory recursively deletes
 * the files under a directory and leaves its subdirectories in place.
 */
package com.lorrarix.smartvoiceassistant.util;

import android.os.Environment;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class StorageUtils {
    /**
     * Built from Environment.getDataDirectory() plus the app package's databases folder.
     */
    public static final String DATABASE_DIR = Environment.getDataDirectory() + "/data/com.lorrarix.smartvoiceassistant/databases/";

    private static boolean copyFile(String srcDir, String srcName, String dstDir, String dstName) {
        try {
            File dir = new File(srcDir);
            // The source directory is created if absent; the missing-file branch then reports
            // success.
            dir.mkdirs();
            File srcFile = new File(dir, srcName);
            if (srcFile.exists()) {
                FileInputStream inStream = new FileInputStream(srcFile);
                dir = new File(dstDir);
                dir.mkdirs();
                File dstFile = new File(dir, dstName);
                FileOutputStream fs = new FileOutputStream(dstFile);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the 1024-byte loop.
                while ((length = inStream.read(buffer)) > 0) {
                    fs.write(buffer, 0, length);
                }
                fs.flush();
                fs.close();
                inStream.close();
                Log.i("DbUtils", "save file success " + srcDir + "/" + srcName
                        + " -> " + dstDir + "/" + dstName);
            } else {
                Log.i("DbUtils", "File: " + srcName + " does not exists");
                // A missing source counts as success, so a backup with nothing to copy does not
                // fail.
                return true;
            }
        } catch (Exception ex) {
            Log.e("DbUtils", "save file failed" + srcDir + "/" + srcName
                    + " -> " + dstDir + "/" + dstName, ex);
            return false;
        }
        return true;
    }

    /**
     * Creates the destination directory, then overwrites dstName with the whole source file.
     */
    private static boolean restoreFile(String srcDir, String srcName, String dstDir, String dstName) {
        try {
            File srcFile = new File(srcDir, srcName);
            if (srcFile.exists()) {
                File dstDirFile = new File(dstDir);
                dstDirFile.mkdirs();
                File dstFile = new File(dstDirFile, dstName);
                FileChannel inChannel = new FileInputStream(srcFile).getChannel();
                FileChannel outChannel = new FileOutputStream(dstFile).getChannel();
                // Transfers inChannel.size() bytes from the start into the destination.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                inChannel.close();
                outChannel.close();
                Log.i("DbUtils", "restore file success " + srcDir + "/" + srcName
                        + " -> " + dstDir + "/" + dstName);
            } else {
                Log.i("DbUtils", "File: " + srcName + " does not exists");
            }
        } catch (Exception e) {
            // Failures here are logged at info level without the exception and reported as false.
            Log.i("DbUtils", "restore file failed " + srcDir + "/" + srcName
                    + " -> " + dstDir + "/" + dstName);
            return false;
        }
        return true;
    }

    /**
     * A path that is not a directory is ignored; directories found inside are emptied but not
     * removed.
     */
    public static void cleanDirectory(String srcDir) {
        File dir = new File(srcDir);
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        Log.d("DbUtils", "Cannot delete file " + file.getPath());
                    }
                } else {
                    cleanDirectory(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Saving copies from the app's preferences or database location to dstDir/dstName.
     */
    public static boolean savePreferences(String dstDir, String dstName) {
        return copyFile(ApplicationSVA.PREFERENCES_DIR_PATH, ApplicationSVA.PREFERENCES_FILENAME, dstDir, dstName);
    }

    public static boolean saveDatabase(String srcName, String dstDir, String dstName) {
        return copyFile(DATABASE_DIR, srcName, dstDir, dstName);
    }

    /**
     * Restoring copies the other way, onto the app's fixed preferences file or into DATABASE_DIR.
     */
    public static boolean restorePreferences(String srcDir, String srcName) {
        return restoreFile(srcDir, srcName, ApplicationSVA.PREFERENCES_DIR_PATH, ApplicationSVA.PREFERENCES_FILENAME);
    }

    public static boolean restoreDatabase(String srcDir, String srcName, String dstName) {
        return restoreFile(srcDir, srcName, DATABASE_DIR, dstName);
    }
}
