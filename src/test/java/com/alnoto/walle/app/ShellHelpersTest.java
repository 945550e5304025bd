/*
 * Robolectric tests for three helpers: AppSettings.copy copies the bundled samples and then
 * records its key as done, FileUtils copies files and checks whether they exist, and IconCache
 * decodes each path once.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void samplesAreCopiedOnce() throws Exception {
        File copied = new File(new File(app.getFilesDir(), "preload"), "maracas.mp3");
        // After copy, isGuideShown reports the same key as set, and that flag is what stops later
        // copies.
        new AppSettings(app).copy("asset_copied");
        assertTrue(new AppSettings(app).isGuideShown("asset_copied"));
        java.io.InputStream asset = app.getAssets().open("maracas.mp3");
        assertArrayEquals(readAll(asset), Files.readAllBytes(copied.toPath()));
        copied.delete();
        // The key is already set, so the deleted sample is not copied again.
        new AppSettings(app).copy("asset_copied");
        assertFalse(copied.exists());
    }

    @Test
    public void fileCopyAndExists() throws Exception {
        File from = new File(app.getFilesDir(), "a.bin");
        File to = new File(app.getFilesDir(), "b.bin");
        byte[] data = new byte[20000];
        // The last byte is made nonzero so that a copy missing its tail fails the comparison.
        data[19999] = 9;
        Files.write(from.toPath(), data);
        assertTrue(FileUtils.copyFile(from.getPath(), to.getPath()));
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));
        assertTrue(FileUtils.exists(to.getPath()));
        assertFalse(FileUtils.exists(null));
        // A missing source makes copyFile return false, and a null path makes exists return false.
        assertFalse(FileUtils.copyFile(new File(app.getFilesDir(), "none").getPath(), to.getPath()));
    }

    @Test
    public void iconCacheDecodesOnce() throws Exception {
        File png = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IconCache cache = new IconCache();
        Bitmap icon = cache.get(png.getPath());
        assertNotNull(icon);
        // A second get for the same path returns the identical Bitmap object, not a new decode.
        assertSame(icon, cache.get(png.getPath()));
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
