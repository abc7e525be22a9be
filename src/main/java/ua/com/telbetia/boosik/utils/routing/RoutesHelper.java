/*
 * Requests a driving route through the directions library for an order's points and draws the
 * outcome on a Google map. Callers set the context, points behaviour, routing listener and
 * route-info getter through the setters before routing, since route reads the context and listener
 * and success reads the context. The routeTravel overloads turn either the order's from/to or a
 * supplied place list into the shared waypoints and places fields and start a Routing request
 * whose listener is the delegate. success takes a route list, redraws the lines, reports each
 * distance, rebuilds the markers and moves the camera over the waypoints; it acts only when
 * currentRouteType is TRAVEL.
 */
package ua.com.telbetia.boosik.utils.routing;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.RouteInfo;
import ua.com.telbetia.boosik.ui.behaviour.OrderPointsBehaviour;
import ua.com.telbetia.boosik.ui.map.MarkerManager;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;

public class RoutesHelper {
    /**
     * Starts as TO_TAXI, which success does not handle, so before any routeTravel call success
     * draws nothing and the empty bounds build throws, which is caught and logged.
     */
    private RouteType currentRouteType = RouteType.TO_TAXI;

    private GoogleMap gMap;
    private List<Polyline> polylines;
    private LatLng[] points;
    private Context context;
    private RouteInfoGetter routeInfoGetter;

    private OrderModel orderModel;
    /**
     * Set by route and passed to the marker manager in success, so it must describe the same
     * points as waypoints.
     */
    private List<OrderPoint> places;
    /**
     * Filled by route and read by success to compute the camera bounds.
     */
    private List<LatLng> waypoints;

    private OrderPointsBehaviour pointsBehaviour;

    private RoutingListener routingDelegate;

