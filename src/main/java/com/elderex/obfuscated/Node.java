package com.elderex.obfuscated;

import com.elderex.indoorlocation.ElderexPoint;

import java.util.ArrayList;

/**
 * equals compares coordinates, name and edge lists, and hashCode is made from the name and
 * coordinates, so equal nodes hash alike.
 */
public final class Node implements Comparable<Node>{
    /**
     * Name of the node.
     */
    public String name;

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

    public Node(String name, Double x, Double y){
        this.cost= Double.POSITIVE_INFINITY;
        this.name = name;
        this.location = new ElderexPoint(x, y);
        edges = new ArrayList();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Node) {
            Node that = (Node) o;
            if (that.location.x() == this.location.x() && that.location.y() == this.location.y() && that.name.equals(this.name) && that.edges.equals(this.edges) ) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (31 * name.hashCode() + location.x().hashCode()) * 31 + location.y().hashCode();
    }

    /**
     * Orders by cost, which starts at positive infinity until a caller sets it.
     */
    public int compareTo(Node node)
    {
        return Double.compare(this.cost, node.cost);
    }
}
