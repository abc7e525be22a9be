package ua.com.telbetia.boosik.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's fused location: Play services are absent under Robolectric, so the fused provider's last
 * location is the device's (Robolectric's LocationManager) last GPS fix, null when there is none.
 */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class DeviceLocation {
    /** How many more fixes the device gives before its location goes off; -1: it stays on. */
    private static int fixesLeft = -1;

    @Implementation
    protected Task<Location> getLastLocation() {
        if (fixesLeft == 0) {
            return Tasks.forResult(null);
        }
        if (fixesLeft > 0) {
            fixesLeft--;
        }
        return Tasks.forResult(manager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /** Gives the device a GPS fix at the point. */
    public static void fixAt(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager()).simulateLocation(location);
    }

    /** The device's location goes off after the given number of fixes (-1: it stays on). */
    public static void offAfter(int fixes) {
        fixesLeft = fixes;
    }

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
