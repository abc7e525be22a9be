/*
 * Draws a courier's driving route on a GoogleMap. routeTravel turns the route items into waypoints
 * and starts a directions request whose results go to routingDelegate. success takes a list of
 * routes, clears the map, draws each route as a polyline, adds route markers and fits the camera
 * around the waypoints and the start area. For intercity routes it also draws circles of
 * radiusMeters at the first route's start and end and, once the camera stops, a wide band along
 * each route whose on-screen width equals twice that radius. setContext must be called first,
 * because resources are read from it throughout.
 */
package ua.com.telbetia.boosik.utils.routing;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.CourierRouteAdapter;
import ua.com.telbetia.boosik.ui.map.CourierMarkerManager;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

public class CourierRoutesHelper {

    private Context context;

    private GoogleMap gMap;

    /**
     * Route item coordinates in the same order as places; success builds the camera bounds from
     * them, so routeTravel must run before success.
     */
    private List<LatLng> waypoints;

    private List<CourierRouteAdapter.RouteItem> places;

    private List<Route> routes;

    /**
     * Thin route lines from the last success call; they are removed and rebuilt on each call.
     */
    private List<Polyline> polylines;

    /**
     * Wide band polylines drawn by redrawBounds beneath the route lines (zIndex 10 versus 70).
     */
    private List<Polyline> polylinesBounds;

    /**
     * Intercity circle around the first point of the first route; circleFinish is the same around
     * its last point.
     */
    private Circle circleStart;

    private Circle circleFinish;

    private CourierMarkerManager.PointsBehaviour pointsBehaviour;

    private RoutingListener routingDelegate;

    /**
     * Circle radius in meters; the band's pixel width is derived from twice this value.
     */
    private int radiusMeters = 4000;

    private RouteTypes routeType = RouteTypes.local;

