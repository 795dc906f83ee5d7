/*
 * Exercises StorageUtils' file copying between the database folder and a backup folder in the
 * app's external cache. setUp links DeviceDataDir so that StorageUtils.DATABASE_DIR resolves
 * inside the test app, and tearDown unlinks it. The targets are made longer than the copied data
 * on purpose, so a leftover tail would show if a copy only overwrote part of the file.
 */
package com.lorrarix.smartvoiceassistant.util;

import com.lorrarix.smartvoiceassistant.DeviceDataDir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    private File databases;
    private File external;

    @Before
    public void setUp() throws Exception {
        // link is called before DATABASE_DIR is read below, and tearDown undoes it after every
        // test.
        DeviceDataDir.link(RuntimeEnvironment.getApplication());
        databases = new File(StorageUtils.DATABASE_DIR);
        databases.mkdirs();
        // The backup folder is not created here, so saving into it also tests that missing folders
        // get made.
        external = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "backup");
    }

    @After
    public void tearDown() throws Exception {
        DeviceDataDir.unlink();
    }

    private static void write(File file, String text) throws Exception {
        // Creates the parent folders first so that nested paths such as "nested/b.db" can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Save creates the backup folder and overwrites an older copy; a missing source counts as done; a failure is false. */
    @Test
    public void saveCopiesOverwritesAndSkipsMissingSource() throws Exception {
        write(new File(databases, "a.db"), "new");
        // The old copy, "older and longer", is longer than "new", so the read below fails if the
        // target was not truncated.
        write(new File(external, "nested/b.db"), "older and longer");

        // The destination folder is passed with a trailing slash, and it still resolves to the
        // existing nested/b.db.
        assertTrue(StorageUtils.saveDatabase("a.db", external + "/nested/", "b.db"));
        assertEquals("new", read(new File(external, "nested/b.db")));

        // A missing source returns true and creates no file.
        assertTrue(StorageUtils.saveDatabase("missing.db", external.getPath(), "c.db"));
        assertFalse(new File(external, "c.db").exists());

        // Here the destination folder is actually the regular file b.db, so no copy can be made
        // and the result is false.
        assertFalse(StorageUtils.saveDatabase("a.db", external + "/nested/b.db", "x.db"));
    }

    /** Restore replaces the whole target in the database folder; clean empties folders but keeps them. */
    @Test
    public void restoreReplacesTargetAndCleanKeepsFolders() throws Exception {
        write(new File(external, "backup.db"), "ab");
        // The target, "longer content", is longer than the backup, "ab", so reading back exactly
        // "ab" shows the whole file was replaced.
        write(new File(databases, "t.db"), "longer content");

        assertTrue(StorageUtils.restoreDatabase(external.getPath(), "backup.db", "t.db"));
        assertEquals("ab", read(new File(databases, "t.db")));
        assertTrue(StorageUtils.restoreDatabase(external.getPath(), "missing.db", "u.db"));
        assertFalse(new File(databases, "u.db").exists());
        new File(external, "folder.db").mkdirs();
        // A source name that is a directory is not copied and gives false, unlike a missing
        // source, which gives true.
        assertFalse(StorageUtils.restoreDatabase(external.getPath(), "folder.db", "v.db"));

        write(new File(databases, "sub/inner.db"), "x");
        StorageUtils.cleanDirectory(StorageUtils.DATABASE_DIR);
        assertEquals(0, new File(databases, "sub").list().length);
        assertFalse(new File(databases, "t.db").exists());
        // cleanDirectory removes files, including those inside subfolders, but leaves the folders
        // themselves behind.
        assertTrue(new File(databases, "sub").isDirectory());
    }
}
