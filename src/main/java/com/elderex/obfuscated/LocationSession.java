/*
 * Holds one localization run: the floor map and its geo transform, plus the running position
 * state. Scans enter through matchBeacons, which keeps the beacons that have a map position. A
 * RangingTask turns that list into a weighted-centroid estimate off the main thread and eases the
 * smoothed position toward it. On the main thread it then compares the result with what the
 * manager last stored, updates the manager and calls only the delegate callbacks whose value
 * changed. Motion callbacks set a flag that makes the next smoothing step larger.
 */
package com.elderex.obfuscated;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.implementation.ElderexBeacon;
import com.elderex.indoorlocation.implementation.ElderexZone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * One localization session: the loaded floor map with its geo transform, and the state of the
 * position computation that the ranging loop runs every 2 s. Motion reported by MotionDetector
 * lets the smoothed position follow the estimate faster.
 */
public final class LocationSession implements MotionDetector.MotionListener {

    /**
     * Share of the way from the last smoothed position to the new estimate.
     */
    private final double smoothing = 0.3;

    /**
     * The same share when motion was reported since the last update.
     */
    private final double movingSmoothing = 0.6;

    /**
     * Smallest distance a beacon's weight is computed for, in meters.
     */
    private final double minDistance = 0.1;

    private Context context;
    public FloorMapConfig floorMap = null;
    public GeoTransform transform = null;
    public boolean loaded = false;

    /**
     * Set while a RangingTask runs, so only one runs at a time.
     */
    public boolean ranging = false;
    public ExecutorService rangingExecutor = null;

    /**
     * True until the first update after start or reset, which takes the estimate as it is.
     */
    public boolean active = true;

    /**
     * The last smoothed position.
     */
    public ElderexPoint lastResult = null;

    /**
     * SystemClock.elapsedRealtime() at the last update, -1 before the first.
     */
    public long lastUpdateTime = -1L;

    /**
     * Time between the last two updates, in ms.
     */
    public long elapsedTime = 0L;
    public long updateCount = 0L;

    /**
     * volatile because motion callbacks set it, while doInBackground reads and clears it on a
     * background thread. Each update clears it, so a motion affects only the next update.
     */
    private volatile boolean moved = false;
    /**
     * The beacons of the last reported update; the next set is compared with it to decide whether
     * beaconsUpdated fires.
     */
    private ArrayList<ElderexBeacon> lastBeacons = new ArrayList<>();

    private LocationSession(Context context) {
        this.context = context;
    }

    public static LocationSession create(Context context) {
        return new LocationSession(context);
    }

    /**
     * A fresh session with no map and no state. Its manager is the existing singleton.
     */
    public static LocationSession restore() {
        return new LocationSession(null);
    }

    /**
     * Keeps the beacons that the map places, stamped as seen now.
     */
    public ArrayList<ElderexBeacon> matchBeacons(List<ElderexBeacon> beacons) {
        ArrayList<ElderexBeacon> placed = new ArrayList<>();
        Date now = new Date();
        // Changes lastSeen on the passed beacons themselves and drops those with no map position;
        // an empty list gives an empty list.
        for (ElderexBeacon bcn : beacons) {
            if (bcn.position() != null) {
                bcn.lastSeen = now;
                placed.add(bcn);
            }
        }
        return placed;
    }

    @Override
    public void onSignificantMotion() {
        moved = true;
    }

