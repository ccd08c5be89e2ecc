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

        if (AppUtils.getFlag(activity, AppUtils.LOCK_KEY)) {
            intent.setClass(activity, Password.class);
            intent.putExtra(AppUtils.EXTRA_MODE, AppUtils.MODE_VERIFY);
        } else {
            intent.setClass(activity, Main.class);
        }

        startActivity(intent);
        finish();
    }

}
