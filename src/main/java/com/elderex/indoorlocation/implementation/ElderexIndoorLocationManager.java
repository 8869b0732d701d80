package com.elderex.indoorlocation.implementation;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.volley.VolleyError;
import com.elderex.beacon.BleNotAvailableException;
import com.elderex.beacon.IBeaconConsumer;
import com.elderex.beacon.IBeaconManager;
import com.elderex.beacon.Region;
import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.notifier.ElderexNotifierListener;
import com.elderex.beacon.service.IBeaconData;
import com.elderex.beacon.service.ElderexBeaconService;
import com.elderex.indoorlocation.MapFetchRequestListener;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexRangedBeaconsNotifier;
import com.elderex.indoorlocation.service.ElderexIndoorLocationService;
import com.elderex.obfuscated.CoordinateTransform;
import com.elderex.obfuscated.IndoorLocationEngine;
import com.elderex.obfuscated.JsonRequest;
import com.elderex.obfuscated.JsonResponseListener;
import com.elderex.obfuscated.LocationUpdateProvider;
import com.elderex.obfuscated.RequestExecutor;
import com.elderex.obfuscated.SdkLog;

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
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Indoor Location Manager. Responsible for managing and providing methods to deal with the {@link IndoorLocationEngine} and processing the data read from the beacons
 */
public class ElderexIndoorLocationManager implements ElderexNotifierListener, com.elderex.indoorlocation.ElderexIndoorLocationManager {

    /** Represents the base url path from where to fetch the map file */
	private final String floorMapBaseUrl = "https://manager.indoor-maps.example/floor_map_configuration/";

    /** Time in milliseconds before automatically restarting after a failed map download */
	private final long restartDelayMillis = 30000;
    /** Maximum age in milliseconds before refreshing the map */
	private final long mapMaxAgeMillis = 3600000;
    /** Beacon timeout in milliseconds before it is deleted from {@link #recentBeacons} */
	private final long beaconTimeoutMillis = 7000;

    /** Object that provide with all necessary data to deal with the region */
	private IndoorLocationEngine mapState;

    /** Flag showing if the localization is running */
	private boolean localizing = false;

    /** Flag showing if the localization is about to start */
	private boolean starting = false;

	/**
	 * Set when a loadMap* call names a different source from the one stored. startLocalization
	 * then drops the loaded map and builds a fresh engine instead of reusing it.
	 */
	private boolean mapSourceChanged = false;

    /** Region in which beacons are being searched for */
	private Region region = null;

    /** Application context */
	private Context context;

    /** Delegate object passed to the {@link com.elderex.indoorlocation.ElderexIndoorLocationManager} */
	public ElderexIndoorLocationDelegate locationDelegate = null;

    /** Responsible for beacon detection */
	private IBeaconManager beaconManager;

    /** Beacon consumer */
	private BeaconConsumer beaconConsumer;

    /** URL to get the map from */
	private String mapUrl = "";

    /** Key to get the map from */
	private String mapKey = "";

    /** Path to the file to load the map from */
	private String mapFilePath = "";

    /** Name of the asset to load the map from */
	private String mapAssetName = "";

    /** Helper class for making requests */
	private RequestExecutor requestExecutor;

    /** Provider the map state is registered with while localizing */
	private LocationUpdateProvider serviceRestarter;

	/**
	 * Main-looper handler that runs restartTask after a failed map download. stopLocalization
	 * cancels the pending run through it.
	 */
	private Handler restartHandler;

	/**
	 * Retry scheduled by MapLoadCallback.onError. Each failure replaces it with a new task.
	 */
	private RestartTask restartTask;

	/**
	 * Fetched lazily. This manager adds itself as a listener while localizing and removes itself
	 * in stopLocalization.
	 */
	private BeaconRangeNotifier rangeNotifier;

    /** Current position on the map */
	public ElderexPoint position = null;

    /** Previous position on the map */
	public ElderexPoint previousPosition = null;

    /** The nearest beacon */
	public ElderexBeacon nearestBeacon = null;

    /** The current zone */
	public ElderexZone currentZone = null;

	/**
	 * Cleared to null by reset().
	 */
	public ArrayList zones = null;

	/**
	 * Cleared to null by reset().
	 */
	public ArrayList beacons;

	/**
	 * Stays null until the first setRangedBeaconsNotifier call, so readers must check for null.
	 */
	ArrayList rangedNotifiers;

    /** List of beacons recently received */
	private List<ElderexBeacon> recentBeacons;

    /** Singleton instance of the {@link ElderexIndoorLocationManager} */
	private static ElderexIndoorLocationManager instance;

    /** Time in milliseconds between each run of the ranging task */
	private final long rangingIntervalMillis = 2000;

    /** Handler used to manager beacon ranging */
	private Handler mainHandler;

