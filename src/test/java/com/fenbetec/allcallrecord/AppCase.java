/*
 * Base of the Robolectric tests, faking the phone around the app. setUpPhone resets the static
 * state shared between tests, points the ad server at a closed port and registers the Contacts
 * provider under the contacts authority. Tests drive calls through phone, which broadcasts as the
 * system would and runs TService on the intent that results. One ServiceController is kept across
 * broadcasts, so the recorder's fields survive from one broadcast to the next. Other helpers wait
 * on background threads, answer dialogs and read the rows of a tab.
 */
package com.fenbetec.allcallrecord;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.objects.CallRecord;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone for the tests: its contacts, its call broadcasts, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    Application app;
    /**
     * The controller is created by the first phone and reused, so the number, direction and
     * recorder fields persist across a call's broadcasts.
     */
    ServiceController<TService> recorder;
    /**
     * startId rises with each command, as the system's does.
     */
    int startId;

    @Before
    public void setUpPhone() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // the ad server is a closed port of this machine unless a test serves one
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("advapi.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();
        // Static fields outlive a test within the same JVM, so they are reset before each one.
        Main.refreshPending = false;
        SyncService.uploading = false;
        TService.showNotification = true;
        Contacts.rows.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s. Each round runs the main looper's queued tasks so
        // that callbacks posted by the app's threads get to run. The final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** Presses the positive button of the latest dialog, the framework's or the support library's. */
    static void confirm() {
        // The two AlertDialog classes share no type, so each is cast before its positive button is
        // taken.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /** Picks an item of the latest list dialog, the framework's or the support library's. */
    static void pick(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        // performItemClick needs a view, so one is built from the list's adapter.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    /** Sends a call broadcast as the phone does, and runs TService on the intent that CallReceiver starts. */
    void phone(Intent broadcast) {
        // Main starts TService too: only the intent that this broadcast starts is run
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(broadcast);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (recorder == null) {
            // The controller is built with the first intent, and create runs onCreate once.
            recorder = Robolectric.buildService(TService.class, started).create();
        }
        recorder.withIntent(started).startCommand(0, ++startId);
    }

    static Intent state(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // Leaving the number out models a hidden caller, for which TService stores "".
        return number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** A whole call; gives the recording's file, which the test writes as the phone would, or null. */
    File call(String number, boolean incoming) throws IOException {
        phone(incoming ? state(TelephonyManager.EXTRA_STATE_RINGING, number)
                : new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        phone(state(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        // The recorder field is null when TService declined to record, for example for an ignored
        // number or a record_type that excludes this direction.
        MediaRecorder mediaRecorder = recorder.get().recorder;
        File file = null;
        if (mediaRecorder != null) {
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
            file = new File(shadowOf(mediaRecorder).getOutputPath());
            // The shadow recorder only tracks its state, so the test writes one byte so that the
            // recording file exists for copying and upload.
            Files.write(file.toPath(), new byte[]{1});
        }
        phone(state(TelephonyManager.EXTRA_STATE_IDLE, null));
        return file;
    }

    /** A recording that the app kept earlier: its file under CallRecord_Data, and its record last in the list. */
    CallRecord recording(String name, String number, long time, int direction) throws IOException {
        CallRecord record = new CallRecord();
        record.name = name;
        record.number = number;
        record.timeStart = time;
        record.direction = direction;
        record.duration = 65000;
        // TService's own naming puts the file where the app would have written it.
        File file = new File(Environment.getExternalStorageDirectory(),
                "CallRecord_Data/" + TService.buildEncodedRecordPath(name, time, direction) + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        record.filePath = file.getPath();
        ArrayList<CallRecord> records = CallRecord.loadRecords(app);
        // The record is appended last, whereas TService puts new calls first.
        records.add(record);
        CallRecord.saveRecords(app, records);
        return record;
    }

    static long time(int day, int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.MARCH, day, hour, minute).getTimeInMillis();
    }

    /** The names on the record rows that a tab shows. */
    static List<String> names(Fragment tab) {
        ListView list = (ListView) tab.getView().findViewById(R.id.lv);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only view type 0 marks a record row; other rows, such as date headers, are skipped.
            if (adapter.getItemViewType(i) == 0) {
                names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.txtName)).getText().toString());
            }
        }
        return names;
    }

    /** The phone's contacts: rows of id, name, number and photo file (or null). */
    public static class Contacts extends ContentProvider {
        /**
         * The rows are static so that a test can fill them before the provider is queried.
         * setUpPhone clears them.
         */
        static final List<Object[]> rows = new ArrayList<>();

        static void add(String id, String name, String number, File photo) {
            rows.add(new Object[]{id, name, number, photo});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            String[] columns = projection != null ? projection
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Phone lookup uris match when the looked-up number compares equal to the contact's
            // number. Any other uri matches the contact id, taken from the selection args or else
            // from the second path segment.
            for (Object[] contact : rows) {
                // a lookup of no number has no number segment
                boolean match = path.get(0).equals("phone_lookup") ? PhoneNumberUtils.compare(path.size() > 1 ? path.get(1) : "", (String) contact[2])
                        : (args != null ? args[0] : path.get(1)).equals(contact[0]);
                // A uri ending in "photo" only returns contacts that have a photo file, so a
                // contact without one gives an empty cursor.
                if (match && (!path.get(path.size() - 1).equals("photo") || contact[3] != null)) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = value(columns[i], contact);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        static Object value(String column, Object[] contact) {
            File photo = (File) contact[3];
            // Each requested column is mapped to a field of the stored row. Any column not listed
            // is answered with the photo file's bytes, which is how a photo query reads them.
            switch (column) {
                case ContactsContract.Contacts._ID:
                    return contact[0];
                case ContactsContract.Contacts.DISPLAY_NAME:
                    return contact[1];
                case ContactsContract.PhoneLookup.NUMBER:
                case ContactsContract.CommonDataKinds.Phone.NUMBER:
                    return contact[2];
                case ContactsContract.Contacts.HAS_PHONE_NUMBER:
                    return "1";
                case ContactsContract.PhoneLookup.PHOTO_URI:
                    return photo == null ? null : Uri.fromFile(photo).toString();
                default:
                    try {
                        return Files.readAllBytes(photo.toPath());
                    } catch (IOException e) {
                        // query can't throw IOException, so a read failure is rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
            }
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
