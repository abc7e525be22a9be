/*
 * Holds the last Location together with its LatLng conversion, computed once by GeoConverter when
 * set so both getters describe the same position. Observers are notified only after both fields
 * are updated.
 */
package ua.com.telbetia.boosik.utils.routing.observe;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Observable;

import ua.com.telbetia.boosik.utils.convertes.GeoConverter;

public class LocationObservable extends Observable {
    private Location location;
    private LatLng latLng;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
        latLng = GeoConverter.LocationLatLng(location);
        setChanged();
        notifyObservers();
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
