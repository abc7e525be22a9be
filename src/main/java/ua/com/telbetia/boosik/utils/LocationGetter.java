/*
 * Connects an Activity to Google Play services location. It builds a GoogleApiClient and checks
 * whether high-accuracy location settings are met. It then reads the last known location, requests
 * fused updates, and publishes every location it gets to the application's location observable.
 * The owning Activity must call init before connect, resume, pause or stop, since those use the
 * client that init builds. It should also forward its saved-state and permission-result callbacks
 * to saveInstanceState and requestPermissionResult. On Android M and later, a missing
 * fine-location permission is requested through PermissionChecker, and updates then start from
 * onPermissionsAccepted.
 */
package ua.com.telbetia.boosik.utils;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.permissions.PermissionChecker;
import ua.com.telbetia.boosik.utils.permissions.PermissionsListener;

public class LocationGetter implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener,
    PermissionsListener
{
  private LocationRequest mLocationRequest;
  private GoogleApiClient mGoogleApiClient;
  /**
   * Boxed flag set to true by init and possibly overwritten from a restored bundle; resume and
   * onConnected unbox it, so init must run before either of them.
   */
  private Boolean mRequestingLocationUpdates;
  private PermissionChecker permissionChecker;
  private BoosikApp app;
  private Activity ctx;

  /**
   * Null until a location arrives or is restored; startLocationUpdates and
   * recheckSettingsWhileNoLocation act only while it is still null.
   */
  public Location mCurrentLocation;
  /**
   * 5 * 60 * 1000 = 300000 ms, so updates are asked for every five minutes; the fastest interval
   * is half that, 150000 ms.
   */
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5 * 60 * 1000;
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
  private static final String TAG = "current-location";
  
  private final static String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
  private final static String LOCATION_KEY = "location-key";
  /**
   * Request code passed to startResolutionForResult; the settings dialog's outcome reaches the
   * Activity's onActivityResult under this code.
   */
  private final static int REQUEST_CHECK_SETTINGS = 1;

  public LocationGetter(Activity ctx) {
    this.ctx = ctx;
    this.app = (BoosikApp) ctx.getApplicationContext();
    permissionChecker = new PermissionChecker();
    permissionChecker.setCtx(this.ctx);
  }

  /**
   * Runs only with a non-null bundle: restores the flag and the location when their keys are
   * present, publishes a restored location at once, then repeats the settings check.
   */
  private void updateValuesFromBundle(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
        mRequestingLocationUpdates = savedInstanceState.getBoolean(
            REQUESTING_LOCATION_UPDATES_KEY);
      }

      if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
        mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
        app.getLocationObservable().setLocation(mCurrentLocation);
      }
      
      createLocationRequest();
    }
  }
  
  /**
   * Registers this object for connection success and failure and for the location API, then starts
   * a settings check with the new client.
   */
  private synchronized void buildGoogleApiClient( ) {
    mGoogleApiClient = new GoogleApiClient.Builder(ctx)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
    createLocationRequest();
  }

  /**
   * Each call replaces mLocationRequest with a fresh high-accuracy request and starts an
   * asynchronous settings check whose result arrives later in the callback below.
   */
  private void createLocationRequest( ) {
    mLocationRequest = new LocationRequest();
    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
    .addLocationRequest(mLocationRequest);
    
    PendingResult<LocationSettingsResult> result =
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
      
      @Override
      public void onResult(LocationSettingsResult res) {
        final Status status = res.getStatus();
        res.getLocationSettingsStates();
        // SUCCESS publishes the current location, which may still be null; RESOLUTION_REQUIRED
        // opens the system dialog for the Activity; any other status is ignored.
        switch (status.getStatusCode()) {
          case LocationSettingsStatusCodes.SUCCESS:
            // All location settings are satisfied.
            app.getLocationObservable().setLocation(mCurrentLocation);
            break;
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            // Location settings are not satisfied. But could be fixed
            // by showing the user
            // a dialog.
            try {
              // Show the dialog by calling
              // startResolutionForResult().
              status.startResolutionForResult(ctx, REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException e) {
              // Ignore the error.
            }
            break;
          default:
            break;
        }

      }
    });
  }
  
  /**
   * On M and later with the permission missing, this only asks for it, and updates then start from
   * onPermissionsAccepted; below M no runtime check is made. Does nothing once a location is
   * known.
   */
  private void startLocationUpdates( ) {
    if (mCurrentLocation == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (permissionChecker.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
          LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } else {
          permissionChecker.requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
      } else {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
      }

      recheckSettingsWhileNoLocation();
    }
  }
  
  public void recheckSettingsWhileNoLocation() {
    if (mCurrentLocation == null) {
      createLocationRequest();
    }
  }
  
  /**
   * Sets the flag before the bundle is read so a saved value can override it; the client must
   * exist before updateValuesFromBundle, whose settings check uses it.
   */
  public void init(Bundle savedInstanceState) {
    mRequestingLocationUpdates = true;
    buildGoogleApiClient();
    updateValuesFromBundle(savedInstanceState);
  }

  /**
   * Connecting is asynchronous; onConnected or onConnectionFailed is called later.
   */
  public void connect() {
    mGoogleApiClient.connect();
  }

  public void resume( ) {
    if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
      startLocationUpdates();
    }
  }

  public void pause( ) {
    if (mGoogleApiClient.isConnected()) {
      stopLocationUpdates();
    }
  }

  public void stop( ) {
    mGoogleApiClient.disconnect();
  }

  private void stopLocationUpdates( ) {
    LocationServices.FusedLocationApi.removeLocationUpdates(
        mGoogleApiClient, this);
  }

  @Override
  public void onConnected(Bundle bundle) {
    /**
     * If no location is known yet, FusedLocationApi.getLastLocation() is used to get it,
     * asking for the location permission first where needed.
     **/
    if (mCurrentLocation == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (permissionChecker.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
          // getLastLocation can return null when no fix is cached; null is then published and the
          // settings check below runs again.
          mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
          app.getLocationObservable().setLocation(mCurrentLocation);
        } else {
          permissionChecker.requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
      } else {
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        app.getLocationObservable().setLocation(mCurrentLocation);
      }

      recheckSettingsWhileNoLocation();
    }

    // startLocationUpdates itself does nothing if the step above already found a location.
    if (mRequestingLocationUpdates) {
      startLocationUpdates();
    }
  }

  /**
   * Reconnects straight away; onConnected runs again once the link is back.
   */
  @Override
  public void onConnectionSuspended(int cause) {
    mGoogleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.i(
        TAG,
        "Connection failed: ConnectionResult.getErrorCode() = "
            + connectionResult.getErrorCode());
  }

  /**
   * if the location of a device changes when we start location updates the
   * onLocationChanged fires
   **/
  @Override
  public void onLocationChanged(Location location) {
    // Every update stores the location, reruns the settings check with a fresh request, and
    // publishes the new location.
    mCurrentLocation = location;
    createLocationRequest();
    app.getLocationObservable().setLocation(mCurrentLocation);
  }

  public void saveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY,
        mRequestingLocationUpdates);
    // The location may be null here; updateValuesFromBundle then restores and publishes null.
    savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
  }

  public void requestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    // PermissionChecker decides the outcome and calls back onPermissionsAccepted or
    // onPermissionsDenied on this object.
    permissionChecker.getRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsAccepted() {
    // Starts updates first, then publishes the last cached location, which may be null until the
    // first update arrives.
    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    app.getLocationObservable().setLocation(mCurrentLocation);
  }

  @Override
  public void onPermissionsDenied(String[] permission) {
    // Shows one short toast per denied permission, with its name inserted into the message string.
    for(String s : permission) {
      Toast.makeText(ctx,
          ctx.getString(R.string.permission_deny_label, s), Toast.LENGTH_SHORT).show();
    }

  }
}
