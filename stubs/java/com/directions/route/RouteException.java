// Stand-in for com.directions.route (not served by the registry): why no route was found.
package com.directions.route;

/**
 * Reason a routing request failed.
 */
public class RouteException extends Exception {
    RouteException(String message) {
        super(message);
    }
}
