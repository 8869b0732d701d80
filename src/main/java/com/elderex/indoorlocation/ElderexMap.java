/*
 * Gives a read-only view of one floor map configuration: metadata, beacon and zone lists, anchor
 * coordinates, and navigation-graph queries for nearest points and routes. Zone lookups scan the
 * zone list in order, and the list getters hand out copies.
 */
package com.elderex.indoorlocation;

import com.elderex.obfuscated.FloorMapConfig;
import com.elderex.obfuscated.Node;

import java.util.ArrayList;
import java.util.List;

public class ElderexMap {

    private FloorMapConfig implementation;
    private static ElderexMap instance;

    private ElderexMap(FloorMapConfig managerImplementation) {
        this.implementation = managerImplementation;
    }

    /**
     * The wrapper is kept while the same configuration is passed, and a different configuration
     * gets a new one.
     */
    public static synchronized ElderexMap getInstance(FloorMapConfig implementation) {
        // Compared by reference, so an equal but separate configuration object still gets a new
        // wrapper.
        if(instance == null || instance.implementation != implementation) {
            synchronized (ElderexMap.class) {
                if( instance == null || instance.implementation != implementation ) {
                    instance = new ElderexMap(implementation);
                }
            }
        }
        return instance;
    }

    public String proximityUUID() {
        return implementation.proximityUuid;
    }

    public ElderexSize size() {
        return implementation.mapSize;
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the
     * configuration, though the beacons inside are shared. The result is empty, never null, and
     * zones() follows the same rule.
     */
    public List<ElderexBeacon> beacons() {
        if (implementation.beacons != null) {
            return new ArrayList<>(implementation.beacons);
        }
        return new ArrayList<>();
    }

    public List<ElderexZone> zones() {
        if (implementation.zones != null) {
            return new ArrayList<>(implementation.zones);
        }
        return new ArrayList<>();
    }

    /**
     * A linear scan returns the first zone with this id, or null when none matches or there are no
     * zones.
     */
    public ElderexZone getZoneByID(int id) {
        if(implementation.zones != null) {
            for (ElderexZone zone : implementation.zones) {
                if (zone.id() == id) return zone;
            }
            return null;
        }
        return null;
    }

    /**
     * This is an exact, case-sensitive match on each zone's name, and that name must not be null.
     */
    public ElderexZone getZoneByName(String name) {
        if(implementation.zones != null) {
            for (ElderexZone zone : implementation.zones) {
                if (zone.name().equals(name)) return zone;
            }
            return null;
        }
        return null;
    }

    /**
     * Collects every zone whose tags contain the tag; the result is empty, not null, when nothing
     * matches.
     */
    public List<ElderexZone> getZonesByTag(String tag) {
        List<ElderexZone> zoneList = new ArrayList<>();
        if(implementation.zones != null) {
            for (ElderexZone zone : implementation.zones) {
                if (zone.tags().contains(tag)) {
                    zoneList.add(zone);
                }
            }
        }
        return zoneList;
    }

    /**
     * Returns the location of the graph's nearest node, or null when the graph finds none. The
     * navigation graph itself must exist.
     */
    public ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint position) {
        Node node = implementation.navigationGraph.nearestNode(position);
        if (node != null) return node.location;
        else return null;
    }

    public ElderexCoordinates2D topLeftAnchorCoordinates() {
        // anchors.first is read as the top-left corner and anchors.second as the bottom-right.
        if (implementation.anchors != null) return implementation.anchors.first.geo;
        else return null;
    }

    public ElderexCoordinates2D bottomRightAnchorCoordinates() {
        if (implementation.anchors != null) return implementation.anchors.second.geo;
        else return null;
    }

    public String imageUrl() {
        return implementation.mapOriginalUrl;
    }

    /**
     * Returns null while the graph is not ready, and callers must tell that apart from whatever
     * findRoute returns.
     */
    public List<ElderexPoint> path(ElderexPoint start, ElderexPoint end) {
        if(implementation.navigationGraph.ready) {
            return implementation.navigationGraph.findRoute(start, end);
        } else {
            return null;
        }
    }
}
