package standin;

/*
 * Stands in for Android's media provider (authority "media") on the host: the audio table of the
 * "external" and "internal" volumes, content://media/<volume>/audio/media[/<id>], on SQLite.
 * Queries run the caller's projection, selection, arguments and sort order as given. Every volume
 * other than "internal" (external, external_primary, ...) shares the external table, as "external"
 * lists all external volumes on Android.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.HashMap;

public class MediaProvider extends ContentProvider {
    private final HashMap<String, SQLiteDatabase> volumes = new HashMap<String, SQLiteDatabase>();

    @Override
    public boolean onCreate() {
        return true;
    }

    // One in-memory database per volume, as Android keeps one per volume.
    private synchronized SQLiteDatabase db(Uri uri) {
        String volume = "internal".equals(uri.getPathSegments().get(0)) ? "internal" : "external";
        SQLiteDatabase db = volumes.get(volume);
        if (db == null) {
            // Databases live in memory only, so rows vanish with the provider, unlike Android,
            // which keeps them on disk.
            db = new SQLiteOpenHelper(getContext(), null, null, 1) {
                public void onCreate(SQLiteDatabase db) {
                    // Only these columns exist, so a projection naming another MediaStore column,
                    // such as album_id, fails here, though Android serves it.
                    db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                            + " _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, artist TEXT,"
                            + " album TEXT, duration INTEGER, date_added INTEGER, is_ringtone INTEGER DEFAULT 0,"
                            + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                            + " is_music INTEGER DEFAULT 0)");
                }

                public void onUpgrade(SQLiteDatabase db, int from, int to) {
                }
            }.getWritableDatabase();
            volumes.put(volume, db);
        }
        return db;
    }

    // An item URI (.../media/<id>) narrows the selection to that row.
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 3
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db(uri).query("audio", projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Android fills the sort key and the time added itself.
        if (row.containsKey("title")) {
            row.put("title_key", MediaStore.Audio.keyFor(row.getAsString("title")));
        }
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        // getContentUriForPath names the volume from a /storage/<volume> path; the host's external
        // storage (its root and public folders) lies elsewhere, so its files go to the primary
        // external volume here.
        String data = row.getAsString("_data");
        if (data != null && (data.startsWith(Environment.getExternalStorageDirectory().getPath() + "/")
                || data.startsWith(Environment.getExternalStoragePublicDirectory("").getPath() + "/"))) {
            uri = MediaStore.Audio.Media.getContentUri("external_primary");
        }
        long id = db(uri).insert("audio", null, row);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        if (row.containsKey("title")) {
            row.put("title_key", MediaStore.Audio.keyFor(row.getAsString("title")));
        }
        int count = db(uri).update("audio", row, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only rows are removed; Android also deletes the file a row's _data names.
        int count = db(uri).delete("audio", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 3 ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/audio";
    }
}
