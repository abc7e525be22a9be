/*
 * Callback that receives an order id when a trip is finishing.
 */
package ua.com.telbetia.boosik.utils.routing;

public interface TripListener {
    void onTripFinishing(int orderId);
}
