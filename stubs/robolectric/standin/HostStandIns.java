package standin;

/*
 * Registers the host stand-ins with Robolectric for the tests and the start: the media provider
 * and the contacts provider (see stubs/java/standin), and a sound for the microphone through
 * Robolectric's own AudioRecord source hook (the device's stand-in).
 */

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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

    // Every AudioRecord reads these 16-bit mono samples from its start, then silence.
    public static void microphone(final short[] samples) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private int pos;

            private synchronized short next() {
                return pos < samples.length ? samples[pos++] : 0;
            }

            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = next();
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size & ~1;
            }

            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = next();
                }
                return size;
            }

            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = next() / 32768f;
                }
                return size;
            }

            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                out.clear();
                for (int i = 0; i + 1 < size; i += 2) {
                    out.putShort(next());
                }
                return size & ~1;
            }
        });
    }
}