    public CourierRoutesHelper(GoogleMap googleMap) {
        gMap = googleMap;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPointsBehaviour(CourierMarkerManager.PointsBehaviour pointsBehaviour) {
        this.pointsBehaviour = pointsBehaviour;
    }

    public void setRoutingDelegate(RoutingListener routingDelegate) {
        this.routingDelegate = routingDelegate;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * With fewer than two places no request is made and the map is left as it is. Example: three
     * places give three waypoints in their list order.
     */
    public void routeTravel(List<CourierRouteAdapter.RouteItem> places, RouteTypes routeType, int radiusMeters) {
        this.routeType = routeType;
        this.radiusMeters = radiusMeters;
        this.places = places;
        waypoints = new ArrayList<>();
        for (int i = 0 ; i <  this.places.size() ; i++) {
            waypoints.add(new LatLng(this.places.get(i).getGeoInfo().getLat(), this.places.get(i).getGeoInfo().getLng()));
        }
        if (waypoints.size() >= 2) {
            Routing routing = new Routing.Builder()
                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                    .waypoints(waypoints)
                    .withListener(routingDelegate)
                    .key(context.getString(R.string.google_android_map_api_key))
                    .build();
            // Results are delivered to routingDelegate, which was given to withListener, not
            // returned here.
            routing.execute();
        }
    }

    /**
     * Resets the stored lists only; shapes already on the map are not removed.
     */
    public void clearRoutes() {
        routes = new ArrayList<>();
        polylinesBounds = new ArrayList<>();
    }

    /**
     * Requires a non-empty routes list whose first route has points, since index 0 is read without
     * a check; it also uses waypoints and places stored by routeTravel.
     */
    public void success(ArrayList<Route> routes) {
        this.routes = routes;
        if (polylines != null && polylines.size() > 0) {
            for (Polyline poly : polylines) {
                poly.remove();
            }
        }
        polylines = new ArrayList<>();
        polylinesBounds = new ArrayList<>();
        // clear removes every shape and marker on the map, including earlier circles and bands, so
        // all of them are redrawn below.
        gMap.clear();
        for (int i = 0 ; i < routes.size() ; i++) {
            PolylineOptions polyOptions = new PolylineOptions();
            // Each later route is 3 pixels wider than the one before: 10, 13 and 16 for three
            // routes.
            polyOptions.width(10 + i * 3);
            polyOptions.zIndex(70f);
            polyOptions.color(ContextCompat.getColor(context, R.color.routeColor));
            polyOptions.addAll(routes.get(i).getPoints());
            Polyline polyline = gMap.addPolyline(polyOptions);
            polylines.add(polyline);
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < waypoints.size(); i++) {
            builder.include(waypoints.get(i));
        }
        if (circleStart != null) {
            circleStart.remove();
            circleStart = null;
        }
        if (routeType.equals(RouteTypes.intercity)) {
            circleStart = gMap.addCircle(new CircleOptions().center(routes.get(0).getPoints().get(0)).radius(radiusMeters).zIndex(5f)
                    .strokeColor(ContextCompat.getColor(context, R.color.courierRouteColor))
                    .fillColor(ContextCompat.getColor(context, R.color.courierRouteColor)));
        }
        // Offsetting the start by radius times sqrt(2) at headings 225 and 45 reaches the corners
        // of a square around the circle, so the bounds enclose it even for local routes. Example:
        // a radius of 4000 gives about 5657 m, which is 4000 m south and 4000 m west.
        LatLng southwest = SphericalUtil.computeOffset(routes.get(0).getPoints().get(0), radiusMeters * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(routes.get(0).getPoints().get(0), radiusMeters * Math.sqrt(2.0), 45);
        builder.include(southwest);
        builder.include(northeast);
        if (circleFinish != null) {
            circleFinish.remove();
            circleFinish = null;
        }
        if (routeType.equals(RouteTypes.intercity)) {
            circleFinish = gMap.addCircle(new CircleOptions().center(routes.get(0).getPoints().get(routes.get(0).getPoints().size() - 1)).radius(radiusMeters).zIndex(5f)
                    .strokeColor(ContextCompat.getColor(context, R.color.courierRouteColor))
                    .fillColor(ContextCompat.getColor(context, R.color.courierRouteColor)));
            LatLng finishSouthwest = SphericalUtil.computeOffset(routes.get(0).getPoints().get(routes.get(0).getPoints().size() - 1), radiusMeters * Math.sqrt(2.0), 225);
            LatLng finishNortheast = SphericalUtil.computeOffset(routes.get(0).getPoints().get(routes.get(0).getPoints().size() - 1), radiusMeters * Math.sqrt(2.0), 45);
            builder.include(finishSouthwest);
            builder.include(finishNortheast);
        }

        // Markers are added after gMap.clear so that the clear does not remove them.
        CourierMarkerManager courierMarkerManager = new CourierMarkerManager(gMap);
        courierMarkerManager.setContext(context);
        courierMarkerManager.setPointsBehaviour(pointsBehaviour);
        courierMarkerManager.createRouteMarkers(places);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // The bounds are fitted into an area of full screen width and half screen height with a
        // margin of a tenth of the width; a 1080 px wide screen gets 108 px padding.
        int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.5);
        int padding = (int) (width * 0.1);
        // A 1 ms animation moves the camera almost at once. The band is drawn in both onFinish and
        // onCancel because its pixel width depends on the final zoom that getBoundPixels reads.
        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding), 1, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (routeType.equals(RouteTypes.intercity)) {
                    redrawBounds(CourierRoutesHelper.this.routes, getBoundPixels(radiusMeters * 2));
                }
            }

            @Override
            public void onCancel() {
                if (routeType.equals(RouteTypes.intercity)) {
                    redrawBounds(CourierRoutesHelper.this.routes, getBoundPixels(radiusMeters * 2));
                }
            }
        });
    }

    /**
     * Great-circle distance between two coordinates by the haversine formula, in meters.
     */
    private double haversine(double lat1, double lon1, double lat2, double lon2) {
        final int RADIUS = 6372795;

        //перевод в радианы
        lat1 = lat1 * Math.PI / 180;
        lat2 = lat2 * Math.PI / 180;
        lon1 = lon1 * Math.PI / 180;
        lon2 = lon2 * Math.PI / 180;

        //вычисление дельт
        double dLat = lat2 - lat1;
        double dLon = lon2 - lon1;

        //вычисления сфера
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.pow(Math.sin(dLon / 2), 2) *
                Math.cos(lat1) *
                Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));

        //return круга в метры
        return RADIUS * c;
    }

    /**
     * Converts a ground distance to screen pixels at the current zoom by dividing the screen width
     * by the visible region's width along its northern edge. Example: 1080 px across 10000 m gives
     * 0.108 px per meter, so 8000 m becomes 864 px.
     */
    private double getBoundPixels(int meters) {
        LatLng northeast = gMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng southwest = gMap.getProjection().getVisibleRegion().latLngBounds.southwest;

        LatLng northwest = new LatLng(northeast.latitude, southwest.longitude);
        double visibleWidthMeters = haversine(northeast.latitude, northeast.longitude, northwest.latitude, northwest.longitude);
        double pixelsPerMeter = context.getResources().getDisplayMetrics().widthPixels / visibleWidthMeters;

        return pixelsPerMeter * meters;
    }

    /**
     * Stores the new radius and redraws the band, and redraws each circle only if it already
     * exists; local routes have no circles, so for them only the band changes.
     */
    public void redrawRouteBounds(int radiusMeters) {
        this.radiusMeters = radiusMeters;
        // redrawBounds does nothing when routes is null or empty.
        redrawBounds(routes, getBoundPixels(radiusMeters * 2));
        if (circleStart != null) {
            circleStart.remove();
            if (routes != null && routes.size() > 0) {
                circleStart = gMap.addCircle(new CircleOptions().center(routes.get(0).getPoints().get(0)).radius(radiusMeters).zIndex(5f)
                        .strokeColor(ContextCompat.getColor(context, R.color.courierRouteColor))
                        .fillColor(ContextCompat.getColor(context, R.color.courierRouteColor)));
            }
        }
        if (circleFinish != null) {
            circleFinish.remove();
            if (routes != null && routes.size() > 0) {
                circleFinish = gMap.addCircle(new CircleOptions().center(routes.get(0).getPoints().get(routes.get(0).getPoints().size() - 1)).radius(radiusMeters).zIndex(5f)
                        .strokeColor(ContextCompat.getColor(context, R.color.courierRouteColor))
                        .fillColor(ContextCompat.getColor(context, R.color.courierRouteColor)));
            }
        }
    }

    /**
     * Small red 40 m circle at zIndex 100, above the routes and bands.
     */
    private void drawMarkerCircle(LatLng location) {
        gMap.addCircle(new CircleOptions().center(location).radius(40).zIndex(100f)
                .strokeColor(Color.RED)
                .fillColor(Color.RED));
    }

    /**
     * Replaces the previous band polylines with one per route. diam is a width in pixels, and a
     * value of zero or less keeps the default width. Nothing is removed or drawn when routes is
     * null or empty.
     */
    private void redrawBounds(List<Route> routes, double diam) {
        List<Polyline> polylinesBounds = new ArrayList<>();
        if (routes != null && routes.size() > 0) {
            if (this.polylinesBounds != null && this.polylinesBounds.size() > 0) {
                for (Polyline poly : this.polylinesBounds) {
                    poly.remove();
                }
            }
            for (int i = 0 ; i < routes.size() ; i++) {
                PolylineOptions polyOptions = new PolylineOptions();
                if (diam > 0) {
                    polyOptions.width((float) diam);
                }
                polyOptions.zIndex(10f);
                polyOptions.color(ContextCompat.getColor(context, R.color.courierRouteColor));
                polyOptions.addAll(routes.get(i).getPoints());
                Polyline polyline = gMap.addPolyline(polyOptions);
                polylinesBounds.add(polyline);
            }
            this.polylinesBounds = polylinesBounds;
        }
    }

    /**
     * Removes the circles and band lines from the map but keeps the field references.
     */
    private void cleanBounds() {
        if (circleFinish != null) {
            circleFinish.remove();
        }
        if (circleStart != null) {
            circleStart.remove();
        }
        if (polylinesBounds != null && polylinesBounds.size() > 0) {
            for (Polyline poly : polylinesBounds) {
                poly.remove();
            }
        }
    }

    /**
     * A single callback with no arguments.
     */
    public interface LocalitiesSaver {
        void onLocalitiesCounted();
    }
}
