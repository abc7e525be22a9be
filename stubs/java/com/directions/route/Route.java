// Stand-in for com.directions.route (not served by the registry): one computed route.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A route: its polyline points from origin to destination and its length in metres.
 */
public class Route {
    private final List<LatLng> points;
    private final int distanceValue;

    Route(List<LatLng> points, int distanceValue) {
        this.points = points;
        this.distanceValue = distanceValue;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getDistanceValue() {
        return distanceValue;
    }
}
