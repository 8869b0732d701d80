/*
 * Stands in for the device under Robolectric so SDK code can run in a JVM test. The constructor
 * advertises Bluetooth LE and makes a bind to the location service return that service's own
 * binder. deliverIntents feeds started intents to the same service instance, and scan pushes
 * readings into the beacon-scanning service. runUntil and advance drive the main looper, with
 * short real sleeps so that work on background threads can post back before the looper is idled.
 */
package com.elderex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elderex.beacon.service.ElderexBeaconService;
import com.elderex.beacon.service.IBeaconData;
import com.elderex.indoorlocation.service.ElderexIndoorLocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which Android does for an app on a device: the device has
 * Bluetooth LE, binding the location service gives its real binder, intents sent to the location
 * service reach it, and scans of the radio reach the beacon-scanning stand-in.
 */
public final class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ElderexIndoorLocationService locationService =
            Robolectric.buildService(ElderexIndoorLocationService.class).create().get();
    /**
     * Numbers the delivered starts: the first onStartCommand gets 1 and each later one the next
     * number.
     */
    private int startId = 0;

    public AndroidHost() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ComponentName component = new ComponentName(app, ElderexIndoorLocationService.class);
        // From here on, bindService for this component connects to locationService itself, so the
        // SDK and the tests share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, locationService.onBind(new Intent()));
    }

    /**
     * Hands each intent started for the location service to it. Robolectric records binds there
     * too: the SDK binds with no action, and a bind is no start.
     */
    public void deliverIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind intents carry no action and are skipped. Started intents for other components
            // are drained and dropped.
            if (intent.getAction() != null
                    && ElderexIndoorLocationService.class.getName().equals(intent.getComponent().getClassName())) {
                locationService.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Runs the main looper and delivers intents until done, for at most 10 s of real time, as
     * background tasks finish on their own threads.
     */
    public boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of at least 10 ms sleep give the limit of roughly 10 s. done is checked only
        // after one round of delivery and idling, so runUntil(() -> true) works as a single flush.
        for (int i = 0; i < 1000; i++) {
            deliverIntents();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Lets time pass on the main looper, running what falls due. Background tasks get 50 ms of
     * real time first to hand their results to the main looper, as they would on a device.
     */
    public void advance(long millis) throws InterruptedException {
        // idle runs what is already posted at the current time. idleFor then moves the looper
        // clock ahead, so a 2000 ms step lets a task scheduled 2 s later fall due.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One scan of the radio.
     */
    public void scan(IBeaconData... readings) {
        ElderexBeaconService.scanned(app, Arrays.asList(readings));
    }

    /**
     * A reading of the beacon with this UUID, major and minor; its MAC address is made from them.
     */
    public static IBeaconData reading(String uuid, int major, int minor, int measuredPower, double rssi) {
        // Only the low byte of major and minor is used. Major 1, minor 2 gives 00:11:22:33:01:02,
        // and majors 1 and 257 with the same minor share an address.
        String mac = String.format("00:11:22:33:%02X:%02X", major & 0xFF, minor & 0xFF);
        return new IBeaconData(uuid, major, minor, measuredPower, rssi, 0,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
    }
}
