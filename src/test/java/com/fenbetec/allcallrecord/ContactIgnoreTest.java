/*
 * Checks the ContactIgnore screen on Robolectric. Contacts are seeded through Contacts.add and
 * chosen by answering the screen's ACTION_PICK request with a contact URI. They are then read back
 * from the list adapter and from ContactDatabase. Opening and deleting a contact both start from a
 * row tap followed by pick with an index.
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class ContactIgnoreTest extends AppCase {
    /**
     * Clicks the add-contact menu item and answers the picker it starts with the contact URI built
     * from the id, so each id must match one given to Contacts.add.
     */
    void pickContact(ContactIgnore screen, String id) {
        shadowOf(screen).clickMenuItem(R.id.addContact);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    @Test
    public void pickedContactsAreListedWithTheirPhotoAndCanBeDeletedOrOpened() throws Exception {
        File photo = new File(app.getCacheDir(), "anna.png");
        // Writes an 8 by 8 PNG for Anna so that her row can show a real photo instead of the
        // default drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        Contacts.add("7", "Anna", "555-0101", photo);
        // Bob gets no photo file, so his row falls back to the default profile drawable.
        Contacts.add("8", "Bob", "555-0202", null);
        ContactIgnore screen = Robolectric.buildActivity(ContactIgnore.class).setup().get();
        pickContact(screen, "7");
        pickContact(screen, "8");
        // Picking Anna a second time must not add a row: the count below stays at 2.
        pickContact(screen, "7");

        ListView list = (ListView) screen.findViewById(R.id.lstContact);
        assertEquals(2, list.getAdapter().getCount());
        View anna = list.getAdapter().getView(0, null, list);
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.txtName)).getText().toString());
        assertEquals("555-0101", ((TextView) anna.findViewById(R.id.txtPhoneNumber)).getText().toString());
        assertNotEquals(R.drawable.ic_profile_default,
                shadowOf(((ImageView) anna.findViewById(R.id.imgContact)).getDrawable()).getCreatedFromResId());
        View bob = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.ic_profile_default,
                shadowOf(((ImageView) bob.findViewById(R.id.imgContact)).getDrawable()).getCreatedFromResId());

        list.performItemClick(anna, 0, 0);
        // Choice 1 opens the contact, so the started intent's data is the contact URI for id 7.
        pick(1);
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), shadowOf(screen).getNextStartedActivity().getData());
        list.performItemClick(anna, 0, 0);
        // Choice 0 deletes Anna, leaving one row, and Bob is the value of the database's first
        // entry.
        pick(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", new ContactDatabase(app).getAllContacts().get(0).getValue());
    }
}
