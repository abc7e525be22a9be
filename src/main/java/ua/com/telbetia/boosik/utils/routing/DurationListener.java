/*
 * Receives a single int value through onGetDurationValue.
 */
package ua.com.telbetia.boosik.utils.routing;

public interface DurationListener {

    void onGetDurationValue(int value);
}
