/*
 * Relays phone broadcasts to TService. A phone-state action becomes a gapp.IN intent, and an
 * outgoing-call action becomes a gapp.OUTGOING intent; each carries the original extras plus the
 * phone number.
 */
package com.fenbetec.allcallrecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {
        Log.e("onReceive", "onReceive");
        Intent inService = new Intent(context, TService.class);
        // Matching uses contains, so any action holding that fragment qualifies. A matched intent
        // is broadcast and then also used to start the service. An unmatched action starts the
        // service with no action or extras.
        if (i.getAction().contains("PHONE_STATE")) {
            inService.setAction("gapp.IN");
            inService.putExtras(i.getExtras());
            // putExtras has already copied every extra. This line writes the number again under
            // the same key, as null when the broadcast has none.
            inService.putExtra(Intent.EXTRA_PHONE_NUMBER, i.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            context.sendBroadcast(inService);
        } else if (i.getAction().contains("NEW_OUTGOING_CALL")) {
            inService.setAction("gapp.OUTGOING");
            inService.putExtras(i.getExtras());
            inService.putExtra(Intent.EXTRA_PHONE_NUMBER, i.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            context.sendBroadcast(inService);
        }
        context.startService(inService);
    }
}
