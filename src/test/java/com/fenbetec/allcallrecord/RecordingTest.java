/*
 * Checks the recording path end to end: each call made through call() yields either the recorded
 * file or null, and Main then lists the results by tab. It covers the file naming, the switches
 * and ignore list that stop a recording, the side effects of a finished recording, and the start
 * of the recorder at boot.
 */
package com.fenbetec.allcallrecord;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.fenbetec.objects.CallRecord;
import com.fenbetec.objects.ConfigItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingTest extends AppCase {
    @Test
    public void callsAreRecordedAndListedInAllAndTheirOwnTab() throws Exception {
        // The stored number has a dash, while the call dials it without one, so the name lookup
        // must match across that formatting to put Anna in the file name.
        Contacts.add("7", "Anna", "555-0101", null);
        File outgoing = call("5550101", false);
        File incoming = call("5550202", true);
        // a hidden caller's number is absent
        File hidden = call(null, true);

        assertTrue(outgoing.getName().matches("Anna_\\d{6}_out\\.mp3"));
        assertTrue(incoming.getName().matches("5550202_\\d{6}_in\\.mp3"));
        // With no number and no contact name, the file name starts directly with the underscore.
        assertTrue(hidden.getName().matches("_\\d{6}_in\\.mp3"));
        // Recording must leave this flag set before any Main exists.
        assertTrue(Main.refreshPending);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        // Newest first: the hidden call, made last, heads the list, and Anna's outgoing call, made
        // first, ends it. The received tab leaves her call out.
        assertEquals(Arrays.asList("", "5550202", "Anna"), names(main.allFragment));
        assertEquals(Arrays.asList("", "5550202"), names(main.receivedFragment));
        // The outgoing list is read only after the pager reaches page 2 and the looper has run.
        main.mViewPager.setCurrentItem(2);
        idle();
        assertEquals(Collections.singletonList("Anna"), names(main.outgoingFragment));
    }

    @Test
    public void theSwitchTheRecordTypeAndTheIgnoreListKeepCallsFromBeingRecorded() throws Exception {
        AppSettings.putBoolean(app, AppSettings.KEY_RECORDING_ENABLED, false);
        assertNull(call("5550101", true));
        AppSettings.putBoolean(app, AppSettings.KEY_RECORDING_ENABLED, true);

        // record_type 2 records only outgoing calls and 1 only incoming ones, so each value
        // rejects the other direction; 0 records both again.
        app.getSharedPreferences("callRecord", Context.MODE_PRIVATE).edit().putInt("record_type", 2).apply();
        assertNull(call("5550101", true));
        app.getSharedPreferences("callRecord", Context.MODE_PRIVATE).edit().putInt("record_type", 1).apply();
        assertNull(call("5550101", false));
        app.getSharedPreferences("callRecord", Context.MODE_PRIVATE).edit().putInt("record_type", 0).apply();

        // Saving Anna's contact to this database must block calls from her number, which again
        // means matching 555-0101 to 5550101.
        ConfigItem contact = new ConfigItem();
        contact.setKey("7");
        contact.setValue("Anna");
        contact.setExtra("555-0101");
        ContactDatabase db = new ContactDatabase(app);
        db.saveContact(contact);
        db.close();
        assertNull(call("5550101", true));
        // None of the refused calls may leave a record behind.
        assertTrue(CallRecord.loadRecords(app).isEmpty());
    }

    @Test
    public void aRecordingIsNotifiedTurnsTheVolumeUpAndStartsASyncWhenAsked() throws Exception {
        app.getSharedPreferences("callRecord", Context.MODE_PRIVATE).edit().putBoolean("volume_max", true).apply();
        AppSettings.putBoolean(app, "cloud", true);
        call("5550101", true);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With volume_max set, the call stream is raised to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The cloud flag set above makes a recording start SyncService.
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheRecorder() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The start is not expected at once, so the main looper is run two seconds ahead before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
