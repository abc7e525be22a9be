/*
 * Tracks the device location through the Google Play Services fused provider and, for couriers,
 * reports a position to the courier API on a schedule. onStartCommand loads BoosikSP, calls
 * startTracking to connect a GoogleApiClient, then schedules the upload task if the stored user is
 * a courier and GPS is on. Once connected, onConnected requests fixes and onLocationChanged saves
 * each one to BoosikSP as the last camera position and broadcasts it. The upload task reads that
 * saved position, so BoosikSP is the shared state between the two paths. When GPS is off, it sends
 * the first place of the app's current schedule instead.
 */
package ua.com.telbetia.boosik.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CalendarPojoUnix;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.convertes.GeoConverter;
import ua.com.telbetia.boosik.utils.enums.UserRole;

/**
 * The service itself is passed to the client as its connection callback, its failure listener and
 * its location listener.
 */
public class CourierLocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "CourierLocationService";

    /**
     * Each key is the class simple name plus a suffix, for example
     * "CourierLocationServiceLAT_KEY". Receivers read latitude and longitude as doubles and
     * accuracy as a float.
     */
    public static final String LAT_KEY = CourierLocationService.class.getSimpleName() + "LAT_KEY";
    public static final String LNG_KEY = CourierLocationService.class.getSimpleName() + "LNG_KEY";
    public static final String ACCURACY_KEY = CourierLocationService.class.getSimpleName() + "ACCURACY_KEY";

    /**
     * Assigned in onStartCommand and null before then, which is why onLocationChanged checks it.
     */
    private BoosikSP boosikSP;
    private RESTClient restClient;
    /**
     * Replaced on each courier start, and the previous executor is shut down first so upload
     * schedules do not pile up.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    private GoogleApiClient googleApiClient;
    private Location currentLocation;

    /**
     * Only the REST client is fetched here, because BoosikSP needs the application context and is
     * obtained in onStartCommand.
     */
    public CourierLocationService() {
        this.restClient = RESTClient.getInstance();
        currentLocation = new Location("");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boosikSP = BoosikSP.getInstance(getApplicationContext());

        // A NullPointerException from getUserData is treated as "no stored user": tracking still
        // starts, but no upload is scheduled.
        User user = null;
        try {
            user = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e(CourierLocationService.class.getSimpleName() + " null user from shp");
        }
        // Tracking runs for every role; only the server upload below depends on the courier role.
        startTracking();
        if (scheduleTaskExecutor != null) scheduleTaskExecutor.shutdownNow();
        // GPS is checked once here to decide whether to schedule at all. After that, each run
        // checks it again and uses the schedule fallback when it is off.
        if (user != null
                && user.getUserRole() != null
                && user.getUserRole().equals(UserRole.courier)
                && isGPSenabled()) {
            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
            setupCourierLocationExecutor();
        }
        // The system will not recreate the service after killing it, so tracking resumes only on
        // the next explicit start.
        return START_NOT_STICKY;

    }

    /**
     * Only the GPS provider counts, so network-only location reads as disabled. A null manager
     * also yields false.
     */
    private boolean isGPSenabled() {
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * If Play Services is unavailable, no client is built and no fixes arrive, so uploads keep
     * sending whatever position BoosikSP already held.
     */
    private void startTracking() {
        int resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            // Disconnects the client from an earlier start so only the new client delivers
            // updates.
            if (googleApiClient != null) googleApiClient.disconnect();
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // A freshly built client is idle, so connect() is called, and the outcome arrives in
            // onConnected or onConnectionFailed.
            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting())
                googleApiClient.connect();
        } else {
            Logger.e(CourierLocationService.class.getSimpleName() + " startTracking " +
                    "unable to connect to google play services.");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting ends the fused updates registered in onConnected, and shutting down the
        // executor cancels the periodic upload.
        stopLocationUpdates();
        if (scheduleTaskExecutor != null) scheduleTaskExecutor.shutdownNow();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && boosikSP != null) {
            // The upload task reads this saved value back, so the server receives the newest fix
            // available when the task runs.
            boosikSP.putLastCameraPos(GeoConverter.LocationLatLng(location));
            this.currentLocation = location;
            Intent locationIntent = new Intent(BoosikConstants.LOCATION_BROADCAST_ACTION);
            locationIntent.putExtra(LAT_KEY, location.getLatitude());
            locationIntent.putExtra(LNG_KEY, location.getLongitude());
            locationIntent.putExtra(ACCURACY_KEY, location.getAccuracy());

            sendBroadcast(locationIntent);
        }
    }

    /**
     * Reads the user again because the token is required. It is captured in finalUser, so every
     * run sends the token current at scheduling time.
     */
    private void setupCourierLocationExecutor() {
        User user = null;
        try {
            user = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e(CourierLocationService.class.getSimpleName() + " null user from shp");
        }
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            final User finalUser = user;
            // Runs immediately (initial delay 0) and then every 10 minutes. By the
            // ScheduledExecutorService contract, an exception thrown from run suppresses all later
            // runs.
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                    if (isGPSenabled()) {
                        LatLng lastPos = boosikSP.getLastCameraPos();
                        // enqueue sends the request asynchronously, so run returns at once and the
                        // response never affects the schedule.
                        restClient.getCourierService().addCourierLocation(finalUser.getToken(), "en", lastPos.latitude, lastPos.longitude).enqueue(new Callback<StatusResult>() {
                            @Override
                            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                                if (response.body() != null &&
                                        !TextUtils.isEmpty(response.body().getStatus())) {
                                    if (response.body().getStatus().equals(String.valueOf(false))) {

                                    }
                                }
                            }

                            // Failed requests are not retried; the next attempt is the next
                            // 10-minute run.
                            @Override
                            public void onFailure(Call<StatusResult> call, Throwable t) {

                            }
                        });
                    } else {
                        // without GPS, report the first point of the route the schedule screens keep
                        CalendarPojoUnix schedule = ((BoosikApp) getApplicationContext()).getCalendarObservable().getSchedule();
                        // Nothing is sent in this run unless the schedule has at least one place.
                        if (schedule != null
                                && schedule.getPlaces() != null
                                && schedule.getPlaces().size() > 0) {
                            // Coordinates are stored as strings and parsed here, for example
                            // "50.45" becomes 50.45.
                            LatLng currLatLng = new LatLng(
                                    Double.parseDouble(schedule.getPlaces().get(0).getLocation().getLat()),
                                    Double.parseDouble(schedule.getPlaces().get(0).getLocation().getLng())
                            );
                            restClient.getCourierService()
                                    .addCourierLocation(finalUser.getToken(), "en",
                                            currLatLng.latitude,
                                            currLatLng.longitude).enqueue(new Callback<StatusResult>() {
                                @Override
                                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                                    if (response.body() != null &&
                                            !TextUtils.isEmpty(response.body().getStatus())) {
                                        if (response.body().getStatus().equals(String.valueOf(false))) {

                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<StatusResult> call, Throwable t) {

                                }
                            });
                        }
                    }
                }
            }, 0, 10, TimeUnit.MINUTES);
        } else {
            Logger.e(CourierLocationService.class.getSimpleName() + "sendLocationToServer  null user ");
        }

    }

    private void stopLocationUpdates() {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Interval and fastest interval are both 1000 * 60 * 5 = 300000 ms. With uploads every 10
        // minutes, about two fixes arrive between sends.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(1000 * 60 * 5); // 5 minutes
        mLocationRequest.setFastestInterval(1000 * 60 * 5);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // requestLocationUpdates throws SecurityException when location permission is missing.
        // Catching it keeps the service alive, just without fixes.
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
                Logger.e(CourierLocationService.class.getSimpleName() + " googleApiClient != null && is connected ");
            } else {
                Logger.e(CourierLocationService.class.getSimpleName() + " googleApiClient null or not connected ");
            }
        } catch (SecurityException e) {
            Logger.e(CourierLocationService.class.getSimpleName() + " onConnected FusedLocationApi SecurityException");
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are only logged and no retry is made, so no fixes arrive until the next start
        // command rebuilds the client.
        Logger.e(CourierLocationService.class.getSimpleName() + "onConnectionFailed " + connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.e(CourierLocationService.class.getSimpleName() + "GoogleApiClient connection has been suspend");
    }
}
