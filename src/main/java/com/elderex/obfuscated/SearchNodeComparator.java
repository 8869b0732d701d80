package com.elderex.obfuscated;

import java.util.Comparator;

/**
 * Used by the PriorityQueue (a min heap) of the A* search in {@link RoutingGraph}.
 * Orders SearchNodes by the lowest sum of cost and heuristic.
 */

public final class SearchNodeComparator implements Comparator<SearchNode> {
    /**
     * Orders by cost plus heuristic. Equal sums, or sums involving NaN, return 0, leaving their
     * order in the queue unspecified.
     */
    public int compare(SearchNode first, SearchNode second) {
        if (first.cost + first.heuristic < second.cost + second.heuristic) {
            return -1;
        } else {
            return first.cost + first.heuristic > second.cost + second.heuristic ? 1 : 0;
        }
    }
}
