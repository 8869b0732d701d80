/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here. No radio scans:
 * whoever plays the radio hands each scan to ElderexBeaconService.scanned, which brings it here.
 */
package com.elderex.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.service.ElderexBeaconService;
import com.elderex.beacon.service.IBeaconData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One per application. Keeps the bound consumers, the monitored and ranged regions and the scan
 * periods, and turns each scan into region and ranging callbacks.
 */
public class IBeaconManager {

    private static IBeaconManager instance;

    private final Context context;
    private final Map<IBeaconConsumer, ServiceConnection> connections = new HashMap<>();
    private final Set<IBeaconConsumer> connected = new LinkedHashSet<>();
    private BeaconRangeNotifier rangeNotifier;
    private BeaconRangeNotifier monitorNotifier;

    public final Set<Region> monitoredRegions = new LinkedHashSet<>();
    public final Set<Region> rangedRegions = new LinkedHashSet<>();
    /** Monitored regions that the last scan found beacons in. */
    private final Set<Region> insideRegions = new LinkedHashSet<>();

    /** {foreground, background} periods in ms, as last set. */
    public long[] monitoringBetweenScanPeriods = {0, 0};
    public long[] rangingBetweenScanPeriods = {0, 0};
    public long[] monitoringScanPeriods = {1100, 10000};
    public long[] rangingScanPeriods = {1100, 10000};

    private IBeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new IBeaconManager(application);
        }
        return instance;
    }

    public void bind(final IBeaconConsumer consumer) {
        if (connections.containsKey(consumer)) {
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connected.add(consumer);
                consumer.onIBeaconServiceConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connected.remove(consumer);
            }
        };
        connections.put(consumer, connection);
        Intent intent = new Intent(consumer.getApplicationContext(), ElderexBeaconService.class);
        consumer.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unBind(IBeaconConsumer consumer) {
        ServiceConnection connection = connections.remove(consumer);
        if (connection != null) {
            connected.remove(consumer);
            consumer.unbindService(connection);
        }
    }

    public void setRangeNotifier(BeaconRangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(BeaconRangeNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.remove(region);
        insideRegions.remove(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.remove(region);
    }

    public void setMonitoringBetweenScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        monitoringBetweenScanPeriods = new long[]{foregroundPeriod, backgroundPeriod};
    }

    public void setRangingBetweenScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        rangingBetweenScanPeriods = new long[]{foregroundPeriod, backgroundPeriod};
    }

    public void setMonitoringScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        monitoringScanPeriods = new long[]{foregroundPeriod, backgroundPeriod};
    }

    public void setRangingScanPeriods(long foregroundPeriod, long backgroundPeriod) {
        rangingScanPeriods = new long[]{foregroundPeriod, backgroundPeriod};
    }

    /**
     * One scan's readings, from ElderexBeaconService. Ignored while no consumer is connected, as
     * the radio scans only for a bound service. Monitoring goes first, so a region entered in this
     * scan can be ranged in it too.
     */
    public void onScan(List<IBeaconData> readings) {
        if (connected.isEmpty()) {
            return;
        }
        for (Region region : new ArrayList<>(monitoredRegions)) {
            boolean seen = !matching(region, readings).isEmpty();
            if (seen && insideRegions.add(region)) {
                if (monitorNotifier != null) {
                    monitorNotifier.didEnterRegion(region);
                }
            } else if (!seen && insideRegions.remove(region)) {
                if (monitorNotifier != null) {
                    monitorNotifier.didExitRegion(region);
                }
            }
        }
        for (Region region : new ArrayList<>(rangedRegions)) {
            if (rangeNotifier != null) {
                rangeNotifier.didRangeBeaconsInRegion(matching(region, readings), region);
            }
        }
    }

    private static List<IBeaconData> matching(Region region, List<IBeaconData> readings) {
        List<IBeaconData> found = new ArrayList<>();
        for (IBeaconData reading : readings) {
            if (region.matches(reading)) {
                found.add(reading);
            }
        }
        return found;
    }

    private void checkBound() throws RemoteException {
        if (connected.isEmpty()) {
            throw new RemoteException("Not bound to the beacon service: call bind and wait for onIBeaconServiceConnect");
        }
    }
}
