/*
 * Records phone calls, driven by the call broadcasts forwarded to it, with state carried across
 * several starts. A RINGING or outgoing start stores the number and direction in fields. OFFHOOK
 * starts a MediaRecorder when the preferences and the ignore list allow it, and IDLE stops it,
 * sets the duration and puts the record first in the list. It may then notify and start
 * SyncService. A non-null recorder marks a recording in progress, so a repeated OFFHOOK or IDLE
 * changes nothing.
 */
package com.fenbetec.allcallrecord;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.fenbetec.objects.CallRecord;
import com.fenbetec.objects.ConfigItem;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Records calls. CallReceiver hands it the phone's call broadcasts: "gapp.OUTGOING" with the
 * number of an outgoing call, "gapp.IN" with the phone state. It records from OFFHOOK to IDLE
 * into CallRecord_Data, and then puts the new record first in the records list.
 */
public class TService extends Service {
    /** Whether a notification tells of each new recording; Setting keeps it in "notify". */
    public static boolean showNotification = true;

    SharedPreferences preferences;
    MediaRecorder recorder;
    /**
     * The record being made: it is created in startRecording and finished in stopRecording.
     */
    CallRecord call;
    /**
     * number and direction persist between starts, so the OFFHOOK of an incoming call uses the
     * number stored at RINGING.
     */
    String number;
    // 1 incoming, 0 outgoing, as in CallRecord
    int direction;

    static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** dd_MM_yyyy/name_HHmmss, relative to CallRecord_Data. */
    public static String buildRecordPath(String name, long timeStart) {
        // For a name "Bob" and a start at 09:30:00, this gives "<dd_MM_yyyy>/Bob_093000": one
        // folder per day.
        return format("dd_MM_yyyy", timeStart) + "/" + name + format("_HHmmss", timeStart);
    }

    /** dd_MM_yyyy/encoded name_HHmmss_in or _out, the name that recordings are given; "_" is encoded too. */
    public static String buildEncodedRecordPath(String name, long timeStart, int direction) {
        // Encoding "_" leaves every remaining "_" as a separator. An incoming call from "Ann_B" at
        // 09:30:00 gives ".../Ann%5FB_093000_in".
        return buildRecordPath(URLEncoder.encode(name).replace("_", "%5F"), timeStart) + (direction == 1 ? "_in" : "_out");
    }

    /** name_ddMMyyyy_HHmmss, with no folder. */
    public static String buildFileName(String name, long timeStart) {
        return name + format("_ddMMyyyy_HHmmss", timeStart);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = AppSettings.preferences(this);
        // Each time the service is created, the stored choice overwrites whatever the static field
        // held, defaulting to on.
        showNotification = preferences.getBoolean("notify", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which matches no action and is ignored.
        String action = intent == null ? null : intent.getAction();
        if ("gapp.OUTGOING".equals(action)) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            direction = 0;
        } else if ("gapp.IN".equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // a hidden caller's number is absent
                if (number == null) {
                    number = "";
                }
                direction = 1;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                startRecording();
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                stopRecording();
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * The contact list is read fresh for every check, and each stored extra is compared with
     * PhoneNumberUtils.compare, which matches numbers written in different formats.
     */
    boolean isIgnored(String number) {
        ContactDatabase db = new ContactDatabase(this);
        ArrayList<ConfigItem> contacts = db.getAllContacts();
        db.close();
        for (ConfigItem contact : contacts) {
            if (PhoneNumberUtils.compare(contact.getExtra(), number)) {
                return true;
            }
        }
        return false;
    }

    void startRecording() {
        // record_type 0 records every call, 1 only incoming calls and 2 only outgoing ones.
        // Recording is on unless it has been turned off.
        int recordType = preferences.getInt("record_type", 0);
        if (recorder != null || !AppSettings.getBoolean(this, AppSettings.KEY_RECORDING_ENABLED, true)
                || (recordType == 1 && direction != 1) || (recordType == 2 && direction != 0) || isIgnored(number)) {
            return;
        }
        call = new CallRecord();
        call.number = number;
        // The name starts as the number. fillContactInfo replaces it with a contact's name when
        // one matches, so the file is named after the contact or else after the number.
        call.name = number;
        call.direction = direction;
        call.timeStart = System.currentTimeMillis();
        AppSettings.fillContactInfo(number, this, call);
        File file = new File(Environment.getExternalStorageDirectory(),
                "CallRecord_Data/" + buildEncodedRecordPath(call.name, call.timeStart, direction) + ".mp3");
        file.getParentFile().mkdirs();
        call.filePath = file.getAbsolutePath();

        // Sets the voice call stream to its maximum. The flags of 0 mean no volume UI is shown.
        if (preferences.getBoolean("volume_max", false)) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(call.filePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // a call hung up at once leaves no sound to keep
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        // The duration runs from OFFHOOK to IDLE, in milliseconds.
        call.duration = System.currentTimeMillis() - call.timeStart;

        // The saved list is loaded again so that records added elsewhere are kept, and the new
        // call goes first.
        ArrayList<CallRecord> records = CallRecord.loadRecords(this);
        CallRecord.addFirst(records, call);
        CallRecord.saveRecords(this, records);
        Main.refreshPending = true;

        if (showNotification) {
            notifyRecorded();
        }
        // With auto sync on, SyncService runs without force_sync and still uploads, because it
        // reads "cloud" too.
        if (AppSettings.getBoolean(this, "cloud")) {
            startService(new Intent(this, SyncService.class));
        }
    }

    void notifyRecorded() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels are required from Android O. Creating a channel that already
        // exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("record", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Splash.class), 0);
        // The fixed id 1 makes each new notification replace the previous one.
        manager.notify(1, new NotificationCompat.Builder(this, "record")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.recorded))
                .setContentText(call.name)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
