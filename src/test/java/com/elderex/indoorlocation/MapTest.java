/*
 * Reads the test map from assets into a FloorMapConfig and checks ElderexMap's answers on it:
 * beacon and zone lookups, the closest navigable point, shortest paths over the navigation graph,
 * value equality of beacons and zones, signed distance to a zone polygon and the round trip
 * between map points and geographic coordinates. Singletons are cleared first because ElderexMap
 * keeps a static instance. Paths exist only once the graph is linked, which ends on the main
 * looper, so path tests call awaitLinked before expecting a route.
 */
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
import com.elderex.obfuscated.GeoAnchor;
import com.elderex.obfuscated.GeoTransform;
import com.elderex.obfuscated.PointSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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

    /**
     * Polls at most 500 times, 10 ms apart (about 5 s), idling the main looper each time so the
     * linking step can finish; it returns silently on timeout and leaves the next assertion to
     * fail.
     */
    private static void awaitLinked(FloorMapConfig config) throws InterruptedException {
        // Linking runs in the background and is done on the main thread.
        for (int i = 0; i < 500 && !config.navigationGraph.ready; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
        // An unknown id gives null rather than throwing.
        assertNull(map.getZoneByID(3));
        assertEquals(1, map.getZoneByName("Hall").id());
        // Name lookup is case-sensitive: "hall" does not find "Hall".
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
        // (9,8) lies √2 from d at (10,9), closer than any other vertex; d counts although no edge
        // reaches it.
        assertPoint(10, 9, map.getClosestNavigablePointFromPosition(point(9, 8)));
        // Before linking completes no path is found, even between linked vertices.
        assertNull(map.path(point(2, 5), point(18, 5)));
        awaitLinked(config);

        List<ElderexPoint> path = map.path(point(2, 5), point(18, 5));
        // The path is the start point itself, then a at (1,5), b at (10,5) and c at (19,5); it
        // ends at the vertex nearest the target (18,5), not at the target.
        assertEquals(4, path.size());
        assertPoint(2, 5, path.get(0));
        assertPoint(1, 5, path.get(1));
        assertPoint(10, 5, path.get(2));
        assertPoint(19, 5, path.get(3));
        // No edge leads back to a, and none to d.
        assertNull(map.path(point(18, 5), point(2, 5)));
        // The target (10,8) is nearest to d, which no edge reaches.
        assertNull(map.path(point(2, 5), point(10, 8)));
    }

    @Test
    public void pathIsTheShortestWhenAQueuedNodeGetsCheaperAndSkipsUnknownTargets() throws Exception {
        // From a (6,7) to f (16,3): b is taken first and queues c and e; the way through d then
        // makes e cheaper, and a-d-e-c-f (24.9) beats a-b-c-f (43.9). The edge to zz has no node.
        String json = "{\"navigation_graph\": {\"vertices\": ["
                + "{\"name\": \"a\", \"x\": 6, \"y\": 7}, {\"name\": \"b\", \"x\": 20, \"y\": 0},"
                + "{\"name\": \"c\", \"x\": 5, \"y\": 7}, {\"name\": \"d\", \"x\": 1, \"y\": 10},"
                + "{\"name\": \"e\", \"x\": 6, \"y\": 9}, {\"name\": \"f\", \"x\": 16, \"y\": 3}], \"edges\": [";
        // Each pair is "from to" with weight 1; with equal weights the three-edge route a-b-c-f
        // would win, so the expected five-vertex route shows the costs come from the distances
        // between vertices.
        String[] edges = {"a b", "a d", "a zz", "b c", "b e", "d e", "e c", "c f"};
        for (int i = 0; i < edges.length; i++) {
            String[] ends = edges[i].split(" ");
            // Edges are appended with a comma before all but the first to build a valid JSON
            // array.
            json += (i > 0 ? ", " : "") + "{\"from\": \"" + ends[0] + "\", \"to\": \"" + ends[1] + "\", \"weight\": 1}";
        }
        FloorMapConfig graph = new FloorMapConfig(new ByteArrayInputStream((json + "]}}").getBytes(StandardCharsets.UTF_8)));
        awaitLinked(graph);

        // The start (6,7) sits exactly on a, and the target (16,3) exactly on f.
        List<ElderexPoint> path = ElderexMap.getInstance(graph).path(point(6, 7), point(16, 3));
        // The start point leads, then nodes a, d, e, c and f.
        assertEquals(6, path.size());
        // Index 1 is a at (6,7), so index 2 is d.
        assertPoint(1, 10, path.get(2));
        assertPoint(6, 9, path.get(3));
        assertPoint(5, 7, path.get(4));
        assertPoint(16, 3, path.get(5));
    }

    /**
     * Two beacons from this helper differ only in y, which tests whether y takes part in equality.
     */
    private static com.elderex.indoorlocation.implementation.ElderexBeacon placed(double y) {
        return new com.elderex.indoorlocation.implementation.ElderexBeacon(1, 2, 3.5, y, -59);
    }

    @Test
    public void beaconsAndZonesAreEqualByValueAndHashAlike() {
        // The two equal beacons collapse into one set entry, which needs equal hash codes as well
        // as equals.
        HashSet<Object> set = new HashSet<>(Arrays.asList(placed(4.5), placed(4.5)));
        assertEquals(1, set.size());
        assertFalse(placed(4.5).equals(placed(5.5)));

        // Scanned beacons have no position.
        com.elderex.indoorlocation.implementation.ElderexBeacon scanned = new com.elderex.indoorlocation.implementation.ElderexBeacon(
                1, 2, LocationManagerTest.UUID, "b", 0, 1.0, -60, "00:11");
        // The copy constructor gives a beacon equal to its source.
        assertTrue(scanned.equals(new com.elderex.indoorlocation.implementation.ElderexBeacon(scanned)));
        // Same first two arguments as a placed beacon, yet not equal, since the scanned one has no
        // position.
        assertFalse(scanned.equals(placed(4.5)));

        // Zones with the same id, name, empty list and null geometry are equal and hash alike.
        set = new HashSet<>(Arrays.asList(new ElderexZone(1, "Hall", new ArrayList(), null),
                new ElderexZone(1, "Hall", new ArrayList(), null)));
        assertEquals(1, set.size());
    }

    @Test
    public void zoneDistanceMeasuresEverySideAndIsNegativeInside() {
        ElderexZone square = new ElderexZone(1, "square", new ArrayList(),
                new PointSeries("polygon", new ArrayList<>(Arrays.asList(
                        point(0, 0), point(4, 0), point(4, 4), point(0, 4)))));

        // (10,2) is 6 beyond the right side at x = 4.
        assertEquals(6.0, square.distanceToPoint(point(10, 2)), 1e-9);
        // (-2,2) is 2 beyond the left side at x = 0.
        assertEquals(2.0, square.distanceToPoint(point(-2, 2)), 1e-9);
        // (3,2) is inside; its nearest side is x = 4, 1 away, reported as -1.
        assertEquals(-1.0, square.distanceToPoint(point(3, 2)), 1e-9);
        assertTrue(square.containsPoint(point(3, 2)));
        // (5,2) is 1 outside the right side.
        assertFalse(square.containsPoint(point(5, 2)));
    }

    @Test
    public void geoTransformMapsEachAnchorBackToItsCoordinates() {
        AnchorPair anchors = config.anchors;
        // This transform maps the anchors' planar points (0,0) and (20,10) to their geographic
        // coordinates.
        GeoTransform transform = new GeoTransform(anchors);
        // The same places drawn at (0,5) and (20,10): planar y is stretched twice as much as x,
        // and this transform lives beside the first.
        AnchorPair stretched = new AnchorPair(new GeoAnchor(anchors.first.geo, point(0, 5)),
                new GeoAnchor(anchors.second.geo, point(20, 10)));
        GeoTransform stretchedTransform = new GeoTransform(stretched);
        // Each anchor's point is mapped to the local plane, then to geographic coordinates, and
        // must land less than 1.0 from the anchor.
        assertTrue(GeoTransform.haversineDistance(anchors.first.geo,
                GeoTransform.toGeo(transform.toLocalPlane(point(0, 0)))).value < 1.0);
        assertTrue(GeoTransform.haversineDistance(anchors.second.geo,
                GeoTransform.toGeo(transform.toLocalPlane(point(20, 10)))).value < 1.0);
        assertTrue(GeoTransform.haversineDistance(anchors.first.geo,
                GeoTransform.toGeo(stretchedTransform.toLocalPlane(point(0, 5)))).value < 1.0);
        assertTrue(GeoTransform.haversineDistance(anchors.second.geo,
                GeoTransform.toGeo(stretchedTransform.toLocalPlane(point(20, 10)))).value < 1.0);

        // latitude() already reads π, so the 180 given is held in radians and toRadians returns
        // the same object; toDeg turns π and π/2 back into 180 and 90.
        ElderexCoordinates2D coordinates = new ElderexCoordinates2D(180, 90, false);
        assertSame(coordinates, coordinates.toRadians());
        assertEquals(Math.PI, coordinates.latitude(), 1e-12);
        assertEquals(Math.PI / 2, coordinates.toRadians().longitude(), 1e-12);
        assertEquals(180, coordinates.toDeg().latitude(), 1e-9);
        assertEquals(90, coordinates.toDeg().longitude(), 1e-9);
    }
}