    /**
     * Beacon ranging task
     */
	private Runnable rangingTask =new Runnable() {
		// Runs on the main looper every rangingIntervalMillis. It always reposts itself at the
		// end, so only removeCallbacks in stopLocalization ends the loop.
		@Override
		public final void run() {
			if (recentBeacons == null) {
				recentBeacons = new ArrayList();
			}
			if (mapState != null) {
				try {
					// Drops beacons not seen within beaconTimeoutMillis. At now = 20000 a beacon
					// last seen at 12000 is before 13000 and is removed; one seen at 13500 stays.
					Iterator br = recentBeacons.iterator();

					while(br.hasNext()) {
						ElderexBeacon state = (ElderexBeacon)br.next();
						if(state.lastSeen.getTime() < System.currentTimeMillis() - beaconTimeoutMillis) {
							br.remove();
						}
					}

					IndoorLocationEngine engine = mapState;
					// Snapshot, so the background computation does not see later changes that
					// rangedBeacons makes to recentBeacons.
					ArrayList beaconsCopy = new ArrayList<>(recentBeacons);
					// start a computation only if none is running yet
					if (!engine.computing) {
						// While this flag is set, later passes skip the computation instead of
						// queueing another task.
						engine.computing = true;
						if (engine.executor == null) {
							// A single thread keeps computations one at a time and in order. The
							// executor is created once and reused.
							engine.executor = Executors.newSingleThreadExecutor();
						}
						engine.new ComputeTask().executeOnExecutor(engine.executor, new List[]{beaconsCopy});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Reposted even when there is no engine or the computation threw.
			mainHandler.postDelayed(this, rangingIntervalMillis);
		}
	};

    /** Flag showing if the automatic restart after a crash has been set */
	private boolean automaticRestart = false;

    /**
     * Constructor
     *
     * @param context the application context
     */
	private ElderexIndoorLocationManager(Context context) {
		this.context = context;
	}

    /**
     * Returns the singleton instance of the {@link com.elderex.indoorlocation.ElderexIndoorLocationManager}
     *
     * @param context the application context
     * @return the instance
     */
	public synchronized static ElderexIndoorLocationManager getInstance(Context context) {
		// Only the first caller's context is kept. Later calls return the same instance whatever
		// context they pass.
		if (instance == null) {
			synchronized (ElderexIndoorLocationManager.class) {
				if (instance == null) {
					instance = new ElderexIndoorLocationManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Sets an {@link ElderexIndoorLocationDelegate} object on which to send location updates
	 */
	@Override
	public void setIndoorLocationDelegate(ElderexIndoorLocationDelegate delegate) {
		locationDelegate = delegate;
	}

	/**
	 * Loads a map using a map key and sets a new map. Call {@link #startLocalization()} or {@link #start()}
	 * to start the localization once the map is loaded.
	 *
	 * @param key the map key
	 */
	@Override
	public void loadMapWithKey(String key) {
		// Each loadMap* method keeps its own source and blanks the other three, so at most one
		// source is non-empty. Passing the value already stored leaves mapSourceChanged untouched.
		if (!mapKey.equals(key)) {
			mapSourceChanged = true;
		}
		mapKey = key;
		mapUrl = "";
		mapFilePath = "";
		mapAssetName = "";
	}

	/**
	 * Loads a map using a file path and sets a new map. Call {@link #startLocalization()} or {@link #start()}
	 * to start the localization once the map is loaded.
	 *
	 * @param filePath the path to the file (in the device's local memory) from where to load the map
	 */
	@Override
	public void loadMapFromFile(String filePath) {
		if (!mapFilePath.equals(filePath)) {
			mapSourceChanged = true;
		}
		mapFilePath = filePath;
		mapKey = "";
		mapUrl = "";
		mapAssetName = "";
	}

	/**
	 * Loads a map using an url and sets a new map. Call {@link #startLocalization()} or {@link #start()}
	 * to start the localization once the map is loaded.
	 *
	 * @param url the url from where to load the map
	 */
	@Override
	public void loadMapFromUrl(String url) {
		if (!mapUrl.equals(url)) {
			mapSourceChanged = true;
		}
		mapUrl = url;
		mapKey = "";
		mapFilePath = "";
		mapAssetName = "";
	}

	/**
	 * Loads a map using an asset's file name and sets a new map. Call {@link #startLocalization()} or {@link #start()}
	 * to start the localization once the map is loaded.
	 *
	 * @param assetName asset name of the file (in the project's assets) from where to load the map
	 */
	@Override
	public void loadMapFromAssetsFile(String assetName) {
		if (!mapAssetName.equals(assetName)) {
			mapSourceChanged = true;
		}
		mapAssetName = assetName;
		mapUrl = "";
		mapKey = "";
		mapFilePath = "";
	}

    /**
     * Fetches the map json file using the provided url
     *
     * @param url the url from where to get the map json file
     */
	private void fetchMapFromUrl(final String url) {
		// The request runs off the calling thread. MapLoadCallback then either parses the map and
		// starts scanning, or reports startFailed and schedules a retry.
		requestExecutor = new RequestExecutor(context);

		new Thread(new Runnable() {

			public void run() {
				requestExecutor.execute(new JsonRequest(url, new MapLoadCallback()));
			}
		}).start();
	}

	/**
	 * Fetches the map json file from the server and returns it via the provided {@link MapFetchRequestListener}
	 *
	 * @param key      the map key from where to get the map json file
	 * @param listener the {@link MapFetchRequestListener} which will provide with the fetched json object
	 */
	@Override
	public void getMapJsonObjectFromKey(String key, MapFetchRequestListener listener) {
		// The key maps to "<key>.json" under floorMapBaseUrl, e.g. key "abc" fetches "abc.json".
		final String url = floorMapBaseUrl + key + ".json";
		requestExecutor = new RequestExecutor(context);
		final MapFetchRequestListener requestListener = listener;

		new Thread(new Runnable() {
			@Override
			public void run() {
				requestExecutor.execute(new JsonRequest(url, new MapFetchCallback(requestListener)));
			}
		}).start();
	}

    /**
     * Determines if the location updates are running (via a {@link android.app.Service}) or not
     *
     * @return true if the location updates are running, false otherwise
     */
	@Override
	public boolean localizationUpdatesRunning() {
		return localizing;
	}

    /**
     * Starts the location updates with the {@link android.app.Service} using an intent
     */
	@Override
	public void start() {
		// start and stop both use startService and differ only in the action string, which
		// ElderexIndoorLocationService must recognise.
		Intent localizationIntent = new Intent(context, ElderexIndoorLocationService.class);
		localizationIntent.setAction("ACTION_START_LOCATION_UPDATES");
		context.startService(localizationIntent);
	}

    /**
     * Stops the location updates with the {@link android.app.Service} using an intent
     */
	@Override
	public void stop() {
		Intent localizationIntent = new Intent(context, ElderexIndoorLocationService.class);
		localizationIntent.setAction("ACTION_STOP_LOCATION_UPDATES");
		context.startService(localizationIntent);
	}

	/**
	 * Starts indoor location.<br>
	 * Loads location map data (at the beginning and when required) and then starts beacon scanning.
	 */
	public final void startLocalization() {
		// The engine is created on the first start and kept across later starts.
		if (this.mapState == null)
			this.mapState = IndoorLocationEngine.getInstance(this.context);

		// Re-entry guard: a call while a map is loading or scanning is running does nothing.
		// starting stays true until startMonitoring succeeds or a load reports failure.
		if (this.localizing || this.starting)
			return;

		this.starting = true;
		Date currentDate = new Date();

		// Without a delegate nothing starts, and starting is cleared so a later call can try
		// again.
		if (this.locationDelegate != null) {
			if (this.mapState.map != null) {
				// A changed source gets a new engine instance, so the old map and computation
				// state are not reused.
				if (this.mapSourceChanged) {
					this.mapState = IndoorLocationEngine.newInstance();
					this.loadMapFromSources();
					this.mapSourceChanged = false;
				} else {
					// A map loaded less than mapMaxAgeMillis (one hour) ago is reused. One loaded
					// 59 minutes ago starts scanning at once; one loaded 61 minutes ago is
					// reloaded.
					if (currentDate.getTime() - this.mapState.map.loadedAt.getTime() < this.mapMaxAgeMillis)
						this.startBeaconScanning();
					else
						this.loadMapFromSources();
				}
			} else {
				this.loadMapFromSources();
			}
		} else {
			// no delegate to report the failure to
			this.starting = false;
		}
	}

	/**
	 * Loads the map from the configured source: file path, url, key or asset file name.
	 */
	private void loadMapFromSources() {
		// Precedence is file path, then url, then key, then asset. With every source empty, the
		// delegate gets startFailed and starting is cleared.
		if (!mapFilePath.equals("")) {
			String path = mapFilePath;
			new FileMapLoadTask().execute(new String[]{path});
		} else if (!mapUrl.equals("")) {
			fetchMapFromUrl(mapUrl);
		} else if (!mapKey.equals("")) {
			String url = floorMapBaseUrl + mapKey + ".json";
			fetchMapFromUrl(url);
		} else if (!mapAssetName.equals("")) {
			String assetName = mapAssetName;
			new AssetMapLoadTask().execute(new String[]{assetName});
		} else {
			this.locationDelegate.startFailed();
			this.starting = false;
		}
	}

	/**
	 * Stops indoor location.
	 */
	public final void stopLocalization() {
		// The timers are cancelled even when not localizing, so a retry pending after a failed
		// download is also dropped.
		if (mainHandler != null) {
			mainHandler.removeCallbacks(this.rangingTask);
		}

		if (this.restartHandler != null && this.restartTask != null) {
			this.restartHandler.removeCallbacks(this.restartTask);
		}

		if (this.recentBeacons != null) {
			this.recentBeacons.clear();
		}

		// localizing is cleared only inside this block, after ranging and monitoring are stopped
		// and the consumer is unbound.
		if (this.localizing) {
			try {
				if (this.beaconManager != null && this.beaconConsumer != null) {
					if(this.rangeNotifier == null) {
						this.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
					}

					this.rangeNotifier.removeListener(this);
					this.beaconManager.stopRangingBeaconsInRegion(this.region);
					this.beaconManager.stopMonitoringBeaconsInRegion(this.region);
					this.beaconManager.unBind(this.beaconConsumer);
					// The client and receiver are released only when their flags say they are
					// active. Android's unregisterReceiver throws for a receiver that is not
					// registered.
					if(this.serviceRestarter != null && this.serviceRestarter.running) {
						if (this.serviceRestarter.clientEnabled) {
							this.serviceRestarter.client.disconnect();
						}
						if (this.serviceRestarter.receiverRegistered) {
							this.serviceRestarter.context.getApplicationContext().unregisterReceiver(this.serviceRestarter.receiver);
						}
						// The engine stops listening; the next start adds the current one again.
						this.serviceRestarter.listeners.remove(this.mapState);
						this.serviceRestarter.running = false;
					}

					this.localizing = false;

					SdkLog.log("elderex.ElderexIndoorLocationManager", "Indoor Location shut down.");
				}
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}

		}
	}

    /**
     * Returns the last position computed by the SDK
     *
     * @return the last position as a {@link ElderexPoint}
     */
	@Override
	public ElderexPoint lastPosition() {
		if (this.position != null) {
			return this.position;
		} else
			return null;
	}

    /**
     * Returns the delegate on which receive location updates
     *
     * @return the delegate
     */
	@Override
	public ElderexIndoorLocationDelegate delegate() {
		return this.locationDelegate;
	}

    /**
     * Returns the current loaded map
     *
     * @return the current map
     */
	@Override
	public com.elderex.indoorlocation.ElderexMap map() {
		return this.mapState != null ? this.mapState.map : null;
	}

    /**
     * Resets the computation state, registers the listeners, starts the beacon service and the ranging loop.
     */
	private void startBeaconScanning() {
		// The engine is registered with the provider, then its computation state is reset the same
		// way reset() does. This makes the first computation start fresh instead of continuing a
		// previous run.
		this.serviceRestarter = LocationUpdateProvider.getInstance(this.context);
		this.serviceRestarter.listeners.add(this.mapState);
		this.serviceRestarter.start();
		this.mapState.firstComputation = true;
		this.mapState.lastResult = null;
		this.mapState.lastTimestamp = -1;
		this.mapState.stepCount = 0;
		this.mapState.sampleCount = 0;
		if (this.rangeNotifier == null) {
			this.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
		}

		this.rangeNotifier.addListener(this);
		Intent intent = new Intent(this.context.getApplicationContext(), ElderexBeaconService.class);
		this.context.getApplicationContext().startService(intent);
		this.initBeaconManager();

		// Reached only if initBeaconManager did not throw BleNotAvailableException.
		startRangingLoop();
	}

	private void startRangingLoop() {
		// The main looper keeps the ranging task on the main thread whatever thread called. The
		// handler is created once and reused across restarts.
		if (mainHandler == null){
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(this.rangingTask);
	}

    /**
     * Allows this object to know when some beacons have been ranged.
     * Multiple objects can register themselves to be notified.
     *
     * @param notifier the {@link ElderexRangedBeaconsNotifier} object to add
     */
	@Override
	public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier) {
		if (this.rangedNotifiers == null) {
			this.rangedNotifiers = new ArrayList();
		}
		this.rangedNotifiers.add(notifier);
	}

    /**
     * Removes the given {@link ElderexRangedBeaconsNotifier} object which was previously registered
     *
     * @param notifier the {@link ElderexRangedBeaconsNotifier} object to remove
     * @return true on success, false on failure
     */
	@Override
	public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier) {
		// Returns false when no notifier was ever registered.
		return this.rangedNotifiers != null ? this.rangedNotifiers.remove(notifier) : false;
	}

	/**
	 * Binds the {@link BeaconConsumer} implementation to the {@link IBeaconManager} Android Service.
	 */
	private void initBeaconManager() {
		// startMonitoring runs before bind. If it succeeds, localizing is already true, and
		// onIBeaconServiceConnect then skips its setup.
		this.beaconManager = IBeaconManager.getInstanceForApplication(this.context.getApplicationContext());
		this.startMonitoring();
		this.beaconConsumer = new BeaconConsumer();
		// Below API 18 the consumer is created but never bound. On a newer device without BLE,
		// checkBleSupport throws out of startBeaconScanning.
		if (this.checkBleSupport())
			this.beaconManager.bind(this.beaconConsumer);
	}

	/**
	 * Starts the beacon monitoring for the current region.
	 */
	private void startMonitoring() {
		try {
			// On success localizing is set and starting cleared before the delegate is told. A
			// RemoteException leaves both flags as they were and the delegate is not called.
			this.beaconManager.startMonitoringBeaconsInRegion(this.region);
			this.localizing = true;
			this.starting = false;
			SdkLog.log("elderex.ElderexIndoorLocationManager", "Indoor Location activated.");
			this.locationDelegate.startSucceed();
		} catch (RemoteException ex) {
			;
		}

	}

    /**
     * Checks whether Bluetooth LE can be used and throws a {@link BleNotAvailableException} if the device does not
     * support Bluetooth LE
     *
     * @return true if the device supports Bluetooth LE, false if the Android version is below 18
     */
	private boolean checkBleSupport() {
		// API 18 is the first Android release with Bluetooth LE APIs.
		if (Build.VERSION.SDK_INT < 18)
			return false;
		else if (!this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
			throw new BleNotAvailableException("Bluetooth LE not supported by this device");
		else
			return true;
	}

    /**
     * Converts the given {@link ElderexPoint} to a {@link ElderexCoordinates2D}
     *
     * @param point the target {@link ElderexPoint}
     * @return a {@link ElderexCoordinates2D} containing the target point's coordinates
     */
	@Override
	public ElderexCoordinates2D geoCoordinates(ElderexPoint point) {
		// Returns null when there is no engine or no transform, which happens for a map without
		// anchors. The map point is transformed, converted to geographic coordinates, and returned
		// in degrees.
		return this.mapState != null ? (this.mapState.transform != null ? CoordinateTransform.toGeoCoordinates(this.mapState.transform.apply(point)).toDeg() : null) : null;
	}
	
	@Override
	public Double convertPixelDistanceToMeters(Double pixelDistance) {
		// Divides by the length of the scale vector. Scale (3, 4) gives length 5, so 10.0 pixels
		// become 2.0. pixelDistance must not be null once a transform exists, because it is
		// unboxed.
		return this.mapState != null && mapState.transform != null ? pixelDistance / Double.valueOf(Math.sqrt(Math.pow(mapState.transform.scale.x, 2.0) + Math.pow(mapState.transform.scale.y, 2.0)))	: null;
	}

    /**
     * Matches the ranged beacons with the map's beacons, notifies the registered notifiers and hands the beacons to the location engine
     *
     * @param regionId the region's unique id
     * @param beaconDatas List of {@link IBeaconData} that was found in the current region
     */
	public void rangedBeacons(String regionId, List<IBeaconData> beaconDatas) {
		// Ignores other regions and empty lists. Relies on region and the map being set, which
		// MapParseTask does before scanning starts.
		if (regionId != null && regionId.equalsIgnoreCase(this.region.getUniqueId()) && beaconDatas != null && beaconDatas.size() > 0) {
			final ArrayList rangedBeacons = new ArrayList();
			List mapBeacons = this.mapState.map.beaconList;
			Iterator i = beaconDatas.iterator();

			while (i.hasNext()) {
				IBeaconData beaconData = (IBeaconData) i.next();
				boolean beaconFound = false;

				ElderexBeacon beacon;
				// There is no break, so every map beacon with a matching major/minor is updated in
				// place and added. Duplicate entries in the map give several results.
				for (Iterator j = mapBeacons.iterator(); j.hasNext(); ) {
					beacon = (ElderexBeacon) j.next();
					if (beacon.major() == beaconData.getMajor() && beacon.minor() == beaconData.getMinor()) {
						beacon.rssi = beaconData.getAveragedRssi();
						beacon.proximityUuid = beaconData.getProximityUuid();
						beacon.crc16 = beaconData.getCrc16();
						beacon.deviceName = beaconData.getDevice().getName();
						beacon.accuracy = beaconData.getAccuracy();
						beacon.macAddress = beaconData.getDevice().getAddress();
						beacon.geoCoordinates = this.geoCoordinates(beacon.position());
						rangedBeacons.add(beacon);
						beaconFound = true;
					}
				}

				// Beacons unknown to the map are still reported, as new objects built from the
				// ranged data.
				if (!beaconFound) {
					beacon = new ElderexBeacon(
							beaconData.getMajor(),
							beaconData.getMinor(),
							beaconData.getProximityUuid(),
							beaconData.getDevice().getName(),
							beaconData.getCrc16(),
							beaconData.getAccuracy(),
							(double) beaconData.getAveragedRssi(),
							beaconData.getDevice().getAddress()
					);

					rangedBeacons.add(beacon);
				}
			}

			// Notifiers run on the main thread through a posted task; the extra thread only posts
			// it.
			if (this.rangedNotifiers != null && this.rangedNotifiers.size() > 0) {
				(new Thread() {
					public void run() {
						(new Handler(Looper.getMainLooper()))
								.post(new RangedBeaconsNotifyTask(ElderexIndoorLocationManager.this, rangedBeacons));
					}
				}).start();
			}

			try {
				// If processing throws, recentBeacons keeps its previous contents.
				this.recentBeacons = this.mergeRecentBeacons(this.mapState.processRangedBeacons(rangedBeacons));
			} catch (Exception ex) {
				;
			}

		}
	}

	/**
	 * Drops stale beacons missing from the given list and adds the new ones to the recent beacons.
	 * @param mergeList the beacons to merge
	 * @return the merged list of recent beacons
	 */
	private List mergeRecentBeacons(ArrayList mergeList) {
		// The first merge returns the given list itself, and the caller stores it as
		// recentBeacons.
		if (this.recentBeacons == null) {
			return mergeList;
		}

		Iterator i = this.recentBeacons.iterator();

		while (i.hasNext()) {
			ElderexBeacon existingBeacon = (ElderexBeacon) i.next();
			// A beacon is dropped only if it is both absent from mergeList and stale. With a 7000
			// ms timeout at now = 20000, one last seen at 12000 and absent is removed; the same
			// beacon present in mergeList is kept.
			if (!mergeList.contains(existingBeacon) && existingBeacon.lastSeen.getTime() < System.currentTimeMillis() - beaconTimeoutMillis) {
				i.remove();
			}
		}

		i = mergeList.iterator();

		while (i.hasNext()) {
			ElderexBeacon newBeacon = (ElderexBeacon) i.next();
			// contains() uses equals, so an equal beacon already held keeps its existing instance
			// and the new one is not added.
			if (!this.recentBeacons.contains(newBeacon)) {
				this.recentBeacons.add(newBeacon);
			}
		}

		return this.recentBeacons;
	}

    /**
     * Called when the beaconManager enters a region; starts ranging in the current region
     *
     * @param regionId the region's unique id
     * @param regionData the entered region
     */
	public void enteredRegionData(String regionId, Region regionData) {
		// Entering our region starts ranging; monitoring continues. RemoteException is ignored.
		if (regionData != null) {
			if (regionId.equals(this.region.getUniqueId())) {
				try {
					this.beaconManager.startRangingBeaconsInRegion(this.region);
				} catch (RemoteException ex) {
					;
				}
			}

		}
	}

    /**
     * Called when the beaconManager exits a region; stops ranging in the current region
     *
     * @param regionId the region's unique id
     * @param regionData the exited region
     */
	public void exitedRegionData(String regionId, Region regionData) {
		// Leaving our region stops ranging only; monitoring continues so a later entry restarts
		// ranging.
		if (regionData != null) {
			if (regionId.equals(this.region.getUniqueId())) {
				try {
					this.beaconManager.stopRangingBeaconsInRegion(this.region);
				} catch (RemoteException ex) {
					;
				}
			}

		}
	}

	@Override
	public void setMonitoringBetweenScanPeriods(long scanPeriod, long betweenScanPeriod) {
		// Applied directly to the application-wide beacon manager, whether or not localization is
		// running.
		IBeaconManager beaconMgr = IBeaconManager.getInstanceForApplication(this.context);
		beaconMgr.setMonitoringBetweenScanPeriods(scanPeriod, betweenScanPeriod);
	}

	@Override
	public void setRangingBetweenScanPeriods(long scanPeriod, long betweenScanPeriod) {
		IBeaconManager beaconMgr = IBeaconManager.getInstanceForApplication(this.context);
		beaconMgr.setRangingBetweenScanPeriods(scanPeriod, betweenScanPeriod);
	}

	@Override
	public void setMonitoringScanPeriods(long scanPeriod, long betweenScanPeriod) {
		IBeaconManager beaconMgr = IBeaconManager.getInstanceForApplication(this.context);
		beaconMgr.setMonitoringScanPeriods(scanPeriod, betweenScanPeriod);
	}

	@Override
	public void setRangingScanPeriods(long scanPeriod, long betweenScanPeriod) {
		IBeaconManager beaconMgr = IBeaconManager.getInstanceForApplication(this.context);
		beaconMgr.setRangingScanPeriods(scanPeriod, betweenScanPeriod);
	}

    /**
     * Gets the log tag name for this class
     *
     * @return the log tag name of this class
     */
	public static String getLogTag() {
		return "IndoorLocationManager";
	}

	/**
	 * If set to true, the service will restart automatically after it crashed. Otherwise, the
	 * SDK will mutely stop monitoring or ranging. The setting is saved in the preferences.
	 *
	 * @param enabled whether the automatic restart is enabled
	 */
	@Override
	public void setAutomaticServiceRestart(boolean enabled) {
		// Stored under "IndoorLocationManagersetAutomaticServiceRestartIsEnabled". commit() writes
		// synchronously. This class never reads the preference back;
		// automaticServiceRestartIsEnabled returns only the field.
		this.automaticRestart = enabled;
		ElderexIndoorLocationSDK sdk = ElderexIndoorLocationSDK.getInstance(this.context);
		String key = "IndoorLocationManager" + "setAutomaticServiceRestartIsEnabled";
		SharedPreferences.Editor editor = sdk.preferences.edit();
		editor.putBoolean(key, enabled);
		editor.commit();
	}


	/**
	 * Returns true of the service automatic restart is enabled.
	 *
	 * @return whether the automatic restart is enabled
	 */
	@Override
	public boolean automaticServiceRestartIsEnabled() {
		return this.automaticRestart;
	}

    /**
     * Clears the computed location data and resets the computation state.
     */
	@Override
	public void reset() {
		// Requires an engine, which startLocalization creates.
		this.position = null;
		this.previousPosition = null;
		this.nearestBeacon = null;
		this.currentZone = null;
		this.beacons = null;
		this.zones = null;
		this.mapState.firstComputation = true;
		this.mapState.lastResult = null;
		this.mapState.lastTimestamp = -1;
		this.mapState.stepCount = 0;
		this.mapState.sampleCount = 0;
	}

    /**
     * Checks whether both lists contain the same elements, ignoring order and duplicates.
     *
     * @param a the first list
     * @param b the second list
     * @return true if both lists hold the same elements
     */
	public static boolean sameBeacons(ArrayList a, ArrayList b) {
		// Set equality, so [A, A, B] equals [B, A]. It relies on the beacons' equals and hashCode.
		HashSet sa = new HashSet();
		sa.addAll(a);
		HashSet sb = new HashSet();
		sb.addAll(b);
		return sa.equals(sb);
	}

    /**
     * Checks whether the given {@link ElderexPoint} is inside the current map's zones. All zones matching the given point (there may be more than one) are returned inside an {@link ArrayList}
     *
     * @param point the {@link ElderexPoint} to check
     * @return the list of the zones matching the given point
     */
	public final ArrayList zonesContaining(ElderexPoint point) {
		ArrayList zones = new ArrayList();
		// Requires a loaded map. Zones are returned in map order.
		Iterator zoneIterator = this.mapState.map.zones().iterator();

		while (zoneIterator.hasNext()) {
            ElderexZone zone = (ElderexZone) zoneIterator.next();
			if (zone.contains(point)) {
				zones.add(zone);
			}
		}

		return zones;
	}

    /**
     *
     * @param beacons {@link ArrayList} of beacons
     * @return a copy of the given array of beacons
     */
	public static ArrayList copyBeacons(ArrayList beacons) {
		// Each element goes through the ElderexBeacon copy constructor, and list order is kept.
		ArrayList copyList = new ArrayList(beacons.size());
		Iterator beaconIterator = beacons.iterator();

		while (beaconIterator.hasNext()) {
			ElderexBeacon beacon = (ElderexBeacon) beaconIterator.next();
			copyList.add(new ElderexBeacon(beacon));
		}

		return copyList;
	}

    /**
     * Internal class serving as a beacon consumer
     */
	public final class BeaconConsumer implements IBeaconConsumer {
		private ElderexIndoorLocationManager manager = ElderexIndoorLocationManager.this;

		protected BeaconConsumer() {
		}

		public final void onIBeaconServiceConnect() {
			// Acts only while a start is in progress and monitoring has not yet succeeded.
			// Otherwise the connect callback does nothing.
			if (!this.manager.localizing && manager.starting) {
				if (this.manager.rangeNotifier == null) {
					this.manager.rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
				}

				// One notifier object receives both ranging and monitoring callbacks.
				this.manager.beaconManager.setRangeNotifier(this.manager.rangeNotifier);
				this.manager.beaconManager.setMonitorNotifier(this.manager.rangeNotifier);
				this.manager.startMonitoring();
				// A second failure is reported, as nothing retries it.
				if (!this.manager.localizing) {
					this.manager.locationDelegate.startFailed();
					this.manager.starting = false;
				}
			}
		}

		/**
		 * All service binding goes through the application context rather than the stored context.
		 */
		public final Context getApplicationContext() {
			return this.manager.context.getApplicationContext();
		}

		public final void unbindService(ServiceConnection connection) {
			this.manager.context.getApplicationContext().unbindService(connection);
		}

		public final boolean bindService(Intent intent, ServiceConnection connection, int mode) {
			return this.manager.context.getApplicationContext().bindService(intent, connection, mode);
		}
	}

    /**
     * Internal task used to parse a JSON object representing a {@link ElderexMap}
     */
	final class MapParseTask extends AsyncTask<JSONObject, Void, Void> {
		private ElderexIndoorLocationManager manager;

		private MapParseTask() {
			super();
			this.manager = ElderexIndoorLocationManager.this;
		}

		/**
		 * Runs on the AsyncTask background thread and writes into the current engine. The JSON is
		 * serialised back to UTF-8 bytes because ElderexMap reads from a stream.
		 */
		private Void parseMapJson(JSONObject... mapJsonObjects) {
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(((JSONObject) mapJsonObjects[0]).toString().getBytes("UTF-8"));
				IndoorLocationEngine mapState = this.manager.mapState;
				mapState.map = new ElderexMap(stream);
                // Without anchors, the transform is not replaced and keeps its earlier value.
                if(mapState.map.anchors != null)
				    mapState.transform = new CoordinateTransform(mapState.map.anchors);
				stream.close();
				mapState.map.updateBeaconCoordinates(mapState.transform);
				mapState.mapLoaded = true;
				stream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				// onCancelled reports the failure in place of onPostExecute.
				this.cancel(false);
				return null;
			}

			// Built after parsing, so the region's UUID comes from the newly loaded map. Region
			// callbacks are matched against its unique id.
			this.manager.region = new Region("IndoorLocationRegion", this.manager.mapState.map.proximityUUID(), (Integer) null, (Integer) null);
			return null;
		}

		/**
		 * onPostExecute runs on the main thread, so scanning setup and the delegate callbacks
		 * happen there.
		 */
		protected final void onPostExecute(Void result) {
			this.manager.startBeaconScanning();
		}

		/**
		 * The map did not parse: the delegate is told, and a later start may try again.
		 */
		protected final void onCancelled(Void result) {
			this.manager.locationDelegate.startFailed();
			this.manager.starting = false;
		}

		protected final Void doInBackground(JSONObject... mapJsonObjects) {
			return this.parseMapJson(mapJsonObjects);
		}
	}

    /**
     * Internal callback used to call the {@link MapParseTask} after the map has been fetched using an url
     */
	final class MapLoadCallback implements JsonResponseListener {
		private ElderexIndoorLocationManager manager;

		private MapLoadCallback() {
			super();
			this.manager = ElderexIndoorLocationManager.this;
		}

		@Override
		public final void onResponse(JSONObject jsonResponse) throws Exception {
			this.manager.new MapParseTask().execute(new JSONObject[]{jsonResponse});
		}

		@Override
		public final void onError(VolleyError error, String reason) {
			((Exception) error).printStackTrace();
			// Reports the failure and clears starting so the retry can pass the re-entry guard. It
			// then schedules start() after restartDelayMillis (30 s).
			this.manager.locationDelegate.startFailed();
			this.manager.starting = false;

			this.manager.restartHandler = new Handler(Looper.getMainLooper());
			this.manager.restartTask = new RestartTask(this.manager);
			this.manager.restartHandler.postDelayed(this.manager.restartTask, restartDelayMillis);
		}
	}

    /**
     * Internal callback used to call the {@link MapFetchRequestListener#finishedMapFetching} method
     */
	final class MapFetchCallback implements JsonResponseListener {
		private MapFetchRequestListener listener;
		private ElderexIndoorLocationManager manager;

		public MapFetchCallback(MapFetchRequestListener listener) {
			super();
			this.manager = ElderexIndoorLocationManager.this;
			this.listener = listener;
		}

		@Override
		public final void onResponse(JSONObject jsonResponse) throws Exception {
			// The fetched JSON goes only to the listener; it is not loaded into the engine.
			this.listener.finishedMapFetching(jsonResponse);
		}

		@Override
		public final void onError(VolleyError error, String reason) {
			((Exception) error).printStackTrace();
			this.listener.mapFetchingError(error, reason);
		}
	}

    /**
     * Internal task used to call the {@link MapParseTask} after it has been fetched using a file name in the project's assets
     */
	final class AssetMapLoadTask extends AsyncTask<String, Void, Void> {
		private JSONObject json;
		private ElderexIndoorLocationManager manager;

		private AssetMapLoadTask() {
			super();
			this.json = null;
			this.manager = ElderexIndoorLocationManager.this;
		}

		private Void readAssetJson(String... fileNames) {
			BufferedReader reader = null;
			try {
				// Lines are joined without line breaks, which is harmless for JSON because they
				// are only whitespace between tokens.
				reader = new BufferedReader(new InputStreamReader(this.manager.context.getApplicationContext().getResources().getAssets().open(fileNames[0]), "UTF-8"));
				StringBuilder strbuf = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					strbuf.append(line);
				}

				this.json = new JSONObject(strbuf.toString());
			} catch (JSONException | IOException ex) {
				ex.printStackTrace();
			} finally {
				// Closed on the error path too.
				try {
					if (reader != null)
						reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return null;
		}

		protected final void onPostExecute(Void voidArg) {
			// Parsing starts only when the asset was read and parsed as JSON; otherwise the
			// delegate gets startFailed and starting is cleared.
			if (this.json != null) {
				this.manager.new MapParseTask().execute(this.json);
			} else {
				this.manager.locationDelegate.startFailed();
				this.manager.starting = false;
			}

		}

		protected final Void doInBackground(String... fileNames) {
			return this.readAssetJson(fileNames);
		}
	}

    /**
     * Internal task used to call the {@link MapParseTask} after it has been fetched using a file path
     */
	final class FileMapLoadTask extends AsyncTask<String, Void, Void> {
		private JSONObject json;
		private ElderexIndoorLocationManager manager;

		private FileMapLoadTask() {
			super();
			this.json = null;
			this.manager = ElderexIndoorLocationManager.this;
		}

		private Void readFileJson(String... filePaths) {
			FileInputStream fis = null;
			try {
				File file = new File(filePaths[0]);
				fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				StringBuilder strbuf = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					strbuf.append(line);
				}

				this.json = new JSONObject(strbuf.toString());
			} catch (JSONException | IOException ex) {
				ex.printStackTrace();
			} finally {
				// Closed on the error path too.
				try {
					if (fis != null)
						fis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			return null;
		}

		protected final void onPostExecute(Void voidArg) {
			// Parsing starts only when the file was read and parsed as JSON; otherwise the
			// delegate gets startFailed and starting is cleared.
			if (this.json != null) {
				this.manager.new MapParseTask().execute(this.json);
			} else {
				this.manager.locationDelegate.startFailed();
				this.manager.starting = false;
			}

		}

		protected final Void doInBackground(String... filePaths) {
			return this.readFileJson(filePaths);
		}
	}
}
