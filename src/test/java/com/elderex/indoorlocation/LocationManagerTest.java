package com.elderex.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elderex.example.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    AndroidHost host;
    ElderexIndoorLocationSDK sdk;
    ElderexIndoorLocationManager manager;
    RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        Singletons.clear();
        host = new AndroidHost();
        sdk = ElderexIndoorLocationSDK.getSharedInstance(host.app);
        manager = sdk.getIndoorLocationManager();
    }

    private void startFromAsset() throws Exception {
        manager.setIndoorLocationDelegate(delegate);
        manager.loadMapFromAssetsFile("test_map.json");
        manager.start();
        assertTrue(host.runUntil(() -> delegate.succeeded == 1));
    }

    @Test
    public void startFromAsset_loadsTheMapAndRuns() throws Exception {
        startFromAsset();
        assertTrue(manager.localizationUpdatesRunning());
        assertEquals(UUID, manager.map().proximityUUID());
        assertEquals(3, manager.map().beacons().size());
    }
}
