/*
 * Runs as an Android service that is both started and bound. onStartCommand reads the intent
 * action and either starts or stops the SDK's IndoorLocationManager, or, after boot or a restart,
 * polls once a second until the SDK's ServiceConnection has stored this service. Once that binding
 * is in place, it broadcasts ACTION_SERVICE_RESTARTED to its own package, but only if a stored
 * preference enables automatic restart. onTaskRemoved schedules ACTION_RESTART_SERVICE through
 * AlarmManager after the SDK's restart delay, and onDestroy stops the manager and drops any
 * pending polls.
 */
package com.elderex.indoorlocation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.obfuscated.IndoorLocationManager;

public class ElderexIndoorLocationService extends Service
{
    /**
     * These action strings are matched with equals in onStartCommand, and the boot receiver and
     * the alarm send two of them.
     */
    public static final String ACTION_RESTART_SERVICE = "ACTION_RESTART_SERVICE";
    public static final String ACTION_SERVICE_RESTARTED = "ACTION_SERVICE_RESTARTED";
    public static final String ACTION_AFTER_BOOT = "ACTION_AFTER_BOOT";
    public static final String ACTION_START_LOCATION_UPDATES = "ACTION_START_LOCATION_UPDATES";
    public static final String ACTION_STOP_LOCATION_UPDATES = "ACTION_STOP_LOCATION_UPDATES";

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent; it is kept alive
        // without doing anything.
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();

        sdk = ElderexIndoorLocationSDK.obtainInstance(getApplicationContext());

        // Recreates the manager if the SDK's reference was cleared, and caches it in core so
        // onDestroy can stop it.
        if (sdk.sdkCore == null) {
            sdk.sdkCore = IndoorLocationManager.getInstance(sdk.context);
        }
        core = sdk.sdkCore;

        if (action.equals(ACTION_START_LOCATION_UPDATES)) {
            core.start();
        }
        // trigger stop action
        else if (action.equals(ACTION_STOP_LOCATION_UPDATES)) {
            core.stop();
        }
        else if (action.equals(ACTION_AFTER_BOOT) || action.equals(ACTION_RESTART_SERVICE)) {
            // small, but important delay, to allow the locationService to be bound
            Runnable afterStartup = new Runnable() {
                @Override
                public void run() {
                    // locationService is set only by the SDK's onServiceConnected, so the runnable
                    // reposts itself every 1000 ms, with no limit, until binding completes.
                    if(sdk.locationService == null) {
                        handler.postDelayed(this, 1000);
                    }
                    else {
                        if (sdk.sdkCore == null) {
                            sdk.sdkCore = IndoorLocationManager.getInstance(sdk.context);
                        }

                        // The key is the manager name followed by the suffix; if nothing is
                        // stored, the default false means no broadcast is sent.
                        if (sdk.preferences.getBoolean(IndoorLocationManager.getManagerName() + "setAutomaticServiceRestartIsEnabled", false)) {
                            Intent restartedIntent = new Intent();
                            // The flag lets receivers in stopped packages get the broadcast, and
                            // setPackage limits delivery to this app.
                            restartedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            restartedIntent.setAction(ACTION_SERVICE_RESTARTED);
                            restartedIntent.setPackage(getPackageName());
                            getApplicationContext().sendBroadcast(restartedIntent);
                        }
                    }
                }
            };
            // A zero delay makes the first check run on a later turn of the handler's looper,
            // after onStartCommand has returned.
            handler.postDelayed(afterStartup, 0);
        }

		// we want service to continue running until it is explicitly stopped
		return START_STICKY;
	}

    /**
     * Reassigned on each start command and read by the restart runnable.
     */
    ElderexIndoorLocationSDK sdk;

    /** Runs the restart check; onDestroy removes what it still holds. **/
    private final Handler handler = new Handler();

    /** This is the Binder object which exposes the service **/
    public final class LocationBinder extends Binder {
        /**
         * Captures the enclosing service; the SDK's onServiceConnected casts the IBinder to this
         * class and reads the field.
         */
        public ElderexIndoorLocationService outerService = ElderexIndoorLocationService.this;
    }

    /** Here we create an instance of the binder **/
    private final LocationBinder binder = new LocationBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client receives the same binder instance.
        return binder;
    }

    private IndoorLocationManager core;

    @Override
    public void onDestroy()
    {
        if(core != null) {
            core.stop();
        }
        // Passing null removes every pending callback, which ends any polling loop that is still
        // running.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * When an app is swiped away from recent apps service is killed. <br />
     * onTaskRemoved method handles launching a new service by means of an {@link AlarmManager}.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Intent restartIntent = new Intent(getApplicationContext(), ElderexIndoorLocationService.class);
        restartIntent.setAction(ACTION_RESTART_SERVICE);
        restartIntent.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT makes the pending intent usable for a single delivery.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(),
                1,
                restartIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; with the 30000 ms default the alarm fires 30
        // s later and delivers ACTION_RESTART_SERVICE, which onStartCommand handles like the
        // after-boot action.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + ElderexIndoorLocationSDK.getRestartDelay(),
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

}
