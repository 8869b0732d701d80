/*
 * Sends the start-location-updates action to ElderexIndoorLocationService. scheduleServiceStart
 * posts it to the main looper after startDelayMs (30 s), and stop() removes it while it is still
 * pending.
 */
package com.elderex.obfuscated;

import android.content.Intent;

import com.elderex.indoorlocation.service.ElderexIndoorLocationService;

final class StartServiceRunnable implements Runnable {

    private IndoorLocationManager manager;

    StartServiceRunnable(IndoorLocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {

        Intent serviceIntent = new Intent(manager.context, ElderexIndoorLocationService.class);
        serviceIntent.setAction(IndoorLocationManager.getStartAction());
        manager.context.startService(serviceIntent); // Intent to indoor location service

    }

}
