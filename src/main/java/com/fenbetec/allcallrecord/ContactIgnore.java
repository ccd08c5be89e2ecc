/*
 * Manages a list of contacts stored in ContactDatabase as ConfigItems holding contact id, name and
 * phone. The add menu item opens the system contact picker. onActivityResult reads the picked
 * contact's name, id and first phone number, saves them and reloads the list. Tapping a row offers
 * to delete it from the database or to open the contact. Every change goes through loadContacts,
 * which rebuilds the contacts field and a new adapter from one read, so the list shown and the
 * field always agree.
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenbetec.adapter.ContactAdapter;
import com.fenbetec.objects.ConfigItem;

import java.util.ArrayList;

public class ContactIgnore extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private Activity activity;
    /**
     * Ties the picker started from the menu to its branch in onActivityResult.
     */
    final int pickRequestCode = 1;
    private ListView listView;
    /**
     * Replaced by each loadContacts call. List positions index into it.
     */
    ArrayList<ConfigItem> contacts;



    void setupViews() {
        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts_to_ignore);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        AppSettings.setupToolbar(toolbar, activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        listView = (ListView) findViewById(R.id.lstContact);
        listView.setOnItemClickListener(this);
        loadContacts();
    }

    /**
     * Opens the database only for the read and closes it before binding, so the adapter works from
     * the returned list alone.
     */
    void loadContacts() {
        ContactDatabase db = new ContactDatabase(activity);
        contacts = db.getAllContacts();
        db.close();
        ContactAdapter adapter = new ContactAdapter(activity, contacts);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case pickRequestCode:
                // Any other result, such as the picker being cancelled, changes nothing.
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    // managedQuery hands the cursor to the activity to manage, so it is not closed
                    // here.
                    Cursor cursor = managedQuery(contactData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        // HAS_PHONE_NUMBER comes back as the string 1 when the contact has a
                        // number. Otherwise phone stays empty.
                        String hasPhone =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        String phone = "";
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Only the first phone row is read, so a contact with several numbers
                            // is saved with just that one.
                            Cursor phones =
                                    getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id},
                                            null);
                            if (phones != null) {
                                phones.moveToFirst();
                                phone = phones.getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phones.close();
                            }
                        }
                        // Save errors are printed and ignored, and the list is reloaded either
                        // way.
                        try {
                            ConfigItem c = new ConfigItem();
                            c.setKey(id);
                            c.setValue(name);
                            c.setExtra(phone);
                            ContactDatabase db = new ContactDatabase(activity);
                            db.saveContact(c);
                            db.close();
                            Log.e("id-name-phone", id + "-" + name + "-" + phone);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loadContacts();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_ignore);
        // setupViews must run before loadContacts, because loadContacts uses listView and
        // activity, which setupViews assigns.
        setupViews();
        loadContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_ignore, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        if (adapterView.getId() == listView.getId()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.select));
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            // The options are added in the order delete, open contact, cancel. The handler below
            // relies on that order: which 0 deletes, 1 opens, and 2 only dismisses.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
            arrayAdapter.add(getString(R.string.delete));
            arrayAdapter.add(getString(R.string.open_contact));
            arrayAdapter.add(getString(R.string.cancel));
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == 0) {
                        ContactDatabase db = new ContactDatabase(activity);
                        // position is the row that was clicked. It still indexes contacts because
                        // the list cannot change while the dialog is open.
                        db.deleteContact(contacts.get(position).getKey());
                        db.close();
                        loadContacts();
                    } else if (which == 1) {
                        try {
                            // Opens the contact's entry by appending the stored id to the contacts
                            // URI. If no activity can be started, the exception is printed instead
                            // of ending the app.
                            String contactId = contacts.get(position).getKey();
                            Intent contactIntent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                            contactIntent.setData(uri);
                            startActivity(contactIntent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Dismisses after every choice, cancel included.
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.addContact) {
            // The picked contact comes back to onActivityResult under pickRequestCode.
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    pickRequestCode);
        }
        return super.onOptionsItemSelected(item);
    }
}
