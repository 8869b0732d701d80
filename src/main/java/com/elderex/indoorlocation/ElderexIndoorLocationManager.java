/*
 * Exposes the public controls for indoor location by reading and writing fields of one shared
 * IndoorLocationManager object, which holds the session, cached results, map source and delegate.
 * Each map-loading method blanks the other three sources, so after a call only the newest source
 * is set, and forceReload is raised when that source changes. start and stop only send intents to
 * ElderexIndoorLocationService, which does the work. Scan periods go straight to the
 * IBeaconManager for the context. The service restart flag is kept in memory and also saved to
 * shared preferences, and reset clears cached results and rewinds the current session.
 */
package com.elderex.indoorlocation;

import android.content.Intent;
import android.content.SharedPreferences;

import com.elderex.beacon.IBeaconManager;
import com.elderex.indoorlocation.service.ElderexIndoorLocationService;
import com.elderex.obfuscated.GeoTransform;
import com.elderex.obfuscated.IndoorLocationManager;
import com.elderex.obfuscated.LocationSession;

import java.util.ArrayList;

public class ElderexIndoorLocationManager {

    /**
     * Every method reads or writes this object's fields directly, so changes made here are seen by
     * whatever else holds the same object.
     */
    private IndoorLocationManager implementation;
    private static ElderexIndoorLocationManager instance;

    private ElderexIndoorLocationManager(IndoorLocationManager managerImplementation) {
        this.implementation = managerImplementation;
    }

    /**
     * Only the first call's argument is used: later calls return the same wrapper even when they
     * pass a different implementation.
     */
    public static synchronized ElderexIndoorLocationManager getInstance(IndoorLocationManager implementation) {
        if(instance == null) {
            synchronized (ElderexIndoorLocationManager.class) {
                if( instance == null ) {
                    instance = new ElderexIndoorLocationManager(implementation);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the implementation's cached point as is, or null when none is cached, for example
     * right after reset.
     */
    public ElderexPoint lastPosition() {
        if( implementation.lastPoint != null ) {
            return implementation.lastPoint;
        } else {
            return null;
        }
    }

    public ElderexIndoorLocationDelegate delegate() {
        return implementation.delegate;
    }

    /**
     * Goes through ElderexMap.getInstance, so the same wrapper comes back while the session keeps
     * the same floor map object; null before a session exists.
     */
    public ElderexMap map() {
        if (implementation.session != null) {
            return ElderexMap.getInstance(implementation.session.floorMap);
        }
        else return null;
    }

    /**
     * Marks the map as changed only when the key differs. The other three sources are blanked, so
     * only the key stays set. A repeated call with the same key does not set forceReload.
     */
    public void loadMapWithKey(String key) {
        if (!implementation.floorMapId.equals(key)) {
            implementation.forceReload = true;
        }
        implementation.floorMapId = key;
        implementation.mapUrl = "";
        implementation.mapFilePath = "";
        implementation.mapAssetName = "";
    }

    /**
     * Follows the same rule as loadMapWithKey: forceReload is raised only for a new path, and the
     * key, URL and asset name are blanked. The stored path is the receiver of equals, so it must
     * not be null when this runs.
     */
    public void loadMapFromFile(String filePath) {
        if (!implementation.mapFilePath.equals(filePath)) {
            implementation.forceReload = true;
        }
        implementation.mapFilePath = filePath;
        implementation.floorMapId = "";
        implementation.mapUrl = "";
        implementation.mapAssetName = "";
    }

    /**
     * Passing the current URL again leaves forceReload alone and only re-blanks the other sources.
     */
    public void loadMapFromUrl(String url) {
        if (!implementation.mapUrl.equals(url)) {
            implementation.forceReload = true;
        }
        implementation.mapUrl = url;
        implementation.floorMapId = "";
        implementation.mapFilePath = "";
        implementation.mapAssetName = "";
    }

    /**
     * The comparison is exact and case-sensitive, as String.equals is.
     */
    public void loadMapFromAssetsFile(String fileName) {
        if (!implementation.mapAssetName.equals(fileName)) {
            implementation.forceReload = true;
        }
        implementation.mapAssetName = fileName;
        implementation.mapUrl = "";
        implementation.floorMapId = "";
        implementation.mapFilePath = "";
    }

    /**
     * Only asks the service to start through an intent carrying the start action; this method does
     * not set started, so localizationUpdatesRunning depends on whatever handles that action.
     */
    public void start() {
        Intent intent = new Intent(implementation.context, ElderexIndoorLocationService.class);
        intent.setAction(IndoorLocationManager.getStartAction());
        implementation.context.startService(intent);
    }

    /**
     * Stopping is also sent through startService, with the stop action, so the request reaches the
     * service as an intent to handle rather than through stopService.
     */
    public void stop() {
        Intent intent = new Intent(implementation.context, ElderexIndoorLocationService.class);
        intent.setAction(IndoorLocationManager.getStopAction());
        implementation.context.startService(intent);
    }

    public boolean localizationUpdatesRunning() {
        return implementation.started;
    }

    /**
     * Replaces any earlier delegate, because only one is held, unlike the list of ranged beacon
     * notifiers.
     */
    public void setIndoorLocationDelegate(ElderexIndoorLocationDelegate delegate) {
        implementation.delegate = delegate;
    }

    public ElderexCoordinates2D geoCoordinates(ElderexPoint point) {
        return implementation.convertToDegrees(point);
    }

    /**
     * Divides by the length of the transform's axisX vector. For example, an axisX of (3, 4) has
     * length 5, so a distance of 10 becomes 2.0. Returns null while there is no session or
     * transform, and a null distance fails on unboxing.
     */
    public Double convertPixelDistanceToMeters(Double distance) {
        if (implementation.session != null && implementation.session.transform != null) {
            GeoTransform transform = implementation.session.transform;
            // pixel distance divided by the length of the pixel-to-meter scale vector
            return distance / Math.sqrt(Math.pow(transform.axisX.x, 2.0) + Math.pow(transform.axisX.y, 2.0));
        }
        return null;
    }

    /**
     * Adds the notifier to a list that is created on first use. Earlier notifiers stay registered,
     * and registering the same notifier twice keeps two entries.
     */
    public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier) {
        if (implementation.rangedBeaconNotifiers == null) {
            implementation.rangedBeaconNotifiers = new ArrayList<>();
        }
        implementation.rangedBeaconNotifiers.add(notifier);
    }

    /**
     * List.remove drops only the first matching entry, so a notifier added twice needs two calls.
     * Returns false when no list was ever created.
     */
    public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier) {
        if (implementation.rangedBeaconNotifiers != null) {
            return implementation.rangedBeaconNotifiers.remove(notifier);
        }
        return false;
    }

    /**
     * Each of the four scan setters passes both values unchanged to the IBeaconManager instance
     * for the context, and none of them is stored in this class.
     */
    public void setMonitoringBetweenScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        IBeaconManager.getInstanceForApplication(implementation.context)
                .setMonitoringBetweenScanPeriods(foregroundPeriod, backgroundPeriod);
    }

    public void setRangingBetweenScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        IBeaconManager.getInstanceForApplication(implementation.context)
                .setRangingBetweenScanPeriods(foregroundPeriod, backgroundPeriod);
    }

