/*
 * Broadcast receiver that takes the extras Bundle of each incoming intent; its helpers return an
 * empty string and take no action.
 */
package com.wellebex.fzfb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotifyReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
    }

    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {

    }
}
