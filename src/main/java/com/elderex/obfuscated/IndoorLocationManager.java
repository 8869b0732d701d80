package com.elderex.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.IBeaconConsumer;
import com.elderex.beacon.IBeaconManager;
import com.elderex.beacon.Region;
import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.notifier.ElderexNotifierListener;
import com.elderex.beacon.service.IBeaconData;
import com.elderex.beacon.service.ElderexBeaconService;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.ElderexBeacon;
import com.elderex.indoorlocation.implementation.ElderexZone;
import com.elderex.indoorlocation.service.ElderexIndoorLocationService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that loads the floor map, binds the beacon service and runs the periodic ranging loop.
 * It also receives the region and ranging callbacks as a notifier listener.
 */
public class IndoorLocationManager implements ElderexNotifierListener {

    /**
     * Base URL of the maps loaded by key. The system property elderex.floorMapBaseUrl, read when
     * the manager is created, replaces the default.
     */
    private final String floorMapBaseUrl = System.getProperty("elderex.floorMapBaseUrl",
            "https://manager.indoorlocation.example/floor_map_configuration/");

    /**
     * Delay before the location service is asked to start again, in ms.
     */
    private final long startDelayMs = 30 * 1000;

    /**
     * After this interval the map configuration is reloaded
     * on "start location services" request.
     */
    private final long mapRefreshIntervalMs = 60 * 60 * 1000;

    /**
     * Maximum age of a cached beacon measurement, in ms.
     * This is how long a beacon need to stay out of sight
     * to stop being tracked.
     */
    private final long beaconStaleMs = 7 * 1000;

    public Context context;
    public LocationSession session;
    public ElderexIndoorLocationDelegate delegate = null;
    public boolean started = false;
    private boolean starting = false;
    /**
     * When set, the next start reloads the map configuration.
     */
    public boolean forceReload = false;
    private Region region = null;
    private IBeaconManager beaconManager;
    private BeaconConsumer beaconConsumer;
    public String mapFilePath = "";
    public String floorMapId = "";
    public String mapUrl = "";
    public String mapAssetName = "";

    /**
     * Client used to download the map configuration.
     */
    VolleyManager apiClient;

    private MotionDetector motionDetector;
    private Handler restartHandler;
    private StartServiceRunnable startServiceRunnable;
    private BeaconRangeNotifier rangeNotifier;
    public ElderexPoint lastPoint = null;
    public ElderexPoint smoothedPoint = null;
    public ElderexBeacon currentBeacon = null;
    public ElderexZone currentZone = null;
    public ArrayList zones = null;
    public ElderexPoint lastClosestNavigablePoint = null;
    /**
     * In-memory automatic restart flag; the service reads the stored preference.
     */
    public boolean serviceRestart = false;

    public ArrayList zoneList;
    public ArrayList rangedBeaconNotifiers;

    private List<ElderexBeacon> trackedBeacons;
    private static IndoorLocationManager instance;

    /**
     * Interval between two ranging passes, in ms.
     */
    private final long rangingIntervalMs = 2000;

