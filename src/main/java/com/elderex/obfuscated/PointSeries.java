/*
 * A labeled list of ElderexPoint values that can be split into separate lists of x and y values,
 * each kept in the original order.
 */
package com.elderex.obfuscated;

import com.elderex.indoorlocation.ElderexPoint;

import java.util.ArrayList;
import java.util.Iterator;

public final class PointSeries {
    public String label;
    public ArrayList points;

    /**
     * @param points Points with coordinates
     */
    public PointSeries(String label, ArrayList points) {
        this.label = label;
        // The caller's list is stored as given, so later changes to it show up in both accessors.
        this.points = points;
    }

    public final ArrayList xValues(){
        ArrayList out = new ArrayList();
        Iterator it = points.iterator();
        while(it.hasNext()){
            // An element that is not an ElderexPoint throws ClassCastException here; an empty list
            // gives an empty result.
            ElderexPoint point = (ElderexPoint) it.next();
            out.add(point.x());
        }
        return out;
    }


    public final ArrayList yValues(){
        ArrayList out = new ArrayList();
        Iterator it = points.iterator();
        while(it.hasNext()){
            ElderexPoint point = (ElderexPoint) it.next();
            out.add(point.y());
        }
        return out;
    }
}
