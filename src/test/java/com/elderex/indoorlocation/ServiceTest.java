/*
 * Drives ElderexIndoorLocationService by calling onStartCommand, onTaskRemoved and onDestroy
 * directly on the host's service instance, then checks the manager's running state, the restart
 * broadcast, the alarm scheduled when the task is removed and the service started on boot. Each
 * test clears singletons and loads the test map from assets in setUp, so starting location updates
 * has a map to use.
 */
package com.elderex.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.elderex.example.AndroidHost;
import com.elderex.indoorlocation.service.ElderexIndoorLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The sticky service, its automatic restart and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    AndroidHost host;
    ElderexIndoorLocationManager manager;
    RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        Singletons.clear();
        host = new AndroidHost();
        manager = ElderexIndoorLocationSDK.getSharedInstance(host.app).getIndoorLocationManager();
        manager.setIndoorLocationDelegate(delegate);
        manager.loadMapFromAssetsFile("test_map.json");
    }

    private void send(String action) {
        // Only the action matters here; flags 0 and start id 1 are fixed.
        host.locationService.onStartCommand(new Intent(action), 0, 1);
    }

    /**
     * Looks through every broadcast sent so far, not only the latest.
     */
    private boolean restartedBroadcast() {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (ElderexIndoorLocationService.ACTION_SERVICE_RESTARTED.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void serviceStartsAndStopsTheCoreByActionAndOnDestroy() throws Exception {
        send(ElderexIndoorLocationService.ACTION_START_LOCATION_UPDATES);
        assertTrue(host.runUntil(manager::localizationUpdatesRunning));
        send(ElderexIndoorLocationService.ACTION_STOP_LOCATION_UPDATES);
        // Stopping takes effect at once, so no runUntil is needed.
        assertFalse(manager.localizationUpdatesRunning());

        // The map loaded less than an hour ago is used again.
        send(ElderexIndoorLocationService.ACTION_START_LOCATION_UPDATES);
        assertTrue(host.runUntil(manager::localizationUpdatesRunning));
        // Each successful start adds one, so two starts give 2.
        assertEquals(2, delegate.succeeded);
        host.locationService.onDestroy();
        assertFalse(manager.localizationUpdatesRunning());
    }

    @Test
    public void restartIsBroadcastOnlyWhenAutomaticRestartIsOn() throws Exception {
        // Automatic restart is off by default, so the after-boot action broadcasts no restart
        // within 3 s.
        send(ElderexIndoorLocationService.ACTION_AFTER_BOOT);
        host.advance(3000);
        assertFalse(restartedBroadcast());

        manager.setAutomaticServiceRestart(true);
        assertTrue(manager.automaticServiceRestartIsEnabled());
        send(ElderexIndoorLocationService.ACTION_RESTART_SERVICE);
        assertTrue(host.runUntil(this::restartedBroadcast));
    }

    @Test
    public void removingTheTaskSchedulesARestart30SecondsLater() {
        host.locationService.onTaskRemoved(new Intent());

        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm fires 30000 ms after the current elapsed-realtime clock, which does not move
        // during the test.
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());
        assertEquals(ElderexIndoorLocationService.ACTION_RESTART_SERVICE,
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void bootStartsTheServiceAfterBoot() throws Exception {
        // Drops services started during setUp, so the next one read is the start caused by the
        // boot broadcast.
        shadowOf(host.app).clearStartedServices();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(() -> true));

        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(ElderexIndoorLocationService.ACTION_AFTER_BOOT, started.getAction());
        assertEquals(ElderexIndoorLocationService.class.getName(), started.getComponent().getClassName());
    }
}
