// Stand-in for com.directions.route (not served by the registry): routing callbacks.
package com.directions.route;

import java.util.ArrayList;

/**
 * Routing events, all on the main thread.
 */
public interface RoutingListener {
    void onRoutingFailure(RouteException e);

    void onRoutingStart();

    void onRoutingSuccess(ArrayList<Route> routes, int shortestRouteIndex);

    void onRoutingCancelled();
}
