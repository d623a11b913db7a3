/*
 * Receives the broadcasts routed to it and does nothing with them, since onReceive has an empty
 * body.
 */
package cn.alrino.ggs.interact.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
    }

}
