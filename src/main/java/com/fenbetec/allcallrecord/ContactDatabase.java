/*
 * Stores contacts as rows of contactId, name and phone number in a local SQLite table, and reads
 * them back as ConfigItem objects whose key, value and extra hold those three fields. The
 * constructor opens the database through the inner helper and keeps one writable connection, which
 * every method uses until close. saveContact checks contactExists first, so a contactId already
 * stored is not inserted again.
 */
package com.fenbetec.allcallrecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import com.fenbetec.objects.ConfigItem;

import java.util.ArrayList;

public class ContactDatabase {
    private SQLiteDatabase db;
    private ContactDbHelper helper;
    static long lastQueryTime = 0;
    static long lastWriteTime = 0;
    /**
     * Read from Settings.Secure.ANDROID_ID in the constructor.
     */
    String androidId;

    public ContactDatabase(Context context) {
        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        helper = new ContactDbHelper(context);
        db = helper.getWritableDatabase();
        // On a version mismatch, onUpgrade only stores the new version number and leaves the
        // schema as it is.
        if (db.getVersion() != ContactDbHelper.VER_LATEST) {
            helper.onUpgrade(db, db.getVersion(), ContactDbHelper.VER_LATEST);
        }
    }


    public ArrayList<ConfigItem> getAllContacts() {
        ArrayList<ConfigItem> contactList = new ArrayList<ConfigItem>();
        String selectQuery = "SELECT * FROM contact";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The cursor is walked row by row with moveToNext. A row whose read throws is skipped, and
        // the loop goes on to the next row.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    String id = cursor.getString(cursor
                            .getColumnIndex(ContactDbHelper.CONTACT_ID));
                    String name = cursor.getString(cursor
                            .getColumnIndex(ContactDbHelper.CONTACT_NAME));
                    String number = cursor.getString(cursor
                            .getColumnIndex(ContactDbHelper.CONTACT_PHONENUMBER));

                    ConfigItem contact = new ConfigItem();
                    contact.setKey(id);
                    contact.setValue(name);
                    contact.setExtra(number);

                    contactList.add(contact);
                } catch (Exception ex) {
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return contactList;
    }

    public void saveContact(ConfigItem contact) {
        // A duplicate key is skipped silently, so an existing row keeps its old name and number.
        if (!contactExists(contact.getKey())) {
            ContentValues values = new ContentValues();
            values.put(ContactDbHelper.CONTACT_ID, contact.getKey());
            values.put(ContactDbHelper.CONTACT_NAME, contact.getValue());
            values.put(ContactDbHelper.CONTACT_PHONENUMBER, contact.getExtra());
            db.insert(ContactDbHelper.TABLE_NAME, null, values);
        }
    }

    public boolean contactExists(String id) {
        String selectQuery = "SELECT * FROM " + ContactDbHelper.TABLE_NAME
                + " WHERE " + ContactDbHelper.CONTACT_ID + " like ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        int count = cursor.getCount();
        cursor.close();
        if (count == 0)
            return false;
        else {
            return true;
        }
    }

    public void close() {
        if (db != null)
            db.close();
        if (helper != null)
            helper.close();
    }

    public void deleteContact(String id) {
        try {

            String table = ContactDbHelper.TABLE_NAME;
            String whereClause = ContactDbHelper.CONTACT_ID + " like ?";
            String query = "DELETE FROM " + table + " WHERE " + whereClause;
            // Deletes every row whose contactId matches the LIKE pattern. Errors are printed, not
            // thrown.
            db.execSQL(query, new Object[]{String.valueOf(id)});

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class ContactDbHelper extends SQLiteOpenHelper {

        public static final int VER_LATEST = 1;
        public static final String DATABASE_NAME = "callrecord.db";
        public static final String TABLE_NAME = "contact";

        public static final String CONTACT_ID = "contactId";
        public static final String CONTACT_NAME = "name";
        public static final String CONTACT_PHONENUMBER = "phonenumber";

        public ContactDbHelper(Context context) {
            super(context, DATABASE_NAME, null, VER_LATEST);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                // Create tables again
                String query = "DROP TABLE IF EXISTS " + TABLE_NAME;
                sqLiteDatabase.execSQL(query);
                // Besides the three text columns, each row gets an autoincrement integer id of its
                // own.
                query = "create table " + TABLE_NAME
                        + "( id integer primary key autoincrement not null, " +
                        CONTACT_ID + " nvarchar null, "
                        + CONTACT_NAME + " nvarchar null, "
                        + CONTACT_PHONENUMBER + " nvarchar null"
                        + ")";
                sqLiteDatabase.execSQL(query);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Only records the new version, with no schema change.
            sqLiteDatabase.setVersion(newVersion);
        }

    }
}
