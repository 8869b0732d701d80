package com.elderex.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elderex.indoorlocation.implementation.ElderexZone;
import com.elderex.obfuscated.AnchorPair;
import com.elderex.obfuscated.FloorMapConfig;
import com.elderex.obfuscated.GeoTransform;
import com.elderex.obfuscated.PointSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map parsing and queries, navigation, zone geometry and geo conversion, on the test map of
 * LocationManagerTest; its graph links a to b, b to c and c to b, and d stands alone at (10,9).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    FloorMapConfig config;
    ElderexMap map;

    @Before
    public void setUp() throws Exception {
        Singletons.clear();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("test_map.json")) {
            config = new FloorMapConfig(new ByteArrayInputStream(in.readAllBytes()));
        }
        map = ElderexMap.getInstance(config);
    }

    private static ElderexPoint point(double x, double y) {
        return new ElderexPoint(x, y);
    }

    private static void assertPoint(double x, double y, ElderexPoint point) {
        assertEquals(x, point.x(), 1e-9);
        assertEquals(y, point.y(), 1e-9);
    }

    @Test
    public void mapAnswersItsQueries() {
        assertEquals(LocationManagerTest.UUID, map.proximityUUID());
        assertEquals(20.0, map.size().width(), 0);
        assertEquals(10.0, map.size().height(), 0);
        assertEquals("https://maps.example/floor1.png", map.imageUrl());

        List<ElderexBeacon> beacons = map.beacons();
        assertEquals(3, beacons.size());
        assertEquals(2, beacons.get(1).minor());
        assertPoint(10, 5, beacons.get(1).position());

        assertEquals(2, map.zones().size());
        assertEquals("Office", map.getZoneByID(2).name());
        assertNull(map.getZoneByID(3));
        assertEquals(1, map.getZoneByName("Hall").id());
        assertNull(map.getZoneByName("hall"));
        assertEquals(2, map.getZonesByTag("public").size());
        assertEquals("Office", map.getZonesByTag("work").get(0).name());
        assertTrue(map.getZonesByTag("none").isEmpty());

        // Anchors are kept in radians.
        assertEquals(52.52, map.topLeftAnchorCoordinates().toDeg().latitude(), 1e-9);
        assertEquals(13.4053287, map.bottomRightAnchorCoordinates().toDeg().longitude(), 1e-9);
    }

    @Test
    public void navigationFindsTheClosestPointAndPathsOverTheLinkedGraph() throws Exception {
        assertPoint(10, 9, map.getClosestNavigablePointFromPosition(point(9, 8)));
        // Linking runs in the background and is done on the main thread.
        assertNull(map.path(point(2, 5), point(18, 5)));
        for (int i = 0; i < 500 && !config.navigationGraph.ready; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<ElderexPoint> path = map.path(point(2, 5), point(18, 5));
        assertEquals(4, path.size());
        assertPoint(2, 5, path.get(0));
        assertPoint(1, 5, path.get(1));
        assertPoint(10, 5, path.get(2));
        assertPoint(19, 5, path.get(3));
        // No edge leads back to a, and none to d.
        assertNull(map.path(point(18, 5), point(2, 5)));
        assertNull(map.path(point(2, 5), point(10, 8)));
    }

    @Test
    public void zoneDistanceMeasuresEverySideAndIsNegativeInside() {
        ElderexZone square = new ElderexZone(1, "square", new ArrayList(),
                new PointSeries("polygon", new ArrayList<>(Arrays.asList(
                        point(0, 0), point(4, 0), point(4, 4), point(0, 4)))));

        assertEquals(6.0, square.distanceToPoint(point(10, 2)), 1e-9);
        assertEquals(2.0, square.distanceToPoint(point(-2, 2)), 1e-9);
        assertEquals(-1.0, square.distanceToPoint(point(3, 2)), 1e-9);
        assertTrue(square.containsPoint(point(3, 2)));
        assertFalse(square.containsPoint(point(5, 2)));
    }

    @Test
    public void geoTransformMapsEachAnchorBackToItsCoordinates() {
        AnchorPair anchors = config.anchors;
        GeoTransform transform = new GeoTransform(anchors);
        assertTrue(GeoTransform.haversineDistance(anchors.first.geo,
                GeoTransform.toGeo(transform.toLocalPlane(point(0, 0)))).value < 1.0);
        assertTrue(GeoTransform.haversineDistance(anchors.second.geo,
                GeoTransform.toGeo(transform.toLocalPlane(point(20, 10)))).value < 1.0);

        ElderexCoordinates2D coordinates = new ElderexCoordinates2D(180, 90, false);
        assertSame(coordinates, coordinates.toRadians());
        assertEquals(Math.PI, coordinates.latitude(), 1e-12);
        assertEquals(Math.PI / 2, coordinates.toRadians().longitude(), 1e-12);
        assertEquals(180, coordinates.toDeg().latitude(), 1e-9);
        assertEquals(90, coordinates.toDeg().longitude(), 1e-9);
    }
}
