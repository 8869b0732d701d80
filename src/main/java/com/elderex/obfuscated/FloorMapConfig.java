package com.elderex.obfuscated;

import android.util.JsonReader;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexSize;
import com.elderex.indoorlocation.implementation.ElderexBeacon;
import com.elderex.indoorlocation.implementation.ElderexZone;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Floor map configuration parsed from JSON: beacons, zones,
 * navigation graph and the anchors tying map coordinates
 * to geographic ones.
 */
public final class FloorMapConfig {

    /**
     * The zones of the floor map.
     */
    public ArrayList<ElderexZone> zones;

    /**
     * The navigation graph contains routing information.
     */
    public RoutingGraph navigationGraph;

    /**
     * Two anchor points tying the local coordinate system
     * to geographic coordinates.
     */
    public AnchorPair anchors;
    /**
     * Width and height are -1 when missing from map_size.
     */
    public ElderexSize mapSize;

    // Primary map handling
    public String proximityUuid;
    /**
     * Stays null when the JSON has no "beacons" key.
     */
    public ArrayList beacons;
    public String mapOriginalUrl;

    /** The floor or level this configuration covers */
    private int level;

    /** Load time */
    Date loadedAt = null;

    /**
     * This method reads a floor map config.
     *
     * @param map JSON stream of the configuration
     * @throws IOException when the stream is not a whole map
     */
    public FloorMapConfig(ByteArrayInputStream map) throws IOException {

        // Initialize lists
        navigationGraph = new RoutingGraph();
        anchors = null;
        level = 0;

        try {

            // Parse json fragment
            JsonReader configReader = new JsonReader(new InputStreamReader(map, "UTF-8"));
            parseFields(configReader);
            configReader.close();

            // Note time at which config was parsed
            loadedAt = new Date();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unknown keys are skipped. A repeated key overwrites the earlier value.
     */
    private void parseFields(JsonReader configReader) throws IOException {
        configReader.beginObject();

        String nextName;
        while (configReader.hasNext()) {
            nextName = configReader.nextName();
            if (nextName.equals("proximity_UUID")) {
                proximityUuid = configReader.nextString();
            } else if (nextName.equals("tiles_url_base")) {
                configReader.skipValue();
            } else if (nextName.equals("map_size")) {
                configReader.beginObject();

                double width = -1;
                double height = -1;

                while (configReader.hasNext()) {
                    nextName = configReader.nextName();
                    if (nextName.equals("width")) {
                        width = configReader.nextDouble();
                    } else if (nextName.equals("height")) {
                        height = configReader.nextDouble();
                    } else {
                        configReader.skipValue();
                    }
                }

                configReader.endObject();
                mapSize = new ElderexSize(width, height);
            } else if (nextName.equals("map_original_url")) {
                mapOriginalUrl = configReader.nextString();
            } else if (nextName.equals("beacons")) {
                ArrayList parsedBeacons = new ArrayList<>();
                configReader.beginArray();
                while (configReader.hasNext()) {
                    parsedBeacons.add(MapJsonParser.parseBeacon(configReader));
                }
                configReader.endArray();
                beacons = parsedBeacons;
            } else if (nextName.equals("zones_polygons")) {
                zones = MapJsonParser.parseZones(configReader);
            } else if (nextName.equals("navigation_graph")) {
                navigationGraph = MapJsonParser.parseGraph(configReader);
            } else if (nextName.equals("anchors")) {
                anchors = MapJsonParser.parseBounds(configReader);
            } else if (nextName.equals("level")) {
                level = configReader.nextInt();
            } else {
                configReader.skipValue();
            }
        }

        configReader.endObject();
    }

    /**
     * Finds the nearest zone, by distance to perimeter, among the zones
     * which do not contain the position.
     *
     * @param position The position at which the distance is calculated
     * @return The nearest zone
     */

    protected final ElderexZone findNearestZone(ElderexPoint position) {

        if (zones == null || zones.size() <= 0 || position == null) {
            return null;
        }

        // Copy the zones into the new array, sorted by distance
        List zoneListCopy;
        if (position == null || zones == null) {
            zoneListCopy = new ArrayList();
        } else {
            ArrayList arrayOfZones = new ArrayList(zones);
            int i = 0;
            while (i < arrayOfZones.size() - 1) {
                int j = 1;
                while (j < arrayOfZones.size() - i) {
                    if (((ElderexZone) arrayOfZones.get(j - 1)).distanceToPoint(position) > ((ElderexZone) arrayOfZones.get(j)).distanceToPoint(position)) {
                        ElderexZone auxObj = (ElderexZone) arrayOfZones.get(j - 1);
                        arrayOfZones.set(j - 1, arrayOfZones.get(j));
                        arrayOfZones.set(j, auxObj);
                    }
                    j++;
                }
                i++;
            }
            zoneListCopy = arrayOfZones;
        }

        if (zoneListCopy.size() > 0) {

            // Skip the zones containing the position
            int rangePos = 0;
            while (rangePos < zoneListCopy.size()
                    && ((ElderexZone) zoneListCopy.get(rangePos)).containsPoint(position)) {
                rangePos++;
            }

            ElderexZone nearestZone = null;

            // An index past the end means all zones contain the position; the caught exception
            // leaves the result null.
            try {
                nearestZone = (ElderexZone) zoneListCopy.get(rangePos);
            } catch (IndexOutOfBoundsException ignore) {
            }

            return nearestZone;

        } else {
            return null;
        }

    }

    /**
     * Does nothing without anchors or beacons, or when any anchor coordinate is exactly 0.0.
     * Otherwise trans must be non-null.
     */
    public final void applyCoordinates(GeoTransform trans) {

        if (anchors == null) return;
        if (beacons == null) return;
        if (anchors.first.geo.latitude() == 0.0) return;
        if (anchors.first.geo.longitude() == 0.0) return;
        if (anchors.second.geo.latitude() == 0.0) return;
        if (anchors.second.geo.longitude() == 0.0) return;

        for (ElderexBeacon bcn : (ArrayList<ElderexBeacon>) beacons) {
            // Update beacon coordinates
            bcn.geoPosition = GeoTransform.toGeo(trans.toLocalPlane(bcn.position())).toDeg();
        }

    }

}
