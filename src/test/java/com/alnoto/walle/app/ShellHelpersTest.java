package com.alnoto.walle.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.Spinner;

import com.alnoto.walle.share.ShareFactory;
import com.alnoto.walle.share.ShareTarget;
import com.alnoto.walle.share.WeChatShareHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveNameDialogRepliesNameAndType() {
        final Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = Message.obtain(msg);
            }
        };
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SaveNameDialog dialog = new SaveNameDialog(activity, activity.getResources(), "Music-1", Message.obtain(handler));
        dialog.show();
        EditText name = (EditText) dialog.findViewById(R.id.save_name);
        assertEquals("Music-1", name.getText().toString());
        name.setText("My tone");
        ((Spinner) dialog.findViewById(R.id.save_type)).setSelection(3);
        dialog.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My tone", got[0].obj.toString());
        assertEquals(3, got[0].arg1);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wechatShareSendsTheFileToWeChat() {
        ((WeChatShareHandler) ShareFactory.create(ShareTarget.WX_FRIENDS, app)).share("/sdcard/a.mp3", null);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals(Uri.fromFile(new File("/sdcard/a.mp3")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void settingsAreStoredOnCommitOnly() {
        AssetCopier settings = new AssetCopier(app);
        settings.setGuideShown("move_track_guide_showed").putLong("n", 7);
        assertFalse(new AssetCopier(app).isGuideShown("move_track_guide_showed"));
        assertTrue(settings.commit());
        assertTrue(new AssetCopier(app).isGuideShown("move_track_guide_showed"));
        assertEquals(7, new AssetCopier(app).getLong("n", 0));
        assertFalse(new AssetCopier(app).isGuideShown("expand_track_guide_showed"));
    }

    @Test
    public void samplesAreCopiedOnce() throws Exception {
        File copied = new File(new File(app.getFilesDir(), "preload"), "maracas.mp3");
        new AssetCopier(app).copy("asset_copied");
        assertTrue(new AssetCopier(app).isGuideShown("asset_copied"));
        java.io.InputStream asset = app.getAssets().open("maracas.mp3");
        assertArrayEquals(readAll(asset), Files.readAllBytes(copied.toPath()));
        copied.delete();
        new AssetCopier(app).copy("asset_copied");
        assertFalse(copied.exists());
    }

    @Test
    public void fileCopyAndExists() throws Exception {
        File from = new File(app.getFilesDir(), "a.bin");
        File to = new File(app.getFilesDir(), "b.bin");
        byte[] data = new byte[20000];
        data[19999] = 9;
        Files.write(from.toPath(), data);
        assertTrue(FileUtils.copyFile(from.getPath(), to.getPath()));
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));
        assertTrue(FileUtils.exists(to.getPath()));
        assertFalse(FileUtils.exists(null));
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
