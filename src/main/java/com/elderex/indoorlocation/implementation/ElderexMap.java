/*
 * Loads an indoor map from a UTF-8 JSON stream and answers queries on it: beacons, zones, map
 * size, image URL, anchor coordinates and routes. The constructor reads the JSON once through
 * readMap, which fills the fields by key. Every later query reads only those fields. Zone lookups
 * scan zoneList in order. Routing snaps both ends to their nearest navigation graph nodes, then
 * searches with a heap of open SearchNodes and a map of closed ones, each node carrying its cost
 * so far and a distance estimate to the goal.
 */
package com.elderex.indoorlocation.implementation;

import android.util.JsonReader;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexSize;
import com.elderex.obfuscated.MapParser;
import com.elderex.obfuscated.Projection;
import com.elderex.obfuscated.Anchors;
import com.elderex.obfuscated.NavigationGraph;
import com.elderex.obfuscated.GraphNode;
import com.elderex.obfuscated.SearchNode;
import com.elderex.obfuscated.SearchNodeComparator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Stack;

public class ElderexMap implements com.elderex.indoorlocation.ElderexMap {

	private String proximityUuid;
	/**
	 * Raw list of beacons read from the "beacons" array; stays null when the JSON has no such key,
	 * as do zoneList, mapSize and the two strings.
	 */
	ArrayList beaconList;
	private ArrayList zoneList;
	private ElderexSize mapSize;
	private String mapImageUrl;
	/**
	 * Starts as an empty graph from the constructor and is replaced only when the JSON has a
	 * "navigation_graph" key; path() returns null until its ready flag is set.
	 */
	public NavigationGraph navigationGraph;
    /**
     * Stays null without an "anchors" key, and the two anchor accessors then return null.
     */
    public Anchors anchors = null;
	
	Date loadedAt = null;
	/**
	 * Keeps 0 when the JSON has no "level" key.
	 */
	private int level = 0;

    /*
     * Initialize map with map data stored in a inputStream
     */
	public ElderexMap(ByteArrayInputStream inputStream) throws IOException {


		// Assigned before parsing so the field is non-null even when the JSON carries no graph.
		navigationGraph = new NavigationGraph();
		try {
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		readMap(reader);
		
		reader.close();
		// Set only when the whole map parsed; an IOException is passed on to the caller, so no
		// half-read map is used.
		loadedAt = new Date();
		} catch (IOException err) {
			// Logged and rethrown, so construction fails rather than yielding a partly filled map.
			err.printStackTrace();
			throw err;
		}
		
	}
	
	
	/**
	 * Expects one top-level object; keys may come in any order, a repeated key overwrites the
	 * earlier value, and unknown keys are skipped whole.
	 */
	private void readMap(JsonReader reader) throws IOException {
		
		reader.beginObject();
		while (reader.hasNext()) {
		     String name = reader.nextName();
		     
		     if (name.equals("proximity_UUID")) {
		         proximityUuid = reader.nextString();
		         
		     } else if (name.equals("tiles_url_base")) {
		    	 // The tiles base URL is read past and not kept.
		    	 reader.skipValue();
		     
		     } else if (name.equals("map_size")) {
		    	 
		    	 reader.beginObject();
		    	 
		    	 // Defaults stay when a key is missing, e.g. {"width": 20.0} gives a size of 20.0
		    	 // by -1.0.
		    	 Double width = -1.0;
		    	 Double height = -1.0;
		    	 
		    	 while (reader.hasNext()) {
		    		 String s = reader.nextName();
		    		 if (s.equals("width")) {
		    			 width = reader.nextDouble();
		    		 } else if (s.equals("height")) {
		    			 height = reader.nextDouble();
		    		 } else {
		    			 reader.skipValue();
		    		 }
		    	 }
		    	 
		    	 reader.endObject();
		    	 
		    	 mapSize = new ElderexSize(width, height);
		    	 
		     } else if (name.equals("map_original_url")) {
		    	 mapImageUrl = reader.nextString();
		    	 
		     } else if (name.equals("beacons")) {
		    	 
		    	// Filled locally and assigned only once the whole array has been read.
		    	ArrayList beacons = new ArrayList();
		    	reader.beginArray();
		    	while (reader.hasNext()) {
		    		beacons.add(MapParser.readBeacon(reader));
		    	}
		    	reader.endArray();
		    	beaconList = beacons;
		     } else if (name.equals("zones_polygons")) {
		    		zoneList = MapParser.readZones(reader);
		     } else if (name.equals("navigation_graph")) {
                 navigationGraph = MapParser.readNavigationGraph(reader);
		     } else if (name.equals("anchors")) {
                 anchors = MapParser.readAnchors(reader);
		     } else if (name.equals("level")) {
			     level = reader.nextInt();

		     } else {
		         reader.skipValue();
		     }
		}
		reader.endObject();
		
	}
	
	
	
