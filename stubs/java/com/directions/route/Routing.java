// Stand-in for com.directions.route (not served by the registry): offline routing through waypoints.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes without the Directions service: great-circle legs between consecutive waypoints, with a
 * polyline point every 250 m or less. The travel mode and API key are accepted but change nothing
 * on straight legs.
 */
public class Routing extends AbstractRouting {
    private static final double STEP_METRES = 250;

    private final List<LatLng> waypoints;

    private Routing(Builder builder) {
        super(builder.listener);
        waypoints = new ArrayList<>(builder.waypoints);
    }

    @Override
    ArrayList<Route> findRoutes() throws RouteException {
        if (waypoints.size() < 2) {
            throw new RouteException("Must supply at least two waypoints to route between.");
        }
        List<LatLng> points = new ArrayList<>();
        points.add(waypoints.get(0));
        double distance = 0;
        for (int i = 1; i < waypoints.size(); i++) {
            LatLng from = waypoints.get(i - 1);
            LatLng to = waypoints.get(i);
            double leg = SphericalUtil.computeDistanceBetween(from, to);
            distance += leg;
            int steps = Math.max(1, (int) Math.ceil(leg / STEP_METRES));
            for (int s = 1; s <= steps; s++) {
                points.add(SphericalUtil.interpolate(from, to, (double) s / steps));
            }
        }
        ArrayList<Route> routes = new ArrayList<>();
        routes.add(new Route(points, (int) Math.round(distance)));
        return routes;
    }

    public static class Builder {
        private final List<LatLng> waypoints = new ArrayList<>();
        private RoutingListener listener;

        public Builder travelMode(TravelMode travelMode) {
            return this;
        }

        public Builder waypoints(List<LatLng> points) {
            waypoints.clear();
            waypoints.addAll(points);
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder key(String key) {
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
