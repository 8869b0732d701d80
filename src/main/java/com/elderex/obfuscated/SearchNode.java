package com.elderex.obfuscated;

/**
 * Used in the A* search of {@link RoutingGraph}.
 * Stores given Node with current known shortest distance when <<on the agenda>> for explored by the algorithm.
 * Also stores the parent Node through which the current shortest path is known.
 */

public final class SearchNode {

    public double heuristic;

    public Node node;

    public double cost;

    public SearchNode parent;

    /**
     * cost is the path length from the start, heuristic the straight-line distance to the
     * destination. parent is null only for the start. A* updates cost and parent in place when it
     * finds a shorter path.
     */
    public SearchNode(Node node, double cost, double heuristic){
        this.node = node;
        this.cost = cost;
        this.heuristic = heuristic;
    }
}
