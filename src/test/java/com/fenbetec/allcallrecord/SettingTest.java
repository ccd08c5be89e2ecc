/*
 * Checks that choices made in Setting are stored in the callRecord preferences, shown on Setting's
 * own screen, and followed by Main and the recorder. Several tests pause a built Main, work in a
 * Setting built beside it, then resume Main. This is the order Android gives when a user comes
 * back from Setting. Dialog choices are made with pick() and confirm(), and a deletion that ends
 * with a toast is awaited with waitFor().
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbetec.objects.CallRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppCase {
    /**
     * The preferences file that notify, record_type and volume_max are read back from.
     */
    SharedPreferences preferences() {
        return app.getSharedPreferences("callRecord", Context.MODE_PRIVATE);
    }

    @Test
    public void theRecordingSwitchTurnedOffInSettingShowsOffInMainAndStopsRecording() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Recording is on by default.
        assertTrue(main.recorderSwitch.isChecked());
        // the help tip's Help opens Setting as the drawer's Settings does
        ListView list = (ListView) main.allFragment.getView().findViewById(R.id.lv);
        // Row 0 of the all list holds the tip, so its view is made through the adapter and its
        // Help button is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.help).performClick();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        Setting setting = Robolectric.buildActivity(Setting.class, opened).setup().get();
        assertTrue(setting.switchRecorder.isChecked());

        setting.switchRecorder.performClick();
        // Main is given a cancelled result with no data, yet it must still reread the switch, so
        // it cannot depend on Setting reporting the change.
        shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertFalse(main.recorderSwitch.isChecked());
        assertEquals(main.getString(R.string.recordingDisable), main.recordingStatusText.getText().toString());
        // With the switch off, a call yields no recording.
        assertNull(call("5550101", true));
    }

    @Test
    public void theLanguagePickedInSettingChangesItsScreenAndMainFollowsOnResume() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.pause();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.changeLanguage(null);
        // The third choice in the language list is French. Setting relabels itself at once,
        // including the record type text.
        pick(2);
        assertEquals("Français", setting.txtLanguage.getText().toString());
        assertEquals("Entrants et sortants", setting.recordTypeText.getText().toString());

        // Main was paused while the language changed and picks it up on resume; tab 0 of the strip
        // then reads Tous.
        main.resume();
        idle();
        TextView allTab = (TextView) main.get().tabStrip.findViewWithTag(0).findViewById(R.id.txtName);
        assertEquals("Tous", allTab.getText().toString());
    }

    @Test
    public void notificationRecordTypeAndVolumeAreKeptAndShown() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.chkNotify.performClick();
        // notify defaults to true here, so one click stores false, and the next recording posts no
        // notification.
        assertFalse(preferences().getBoolean("notify", true));
        call("5550101", true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        setting.recordType(null);
        // The third record type choice stores 2, which is shown as outgoing calls.
        pick(2);
        assertEquals(2, preferences().getInt("record_type", 0));
        assertEquals(setting.getString(R.string.outcoming_call), setting.recordTypeText.getText().toString());

        // volume() sets volume_max and checks the switch in one step, without the switch being
        // clicked.
        setting.volume(null);
        assertTrue(preferences().getBoolean("volume_max", false));
        assertTrue(setting.switchVolume.isChecked());
    }

    @Test
    public void aSmallerInboxTrimsTheOldestRecordingsOnLeavingBeforeMainListsThem() throws Exception {
        ArrayList<CallRecord> records = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            // Fifty-one recordings, one more than the inbox size chosen below. The last time
            // argument counts down from 59 to 9, and index 50, the one with 9, is expected to be
            // the one trimmed.
            records.add(recording("n" + i, "" + i, time(20, 12, 59 - i), 1));
        }

        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.pause();
        ActivityController<Setting> setting = Robolectric.buildActivity(Setting.class).setup();
        setting.get().inboxChange(null);
        // The first inbox size choice is 50.
        pick(0);
        assertEquals("50", setting.get().inboxSizeText.getText().toString());
        // leaving Setting: Main resumes before Setting stops
        setting.pause();
        main.resume();
        // Main already lists 50 before Setting stops, so the trimming must be done by the time
        // Setting is paused.
        assertEquals(50, names(main.get().allFragment).size());
        setting.stop().destroy();
        assertEquals(50, CallRecord.loadRecords(app).size());
        // Only the file at index 50 is deleted; the one at index 49 stays.
        assertFalse(new File(records.get(50).filePath).exists());
        assertTrue(new File(records.get(49).filePath).exists());
    }

    @Test
    public void clearDeletesEveryRecordingAndMainShowsNoneOnResume() throws Exception {
        File first = call("5550101", true);
        File second = call("5550202", false);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        assertEquals(2, names(main.get().allFragment).size());
        main.pause();

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.clear(null);
        // clear asks first, and confirm() answers the dialog.
        confirm();
        // the toast comes last, once the files are gone
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(setting.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(first.exists() || second.exists());

        main.resume();
        // After resume, both the all list and the received list are empty.
        assertTrue(names(main.get().allFragment).isEmpty());
        assertTrue(names(main.get().receivedFragment).isEmpty());
    }

    @Test
    public void shareIgnoreAndCloudOpenTheirScreens() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        shadowOf(setting).clickMenuItem(R.id.share);
        // The share menu item wraps its intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(setting).getNextStartedActivity().getAction());
        setting.ignore(null);
        assertEquals(ContactIgnore.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.btnCloud.performClick();
        assertEquals(Cloud.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }
}
