package com.elderex.indoorlocation.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver which starts the indoor location service with the after-boot action.
 */
public class ElderexBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // ACTION_AFTER_BOOT makes the service wait for binding and then possibly broadcast
        // ACTION_SERVICE_RESTARTED.
        Intent startIntent = new Intent(context, ElderexIndoorLocationService.class);
        startIntent.setAction(ElderexIndoorLocationService.ACTION_AFTER_BOOT);
        context.startService(startIntent);
    }
}
