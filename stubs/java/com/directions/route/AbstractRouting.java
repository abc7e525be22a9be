// Stand-in for com.directions.route (not served by the registry): runs a routing request.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Computes routes on a background thread and reports to the listener on the main thread:
 * onRoutingStart at once, then onRoutingSuccess with the shortest route's index, or
 * onRoutingFailure.
 */
public abstract class AbstractRouting {
    public enum TravelMode { BIKING, DRIVING, WALKING, TRANSIT }

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Routing");
        thread.setDaemon(true);
        return thread;
    });

    private final RoutingListener listener;

    AbstractRouting(RoutingListener listener) {
        this.listener = listener;
    }

    abstract ArrayList<Route> findRoutes() throws RouteException;

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) {
            listener.onRoutingStart();
        }
        EXECUTOR.execute(() -> {
            ArrayList<Route> routes = null;
            RouteException error = null;
            try {
                routes = findRoutes();
            } catch (RouteException e) {
                error = e;
            }
            final ArrayList<Route> result = routes;
            final RouteException failure = error;
            main.post(() -> {
                if (listener == null) {
                    return;
                } else if (failure != null) {
                    listener.onRoutingFailure(failure);
                    return;
                }
                int shortest = 0;
                for (int i = 1; i < result.size(); i++) {
                    if (result.get(i).getDistanceValue() < result.get(shortest).getDistanceValue()) {
                        shortest = i;
                    }
                }
                listener.onRoutingSuccess(result, shortest);
            });
        });
    }
}
