/*
 * Answers each broadcast it receives by posting a task to a Handler on the receiving thread. That
 * task starts TService two seconds later, using the context captured from onReceive.
 */
package com.fenbetec.allcallrecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent i) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent service = new Intent(context, TService.class);
                context.startService(service);
            }
        }, 2000L);
    }
}