	@Override
	public String proximityUUID() {
		return proximityUuid;
	}


	@Override
	public List<com.elderex.indoorlocation.ElderexBeacon> beacons() {
		// Returns a new list, so callers adding or removing items leave beaconList unchanged; the
		// beacon objects are shared.
		return new ArrayList<com.elderex.indoorlocation.ElderexBeacon>(beaconList);
	}
	
	
	@Override
	public List<com.elderex.indoorlocation.ElderexZone> zones() {
		
		return new ArrayList<com.elderex.indoorlocation.ElderexZone>(zoneList);
	}
	
	


	@Override
	public ElderexSize size() {
		return mapSize;
	}


	@Override
	public String imageUrl() {
		return mapImageUrl;
	}

	@Override
	public com.elderex.indoorlocation.ElderexZone getZoneByID(int zoneId) {
		
		// Returns the first zone with the id in list order, so with duplicate ids the earliest
		// wins; null when none match.
		for (Object zoneObject : zoneList) {
			ElderexZone zone = (ElderexZone) zoneObject;
			if (zone.id() == zoneId) {
				return zone;
			}
		}
		
		return null;
	}

	@Override
	public com.elderex.indoorlocation.ElderexZone getZoneByName(String zoneName) {
		
		for (Object zoneObject : zoneList) {
			ElderexZone zone = (ElderexZone) zoneObject;
			// Exact, case-sensitive name match; first match wins.
			if (zone.name().equals(zoneName)) {
				return zone;
			}
		}
		
		return null;
	}

	@Override
	public List<com.elderex.indoorlocation.ElderexZone> getZonesByTag(String zoneTag) {
		List<com.elderex.indoorlocation.ElderexZone> list = new ArrayList<com.elderex.indoorlocation.ElderexZone>();
		
		for (Object zoneObject : zoneList) {
			ElderexZone zone = (ElderexZone) zoneObject;
			// Collects every zone carrying the tag in list order; an unmatched tag gives an empty
			// list, not null.
			if (zone.tags().contains(zoneTag)) {
				list.add(zone);
			}
		}
		
		return list;
	}
	
	
	
