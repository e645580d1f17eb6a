/*
 * Receives broadcasts and takes no action for any intent delivered to it.
 */
package com.renbebex.dev1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
    }
}
