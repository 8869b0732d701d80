package com.elderex.obfuscated;

import com.elderex.indoorlocation.ElderexPoint;

import java.util.ArrayList;

/**
 * equals compares coordinates, name and edge lists, and hashCode is made from the name and
 * coordinates, so equal nodes hash alike.
 */
public final class Node implements Comparable{
    /**
     * Name of the node.
     */
    public String edgeName;

    /**
     * Coordinates of the node.
     */
    public ElderexPoint location;

    /**
     * Cost used for comparing nodes.
     */
    public double cost;

    /**
     * List of connected edges.
     */
    ArrayList edges;

    /**
     * lat becomes the location's x and lon its y.
     */
    public Node(String edgeName, Double lat, Double lon){
        this.cost= Double.POSITIVE_INFINITY;
        this.edgeName = edgeName;
        this.location = new ElderexPoint(lat, lon);
        edges = new ArrayList();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Node) {
            Node that = (Node) o;
            if (that.location.x() == this.location.x() && that.location.y() == this.location.y() && that.edgeName.equals(this.edgeName) && that.edges.equals(this.edges) ) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (31 * edgeName.hashCode() + location.x().hashCode()) * 31 + location.y().hashCode();
    }

    /**
     * Orders by cost, which starts at positive infinity until a caller sets it.
     */
    public int compareTo(Object toCompare)
    {
        Node node = (Node) toCompare;
        return Double.compare(this.cost, node.cost);
    }
}
