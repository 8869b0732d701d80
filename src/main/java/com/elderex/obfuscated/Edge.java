/*
 * A directed, weighted link named by its source and target names; RoutingGraph later fills target
 * with the node whose name matches the second name.
 */
package com.elderex.obfuscated;

import android.util.Pair;

public final class Edge{
    Node target;
    private Double weight;

    Pair<String, String> endpoints;

    public Edge(String from, String to, Double weight) {
        this.endpoints = new Pair<>(from, to);
        this.weight = weight;
    }
}