    public void setMonitoringScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        IBeaconManager.getInstanceForApplication(implementation.context)
                .setMonitoringScanPeriods(foregroundPeriod, backgroundPeriod);
    }

    public void setRangingScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        IBeaconManager.getInstanceForApplication(implementation.context)
                .setRangingScanPeriods(foregroundPeriod, backgroundPeriod);
    }

    /**
     * The flag is set in memory for automaticServiceRestartIsEnabled and also written to the SDK's
     * shared preferences under a key prefixed with the manager name.
     */
    public void setAutomaticServiceRestart(boolean enable) {
        implementation.serviceRestart = enable;
        com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK sdk =
                com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK.obtainInstance(implementation.context);
        String key = IndoorLocationManager.getManagerName() + "setAutomaticServiceRestartIsEnabled";
        SharedPreferences.Editor editor = sdk.preferences.edit();
        editor.putBoolean(key, enable);
        // commit writes the change synchronously before returning.
        editor.commit();
    }

    /**
     * Reads only the in-memory flag, not the saved preference.
     */
    public boolean automaticServiceRestartIsEnabled() {
        return implementation.serviceRestart;
    }

    /**
     * Clears the cached results and rewinds the session, so the next update is handled as the
     * first one. Before the first start there is no session to rewind.
     */
    public void reset() {
        implementation.lastPoint = null;
        implementation.smoothedPoint = null;
        implementation.currentBeacon = null;
        implementation.currentZone = null;
        implementation.lastClosestNavigablePoint = null;
        implementation.zones = null;
        LocationSession session = implementation.session;
        if (session == null) {
            return;
        }
        // active is forced to true whatever its earlier value.
        session.active = true;
        session.lastResult = null;
        session.lastUpdateTime = -1L;
        session.elapsedTime = 0L;
        session.updateCount = 0L;
    }
}
