/*
 * Drives the Cloud screen and SyncService on Robolectric. A Google account added to the shadow
 * AccountManager lets login succeed. Sync intents captured from the app are run by hand on a built
 * service, and the files under the app's drive folder count what was uploaded. Flags written
 * through AppSettings stand for an earlier session when the screen is reopened, and the same flags
 * are checked again after logout.
 */
package com.fenbetec.allcallrecord;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudTest extends AppCase {
    /**
     * Reads a view's text by id from the Cloud screen; each id passed must name a TextView or the
     * cast fails.
     */
    static String text(Cloud cloud, int id) {
        return ((TextView) cloud.findViewById(id)).getText().toString();
    }

    /**
     * Runs one sync request on a fresh SyncService with start id 1 instead of leaving it to the
     * system, and the flag check proves the upload began before the caller waits for it to end.
     */
    static void sync(Intent intent) {
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        assertTrue(SyncService.uploading);
    }

    @Test
    public void loginShowsTheAccountSyncUploadsEachRecordingOnceAndLogoutEndsAutoSync() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        recording("Anna", "555-0101", time(2, 14, 5), 1);
        recording("Bob", "555-0202", time(2, 9, 30), 0);
        Cloud cloud = Robolectric.buildActivity(Cloud.class).setup().get();
        CheckBox autoSync = (CheckBox) cloud.findViewById(R.id.chkAutoSync);
        // Auto sync stays disabled until an account is signed in, so this check has to come before
        // the login click.
        assertFalse(autoSync.isEnabled());

        cloud.findViewById(R.id.btnLoginLogout).performClick();
        idle();
        assertEquals("me@example.com", text(cloud, R.id.txtLoginLogout));
        assertTrue(autoSync.isEnabled());

        cloud.findViewById(R.id.btnSync).performClick();
        Intent syncNow = shadowOf(app).getNextStartedService();
        sync(syncNow);
        waitFor(() -> text(cloud, R.id.txtSyncStatus).endsWith(cloud.getString(R.string.complete)));
        File drive = new File(app.getFilesDir(), "drive");
        // Two seeded recordings give two uploaded files.
        assertEquals(2, drive.list().length);
        // Replaying the same intent must not add copies: the count stays at two, so each recording
        // is uploaded only once.
        sync(syncNow);
        // Waits on the flag rather than the status text, because the text already ends with the
        // complete string from the first run.
        waitFor(() -> !SyncService.uploading);
        assertEquals(2, drive.list().length);

        autoSync.performClick();
        assertTrue(AppSettings.getBoolean(app, "cloud"));
        cloud.findViewById(R.id.btnLoginLogout).performClick();
        // Logout asks first, and only after the confirm are the cloud and login flags cleared.
        confirm();
        assertFalse(AppSettings.getBoolean(app, "cloud"));
        assertFalse(AppSettings.getBoolean(app, AppSettings.LOGGED_IN));
        assertEquals(cloud.getString(R.string.login), text(cloud, R.id.txtLoginLogout));
    }

    @Test
    public void reopenedWhileSignedInCloudKeepsAutoSyncOnAndShowsTheLastSyncAsATimeOfDay() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        AppSettings.putBoolean(app, AppSettings.LOGGED_IN, true);
        AppSettings.putBoolean(app, "cloud", true);
        // Stores a last sync at 14:30 with result 0, which the status line shows as a time of day
        // followed by the complete string.
        AppSettings.preferences(app).edit().putLong("last_sync", time(2, 14, 30)).putInt("last_sync_result", 0).apply();
        Cloud cloud = Robolectric.buildActivity(Cloud.class).setup().get();
        idle();
        assertTrue(((CheckBox) cloud.findViewById(R.id.chkAutoSync)).isChecked());
        assertEquals(cloud.getString(R.string.last_sync, "02/03/2026 14:30", cloud.getString(R.string.complete)),
                text(cloud, R.id.txtSyncStatus));
        // With auto sync on and signed in, a finished call starts SyncService.
        call("5550101", true);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withNoGoogleAccountLoginShowsTheErrorAndStaysSignedOut() {
        Cloud cloud = Robolectric.buildActivity(Cloud.class).setup().get();
        cloud.findViewById(R.id.btnLoginLogout).performClick();
        idle();
        // With no account on the shadow AccountManager, login shows an error dialog and the login
        // flag stays false.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppSettings.getBoolean(app, AppSettings.LOGGED_IN));
        assertEquals(cloud.getString(R.string.login), text(cloud, R.id.txtLoginLogout));
    }
}
