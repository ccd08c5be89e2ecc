/*
 * Drives the password lock screen through three flows under Robolectric: unlocking at launch,
 * setting a lock by entering a code twice, and changing or removing it. Each flow builds real
 * activities, types codes into the Password screen, then checks the toast, the next started screen
 * and whether Password finishes. When Password is started for a result, its result code and data
 * are handed back to Setting by hand. The stored lock flag and code in AppSettings are then
 * checked.
 */
package com.fenbetec.allcallrecord;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends AppCase {
    static Password open(Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist and its
        // input handling is live before type() is called.
        return Robolectric.buildActivity(Password.class, intent).setup().get();
    }

    /**
     * No button is pressed anywhere in these tests: setting the field's text is expected to run
     * the check, so each call is one complete entry.
     */
    static void type(Password password, String text) {
        ((EditText) password.findViewById(R.id.edtPassword)).setText(text);
    }

    /**
     * Stores the code and turns the lock on, which is the state the launch and change flows start
     * from.
     */
    void lock(String password) {
        AppSettings.putText(app, AppSettings.PASSWORD_KEY, password);
        AppSettings.putBoolean(app, AppSettings.LOCK_KEY, true);
    }

    static String next(android.app.Activity activity) {
        // Robolectric removes the intent it returns, so successive calls see successive starts,
        // and null means nothing further was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launchOpensMainOrWithTheLockOnAPasswordCheckFirst() {
        assertEquals(Main.class.getName(), next(Robolectric.buildActivity(Splash.class).setup().get()));

        lock("123456");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The intent that Splash started is used as it is, so Password receives whatever Splash
        // put in it rather than a bare launch.
        Password password = open(shadowOf(splash).getNextStartedActivity());
        type(password, "654321");
        assertEquals(password.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong code must leave the screen open and start nothing.
        assertNull(next(password));
        type(password, "123456");
        assertEquals(Main.class.getName(), next(password));
        assertTrue(password.isFinishing());
    }

    @Test
    public void theLockIsSetByEnteringAPasswordTwiceAndAMismatchIsRefused() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertFalse(setting.btnChangePassword.isEnabled());
        setting.chkLock.performClick();
        // Turning the lock on goes through startActivityForResult, so the intent is taken from the
        // for-result queue.
        Intent opened = shadowOf(setting).getNextStartedActivityForResult().intent;
        Password password = open(opened);
        type(password, "111111");
        type(password, "222222");
        assertEquals(password.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(password.isFinishing());
        // After a mismatch the first entry is still held: entering it again completes the pair and
        // finishes the screen, which a fresh first entry would not do.
        type(password, "111111");
        assertTrue(password.isFinishing());

        ShadowActivity shadow = shadowOf(password);
        // Activities built separately are not linked, so Password's result code and data are
        // delivered to Setting's onActivityResult by hand.
        shadowOf(setting).receiveResult(opened, shadow.getResultCode(), shadow.getResultIntent());
        assertTrue(setting.chkLock.isChecked());
        assertTrue(AppSettings.getBoolean(app, AppSettings.LOCK_KEY));
        assertEquals("111111", AppSettings.getText(app, AppSettings.PASSWORD_KEY));
        assertTrue(setting.btnChangePassword.isEnabled());
    }

    @Test
    public void changeAsksForTheOldPasswordAndDisableForTheCurrentOne() {
        lock("123456");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Called directly with a null View, bypassing the button.
        setting.changePassword(null);
        Password change = open(shadowOf(setting).getNextStartedActivity());
        type(change, "000000");
        assertEquals(change.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // Once the old code is accepted, the next two entries are the new code and its
        // confirmation.
        type(change, "123456");
        type(change, "654321");
        type(change, "654321");
        assertTrue(change.isFinishing());
        assertEquals("654321", AppSettings.getText(app, AppSettings.PASSWORD_KEY));

        setting.chkLock.performClick();
        Intent opened = shadowOf(setting).getNextStartedActivityForResult().intent;
        Password disable = open(opened);
        // The code replaced above no longer unlocks, so disabling the lock waits for the current
        // one.
        type(disable, "123456");
        assertFalse(disable.isFinishing());
        type(disable, "654321");
        shadowOf(setting).receiveResult(opened, shadowOf(disable).getResultCode(), shadowOf(disable).getResultIntent());
        assertFalse(setting.chkLock.isChecked());
        assertFalse(AppSettings.getBoolean(app, AppSettings.LOCK_KEY));
    }
}
