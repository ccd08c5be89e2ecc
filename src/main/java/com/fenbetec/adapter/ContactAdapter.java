/*
 * Shows a list of ConfigItem contacts, each with a contact id as key, a name as value and a phone
 * number as extra. getView binds the two texts and then reads that contact's photo through
 * loadContactPhoto. That method queries the contacts provider's photo directory and decodes the
 * stored bytes. When nothing decodes, the row falls back to a default picture.
 */
package com.fenbetec.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetec.allcallrecord.R;
import com.fenbetec.objects.ConfigItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private ArrayList<ConfigItem> contacts;
    public ContactAdapter(Activity context, ArrayList<ConfigItem> contacts){
        this.inflater = LayoutInflater.from(context);
        this.activity = context;
        this.contacts = contacts;
    }



    /**
     * Appends the photo directory to the contact's URI and reads the PHOTO blob from the first
     * row. A null cursor, an empty cursor, a null blob, or bytes that BitmapFactory cannot decode
     * all end in a null return.
     */
    private Bitmap loadContactPhoto(Activity c, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        String photoUriString = ContactsContract.Contacts.Photo.CONTENT_DIRECTORY;
        Uri photoUri = Uri.withAppendedPath(contactUri, photoUriString);
        Cursor cursor = c.getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        Bitmap photo = null;
        if (cursor == null) {
            return null;
        } else {
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        photo = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return photo;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the ConfigItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_ignore, parent, false);
            holder = new ContactViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.imgContact);
            holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
            holder.phoneView = (TextView) convertView.findViewById(R.id.txtPhoneNumber);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        // Each row's texts come straight from its ConfigItem: the value is the name and the extra
        // is the phone.
        holder.nameView.setText(contacts.get(position).getValue());
        holder.phoneView.setText(contacts.get(position).getExtra());
        String id = contacts.get(position).getKey();
        // The key must be a decimal contact id; any other string makes Long.parseLong throw
        // NumberFormatException here. The photo query runs on the calling thread on every bind,
        // recycled rows included.
        Bitmap bm = loadContactPhoto(activity, Long.parseLong(id));
        // Setting the default picture explicitly also replaces whatever image a recycled row was
        // showing.
        if (bm == null) {
            holder.photo.setImageResource(R.drawable.ic_profile_default);
        } else {
            holder.photo.setImageBitmap(bm);
        }
        return convertView;
    }

    private class ContactViewHolder {
        private ImageView photo;
        private TextView nameView;
        private TextView phoneView;
    }
}