    public RoutesHelper(GoogleMap gMap) {
        this.gMap = gMap;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPointsBehaviour(OrderPointsBehaviour pointsBehaviour) {
        this.pointsBehaviour = pointsBehaviour;
    }

    public void setRoutingDelegate(RoutingListener routingDelegate) {
        this.routingDelegate = routingDelegate;
    }

    public void setRouteInfoGetter(RouteInfoGetter routeInfoGetter) {
        this.routeInfoGetter = routeInfoGetter;
    }

    /*-----------------------------------route-----------------------------------*/

    public void routeTravel(OrderModel orderModel) {
        // Kept so the no-argument overload can reroute the same order; that overload needs this
        // one to have run first.
        this.orderModel = orderModel;
        route(RouteType.TRAVEL);
        // Set after route only starts the request, so success, which reads it, sees TRAVEL.
        currentRouteType = RouteType.TRAVEL;
    }

    public void routeTravel() {
        route(RouteType.TRAVEL);
        currentRouteType = RouteType.TRAVEL;
    }

    public void routeTravel(List<OrderPoint> places) {
        route(RouteType.TRAVEL, places);
        currentRouteType = RouteType.TRAVEL;
    }

    /**
     * Unlike the order-based overload, every place here must have geo info, since none are
     * skipped.
     */
    private void route(RouteType type, List<OrderPoint> places) {
        this.places = places;

        switch (type) {
            case TRAVEL:
                waypoints = new ArrayList<>();
                for (int i = 0; i < this.places.size(); i++) {
                    waypoints.add(new LatLng(this.places.get(i).getGeoInfo().getLat(), this.places.get(i).getGeoInfo().getLng()));
                }
                break;
        }

        // At least an origin and a destination are needed; an order with only a From point gives
        // one waypoint, so no request is sent and the previously drawn lines stay on the map.
        if (waypoints.size() >= 2) {
            Routing routing = new Routing.Builder()
                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                    .waypoints(waypoints)
                    .withListener(routingDelegate)
                    .key(context.getString(R.string.google_android_map_api_key))
                    .build();
            routing.execute();
        }
    }

    /**
     * Builds places as From then To, skipping either end that is null and any point without geo
     * info.
     */
    private void route(RouteType type) {
        places = new ArrayList<>();
        if (orderModel.getFrom() != null) {
            OrderPoint pointFrom = new OrderPoint(orderModel.getFrom(), OrderPointTypes.FROM);
            places.add(pointFrom);
        }
        if (orderModel.getTo() != null) {
            OrderPoint pointTo = new OrderPoint(orderModel.getTo(), OrderPointTypes.TO);
            places.add(pointTo);
        }

        switch (type) {
            case TRAVEL:
                waypoints = new ArrayList<>();
                for (int i = 0; i < this.places.size(); i++) {
                    if (places.get(i).getGeoInfo() != null) {
                        waypoints.add(new LatLng(places.get(i).getGeoInfo().getLat(), places.get(i).getGeoInfo().getLng()));
                    }
                }
                break;
        }

        if (waypoints.size() >= 2) {
            Routing routing = new Routing.Builder()
                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                    .waypoints(waypoints)
                    .withListener(routingDelegate)
                    .key(context.getString(R.string.google_android_map_api_key))
                    .build();
            routing.execute();
        }
    }

    public void success(ArrayList<Route> route, int shortestRouteIndex) {
        RouteInfo routeInfo = new RouteInfo(0);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        switch (currentRouteType) {
            case TRAVEL:
                // Removes the previous route lines before drawing the new ones.
                if (polylines != null && polylines.size() > 0) {
                    for (Polyline poly : polylines) {
                        poly.remove();
                    }
                }

                polylines = new ArrayList<>();
                // Clearing the map also removes markers, which is why the marker manager recreates
                // them below.
                gMap.clear();
                // add route(s) to the map.
                for (int i = 0; i < route.size(); i++) {
                    PolylineOptions polyOptions = new PolylineOptions();
                    // Each alternative gets a wider line: route 0 is 5 px, route 1 is 8 px, route
                    // 2 is 11 px.
                    polyOptions.width(5 + i * 3);
                    polyOptions.color(ContextCompat.getColor(context, R.color.routeColor));
                    polyOptions.addAll(route.get(i).getPoints());
                    Polyline polyline = gMap.addPolyline(polyOptions);
                    polylines.add(polyline);

                    // The getter is called once per drawn route with its distance value, so with
                    // alternatives it receives several calls in list order.
                    RouteInfo info = new RouteInfo(route.get(i).getDistanceValue());
                    if (routeInfoGetter != null) {
                        routeInfoGetter.getRouteInfo(info);
                    }
                }

                // Bounds come from the requested waypoints, not from the route geometry.
                builder = new LatLngBounds.Builder();
                for (int i = 0; i < waypoints.size(); i++) {
                    builder.include(waypoints.get(i));
                }
                MarkerManager manager = new MarkerManager(gMap);
                manager.setContext(context);
                manager.setPointsBehaviour(pointsBehaviour);
                manager.createRouteMarkers(places, orderModel);

                break;
        }

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // On a 1080 by 1920 screen padding is 108 px and paddingVertical is 576 px.
        final int padding = (int) (screenWidth * 0.1); // offset from edges of the map 10% of screen
        final int paddingVertical = (int) (screenHeight * 0.3);
        try {
            final LatLngBounds bounds = builder.build();
            // The four-argument overload reads its values as width, height and padding, so the
            // bounds are fitted into a screenWidth by paddingVertical area with 10% padding; the
            // animation lasts 1 ms.
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, paddingVertical, padding),
                    1, null);
        } catch (Exception e) {
            // LatLngBounds.Builder.build throws when nothing was included, for example when the
            // route type is not TRAVEL; the error is recorded and the camera is left as it is.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Converts the polyline's pixel width to metres at the camera target: tilt is flattened to 0
     * so the screen-to-map projection is not skewed, the target is projected to screen, shifted
     * right by the width, projected back, and the great-circle distance between the two map points
     * is returned.
     */
    public double getWidthInMeters(final Polyline polyline, final GoogleMap googleMap) {
        double widthMeters;
        float currentTilt = googleMap.getCameraPosition().tilt;
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        if (currentTilt != 0.0f) {
            CameraPosition cameraPosition1 = new CameraPosition.Builder().target(cameraPosition.target).
                    zoom(cameraPosition.zoom).bearing(cameraPosition.bearing).tilt(0.0f).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));
        }
        Point screenPosition = googleMap.getProjection().toScreenLocation(googleMap.getCameraPosition().target);
        LatLng latLng1 = googleMap.getProjection().fromScreenLocation(screenPosition);
        screenPosition.offset((int) polyline.getWidth(), 0);
        LatLng latLng2 = googleMap.getProjection().fromScreenLocation(screenPosition);
        // Restores the original camera, including the tilt removed above, before the distance is
        // computed.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        widthMeters = SphericalUtil.computeDistanceBetween(latLng1, latLng2);

        return widthMeters;
    }

    /**
     * Only TRAVEL is handled by the switches in this class.
     */
    private enum RouteType {
        TRAVEL,
        TO_TAXI,
        TO_FINISH
    }

    /***------------------------------------RouteInfoGetter------------------------------------***/

    public interface RouteInfoGetter {
        void getRouteInfo(RouteInfo routeInfo);
    }
}