	@Override
	public ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint point) {
		// get the closest possible position in the navigation graph
		GraphNode possiblePoint = navigationGraph.nearestNode(point);
		// Null when the graph offers no nearest node.
		if (possiblePoint != null) {
			return possiblePoint.point;
		} else {
			return null;
		}
	}

    /**
     * Bubble sort of a copy by each zone's distance to pos, leaving zoneList unchanged; equal
     * distances keep their order. E.g. distances 5, 2, 8: the first pass swaps 5 and 2 giving 2,
     * 5, 8, and no later swap occurs.
     */
    private ArrayList sortZonesByDistance(ElderexPoint pos) {
        ArrayList zonesSortedByDistance = new ArrayList(zoneList);
        for (int i=0; i<zonesSortedByDistance.size()-1; i++) {
            for (int j = 1; j < zonesSortedByDistance.size() - i; j++) {
                if (((ElderexZone) zonesSortedByDistance.get(j - 1)).distanceToPoint(pos) >
                        ((ElderexZone) zonesSortedByDistance.get(j)).distanceToPoint(pos)) {

                    ElderexZone t = (ElderexZone) zonesSortedByDistance.get(j - 1);
                    zonesSortedByDistance.set(j - 1, zonesSortedByDistance.get(j));
                    zonesSortedByDistance.set(j, t);
                }
            }
        }
        return zonesSortedByDistance;
    }

    public final ElderexZone getZoneAtPosition(ElderexPoint pos) {

        ElderexZone closestZone = null;
        // With no zones, null is returned without sorting.
        if (zoneList.size() > 0) {
            int i = 0;
            ArrayList zonesSortedByDistance = sortZonesByDistance(pos);
            // skip the nearest zones for which a(pos) holds
            while (((ElderexZone) zonesSortedByDistance.get(i)).a(pos)) {
                i = i + 1;
            }
            closestZone = (ElderexZone) sortZonesByDistance(pos).get(i);
            return closestZone;
        }
        return null;
    }

    @Override
    public ElderexCoordinates2D topLeftAnchorCoordinates() {
        if (anchors != null)
            return anchors.topLeft.coordinates;
        else
            return null;
    }

    @Override
    public ElderexCoordinates2D bottomRightAnchorCoordinates() {
        if (anchors != null)
            return anchors.bottomRight.coordinates;
        else
            return null;
    }

    /**
	 * Calculate a route from current position to destination
	 *
	 * @param currentPosition current position
	 * @param destination destination
	 * @return returns a list of {@link ElderexPoint} from current to destination position. If there is no path, returns null.
	 */
	@Override
	public List<ElderexPoint> path(ElderexPoint currentPosition, ElderexPoint destination) {

        // No route is searched until the graph reports itself ready.
        if (navigationGraph.ready == false) {
            return null;
        }

		// Both ends are snapped to graph nodes; the search runs only between those nodes.
		GraphNode startNode = navigationGraph.nearestNode(currentPosition);
		GraphNode endNode = navigationGraph.nearestNode(destination);

        if (startNode == null || endNode == null) {

            return null;
        }

        NavigationGraph graph = navigationGraph;

        // openSet maps a node key to its SearchNode while it is queued in minHeap, so a queued
        // node can be found and updated by key; closedSet holds keys already expanded.
        Map openSet = new HashMap();
        // open list
        PriorityQueue<SearchNode> minHeap = new PriorityQueue(20, new SearchNodeComparator());
        // closed list
        Map closedSet = new HashMap();

        // The start has cost 0 and, as estimate, the straight distance from start node to end
        // node.
        SearchNode firstGenerationPrecursor = new SearchNode(startNode, 0.0, MapParser.distance(startNode.point, endNode.point));

        openSet.put(startNode.key, firstGenerationPrecursor);
        minHeap.add(firstGenerationPrecursor);

        SearchNode finalPrecursor = null;
        while (openSet.size() > 0) {
            // pop item with the smallest total cost off the open list
            SearchNode Q = minHeap.poll();
            openSet.remove(Q.node.key);
            // The goal counts as reached when it is taken from the heap, not when first generated.
            if (Q.node.key.equals(endNode.key)) {
                finalPrecursor = Q;
                break;
            }
            closedSet.put(Q.node.key, Q);
            // generate successors for q
            HashSet<GraphNode> successors = (HashSet<GraphNode>) graph.neighbors(Q.node.key);
            for (GraphNode successor : successors) {
                // Nodes already expanded are never reopened.
                SearchNode alreadyVisited = (SearchNode) closedSet.get(successor.key);
                if (alreadyVisited == null) {
                    // Cost to reach the successor through Q, e.g. Q.cost 3.0 plus an edge of 2.0
                    // gives 5.0; a queued node at cost 6.0 is then re-parented to Q.
                    double newCost = Q.cost + MapParser.distance(Q.node.point, successor.point);
                    SearchNode nextPrecursor = (SearchNode) openSet.get(successor.key);
                    if (nextPrecursor == null) {
                        nextPrecursor = new SearchNode(successor, newCost, MapParser.distance(successor.point, endNode.point));
                        nextPrecursor.parent = Q;
                        openSet.put(successor.key, nextPrecursor);
                        minHeap.add(nextPrecursor);
                    } else {
                        // Only a strictly cheaper route replaces the parent, so among equal-cost
                        // routes the one found first is kept.
                        // It is taken out and put back, so the heap orders it by its new cost.
                        if (newCost < nextPrecursor.cost) {
                            minHeap.remove(nextPrecursor);
                            nextPrecursor.parent = Q;
                            nextPrecursor.cost = newCost;
                            nextPrecursor.estimate = MapParser.distance(successor.point, endNode.point);
                            minHeap.add(nextPrecursor);
                        }
                    }
                }
            }
        }

        // Stays null when the open set empties without reaching the end node.
        List path = null;
        if (finalPrecursor != null) {
            Stack nodeStack = new Stack();
            path = new ArrayList();
            // Walking parent links yields nodes from goal back to start; the stack reverses them,
            // e.g. pushes E, B, S and pops S, B, E.
            nodeStack.push(finalPrecursor.node);
            SearchNode nextPred = finalPrecursor.parent;
            while (nextPred != null) {
                nodeStack.push(nextPred.node);
                nextPred = nextPred.parent;
            }
            while (nodeStack.size() > 0) {
                path.add((GraphNode) nodeStack.pop());
            }
        }

        List<ElderexPoint> returnPath = null;
        if (path != null) {
            returnPath = new ArrayList<ElderexPoint>();
            // The caller's own position is put first only when it differs from the snapped start
            // node; the route ends at the end node's point, not at the destination passed in.
            if (!currentPosition.equals(startNode.point)) {
                returnPath.add(currentPosition);
            }
            for (Object n : path) {
                returnPath.add(((GraphNode) n).point);
            }
        }
        return returnPath;
	}

    public final void updateBeaconCoordinates(Projection projection) {
        // Projection runs only when all four anchor latitudes and longitudes are non-zero;
        // otherwise every beacon keeps its current coordinates.
        if (this.anchors.topLeft.coordinates.latitude() != 0.0 && this.anchors.topLeft.coordinates.longitude() != 0.0 &&
                this.anchors.bottomRight.coordinates.latitude() != 0.0 && this.anchors.bottomRight.coordinates.longitude() != 0.0) {

            for (ElderexBeacon beacon : (ArrayList<ElderexBeacon>) this.beaconList) {
                // Each beacon's map position is projected, turned into geographic form and stored
                // in degrees, replacing its previous coordinates.
                beacon.coordinates = Projection.toGeo(projection.project(beacon.position())).toDeg();
            }
        }
    }
}
