/*
 * Drives the public SDK end to end in Robolectric. Each test clears the singletons, builds a fresh
 * host, gets the shared SDK and its manager, then starts from the test map and feeds scans. A
 * ranging pass is forced by advancing the looper 2 s and waiting until the session's ranging flag
 * clears. The recording delegate's lists are then checked both for the positions computed and for
 * how often each callback fired. Some tests reach into the implementation singletons to check
 * binding, region state and sensor listeners.
 */
package com.elderex.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.elderex.beacon.IBeaconManager;
import com.elderex.beacon.service.IBeaconData;
import com.elderex.example.AndroidHost;
import com.elderex.obfuscated.IndoorLocationManager;
import com.elderex.obfuscated.LocationSession;
import com.elderex.obfuscated.MotionDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SDK's jobs through the public manager, with Robolectric as the host and the beacon-scanning
 * stand-in as the radio. The test map places beacons 1/1, 1/2 and 1/3 at (0,5), (10,5) and
 * (20,5), the zone Hall over x 0..8 and Office over x 12..20, and navigation nodes a (1,5) and
 * b (10,5); every beacon measures -59 dBm at 1 m, so -65 dBm is 2 m, -79 dBm 10 m.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    static final double EPS = 1e-6;

    AndroidHost host;
    ElderexIndoorLocationSDK sdk;
    ElderexIndoorLocationManager manager;
    RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a test in the same JVM; clearing them first keeps one test's SDK,
        // manager and session out of the next.
        Singletons.clear();
        host = new AndroidHost();
        sdk = ElderexIndoorLocationSDK.getSharedInstance(host.app);
        manager = sdk.getIndoorLocationManager();
    }

    static IBeaconData beacon(int minor, double rssi) {
        return AndroidHost.reading(UUID, 1, minor, -59, rssi);
    }

    private IndoorLocationManager core() {
        return IndoorLocationManager.getInstance(host.app);
    }

    /**
     * Waiting for exactly 1 assumes no successful start happened earlier in the test.
     */
    private void startFromAsset() throws Exception {
        manager.setIndoorLocationDelegate(delegate);
        manager.loadMapFromAssetsFile("test_map.json");
        manager.start();
        assertTrue(host.runUntil(() -> delegate.succeeded == 1));
    }

    /**
     * Lets one ranging pass run, 2 s after the last, and waits for its result.
     */
    private void rangingPass() throws Exception {
        LocationSession session = core().session;
        // The first wait lets a pass already in flight finish, so the advance schedules a fresh
        // pass instead of landing on a busy session.
        assertTrue(host.runUntil(() -> !session.ranging));
        host.advance(2000);
        assertTrue(host.runUntil(() -> !session.ranging));
    }

    private ElderexPositionUpdate scanAndUpdate(IBeaconData... readings) throws Exception {
        host.scan(readings);
        rangingPass();
        // The latest position update; a scan that yields none returns the one before.
        return delegate.positions.get(delegate.positions.size() - 1);
    }

    private static void assertPoint(double x, double y, ElderexPoint point) {
        assertEquals(x, point.x(), 1e-3);
        assertEquals(y, point.y(), 1e-3);
    }

    @Test
    public void sdkSetUp_bindsTheServiceOnceAndReleaseUnbinds() throws Exception {
        // One flush delivers the service start and the connection before binding is checked.
        assertTrue(host.runUntil(() -> true));
        com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK implementation =
                com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.obtainInstance(host.app);
        assertTrue(implementation.serviceBound);
        assertSame(host.locationService, implementation.locationService);
        assertSame(sdk, ElderexIndoorLocationSDK.getSharedInstance(host.app));
        assertSame(manager, sdk.getIndoorLocationManager());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        sdk.release(host.app);
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertEquals("1.0.2", ElderexIndoorLocationSDK.getVersion());
    }

    @Test
    public void startFromAsset_loadsTheMapAndGeoReferencesIt() throws Exception {
        startFromAsset();
        assertTrue(manager.localizationUpdatesRunning());
        assertEquals(UUID, manager.map().proximityUUID());
        assertEquals(3, manager.map().beacons().size());

        // The anchors: (0,0) is 52.52 N 13.405 E, (20,10) is 52.5199 N 13.4053287 E, 24.89 m apart.
        ElderexCoordinates2D corner = manager.geoCoordinates(new ElderexPoint(20.0, 10.0));
        assertEquals(52.5199, corner.latitude(), 1e-6);
        assertEquals(13.4053287, corner.longitude(), 1e-6);
        assertEquals(24.89, manager.convertPixelDistanceToMeters(Math.hypot(20, 10)), 0.01);
    }

    @Test
    public void startFromFile_loadsTheMapInPlaceOfTheOneBefore() throws Exception {
        startFromAsset();
        assertEquals("Office", manager.map().getZoneByID(2).name());
        manager.stop();
        assertTrue(host.runUntil(() -> !manager.localizationUpdatesRunning()));

        // The same map with the zone Office named Studio.
        File file = File.createTempFile("map", ".json");
        file.deleteOnExit();
        try (InputStream in = host.app.getAssets().open("test_map.json")) {
            Files.write(file.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("Office", "Studio").getBytes(StandardCharsets.UTF_8));
        }
        manager.loadMapFromFile(file.getPath());
        manager.start();

        assertTrue(host.runUntil(() -> delegate.succeeded == 2));
        assertTrue(manager.localizationUpdatesRunning());
        assertEquals("Studio", manager.map().getZoneByID(2).name());
    }

    @Test
    public void startIsRefusedWithoutDelegateOrMapSource() throws Exception {
        manager.loadMapFromAssetsFile("test_map.json");
        manager.start();
        // Without a delegate the start is dropped with no callback, so a flush is enough, and no
        // session is created.
        assertTrue(host.runUntil(() -> true));
        assertFalse(manager.localizationUpdatesRunning());
        assertNull(core().session);

        manager.setIndoorLocationDelegate(delegate);
        // An empty asset name reports startFailed and never startSucceed.
        manager.loadMapFromAssetsFile("");
        manager.start();
        assertTrue(host.runUntil(() -> delegate.failed == 1));
        assertEquals(0, delegate.succeeded);
        assertFalse(manager.localizationUpdatesRunning());

        // A map file that is not there fails too, and a later start still runs.
        manager.loadMapFromFile(new File(host.app.getCacheDir(), "missing.json").getPath());
        manager.start();
        assertTrue(host.runUntil(() -> delegate.failed == 2));
        // The failed starts leave the manager able to start normally.
        startFromAsset();
    }

    @Test
    public void scansGivePositionsAndOnlyChangesAreReported() throws Exception {
        startFromAsset();

        // Equal distances: the middle of the two beacons, in Hall, nearest node a.
        ElderexPositionUpdate first = scanAndUpdate(beacon(1, -65), beacon(2, -65));
        assertPoint(5, 5, first.getEstimatedPosition());
        assertPoint(5, 5, first.getSmoothedPosition());
        // Both beacons are at 2 m, and the tie keeps the first beacon of the list.
        assertEquals(1, first.getClosestBeacon().minor());
        assertEquals("Office", first.getClosestZone().name());
        // Node a is 4 from (5, 5) and node b is 5 away.
        assertPoint(1, 5, first.getClosestNavigablePoint());
        assertEquals("Hall", delegate.zones.get(0).get(0).name());
        assertEquals(2, delegate.beacons.get(0).size());
        assertSame(first.getEstimatedPosition(), manager.lastPosition());

        // Beacon 2 now 1 m away, beacon 1 10 m: the estimate moves to 10/1.01, the smoothed
        // position 0.3 of the way there; still in Hall, the nearest node is now b.
        ElderexPositionUpdate second = scanAndUpdate(beacon(1, -79), beacon(2, -59));
        assertPoint(10 / 1.01, 5, second.getEstimatedPosition());
        assertPoint(5 + 0.3 * (10 / 1.01 - 5), 5, second.getSmoothedPosition());
        assertEquals(2, second.getClosestBeacon().minor());
        // The smoothed point (6.47, 5) is 5.47 from a and 3.53 from b.
        assertPoint(10, 5, second.getClosestNavigablePoint());

        // The closest beacon and navigable point changed, so they fired twice like the positions.
        // The closest zone, the zone list and the beacon set were the same both times, so they
        // fired once.
        assertEquals(2, delegate.positions.size());
        assertEquals(2, delegate.closestBeacons.size());
        assertEquals(2, delegate.navigablePoints.size());
        assertEquals(1, delegate.closestZones.size());
        assertEquals(1, delegate.zones.size());
        assertEquals(1, delegate.beacons.size());
    }

    @Test
    public void beaconUnseenFor7SecondsDropsOut() throws Exception {
        startFromAsset();
        scanAndUpdate(beacon(1, -65), beacon(2, -65));

        com.elderex.indoorlocation.implementation.ElderexBeacon first =
                (com.elderex.indoorlocation.implementation.ElderexBeacon) manager.map().beacons().get(0);
        // Set back 7.5 s, past the 7 s limit, so the next pass uses beacon 2 alone and the
        // estimate becomes (10, 5).
        first.lastSeen = new Date(System.currentTimeMillis() - 7500);
        rangingPass();

        assertPoint(10, 5, manager.lastPosition());
        // The tracked set shrank, so a second beaconsUpdated carries only beacon 2.
        assertEquals(2, delegate.beacons.size());
        assertEquals(2, delegate.beacons.get(1).get(0).minor());
        assertEquals(1, delegate.beacons.get(1).size());
    }

    @Test
    public void rangedBeaconsNotifierGetsEachScanUntilRemoved() throws Exception {
        List<List<ElderexBeacon>> ranged = new ArrayList<>();
        ElderexRangedBeaconsNotifier notifier = ranged::add;
        manager.setRangedBeaconsNotifier(notifier);
        startFromAsset();

        host.scan(beacon(2, -70), AndroidHost.reading(UUID, 7, 7, -59, -70));
        assertTrue(host.runUntil(() -> ranged.size() == 1));
        // The unknown beacon 7/7 is passed on too, with no map position.
        assertEquals(2, ranged.get(0).size());
        // Readings keep the order they had in the scan.
        assertEquals(-70, ranged.get(0).get(0).rssi(), EPS);
        assertEquals(7, ranged.get(0).get(1).major());

        assertTrue(manager.removeRangedBeaconsNotifier(notifier));
        host.scan(beacon(2, -70));
        assertTrue(host.runUntil(() -> true));
        // The sleep between two flushes gives background delivery time; no second batch shows the
        // notifier is gone.
        Thread.sleep(100);
        assertTrue(host.runUntil(() -> true));
        assertEquals(1, ranged.size());
        // A second removal finds nothing and returns false.
        assertFalse(manager.removeRangedBeaconsNotifier(notifier));
    }

    @Test
    public void leavingTheRegionStopsRangingAndEnteringStartsIt() throws Exception {
        startFromAsset();
        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(host.app);
        // After start only monitoring runs; ranging begins once a reading with the map's UUID
        // enters the region.
        assertEquals(1, beaconManager.monitoredRegions.size());
        assertTrue(beaconManager.rangedRegions.isEmpty());

        host.scan(beacon(1, -65));
        assertEquals(1, beaconManager.rangedRegions.size());
        // Another UUID only: the region is left.
        host.scan(AndroidHost.reading("00000000-0000-0000-0000-000000000000", 1, 1, -59, -65));
        assertTrue(beaconManager.rangedRegions.isEmpty());
        host.scan(beacon(1, -65));
        assertEquals(1, beaconManager.rangedRegions.size());
    }

    @Test
    public void stopEndsLocalization() throws Exception {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // A step detector makes the motion detector register, so the test can check that stop
        // unregisters it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        startFromAsset();
        scanAndUpdate(beacon(1, -65));

        manager.stop();
        assertTrue(host.runUntil(() -> !manager.localizationUpdatesRunning()));
        assertFalse(shadowOf(sensors).hasListener(MotionDetector.getInstance(host.app)));
        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(host.app);
        assertTrue(beaconManager.monitoredRegions.isEmpty());
        assertTrue(beaconManager.rangedRegions.isEmpty());

        // After stop, a scan and 4 s of looper time, two ranging periods, add no position.
        host.scan(beacon(2, -59));
        host.advance(4000);
        assertTrue(host.runUntil(() -> true));
        assertEquals(1, delegate.positions.size());
    }

    @Test
    public void resetClearsResultsAndTheNextUpdateIsTheFirst() throws Exception {
        // Before the first start there is nothing to clear.
        manager.reset();
        startFromAsset();
        scanAndUpdate(beacon(1, -65), beacon(2, -65));

        // reset clears the last position and the first-update state. The next smoothed point
        // equals its estimate, and the closest zone, zone list and beacon set callbacks fire
        // again.
        manager.reset();
        assertNull(manager.lastPosition());
        ElderexPositionUpdate next = scanAndUpdate(beacon(1, -79), beacon(2, -59));
        assertPoint(10 / 1.01, 5, next.getSmoothedPosition());
        assertEquals(2, delegate.closestZones.size());
        assertEquals(2, delegate.zones.size());
        assertEquals(2, delegate.beacons.size());
    }

    @Test
    public void scanPeriodsReachTheBeaconManager() {
        manager.setMonitoringBetweenScanPeriods(1, 2);
        manager.setRangingBetweenScanPeriods(3, 4);
        manager.setMonitoringScanPeriods(5, 6);
        manager.setRangingScanPeriods(7, 8);

        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(host.app);
        // Each setter's two values land in its array in order; one element of each is checked.
        assertEquals(2, beaconManager.monitoringBetweenScanPeriods[1]);
        assertEquals(3, beaconManager.rangingBetweenScanPeriods[0]);
        assertEquals(6, beaconManager.monitoringScanPeriods[1]);
        assertEquals(7, beaconManager.rangingScanPeriods[0]);
    }

    @Test
    public void stepMovesTheSmoothedPositionFurther() throws Exception {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(stepDetector);
        startFromAsset();
        scanAndUpdate(beacon(1, -65), beacon(2, -65));

        // The motion detector listens on the step detector, so one step event sets the motion flag
        // for the next update.
        assertTrue(shadowOf(sensors).hasListener(MotionDetector.getInstance(host.app), stepDetector));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepDetector).setValues(new float[]{1f}).build());

        // Beacon 1 is still tracked, at 10^(6/20) m; 2 and 3 at 1 m. The step lets the smoothed
        // position go 0.6 of the way to the estimate, out of Hall (0.3 would stay in it).
        double x = 30 / (2 + Math.pow(10, -0.6));
        ElderexPositionUpdate moved = scanAndUpdate(beacon(2, -59), beacon(3, -59));
        assertPoint(x, 5, moved.getEstimatedPosition());
        assertPoint(5 + 0.6 * (x - 5), 5, moved.getSmoothedPosition());
        // The smoothed x is 5 + 0.6 × 8.33 = 10.0, between Hall's end at 8 and Office's start at
        // 12, so no zone contains it.
        assertTrue(delegate.zones.get(1).isEmpty());
    }
}