    @Override
    public void onMoving() {
        moved = true;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Computes the position from the tracked beacons in the background, then stores the results on
     * the manager and tells the delegate on the main thread.
     */
    public final class RangingTask extends AsyncTask<List, Void, ElderexPositionUpdate> {

        private IndoorLocationManager manager;
        private ArrayList<ElderexBeacon> beacons;
        private ArrayList zones;
        private boolean first;

        public RangingTask() {
            manager = IndoorLocationManager.getInstance(context);
        }

        /**
         * The estimate is the centroid of the beacons' map positions, each weighted by the inverse
         * square of its distance estimate. Null, and no update, without beacons or on a failure.
         */
        @Override
        protected ElderexPositionUpdate doInBackground(List... params) {
            try {
                // Copies the list passed to execute. Every beacon needs a map position, as
                // matchBeacons ensures; one without would throw below, and the result would be
                // null.
                beacons = new ArrayList<ElderexBeacon>(params[0]);
                if (beacons.isEmpty()) {
                    return null;
                }

                double x = 0.0, y = 0.0, total = 0.0;
                ElderexBeacon closestBeacon = null;
                for (ElderexBeacon bcn : beacons) {
                    // Accuracies below 0.1 m are raised to it, so a zero accuracy cannot divide by
                    // zero. Accuracy 2 gives weight 0.25 and accuracy 0.05 gives 100. Beacons at
                    // 10 m and 1 m, placed at x 0 and 10, give x = 10 / 1.01 = 9.90.
                    double weight = 1.0 / Math.pow(Math.max(bcn.accuracy(), minDistance), 2.0);
                    x += weight * bcn.position().x();
                    y += weight * bcn.position().y();
                    total += weight;
                    // Strict less-than: among equal accuracies, the earliest beacon in the list
                    // stays the closest.
                    if (closestBeacon == null || bcn.accuracy() < closestBeacon.accuracy()) {
                        closestBeacon = bcn;
                    }
                }
                ElderexPoint estimate = new ElderexPoint(x / total, y / total);

                // Kept in a field because onPostExecute uses it to report beaconsUpdated on every
                // first update.
                first = active || lastResult == null;
                ElderexPoint smoothed = estimate;
                if (!first) {
                    double share = moved ? movingSmoothing : smoothing;
                    // From last (5, 5) toward estimate (9.90, 5), share 0.3 gives (6.47, 5); after
                    // motion, share 0.6 gives (7.94, 5).
                    smoothed = new ElderexPoint(lastResult.x() + share * (estimate.x() - lastResult.x()),
                            lastResult.y() + share * (estimate.y() - lastResult.y()));
                }
                moved = false;
                active = false;
                lastResult = smoothed;

                long now = SystemClock.elapsedRealtime();
                // Zero for the first update of this session; the first-update flag does not reset
                // lastUpdateTime.
                elapsedTime = lastUpdateTime < 0 ? 0L : now - lastUpdateTime;
                lastUpdateTime = now;
                updateCount++;

                // Zones and the nearest node are looked up for the smoothed position, not the raw
                // estimate. A missing node gives a null navigable point.
                zones = manager.findZonesContaining(smoothed);
                ElderexZone closestZone = floorMap.findNearestZone(smoothed);
                Node node = floorMap.navigationGraph.nearestNode(smoothed);

                return new ElderexPositionUpdate(estimate, smoothed, node != null ? node.location : null,
                        closestBeacon, closestZone);
            } catch (Exception e) {
                // Any failure becomes a null result, which onPostExecute treats as no update.
                e.printStackTrace();
                return null;
            }
        }

        /**
         * positionChanged comes with every update; the other callbacks only when their value
         * differs from the one reported last.
         */
        @Override
        protected void onPostExecute(ElderexPositionUpdate update) {
            // Cleared before anything else, even when there is no update, so the next ranging pass
            // is never blocked.
            ranging = false;
            if (update == null) {
                return;
            }

            // Every comparison reads the manager's stored values before they are overwritten
            // below. Doing the stores first would make nothing look changed.
            boolean beaconChanged = !same(update.getClosestBeacon(), manager.currentBeacon);
            boolean zoneChanged = !same(update.getClosestZone(), manager.currentZone);
            boolean zonesChanged = !same(zones, manager.zones);
            boolean pointChanged = !same(update.getClosestNavigablePoint(), manager.lastClosestNavigablePoint);
            boolean beaconsChanged = first || !IndoorLocationManager.areSameBeacons(beacons, lastBeacons);

            // The manager's state is updated even without a delegate, so a delegate set later
            // compares against current values.
            manager.lastPoint = update.getEstimatedPosition();
            manager.smoothedPoint = update.getSmoothedPosition();
            manager.currentBeacon = (ElderexBeacon) update.getClosestBeacon();
            manager.currentZone = (ElderexZone) update.getClosestZone();
            manager.zones = zones;
            manager.lastClosestNavigablePoint = update.getClosestNavigablePoint();
            lastBeacons = beacons;

            ElderexIndoorLocationDelegate delegate = manager.delegate;
            if (delegate == null) {
                return;
            }
            delegate.positionChanged(update);
            if (beaconChanged) {
                delegate.closestBeaconChanged(update);
            }
            if (zoneChanged) {
                delegate.closestZoneChanged(update);
            }
            if (zonesChanged) {
                delegate.zonesChanged(zones);
            }
            if (pointChanged) {
                delegate.closestNavigablePointChanged(update);
            }
            if (beaconsChanged) {
                delegate.beaconsUpdated(IndoorLocationManager.copyBeacons(beacons));
            }
        }
    }
}
