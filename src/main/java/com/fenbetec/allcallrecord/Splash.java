/*
 * Routes launch to Password in verify mode when the stored lock flag is on, else to Main, and
 * finishes so back does not return here.
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Splash extends Activity {

    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        Intent intent = new Intent();

        if (AppSettings.getBoolean(activity, AppSettings.LOCK_KEY)) {
            intent.setClass(activity, Password.class);
            intent.putExtra(AppSettings.EXTRA_MODE, AppSettings.MODE_VERIFY);
        } else {
            intent.setClass(activity, Main.class);
        }

        startActivity(intent);
        finish();
    }

}
