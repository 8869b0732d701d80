package com.elderex.obfuscated;

import android.os.AsyncTask;

import com.elderex.indoorlocation.ElderexPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Stack;

/**
 * Graph of named nodes and directed edges, routed with A*. Until LinkEdgesTask finishes, edges
 * have null targets and nodes have empty edge lists.
 */
public final class RoutingGraph {
    public ArrayList<Node> nodes;
    public ArrayList<Edge> edges;

    public RoutingGraph() {
        this.nodes = new ArrayList();
        this.edges = new ArrayList();
    }

    /**
     * Set by onPostExecute on the main thread once linking is done.
     */
    public boolean ready = false;


    /**
     * Links the edges and nodes of the routing graph.
     * Operations are asynchronous.
     */
    public final class LinkEdgesTask extends AsyncTask<Void, Void, Void> {

        @Override
        public final void onPostExecute(Void aVoid) {
            ready = true;
        }

        /**
         * Set references to relevant Nodes in the array of Edges for its purprose of an Adjacency list.<br>
         * Store the relevant Edges in array of each Node ([node0.edges, node1.edges])
         *
         * @param voids This is void since this asynctask isn't used for params or progress updates.
         * @return Null because this asynctask isn't used to return processing results.
         */
        @Override
        protected Void doInBackground(Void[] voids) {
            // Cost is edges × nodes. The first node whose name equals the edge's second endpoint
            // wins. With no match, target stays null.
            for (Edge edge : edges) {
                for (Node node : nodes)
                    if (node.name.equals(edge.endpoints.second)) {
                        edge.target = node;
                        break;
                    }
            }

            // Each node's list is rebuilt from scratch from edges whose first endpoint is its
            // name, so only outgoing edges are listed. Re-running replaces the lists rather than
            // appending.
            for (Node node : nodes) {
                ArrayList edges = new ArrayList();
                for (Edge that : RoutingGraph.this.edges) {
                    if (that.endpoints.first.equals(node.name)) {
                        edges.add(that);
                    }
                }

                node.edges = edges;
            }

            return null;
        }
    }


    /**
     * Gathers targets of outgoing edges from every node with this name, leaving out the null
     * targets of unmatched edges. Equal nodes collapse into one.
     */
    private HashSet neighboursOf(String name) {
        HashSet neighbours = new HashSet();

        for (Node node : this.nodes) {
            if (node.name.equals(name)) {
                for(int index = 0; index < node.edges.size(); ++index) {
                    Edge edge = (Edge) node.edges.get(index);
                    if (edge.target != null) {
                        neighbours.add(edge.target);
                    }
                }
            }
        }

        return neighbours;
    }


    /**
     * Returns the nodes from start to destination inclusive, or null when the destination is
     * unreachable. Priority is path cost plus straight-line distance to the destination. If start
     * and destination share a name, the result is a single node.
     */
    private ArrayList aStarSearch(Node first, Node second) {
        // List which holds already visited Nodes with their distances.
        Map<String, SearchNode> closedList = new HashMap<String, SearchNode>();
        // Helper var for storing the search Node currently explored.
        SearchNode currentSN = null;
        // Search Node of the destination, once reached.
        SearchNode destinationSN = null;

        // Create PriorityQueue of nodes ordered by distance to destination.
        PriorityQueue<SearchNode> sortedQueue =
                new PriorityQueue<SearchNode>(20, new SearchNodeComparator());
        Map<String, SearchNode> openDict = new HashMap<String, SearchNode>();

        // Create SearchNode for the start node and add it to the sorted list (priority_queue)
        SearchNode startNode = new SearchNode(first, 0,
                MapJsonParser.distance(first.location, second.location));
        openDict.put(first.name, startNode);
        sortedQueue.add(startNode);

        // check all nodes in the heap for the smallest distance
        while (openDict.size() > 0) {
            // Each name in openDict has exactly one queue entry added alongside it, so the queue
            // is non-empty here.
            currentSN = sortedQueue.poll();

            // dont miss to remove from dict, otherwise data structures get inconsistent
            openDict.remove(currentSN.node.name);

            // If the current node if our destination node, exit with distance
            if (currentSN.node.name.equals(second.name)) {
                destinationSN = currentSN;
                break;
            }

            // save this search node as visited by puting it into the "explored" dict (closed_list)
            closedList.put(currentSN.node.name, currentSN);
            HashSet<Node> neighbours = this.neighboursOf(currentSN.node.name);

            for (Node neighbour : neighbours) {
                // Closed nodes are never reopened.
                if (closedList.get(neighbour.name) == null) {
                    double edgeCost = currentSN.cost +
                            MapJsonParser.distance(currentSN.node.location, neighbour.location);

                    SearchNode neighbourWrapper = openDict.get(neighbour.name);

                    if (neighbourWrapper == null) {
                        neighbourWrapper = new SearchNode(neighbour, edgeCost,
                                MapJsonParser.distance(neighbour.location, second.location));

                        neighbourWrapper.parent = currentSN;
                        openDict.put(neighbour.name, neighbourWrapper);
                        sortedQueue.add(neighbourWrapper);
                    } else if (edgeCost < neighbourWrapper.cost) {
                        // Taken out and put back, so the queue orders it by its new cost.
                        sortedQueue.remove(neighbourWrapper);
                        neighbourWrapper.parent = currentSN;
                        neighbourWrapper.cost = edgeCost;
                        neighbourWrapper.heuristic =
                                MapJsonParser.distance(neighbour.location, second.location);
                        sortedQueue.add(neighbourWrapper);
                    }
                }
            }
        }

        if (destinationSN != null) {
            ArrayList nodesList = new ArrayList();
            // The parent chain runs destination to start, and the stack reverses it so the list
            // runs start to destination.
            Stack tmpStack = new Stack();
            tmpStack.push(destinationSN.node); // add destination node

            // follow the parrents to contruct the path and return a list
            SearchNode parent = destinationSN.parent;
            while(parent != null) {
                tmpStack.push(parent.node);
                parent = parent.parent;
            }

            while(tmpStack.size() > 0) {
                nodesList.add(tmpStack.pop());
            }

            return nodesList;
        }

        return null;
    }

    /**
     * Both ends snap to their nearest nodes. start is prepended only when the point's own equals
     * says it differs from the start node's location. end itself is never appended, so the route
     * stops at the destination node. Null for an empty graph or no path.
     */
    public final ArrayList findRoute(ElderexPoint start, ElderexPoint end) {
        Node startPoint = this.nearestNode(start);
        Node destPoint = this.nearestNode(end);

        ArrayList out;
        if (startPoint != null && destPoint != null && (out = this.aStarSearch(startPoint, destPoint)) != null) {
            ArrayList points = new ArrayList();
            if (!start.equals(startPoint.location)) {
                points.add(start);
            }

            Iterator i = out.iterator();

            while(i.hasNext()) {
                Node it = (Node) i.next();
                points.add(it.location);
            }

            return points;
        } else {
            return null;
        }
    }

    /**
     * Null for an empty node list. -1 marks "no candidate yet", and ties keep the earlier node.
     */
    public final Node nearestNode(ElderexPoint point){
        Node node = null;
        Iterator iterator = this.nodes.iterator();
        Double minimum = -1.0;
        while(iterator.hasNext()) {
            Node intermediate = (Node)iterator.next();
            Double dist = MapJsonParser.distance(point, intermediate.location);
            if(minimum == -1) {
                node = intermediate;
                minimum = dist;
            } else if(dist < minimum) {
                node = intermediate;
                minimum = dist;
            }
        }
        return node;
    }
}
