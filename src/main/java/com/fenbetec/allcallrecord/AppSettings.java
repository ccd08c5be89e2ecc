package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;

import com.fenbetec.objects.Advertisement;
import com.fenbetec.objects.CallRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Settings kept in the "callRecord" preferences, and the helpers that the screens share.
 */
public class AppSettings {
    public static final String KEY_RECORDING_ENABLED = "recording";
    public static final String KEY_LANGUAGE = "language";
    public static final String LOCK_KEY = "lock";
    public static final String PASSWORD_KEY = "password";
    public static final String LOGGED_IN = "logged_in";

    /** Password's mode; a Password opened with no mode verifies. */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_VERIFY = 0;
    public static final int MODE_SET = 1;
    public static final int MODE_CHANGE = 2;
    public static final int MODE_DISABLE = 3;

    public static final String PRO_PACKAGE_NAME = "com.fenbetec.allcallrecord.pro";

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /** The text under key, or "" when none is kept. */
    public static String getText(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void putText(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /** The device's own language, which the app's choices leave alone. */
    public static String getDefaultLanguage() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /** Applies a language to the activity's resources; call it before the views are built. */
    public static void setLocale(Activity activity, String languageCode) {
        Locale locale = new Locale(languageCode);
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void setupToolbar(Toolbar toolbar, Activity activity) {
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
    }

    public static String formatTime(Context context, long time) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
    }

    public static String formatDate(Context context, long time) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(time));
    }

    /** A call's length, given in milliseconds, as MM:SS or H:MM:SS. */
    public static String formatDuration(Context context, long duration) {
        return DateUtils.formatElapsedTime(duration / 1000);
    }

    /** Folds accents and marks away, so that "Hòa" and "Hoa" read the same. */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    /**
     * Where text is the number of one of the phone's contacts, gives the record that contact's
     * number, name and photo; otherwise the record keeps the name it has.
     */
    public static void fillContactInfo(String text, Context context, CallRecord record) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(text));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            record.number = cursor.getString(0);
            record.name = cursor.getString(1);
            record.avatar = cursor.getString(2);
        }
        cursor.close();
    }

    /** The picture at a content uri, such as a contact's photo, or null when it can't be opened. */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (in == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /** Opens the package's page in the store app, or on the store's web site where no app takes it. */
    public static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /** Shows the ad server's house ad in the exit dialog. */
    public static void showAdvertisement(Activity activity, Advertisement ad) {
        Dialog dialog = new Dialog(activity);
        ExitAdDialog exitAdDialog = new ExitAdDialog();
        exitAdDialog.setup(activity, dialog, ad);
        exitAdDialog.showDialog(dialog);
    }

    /** Copies the file's bytes to out, and closes both. */
    public static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    /** An identifier of the device, built from its build properties, for the ad server. */
    public static String getDeviceId() {
        return UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
    }
}
