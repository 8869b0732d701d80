/*
 * Static readers that pull map data out of an android.util.JsonReader stream: beacons, zones with
 * tags and shapes, the two geo-referenced anchors that bound the map, and a routing graph of named
 * vertices and weighted edges. Each object reader expects the reader to sit just before the
 * value's opening token and accepts keys in any order. It skips unknown keys with skipValue and
 * leaves the reader just after the closing token, so calls can be nested and chained. Missing keys
 * keep their defaults instead of failing. The constructor stores url and holder and marks the
 * instance uninitialized.
 */
package com.elderex.obfuscated;

import android.os.AsyncTask;
import android.util.JsonReader;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.ElderexBeacon;
import com.elderex.indoorlocation.implementation.ElderexZone;

import java.io.IOException;
import java.util.ArrayList;

public final class MapJsonParser {
    public String url;
    public LocatorHolder holder;

    private boolean initialized;

    public MapJsonParser(String url, LocatorHolder holder) {
        this.url = url;
        this.holder = holder;
        this.initialized = false;
    }

    /**
     * Reads one beacon object. major, minor, pos_x, pos_y and calibration each stay -1 when
     * absent, so {major: 3, minor: 7} yields a beacon at (-1.0, -1.0) with calibration -1.0.
     */
    public static ElderexBeacon parseBeacon(JsonReader reader) throws IOException {
        int parsedMajor = -1, parsedMinor = -1;
        double parsedX = -1.0, parsedY = -1.0;
        double calibration = -1.0;

        // parse beacon id, position and calibration
        String key;
        // beginObject throws if the next token is not an object, so a beacon given as any other
        // JSON value aborts the whole parse.
        reader.beginObject();
        while (reader.hasNext()) {
            key = reader.nextName();

            if (key.equals("major")) {
                parsedMajor = reader.nextInt();
            }
            else if (key.equals("minor")) {
                parsedMinor = reader.nextInt();
            }
            else if (key.equals("pos_x")) {
                parsedX = reader.nextDouble();
            }
            else if (key.equals("pos_y")) {
                parsedY = reader.nextDouble();
            }
            else if (key.equals("calibration")) {
                calibration = reader.nextDouble();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new ElderexBeacon(parsedMajor, parsedMinor, parsedX, parsedY, calibration);
    }

    /**
     * Reads a JSON array of strings into a list, in array order; [] gives an empty list.
     */
    private static ArrayList parseStringList(JsonReader reader) throws IOException {
        ArrayList elements = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            elements.add(reader.nextString());
        }
        reader.endArray();
        return elements;
    }

    /**
     * Reads an array of zone objects, producing one ElderexZone per element in array order.
     */
    public static ArrayList parseZones(JsonReader reader) throws IOException {
        ArrayList zones = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            zones.add(parseZone(reader));
        }
        reader.endArray();
        return zones;
    }

