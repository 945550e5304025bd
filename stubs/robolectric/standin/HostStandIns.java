package standin;

/*
 * Registers the host stand-ins with Robolectric for the tests and the start: the media provider
 * and the contacts provider (see stubs/java/standin), and free space on the external storage.
 */

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class HostStandIns {
    private HostStandIns() {
    }

    // Registers the media store ("media") and contacts ("com.android.contacts") providers, empty,
    // and free space on the external storage (the host reports none for an unregistered path).
    public static void register() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    // Adds a music row for a file, as the media scanner would; returns its item URI.
    public static Uri addAudio(String path, String title) {
        // Unlike the media scanner, this fills no duration, MIME type or artist, so those columns
        // stay null.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.SIZE, new java.io.File(path).length());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    // Adds a contact; returns its item URI.
    public static Uri addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                ContactsContract.Contacts.CONTENT_URI, values);
    }
}
