/*
 * Lists the device's contacts sorted by display name. When one is tapped, the URI that arrived as
 * the launching intent's data is stored as that contact's custom ringtone and the screen closes;
 * onCreate captures the URI that onListItemClick later writes.
 */
package com.alnoto.walle;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Lists the contacts; the chosen one gets the intent's sound (its data) as custom ringtone.
 */
public class ChooseContactActivity extends ListActivity {
    private Uri ringtoneUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_contact_title);
        this.ringtoneUri = getIntent().getData();
        // _ID is queried because a cursor adapter needs an _id column, and its value becomes the
        // id passed to onListItemClick.
        Cursor cursor = managedQuery(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                ContactsContract.Contacts.DISPLAY_NAME);
        // With flags 0 the adapter registers no content observer of its own, and managedQuery
        // leaves the cursor's lifecycle to the activity.
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, this.ringtoneUri.toString());
        // id is the contact's _ID, so appending it addresses exactly the tapped contact.
        getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), values, null, null);
        Toast.makeText(this, R.string.contact_ringtone_set, Toast.LENGTH_SHORT).show();
        finish();
    }
}