    /**
     * Absent keys give id -1, an empty name, an empty tag list and a null shape.
     */
    private static ElderexZone parseZone(JsonReader reader) throws IOException {
        int id = -1;
        String name = "";
        ArrayList tags = new ArrayList();
        PointSeries shape = null;

        String key = "";
        reader.beginObject();
        while (reader.hasNext()) {
            key = reader.nextName();

            if (key.equals("id")) {
                id = reader.nextInt();
            }
            else if (key.equals("name")) {
                name = reader.nextString();
            }
            else if (key.equals("tags")) {
                tags = parseStringList(reader);
            }
            else if (key.equals("shape")) {
                shape = parseShape(reader);
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new ElderexZone(id, name, tags, shape);
    }

    /**
     * Reads a shape object made of a type string and a coordinates array; absent keys give an
     * empty type and no points.
     */
    private static PointSeries parseShape(JsonReader reader) throws IOException {
        String type = "";
        ArrayList<ElderexPoint> coordinates = new ArrayList<ElderexPoint>();

        String key = "";
        reader.beginObject();
        while (reader.hasNext()) {
            key = reader.nextName();

            if (key.equals("type")) {
                type = reader.nextString();
            }
            else if (key.equals("coordinates")) {
                coordinates = parseCoordinates(reader);
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new PointSeries(type, coordinates);
    }

    /**
     * Each element must be an inner array holding two numbers, x and then y. For example,
     * [[0,0],[5,2.5]] gives the points (0,0) and (5,2.5), and an inner array with a third value
     * makes endArray throw.
     */
    private static ArrayList parseCoordinates(JsonReader reader) throws IOException {
        ArrayList parsed = new ArrayList();

        reader.beginArray();
        while (reader.hasNext()) {
            ElderexPoint element = null;

            reader.beginArray();
            // Java evaluates arguments left to right, so the first nextDouble becomes x and the
            // second becomes y.
            element = new ElderexPoint(reader.nextDouble(), reader.nextDouble());
            reader.endArray();

            parsed.add(element);
        }
        reader.endArray();

        return parsed;
    }

    /**
     * Reads the topLeft and bottomRight anchors; either one is null in the returned pair when its
     * key is absent.
     */
    public static AnchorPair parseBounds(JsonReader reader) throws IOException {
        GeoAnchor topLeft = null;
        GeoAnchor bottomRight = null;

        // parse top-left and bottom-right anchors (geo coordinates and x,y coordinates)
        String key;
        reader.beginObject();
        while (reader.hasNext()) {
            key = reader.nextName();

            if (key.equals("topLeft")) {
                topLeft = parseBoundPoint(reader);
            }
            else if (key.equals("bottomRight")) {
                bottomRight = parseBoundPoint(reader);
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new AnchorPair(topLeft, bottomRight);
    }

    /**
     * lat and lon arrive in degrees and are stored in radians, so lat 90 becomes 90·π/180 ≈
     * 1.5708. x and y are map coordinates kept as given, and any absent key stays 0.0.
     */
    private static GeoAnchor parseBoundPoint(JsonReader reader) throws IOException {
        double lat = 0.0;
        double lon = 0.0;
        double x = 0.0;
        double y = 0.0;

        String k = "";
        reader.beginObject();
        while (reader.hasNext()) {
            k = reader.nextName();
            if (k.equals("lat")) {
                lat = reader.nextDouble() * Math.PI / 180.0;
            }
            else if (k.equals("lon")) {
                lon = reader.nextDouble() * Math.PI / 180.0;
            }
            else if (k.equals("x")) {
                x = reader.nextDouble();
            }
            else if (k.equals("y")) {
                y = reader.nextDouble();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new GeoAnchor(new ElderexCoordinates2D(lat, lon), new ElderexPoint(x, y));
    }

    /**
     * Reads the vertices and edges arrays into a new RoutingGraph. It then starts the graph's
     * LinkEdgesTask on AsyncTask.THREAD_POOL_EXECUTOR and returns without waiting for that task to
     * finish, so callers may get the graph while the task is still running.
     */
    public static RoutingGraph parseGraph(JsonReader reader) throws IOException {
        RoutingGraph graph = new RoutingGraph();
        // parse routing data
        String k = "";
        reader.beginObject();
        while (reader.hasNext()) {
            // k is reused for the inner vertex and edge keys; this does no harm because it is
            // reassigned at the top of every loop pass.
            k = reader.nextName();
            if (k.equals("vertices")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // -1.0 and "" are the "not set" markers that the checks below test for, set
                    // afresh for each vertex.
                    String name = "";
                    Double x = -1.0;
                    Double y = -1.0;
                    reader.beginObject(); {
                        while (reader.hasNext()) {
                            k = reader.nextName();
                            if (k.equals("name")) {
                                name = reader.nextString();
                            } else if (k.equals("x")) {
                                x = reader.nextDouble();
                            } else if (k.equals("y")) {
                                y = reader.nextDouble();
                            } else {
                                reader.skipValue();
                            }
                        }
                    } reader.endObject();

                    // A real coordinate of -1.0 cannot be told apart from a missing one, so {name:
                    // A, x: -1, y: 4} is skipped just like a vertex with no x.
                    if (x.doubleValue() != -1.0 && y.doubleValue() != -1.0 && !name.equals("")) {
                        graph.nodes.add(new Node(name, x, y));
                    }
                } reader.endArray();
            } else if (k.equals("edges")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    String from = "";
                    String to = "";
                    Double weight = -1.0;
                    reader.beginObject(); {
                        while (reader.hasNext()) {
                            k = reader.nextName();
                            if (k.equals("from")) {
                                from = reader.nextString();
                            } else if (k.equals("to")) {
                                to = reader.nextString();
                            } else if (k.equals("weight")) {
                                weight = reader.nextDouble();
                            } else {
                                reader.skipValue();
                            }
                        }
                    } reader.endObject();

                    // An edge is kept only when it has a non-empty from and to and a weight other
                    // than -1.0. Its endpoints are kept as vertex name strings and are not looked
                    // up here.
                    if (!from.equals("") && !to.equals("") && weight.doubleValue() != -1.0) {
                        graph.edges.add(new Edge(from, to, weight));
                    }
                } reader.endArray();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // graph.new binds the inner task to this particular graph instance.
        AsyncTask<Void, Void, Void> builder = graph.new LinkEdgesTask();
        builder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return graph;
    }

    /**
     * Euclidean distance in map units: (0,0) to (3,4) gives sqrt(9 + 16) = 5.
     */
    public static double distance(ElderexPoint point1, ElderexPoint point2) {
        return Math.sqrt(Math.pow(point1.x() - point2.x(), 2.0) + Math.pow(point1.y() - point2.y(), 2.0));
    }
}
