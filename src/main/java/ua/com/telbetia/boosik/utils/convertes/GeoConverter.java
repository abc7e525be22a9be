/*
 * Converts an Android Location into a maps LatLng by copying its latitude and longitude.
 */
package ua.com.telbetia.boosik.utils.convertes;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoConverter {

    public static LatLng LocationLatLng(Location l) {
        return new LatLng(l.getLatitude(), l.getLongitude());
    }
}