    /**
     * Main-thread handler running the periodic ranging.
     */
    private Handler mainHandler;
    /**
     * Reposts itself every rangingIntervalMs whether or not a session exists or a step threw. Only
     * stop() ends the loop, by removing its callbacks.
     */
    private Runnable rangingRunnable =
            new Runnable() {
                @Override
                public void run() {

                    if (trackedBeacons == null) {
                        trackedBeacons = new ArrayList<>();
                    }

                    if (session != null) {

                        try {

                            // Test if any beacon got stale
                            Iterator<ElderexBeacon> iter = trackedBeacons.iterator();
                            while (iter.hasNext()) {
                                ElderexBeacon bcn = iter.next();
                                long lastTime = bcn.lastSeen.getTime();
                                long curTime = System.currentTimeMillis();
                                // Example: lastSeen 10000 and now 17500 gives 10000 < 10500, so
                                // the beacon is removed. At now 17000 the test 10000 < 10000 is
                                // false, so it is kept.
                                if (lastTime < curTime - beaconStaleMs) {
                                    iter.remove();
                                }
                            }

                            // The background task gets its own copy of the list. rangedBeacons may
                            // replace trackedBeacons on the main thread while the task runs.
                            LocationSession currentSession = session;
                            ArrayList<ElderexBeacon> beaconsCopy = new ArrayList<>(trackedBeacons);

                            // Only one ranging computation runs at a time
                            if (!currentSession.ranging) {
                                currentSession.ranging = true;
                                // The executor is created lazily once per session and reused, so
                                // tasks on one session run one after another.
                                if (currentSession.rangingExecutor == null) {
                                    currentSession.rangingExecutor = Executors.newSingleThreadExecutor();
                                }
                                currentSession.new RangingTask()
                                        .executeOnExecutor(currentSession.rangingExecutor, beaconsCopy);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached after a caught exception too, so one failed pass does not stop
                    // ranging.
                    mainHandler.postDelayed(this, rangingIntervalMs);

                }
            };

    public boolean rangingEnabled = false;

    private IndoorLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized IndoorLocationManager getInstance(Context context) {
        if (instance == null) {
            //if two threads try to create an instance at the same time
            synchronized (IndoorLocationManager.class) {
                // checked again inside the lock
                if (instance == null) {
                    instance = new IndoorLocationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Downloads the map configuration from the given URL
     * on a background thread.
     *
     * @param mapFilePath - URL of the floor map configuration
     */
    private void loadMap(String mapFilePath) {

        // Must be assigned before the thread starts, because ConfigRequestRunnable reads
        // manager.apiClient.
        apiClient = new VolleyManager(context);

        Runnable fetchConfig = new ConfigRequestRunnable(this, mapFilePath);
        new Thread(fetchConfig).start();

    }

    public static String getManagerName() {
        return "IndoorLocationManager";
    }

    /**
     * The string used to denote a "start location updates"
     * request in the Intent sent to the indoor location service.
     *
     * @return the start action
     */
    public static String getStartAction() {
        return "ACTION_START_LOCATION_UPDATES";
    }

    /**
     * The string used to denote a "stop location updates"
     * request in the Intent sent to the indoor location service.
     *
     * @return the stop action
     */
    public static String getStopAction() {
        return "ACTION_STOP_LOCATION_UPDATES";
    }

    /**
     * Starts indoor location, reloading the map configuration
     * when it is missing or older than one hour.
     */
    public final void start() {

        // A session is created on first start only. Without a delegate the service is told to
        // stop, and starting is never set.
        if (delegate != null) {

            if (session == null) {
                session = LocationSession.create(context);
            }

        } else {

            Intent serviceIntent = new Intent(context, ElderexIndoorLocationService.class);
            serviceIntent.setAction(getStopAction());
            context.startService(serviceIntent); // Intent to indoor location service
            DebugLog.logError("elderex.ElderexIndoorLocationManager", "Delegate not set. Cannot start Indoor Location.");

            return;
        }

        // Blocks re-entry while a load is in flight. starting is cleared by startMonitoring,
        // clearStarting and the failure branches.
        if (started || starting) {
            return;
        }

        starting = true;
        Date now = new Date();

        if (delegate != null) {

            if (session.floorMap != null) {

                // forceReload swaps in LocationSession.restore() before loading. The flag is
                // cleared once the load is launched, not when it finishes.
                if (forceReload) {
                    session = LocationSession.restore();
                    loadMapFromSource();
                    forceReload = false;
                } else if (now.getTime() - session.floorMap.loadedAt.getTime() < mapRefreshIntervalMs) {
                    startLocating();
                } else {
                    loadMapFromSource();
                }

            } else {
                loadMapFromSource();
            }

        } else {
            delegate.startFailed();
            starting = false;
        }

    }

    /**
     * Sources are tried in this order, and the first non-empty one wins: mapFilePath opened as a
     * file path, mapUrl fetched as a URL, floorMapId, then mapAssetName. With none set, failure is
     * reported and starting is cleared.
     */
    private void loadMapFromSource() {

        if (!mapFilePath.equals("")) {
            new FileConfigTask().execute(mapFilePath); // Load from a local file
        } else if (!mapUrl.equals("")) {
            loadMap(mapUrl); // Load from a URL
        } else if (!floorMapId.equals("")) {
            // Example: floorMapId "42" requests floorMapBaseUrl + "42.json".
            loadMap(floorMapBaseUrl + floorMapId + ".json"); // Load from floor map id : floorMapId
        } else if (!mapAssetName.equals("")) {
            new AssetConfigTask().execute(mapAssetName); // Load from a file in app assets : mapAssetName
        } else {

            delegate.startFailed();
            starting = false;
        }

    }


    /**
     * Stops the indoor location service.
     */
    public final void stop() {

        // These three steps run even when not started, so a pending service restart or a running
        // ranging loop is still cancelled.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(rangingRunnable);
        }

        if (restartHandler != null && startServiceRunnable != null) {
            restartHandler.removeCallbacks(startServiceRunnable);
        }

        if (trackedBeacons != null) {
            trackedBeacons.clear();
        }

        if (!started) {
            return;
        }

        try {
            if (beaconManager == null || beaconConsumer == null) { // beaconManager and beaconConsumer were not set by startBeaconService
                return;
            }

            // Fetched here if still unset, so removeListener has an object to act on.
            if (rangeNotifier == null) {
                rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
            }
            rangeNotifier.removeListener(this);

            // Unbind service
            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.stopMonitoringBeaconsInRegion(region);
            beaconManager.unBind(beaconConsumer);

            // Only what the motion detector reports as connected or registered is torn down.
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The sensors and this session stop listening; the next start registers
            // them again.
            if (motionDetector != null && motionDetector.isListening) {
                motionDetector.sensorManager.unregisterListener(motionDetector);
                motionDetector.listeners.remove(session);

                if (motionDetector.isConnected) {
                    motionDetector.apiClient.disconnect();
                }
                if (motionDetector.receiverRegistered) {
                    motionDetector.context.getApplicationContext().unregisterReceiver(motionDetector.activityReceiver);
                }
                motionDetector.isListening = false;
            }

            // Cleared only after the full teardown; a RemoteException above leaves started true.
            started = false;
            DebugLog.logInfo("elderex.ElderexIndoorLocationManager", "Indoor Location shut down.");
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * After the floor map is loaded and the configuration converted
     * to a session, the session can begin.
     * This method really starts locating the devices using beacons.
     */
    private void startLocating() {

        // Runs on the main thread, from start() or ConfigParseTask.onPostExecute. The session is
        // registered as a motion listener on each call.
        motionDetector = MotionDetector.getInstance(context); // Define the motion detector
        motionDetector.listeners.add(session);
        motionDetector.startListening();

        // Reset the session state
        session.active = true;
        session.lastResult = null;
        session.lastUpdateTime = -1L;
        session.elapsedTime = 0L;
        session.updateCount = 0L;
        if (rangeNotifier == null) {
            rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
        }

        rangeNotifier.addListener(this);

        // Start the beacon scanning service
        Intent serviceIntent = new Intent(context.getApplicationContext(), ElderexBeaconService.class);
        // Started explicitly before binding, so the service keeps running after unBind.
        context.getApplicationContext().startService(serviceIntent);
        startBeaconService();

        // The first ranging pass runs on the next main loop turn; each call posts one more
        // rangingRunnable.
        scheduleRanging();

    }


    /**
     * Adds a callback to the main thread queue which will trigger
     * the actual ranging, each 2000 MS.
     */
    private void scheduleRanging() {

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(rangingRunnable);
    }

    private void startBeaconService() {

        // Monitoring is requested before binding. If it succeeds, started is set and
        // onIBeaconServiceConnect returns early. If it fails, the connect callback retries it.
        beaconManager = IBeaconManager.getInstanceForApplication(context.getApplicationContext());

        startMonitoring();

        // Bind only when BLE is supported
        beaconConsumer = new BeaconConsumer();
        // checkBleSupport throws BleNotAvailableException out of startLocating on API 18+ without
        // BLE. Below API 18 no bind happens, so a failed monitoring request is reported here.
        if (checkBleSupport()) {
            beaconManager.bind(beaconConsumer);
        } else if (!started) {
            delegate.startFailed();
            starting = false;
        }

    }

    /**
     * On RemoteException nothing is reported to the delegate, started stays false and starting
     * stays true.
     */
    private void startMonitoring() {
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
            started = true;
            starting = false;
            DebugLog.logInfo("elderex.ElderexIndoorLocationManager", "Indoor Location activated.");
            delegate.startSucceed();
        } catch (RemoteException e) {
            return;
        }
    }

    /**
     * Check if bluetooth LE is supported
     */
    private boolean checkBleSupport() {
        // Devices below API 18 have no BLE support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                throw new BleNotAvailableException("Bluetooth LE not supported by this device");
            } else {
                return true;
            }
        } else {
            return false;
        }
    }


    /**
     * Returns null when there is no session or no transform. A transform exists only when the
     * config had anchors.
     */
    public final ElderexCoordinates2D convertToDegrees(ElderexPoint position) {

        if (session == null) {
            return null;
        }

        if(session.transform != null) {
            GeoTransform trans = session.transform;
            return GeoTransform.toGeo(trans.toLocalPlane(position)).toDeg();
        }

        return null;
    }


    /**
     * Called with the beacons ranged in a region; matches them against
     * the configured beacons and updates the tracked beacons.
     *
     * @param region  unique id of the ranged region
     * @param beacons the ranged beacons
     */
    public void rangedBeacons(String region, final List<IBeaconData> beacons) {

        // Needs this.region, which ConfigParseTask sets. The id is matched ignoring case here, but
        // the entered and exited callbacks compare it exactly.
        if (region == null || !region.equalsIgnoreCase(this.region.getUniqueId())) {
            return;
        }
        if (beacons == null || beacons.size() <= 0) {
            return;
        }

        ArrayList<ElderexBeacon> scannedBeacons = new ArrayList<>();

        // Matching uses major and minor only. Every configured beacon with that pair is updated
        // and added.
        List<ElderexBeacon> mapBeacons = session.floorMap.beacons;
        for (IBeaconData bcn : beacons) {

            boolean hasBeenFound = false;
            for (ElderexBeacon mapBcn : mapBeacons) {
                if (mapBcn.major() == bcn.getMajor() && mapBcn.minor() == bcn.getMinor()) {

                    hasBeenFound = true;

                    // The configured beacon objects are updated in place, so
                    // session.floorMap.beacons holds the latest readings.
                    mapBcn.rssiValue = bcn.getAveragedRssi();
                    mapBcn.proximityUuid = bcn.getProximityUuid();
                    mapBcn.crc16Value = bcn.getCrc16();
                    mapBcn.beaconName = bcn.getDevice().getName();
                    mapBcn.accuracyValue = bcn.getAccuracy();
                    mapBcn.macAddress = bcn.getDevice().getAddress();

                    // Update the beacon position
                    mapBcn.geoPosition = convertToDegrees(mapBcn.position());

                    scannedBeacons.add(mapBcn);
                }
            }

            // Beacons missing from the configuration are added as new ones
            if (!hasBeenFound) {
                // A beacon missing from the config gets no map position.
                scannedBeacons.add(new ElderexBeacon(
                        bcn.getMajor(),
                        bcn.getMinor(),
                        bcn.getProximityUuid(),
                        bcn.getDevice().getName(),
                        bcn.getCrc16(),
                        bcn.getAccuracy(),
                        bcn.getAveragedRssi(),
                        bcn.getDevice().getAddress()
                ));


            }

        }

        if (rangedBeaconNotifiers != null && rangedBeaconNotifiers.size()>0) {

            // Listeners are notified on the main thread with this scan's list. The extra thread
            // only posts the runnable.
            new Thread() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new RangedBeaconsRunnable(IndoorLocationManager.this, scannedBeacons));
                }
            }.start();

        }

        try {
            // If matching throws, trackedBeacons is left as it was.
            trackedBeacons = mergeBeacons(session.matchBeacons(scannedBeacons));
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Beacons tracked earlier but absent from this scan stay until stale, and new ones are added
     * unless already present by equals. The tracked list is changed in place and returned. When no
     * list exists yet, the argument becomes the tracked list.
     */
    private List mergeBeacons(ArrayList<ElderexBeacon> beacons) {
        if (trackedBeacons == null) {
            return beacons;
        }

        Iterator<ElderexBeacon> iter = trackedBeacons.iterator();
        while (iter.hasNext()) {
            ElderexBeacon bcn = iter.next();
            if (!beacons.contains(bcn)) {
                long lastTime = bcn.lastSeen.getTime();
                long curTime = System.currentTimeMillis();
                if (lastTime < curTime - beaconStaleMs) {
                    iter.remove();
                }
            }
        }

        for (ElderexBeacon bcn : beacons) {
            if (!trackedBeacons.contains(bcn)) {
                trackedBeacons.add(bcn);
            }
        }

        return trackedBeacons;
    }

    /**
     * Starts ranging when the indoor location region is entered.
     *
     * @param region unique id of the entered region
     * @param data   the entered region
     */

    public void enteredRegionData(String region, Region data) {

        // Ranging starts only for this manager's region; a null region argument throws here.
        if (data == null || !region.equals(this.region.getUniqueId())) {
            return;
        }

        try {
            beaconManager.startRangingBeaconsInRegion(this.region);
        } catch (RemoteException e) {
            return;
        }

    }


    /**
     * Stops ranging when the indoor location region is left.
     *
     * @param region unique id of the exited region
     * @param data   the exited region
     */

    public void exitedRegionData(String region, Region data) {

        if (data == null || !region.equals(this.region.getUniqueId())) {
            return;
        }

        try {
            beaconManager.stopRangingBeaconsInRegion(this.region);
        } catch (RemoteException e) {
            return;
        }

    }

    /**
     * Checks if two beacon sets are the same.
     *
     * @param beacons1 - One set
     * @param beacons2 - Another set
     * @return The result
     */
    static boolean areSameBeacons(ArrayList<ElderexBeacon> beacons1,
                                  ArrayList<ElderexBeacon> beacons2) {

        // Sets ignore order and duplicates: [A, A, B] and [B, A] count as the same.
        Set<ElderexBeacon> beaconSet1 = new HashSet<>();
        beaconSet1.addAll(beacons1);

        Set<ElderexBeacon> beaconSet2 = new HashSet<>();
        beaconSet2.addAll(beacons2);

        return beaconSet1.equals(beaconSet2);
    }

    /**
     * Returns the zones of the loaded floor map which contain the position.
     *
     * @return An arraylist of zones which contain the position
     */
    final ArrayList findZonesContaining(ElderexPoint position) {

        // Iterates a copy of the zones; null zones give an empty result.
        ArrayList containingZones = new ArrayList<>();

        // Flag the zones covering the position
        ArrayList<ElderexZone> zones = session.floorMap.zones != null ? new ArrayList<ElderexZone>(session.floorMap.zones) : new ArrayList<ElderexZone>();

        for (ElderexZone zone : zones) {
            if (zone.containsPoint(position)) {
                containingZones.add(zone);
            }
        }

        return containingZones;

    }

    /**
     * Returns a deep copy from the beacons given
     *
     * @param beacons - An original array of beacons
     * @return A deeply copied array of beacons
     */
    public static ArrayList copyBeacons(ArrayList<ElderexBeacon> beacons) {
        // Each element goes through the ElderexBeacon copy constructor; a null list throws.
        ArrayList<ElderexBeacon> outBeaconArray = new ArrayList<>(beacons.size());

        for (ElderexBeacon bcn : beacons) {
            outBeaconArray.add(new ElderexBeacon(bcn));
        }

        return outBeaconArray;
    }

    /**
     * Lets callers outside this class clear the private starting flag so a later start() can
     * proceed.
     */
    public void clearStarting() {
        starting = false;
    }

    /**
     * Asks the indoor location service to start again after a delay.
     */
    public void scheduleServiceStart() {
        // Overwrites the stored handler and runnable without cancelling earlier ones, so stop()
        // can remove only the latest.
        restartHandler = new Handler(Looper.getMainLooper());
        startServiceRunnable = new StartServiceRunnable(this);
        restartHandler.postDelayed(startServiceRunnable, startDelayMs);
    }


    /**
     * AsyncTask which will receive a JSON object and parse it into a floor map config
     */
    public final class ConfigParseTask extends AsyncTask<JSONObject, Void, Void> {

        /**
         * Converts obtained JSON into a floor map config
         */
        @Override
        protected Void doInBackground(JSONObject... param) {

            // Parse in background
            // Catch any errors during parsing
            try {

                // The JSON is serialised back to bytes so FloorMapConfig can stream-parse it.
                ByteArrayInputStream mapContents =
                        new ByteArrayInputStream(param[0].toString().getBytes("UTF-8"));

                session.floorMap = new FloorMapConfig(mapContents);
                if (session.floorMap.anchors != null) {
                    session.transform = new GeoTransform(session.floorMap.anchors);
                }

                mapContents.close();
                // With no anchors the transform stays null, and applyCoordinates returns before
                // using it.
                session.floorMap.applyCoordinates(session.transform);

                session.loaded = true;

                mapContents.close();

            } catch (IOException e) {
                e.printStackTrace();
                // onCancelled reports the failure in place of onPostExecute.
                cancel(false);
                return null;
            }

            // initialize the Indoor Location region
            region = new Region("IndoorLocationRegion", session.floorMap.proximityUuid, null, null);

            return null;
        }

        /**
         * After the beacons map configuration is parsed, start the session.
         */
        @Override
        protected void onPostExecute(Void nothing) {
            startLocating();
        }

        /**
         * The map did not parse: the delegate is told, and a later start() may try again.
         */
        @Override
        protected void onCancelled(Void nothing) {
            delegate.startFailed();
            starting = false;
        }

    }

    /**
     * Reads a local JSON file and hands it to ConfigParseTask. Lines are joined without newlines,
     * which JSON tolerates. On failure config stays null, the delegate gets startFailed and
     * starting is cleared.
     */
    final class FileConfigTask extends AsyncTask<String, Void, Void> {

        private JSONObject config;

        /**
         * Reads the map configuration JSON from a file.
         */
        @Override
        protected Void doInBackground(String... params) {

            FileInputStream fileStream = null;
            try {
                File mapFile = new File(params[0]);

                fileStream = new FileInputStream(mapFile);

                BufferedReader inputStream = new BufferedReader(
                        new InputStreamReader(fileStream, "UTF-8"));
                String jsonText;

                StringBuilder builder = new StringBuilder();
                while ((jsonText = inputStream.readLine()) != null) {
                    builder.append(jsonText);
                }

                config = new JSONObject(builder.toString());
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            } finally {
                // Closed on the error path too.
                try {
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * After the JSON is read, parse it into a floor map config.
         */
        @Override
        protected void onPostExecute(Void nothing) {

            if (config != null) {
                new ConfigParseTask().execute(config);
            } else {
                delegate.startFailed();
                starting = false;
            }

        }

    }

    /**
     * Same as FileConfigTask, but the path names a file in the app assets.
     */
    final class AssetConfigTask extends AsyncTask<String, Void, Void> {

        private JSONObject config;

        /**
         * Reads the map configuration JSON from the app assets.
         */
        @Override
        protected Void doInBackground(String... params) {

            BufferedReader inputStream = null;
            try {

                inputStream =
                        new BufferedReader(
                                new InputStreamReader(context.getApplicationContext()
                                        .getResources().getAssets().open(params[0]), "UTF-8"));

                String jsonText;

                StringBuilder builder = new StringBuilder();

                while ((jsonText = inputStream.readLine()) != null) {
                    builder.append(jsonText);
                }

                config = new JSONObject(builder.toString());
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            } finally {
                // Closed on the error path too.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * After the JSON is read, parse it into a floor map config.
         */
        @Override
        protected void onPostExecute(Void nothing) {

            if (config != null) {
                new ConfigParseTask().execute(config);
            } else {
                delegate.startFailed();
                starting = false;
            }

        }

    }

    public final class BeaconConsumer implements IBeaconConsumer {

        @Override
        public void onIBeaconServiceConnect() {

            // Proceeds only while starting and not yet started, which is when the first
            // startMonitoring call failed.
            if (started || !starting) {
                return;
            }

            if (rangeNotifier == null) {
                rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
            }

            // One notifier object serves both ranging and monitoring callbacks.
            beaconManager.setRangeNotifier(rangeNotifier);

            if (rangeNotifier == null) {
                rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
            }

            beaconManager.setMonitorNotifier(rangeNotifier);

            // Start monitoring/ranging beacons after the service connects successfully. A second
            // failure is reported, as nothing retries it.
            startMonitoring();
            if (!started) {
                delegate.startFailed();
                starting = false;
            }

        }

        @Override
        public Context getApplicationContext() {

            return context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {

            context.getApplicationContext().unbindService(serviceConnection);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {

            return context.getApplicationContext()
                    .bindService(intent, serviceConnection, i);

        }
    }


}
