package com.elderex.indoorlocation;

import java.util.List;

/**
 * ElderexMap looks zones up by id, by exact name and by tag membership.
 */
public interface ElderexZone {
    int id();
    String name();
    List<String> tags();
    Double distanceToPoint(ElderexPoint point);
    List<ElderexPoint> coordinates();
}
