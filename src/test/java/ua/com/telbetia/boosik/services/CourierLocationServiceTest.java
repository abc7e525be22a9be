/*
 * Checks the location path on the map screen and in CourierLocationService. With nothing granted,
 * the map's location button requests the permissions listed in
 * NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST; once they are granted and GPS is off, it
 * shows a warning toast. The service, started by intent, stores each fix it is given as the last
 * camera position and broadcasts it. When started again, it sends a signed-in courier's position
 * to the server, which the test finds in a log file.
 */
package ua.com.telbetia.boosik.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.ui.imagepicker.NavigatorImage;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;

@RunWith(RobolectricTestRunner.class)
public class CourierLocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void gps(Context context, boolean on) {
        // The shadow LocationManager reports the GPS provider as enabled or disabled without any
        // device.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void mapLocationButtonAsksForThePermissionThenWarnsWhenLocationIsOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.location_fab).performClick();
        // With nothing granted, the first click must request exactly this permission array.
        assertArrayEquals(NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permissions granted but GPS off, the second click warns instead of locating.
        gps(main, false);
        main.findViewById(R.id.location_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.location_off_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachFixIsSavedAndBroadcastAndACouriersPositionReachesTheServer() throws Exception {
        User courier = StandIn.signUpCourier("Denys", "Kravets");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps(app, true);
        // The map screens start it with this intent once the location permission is granted.
        ServiceController<CourierLocationService> service =
                Robolectric.buildService(CourierLocationService.class, new Intent(app, CourierLocationService.class)).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.4627);
        fix.setLongitude(30.5205);
        fix.setAccuracy(12f);
        service.get().onLocationChanged(fix); // as the fused location provider delivers it

        LatLng saved = BoosikSP.getInstance(app).getLastCameraPos();
        // Coordinates are doubles, so they are compared with a 1e-9 tolerance.
        assertEquals(50.4627, saved.latitude, 1e-9);
        // The newest recorded broadcast must be the service's location broadcast, carrying the
        // fix's longitude under LNG_KEY.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(BoosikConstants.LOCATION_BROADCAST_ACTION, broadcast.getAction());
        assertEquals(30.5205, broadcast.getDoubleExtra(CourierLocationService.LNG_KEY, 0), 1e-9);

        service.startCommand(0, 2); // the next map screen starts it again: the position goes out at once
        String line = "courier " + courier.getUserId() + " at 50.4627,30.5205";
        // The log file is read again on each poll until it holds the exact line, for example
        // "courier 5 at 50.4627,30.5205" for user id 5; a read error fails the test.
        StandIn.await(() -> {
            try {
                return Files.readAllLines(Path.of("target/stand-in/server.log")).contains(line);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
