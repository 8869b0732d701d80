/*
 * Plays a recorded walk through the SDK end to end and prints what it reports. The scan file is
 * read into a map keyed by its first column. The SDK is then given the printing delegate and the
 * map asset, and started. Each scan goes to the radio, the looper is advanced 2 s so a ranging
 * pass falls due, and the loop waits until the delegate's position count rises. Finally the last
 * position is converted to geo coordinates, and the SDK is stopped and released.
 */
package com.elderex.example;

import com.elderex.beacon.service.IBeaconData;
import com.elderex.indoorlocation.ElderexBeacon;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexIndoorLocationManager;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An app using the SDK, run under Robolectric: it loads example_map.json from its assets, starts,
 * plays the scans of example_scans.csv through the radio 2 s apart, prints what the SDK tells it,
 * and stops. AndroidHost does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorLocationExample {

    /**
     * Every reading from the CSV gets this UUID, so the readings count only when the loaded map
     * uses the same proximity UUID.
     */
    static final String UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    static String format(ElderexPoint point) {
        // A null point prints as none, since update points such as the closest navigable point can
        // be absent.
        return point == null ? "none" : String.format("(%.2f, %.2f)", point.x(), point.y());
    }

    /**
     * Prints each callback.
     */
    static class PrintingDelegate implements ElderexIndoorLocationDelegate {
        /**
         * Raised in positionChanged on the main thread; run compares it before and after each scan
         * to tell that a new update arrived.
         */
        int positions;

        @Override
        public void positionChanged(ElderexPositionUpdate update) {
            positions++;
            System.out.println("position " + format(update.getEstimatedPosition())
                    + ", smoothed " + format(update.getSmoothedPosition()));
        }

        @Override
        public void closestBeaconChanged(ElderexPositionUpdate update) {
            ElderexBeacon beacon = update.getClosestBeacon();
            System.out.println("  closest beacon " + beacon.major() + "/" + beacon.minor()
                    + String.format(" at %.1f m", beacon.accuracy()));
        }

        @Override
        public void closestZoneChanged(ElderexPositionUpdate update) {
            ElderexZone zone = update.getClosestZone();
            System.out.println("  closest zone " + (zone == null ? "none" : zone.name()));
        }

        @Override
        public void zonesChanged(List<ElderexZone> zones) {
            List<String> names = new ArrayList<>();
            for (ElderexZone zone : zones) {
                names.add(zone.name());
            }
            System.out.println("  in zones " + names);
        }

        @Override
        public void closestNavigablePointChanged(ElderexPositionUpdate update) {
            System.out.println("  closest navigable point " + format(update.getClosestNavigablePoint()));
        }

        @Override
        public void beaconsUpdated(List<ElderexBeacon> beacons) {
            System.out.println("  " + beacons.size() + " beacons in use");
        }

        @Override
        public void startSucceed() {
            System.out.println("started");
        }

        @Override
        public void startFailed() {
            System.out.println("start failed");
        }
    }

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // TreeMap orders the scans by the string value of their key, so keys must sort the way
        // they were recorded: "10" comes before "2" unless the keys are zero-padded.
        Map<String, List<IBeaconData>> scans = new TreeMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(host.app.getAssets().open("example_scans.csv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines starting with # are skipped. Every other line is key, major, minor, RSSI,
                // and the measured power is fixed at -59 dBm.
                if (!line.startsWith("#")) {
                    String[] f = line.split(",");
                    // A line with fewer than four fields, or a field that is not a number, throws
                    // here and ends the run.
                    scans.computeIfAbsent(f[0], k -> new ArrayList<>()).add(AndroidHost.reading(UUID,
                            Integer.parseInt(f[1]), Integer.parseInt(f[2]), -59, Double.parseDouble(f[3])));
                }
            }
        }

        ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getSharedInstance(host.app);
        ElderexIndoorLocationManager manager = sdk.getIndoorLocationManager();
        PrintingDelegate delegate = new PrintingDelegate();
        manager.setIndoorLocationDelegate(delegate);
        manager.loadMapFromAssetsFile("example_map.json");
        manager.start();
        // start completes asynchronously through the service; waiting here keeps the first scan
        // from arriving before localization runs.
        host.runUntil(manager::localizationUpdatesRunning);
        System.out.println("map " + manager.map().proximityUUID() + ", " + manager.map().zones().size() + " zones");

        for (Map.Entry<String, List<IBeaconData>> scan : scans.entrySet()) {
            System.out.println("scan " + scan.getKey() + ": " + scan.getValue().size() + " beacons");
            host.scan(scan.getValue().toArray(new IBeaconData[0]));
            // Read before advancing, so an update produced during advance still counts as new.
            int before = delegate.positions;
            host.advance(2000);
            // The result is ignored: a scan that yields no update only costs the 10 s limit before
            // the next scan is played.
            host.runUntil(() -> delegate.positions > before);
        }
        // Converts the estimate the manager kept from the last update, not the smoothed position.
        ElderexCoordinates2D geo = manager.geoCoordinates(manager.lastPosition());
        System.out.println("last position " + format(manager.lastPosition())
                + String.format(" is %.6f N %.6f E", geo.latitude(), geo.longitude()));

        manager.stop();
        // stop also takes effect asynchronously, so the loop waits before the state is printed and
        // the SDK is released.
        host.runUntil(() -> !manager.localizationUpdatesRunning());
        System.out.println("stopped: " + !manager.localizationUpdatesRunning());
        sdk.release(host.app);
    }
}
