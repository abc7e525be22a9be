/*
 * Runs the courier's route-planning screen: a Google map above a removable list of route points,
 * with spinners for route type and radius, acting as the view half of a presenter pair. User input
 * (spinner picks, map taps, marker taps, save, edit and help buttons) and location broadcasts from
 * the courier location service are forwarded to the presenter built in initView, which calls back
 * through the ICourierRouteView methods to draw markers, circles and the address list. Once the
 * presenter supplies two or more points, setAdrRoute requests a driving route; onRoutingSuccess
 * keeps the routes, draws them and fits the camera, and that kept list is what the save button
 * hands to the presenter. The map exists only after onMapReady, so methods that check gMap
 * tolerate an earlier call, while the marker methods expect it to be ready.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.DeliveryInfoActivity;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.adapters.CourierRouteAdapter;
import ua.com.telbetia.boosik.fragments.dialog.InfoFragment;
import ua.com.telbetia.boosik.fragments.dialog.TimePickerFragment;
import ua.com.telbetia.boosik.fragments.presenters.CourierRoutePresenter;
import ua.com.telbetia.boosik.fragments.presenters.ICourierRoutePresenter;
import ua.com.telbetia.boosik.fragments.views.ICourierRouteView;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.services.CourierLocationService;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;
import ua.com.telbetia.boosik.utils.enums.PlacesTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

/**
 * One instance acts as the view contract and as the listener for map clicks, camera idle,
 * directions results, list-item deletes and time-picker results, so it is passed as the callback
 * target to each of those sources.
 */
public class CourierRouteFragmentMvp extends Fragment implements ICourierRouteView, OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, View.OnClickListener,
        CourierRouteAdapter.ItemBehaviour, RoutingListener, TimePickerFragment.TimeConformer {

    /**
     * Null until onMapReady; every drawing path that checks it silently does nothing before then.
     */
    private GoogleMap gMap;
    private MapView courierMapView;
    private Button mSaveButton, mEditButton;
    private ICourierRoutePresenter _presenter;
    /**
     * Seeded from the last stored camera position in initView and replaced by each location
     * broadcast; the location button centres on it.
     */
    private LatLng mCurrentLocation;
    /**
     * The temporary "add point" marker; at most one exists, and a new geocoded tap removes the
     * previous one first.
     */
    private Marker clickedMapMarker;
    /**
     * Created empty in onMapReady and only ever widened by moveGmapCameraToVisRegion; it is never
     * reset.
     */
    private LatLngBounds.Builder mVisibleRegionBuilder;
    private Spinner mRouteTypeSpinner, mRouteRadiusSpinner;
    private LinearLayout mRadiusLayout;
    private RecyclerView routeAdrRecyclerView;
    private CourierRouteAdapter mRouteAdrAdapter;
    /**
     * Result of the latest routing; reset to an empty list by clearRoutes and on routing failure,
     * and passed as-is to the presenter on save.
     */
    private List<Route> routes;
    /**
     * The single circle showing the local delivery radius; the previous one is removed before each
     * redraw.
     */
    private Circle localCircleBounds;
    /**
     * routePolylines holds the drawn route lines, boundsPolylines the wide corridor lines drawn
     * under them by redrawBoundsPolyline.
     */
    private List<Polyline> routePolylines, boundsPolylines;
    /**
     * Markers for the first and last point of the first route, drawn with the radius in
     * redrawRouteBounds.
     */
    private Circle circleStart, circleFinish;
    /**
     * Rebuilt from the presenter's list in setAdrRoute, in list order; onRoutingSuccess uses it to
     * frame the camera.
     */
    private List<LatLng> waypoints;
    private BroadcastReceiver locationBroadcastReceiver;
    private User authUserData;
    private ProgressDialog progress;
    /**
     * Cleared only after a broadcast arrives while the map is ready, so only that first usable fix
     * snaps the camera; later fixes just update mCurrentLocation and the presenter.
     */
    private boolean isFirstGetLocation = true;
    /**
     * Replaced in initView with the app's current language and passed to geocoding and schedule
     * requests.
     */
    private String mLanguageCode = "en";

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static Fragment newInstance() {
        Bundle fragArgs = new Bundle();
        Fragment fragment = new CourierRouteFragmentMvp();
        fragment.setArguments(fragArgs);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // initView runs before the MapView is created, so the presenter and all listeners exist
        // before onMapReady can call into them.
        final View view = inflater.inflate(R.layout.fragment_courier_routing_scrolling, container, false);
        initView(view);

        courierMapView = view.findViewById(R.id.courier_route_map_view);
        // MapView needs its lifecycle forwarded by hand: onCreate here, then onResume, onPause and
        // onDestroy in the matching fragment callbacks; getMapAsync must come after this onCreate.
        courierMapView.onCreate(savedInstanceState);

        courierMapView.getMapAsync(this);

        return view;
    }

    /**
     * Wires every control to the presenter, creates the presenter, pushes the default route type
     * and radius, and registers the location receiver. The presenter must exist before the spinner
     * listeners and the initial onChangeRouteType calls below, since each of them dereferences it.
     */
    private void initView(View view) {
        BoosikSP sp = BoosikSP.getInstance(getContext().getApplicationContext());

        try {
            // If no user is stored, authUserData stays null and onMapReady skips the schedule
            // request.
            authUserData = sp.getUserData();
        } catch (NullPointerException e) {
            Logger.e(getClass().getSimpleName() + " initView null user");
        }

        mLanguageCode = LocaleHelper.getLanguage(getContext());

        // The presenter is created with each view. Its calendar observer is detached and the
        // presenter dropped in onDestroyView.
        if (_presenter == null) {
            BoosikApp boosikApp = (BoosikApp) getContext().getApplicationContext();
            _presenter = new CourierRoutePresenter(this, boosikApp.getCalendarObservable());
        }

        mSaveButton = view.findViewById(R.id.courier_route_save_button);
        mSaveButton.setOnClickListener(this);
        mEditButton = view.findViewById(R.id.courier_route_edit_button);
        mEditButton.setOnClickListener(this);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFragment();
            }
        });

        mRouteTypeSpinner = view.findViewById(R.id.route_type_spinner);
        mRadiusLayout = view.findViewById(R.id.courier_route_radius_layout);
        mRouteRadiusSpinner = view.findViewById(R.id.route_radius_spinner);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        List<CourierRouteAdapter.RouteItem> mRouteItems = new ArrayList<>();
        mRouteAdrAdapter = new CourierRouteAdapter(mRouteItems);
        mRouteAdrAdapter.setItemBehaviour(this);
        mRouteAdrAdapter.setRemovable(true);

        routeAdrRecyclerView = view.findViewById(R.id.route_adr_recycler_view);
        routeAdrRecyclerView.setLayoutManager(mLayoutManager);
        routeAdrRecyclerView.setItemAnimator(new DefaultItemAnimator());
        routeAdrRecyclerView.setAdapter(mRouteAdrAdapter);

        ImageButton mTypeInfoImageButton = view.findViewById(R.id.help_type_image_button);
        mTypeInfoImageButton.setOnClickListener(this);
        ImageButton mRadiusInfoImageButton = view.findViewById(R.id.help_radius_image_button);
        mRadiusInfoImageButton.setOnClickListener(this);

        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // canDrag returning false stops the app bar from collapsing or expanding when the user
        // drags on the app bar itself.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();//create a default Behavior
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });

        //add the new behavior for the AppBar
        layoutParams.setBehavior(behavior);
        mRouteTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as an index into RouteTypes.values(), so
                // the spinner entries must be in the same order as the enum constants; a position
                // past the last constant would throw.
                _presenter.onChangeRouteType(RouteTypes.values()[position], CourierRouteFragment.class.getSimpleName() + " spinner onItemSelected ");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the type falls back to local, the same default initView sends.
                _presenter.onChangeRouteType(RouteTypes.local, CourierRouteFragment.class.getSimpleName() + " spinner onNothingSelected ");
            }
        });
        mRouteRadiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the raw position is passed; turning it into a radius is left to the
                // presenter.
                _presenter.onChangeRouteRadiusPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                _presenter.onChangeRouteRadiusPosition(0);
            }
        });

        locationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries latitude and longitude extras; the location is stored
                // before the presenter hears of it, so the location button and the presenter see
                // the same point.
                mCurrentLocation = new LatLng(intent.getDoubleExtra(CourierLocationService.LAT_KEY, -777),
                        intent.getDoubleExtra(CourierLocationService.LNG_KEY, -777));
                if (isFirstGetLocation && gMap != null) {
                    // A 1 ms animation makes the first fix an effectively instant jump at zoom 18.
                    moveGmapCamera(mCurrentLocation, 1);
                    isFirstGetLocation = false;
                }
                _presenter.onGetCurrentLocation(mCurrentLocation);
            }
        };

        // Gives the location button a target before any broadcast arrives; moveGmapCamera skips a
        // null location.
        mCurrentLocation = sp.getLastCameraPos();

        _presenter.onChangeRouteType(RouteTypes.local, CourierRouteFragment.class.getSimpleName() + " init view ");
        _presenter.onChangeRouteRadiusPosition(0);

        IntentFilter intentFilter = new IntentFilter(BoosikConstants.LOCATION_BROADCAST_ACTION);
        // Registered on the activity and unregistered in onDestroyView, so each created view holds
        // exactly one registration.
        getActivity().registerReceiver(locationBroadcastReceiver, intentFilter);

        FloatingActionButton fabLocation = view.findViewById(R.id.location_fab);
        fabLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                geoCheck();
            }
        });
    }

    /**
     * Handler for the location button: with GPS on it animates to the last known location over
     * 2000 ms at zoom 18, otherwise it shows a short toast.
     */
    private void geoCheck() {
        if (isGPSenabled())
            moveGmapCamera(mCurrentLocation, 2000);
        else {
            gpsOffWarning();
        }
    }

    private void gpsOffWarning() {
        Toast.makeText(getContext(), getString(R.string.location_off_warning), Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks only the GPS provider; with network location alone it reports false. Without a
     * LocationManager it also returns false.
     */
    private boolean isGPSenabled() {
        LocationManager mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isOn = false;

        if (mLocationManager != null) {
            isOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return isOn;
    }

    /**
     * Pops the host back stack when it has entries; otherwise starts MainActivity. When the
     * fragment has no context neither happens.
     */
    private void backFragment() {
        FragmentManager fm = getHostFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            Logger.i(getClass().getSimpleName(), " popping backstack");
            fm.popBackStack();
        } else if (getContext() != null) {
            Logger.i(getClass().getSimpleName(), " nothing on backstack");
            Intent intent = new Intent(getContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Prefers the fragment's own manager and falls back to the activity's only while the fragment
     * is added, so the result can be null when detached.
     */
    public FragmentManager getHostFragmentManager() {
        FragmentManager fm = getFragmentManager();
        if (fm == null && isAdded()) {
            fm = getActivity().getSupportFragmentManager();
        }
        return fm;
    }

    @Override
    public void onShowSaveButton(boolean isShown) {
        manageViewVisibility(isShown, mSaveButton);
    }

    @Override
    public void onShowEditButton(boolean isShown) {
        manageViewVisibility(isShown, mEditButton);
    }

    @Override
    public void onShowRadiusLayout(boolean isShown) {
        int visibility = isShown ? View.VISIBLE : View.GONE;
        mRadiusLayout.setVisibility(visibility);
    }

    private void manageViewVisibility(boolean isShown, View view) {
        // GONE removes the view from layout rather than leaving an empty gap as INVISIBLE would.
        int visibility = isShown ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);
    }

    @Override
    public void onCleanMap() {
        if (gMap != null) {
            gMap.clear();
        }

        clearRoutes();
    }

    @Override
    public void onCleanAdrList(String note) {
        Logger.e(CourierRouteFragmentMvp.class.getSimpleName() + " onCleanAdrList " + note);
        mRouteAdrAdapter.removeAllItems();
    }

    @Override
    public void onRedrawLocalBounds(LatLng startLatLng, int radius) {
        if (gMap != null) {
            int strokeColor = ContextCompat.getColor(getContext(), R.color.courierRouteColor);

            if (localCircleBounds != null) {
                localCircleBounds.remove();
            }

            localCircleBounds = gMap.addCircle(new CircleOptions()
                    .center(startLatLng)
                    .radius(radius)
                    .strokeColor(strokeColor)
                    .fillColor(strokeColor)
            );
        }
    }

    @Override
    public void onRedrawIntercityBounds(int radius) {
        redrawRouteBounds(radius);
    }

    @Override
    public void onOpenRouteTypeInfo() {
        Intent intent = new Intent(getContext(), DeliveryInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onOpenRadiusInfo() {
        Intent intent = new Intent(getContext(), DeliveryInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onShowBlankWarning(boolean isBlank) {
        Toast.makeText(getContext(), getString(R.string.courier_route_missing_adr_warning), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateAddMarker(final GeoInfo geoInfo, final RouteTypes routeType) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sublocality wins over the level-2 administrative area when both types are
                // present.
                String adr1 = geoInfo.getPlacesTypes().contains(PlacesTypes.sublocality) ?
                        geoInfo.getSublocality() :
                        (geoInfo.getPlacesTypes().contains(PlacesTypes.administrative_area_level_2) ?
                                geoInfo.getAdministrativeAreaLevel2() : "");
                String adr0 = String.format("%1$s %2$s", geoInfo.getCity(), adr1);
                String adr1f = String.format("%1$s, %2$s", geoInfo.getState(), geoInfo.getCountryName());

                if (clickedMapMarker != null) {
                    clickedMapMarker.remove();
                }
                LatLng latLng = new LatLng(geoInfo.getLat(), geoInfo.getLng());
                clickedMapMarker = gMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(adr0)
                        .snippet(adr1f)
                        .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(OrderPointTypes.TEMP_ADD_MARK)))
                );
                clickedMapMarker.showInfoWindow();
                // The marker click listener is map-wide, and setting it replaces any earlier one.
                // While it is active, tapping this marker adds this geoInfo as a route point.
                // onCreateRouteMarker installs its own listener in its place.
                gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Taps on other markers fall through to the default handling without
                        // adding anything.
                        if (!marker.equals(clickedMapMarker)) {
                            return false;
                        }
                        CourierRouteAdapter.RouteItem routeItem = new CourierRouteAdapter.RouteItem();
                        routeItem.setGeoInfo(geoInfo);
                        routeItem.setRouteType(routeType);
                        // The captured geoInfo and routeType of this call are what gets added, so
                        // a newer tap replaces both with its own values.
                        _presenter.onAddPoint(routeItem);
                        marker.remove();
                        // Returning false keeps the map's default marker-click behaviour after the
                        // point is handed on.
                        return false;
                    }
                });

                moveGmapCamera(latLng, 1);
            }
        });
    }

    @Override
    public void onCreateLocalMarker(GeoInfo geoInfo, int radius) {
        gMap.clear();
        LatLng geoLatLng = new LatLng(geoInfo.getLat(), geoInfo.getLng());
        onCreateRouteMarker(geoInfo);
        onRedrawLocalBounds(geoLatLng, radius);
        // For a 1000 m radius the corners sit about 1414 m away at bearings 225 and 45, giving a
        // square about 2000 m across that contains the circle.
        LatLngBounds latLngBounds = toBounds(geoLatLng, radius);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
        gMap.moveCamera(cameraUpdate);
    }

    @Override
    public void onCreateRouteMarker(final GeoInfo geoInfo) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String adr1 = geoInfo.getPlacesTypes().contains(PlacesTypes.sublocality) ?
                        geoInfo.getSublocality() :
                        (geoInfo.getPlacesTypes().contains(PlacesTypes.administrative_area_level_2) ?
                        geoInfo.getAdministrativeAreaLevel2() : "");
                String adr0 = String.format("%1$s %2$s", geoInfo.getCity(), adr1);
                String adr1f = String.format("%1$s, %2$s", geoInfo.getState(), geoInfo.getCountryName());
                LatLng latLng = new LatLng(geoInfo.getLat(), geoInfo.getLng());
                Marker marker = gMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(adr0)
                        .snippet(adr1f)
                        .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(OrderPointTypes.COURIER_ROUTE)))
                );
                // Route markers start without an open info window; a tap opens it.
                marker.hideInfoWindow();
                gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        marker.showInfoWindow();
                        return false;
                    }
                });
            }
        });

    }

    @Override
    public void onShowOfflineWarning(Throwable throwable) {
        serverError(throwable);
    }

    private void serverError(Throwable t) {
        // Nothing is shown or recorded once the fragment is detached; otherwise the toast appears
        // and the throwable is sent to Crashlytics.
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    @Override
    public boolean isOffline() {
        // Always reports online to the presenter.
        return false;
    }

    @Override
    public void setRouteTypeSpinnerSelection(int position) {
        // A position past the adapter's last entry is ignored and leaves the current selection; a
        // changed selection can fire the item-selected listener and so call the presenter again.
        if (mRouteTypeSpinner.getAdapter().getCount() > position) {
            mRouteTypeSpinner.setSelection(position);
        }
    }

    @Override
    public void setRadiusSpinnerSelection(int position) {
        // Too-large positions clamp to the last entry: with 4 entries, position 6 selects index 3.
        if (mRouteRadiusSpinner.getAdapter().getCount() > position) {
            mRouteRadiusSpinner.setSelection(position);
        } else {
            mRouteRadiusSpinner.setSelection(mRouteRadiusSpinner.getAdapter().getCount() - 1);
        }
    }

    @Override
    public void setAdrList(List<CourierRouteAdapter.RouteItem> pathList) {
        // Appends to what the adapter already holds; the list is emptied only through
        // onCleanAdrList or item deletion.
        mRouteAdrAdapter.addNew(pathList);
    }

    @Override
    public void setAdrRoute(List<CourierRouteAdapter.RouteItem> pathList) {
        waypoints = new ArrayList<>();
        for (int i = 0; i < pathList.size(); i++) {
            waypoints.add(new LatLng(pathList.get(i).getGeoInfo().getLat(), pathList.get(i).getGeoInfo().getLng()));
        }

        if (waypoints.size() >= 2) {
            Routing routing = new Routing.Builder()
                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                    .waypoints(waypoints)
                    .withListener(this)
                    .key(getContext().getString(R.string.google_android_map_api_key))
                    .build();

            routing.execute();
        }
    }

    @Override
    public void onAddNewPoint(CourierRouteAdapter.RouteItem routeAdrItem) {
        // A null item is ignored.
        if (routeAdrItem != null) {
            mRouteAdrAdapter.addNew(routeAdrItem);
        }
    }

    @Override
    public void onCameraIdle() {
        // Each time the camera settles the presenter is told, so it can redraw bounds for the new
        // view.
        _presenter.onMapAreaChanged();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Map taps are geocoded by the presenter in the current language; a result comes back
        // through onCreateAddMarker.
        _presenter.onClickedMapGeocode(latLng, mLanguageCode);
    }

    /**
     * Sets up the map object and related actions
     *
     * @param googleMap current map
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // устнавливаем настройки карт
        gMap.getUiSettings().setZoomGesturesEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(false);
        gMap.setOnMapClickListener(this);
        gMap.setOnCameraIdleListener(this);
        gMap.setMyLocationEnabled(true);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        // добавляем виртуальные маркеры области видимости карт
        mVisibleRegionBuilder = new LatLngBounds.Builder();

        // The schedule is fetched only for a stored user with a non-empty token.
        if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken())) {
            _presenter.onGetSchedule(mLanguageCode, authUserData.getToken());
        }
    }

    /**
     * Moves animated google maps camera to a new position
     *
     * @param newPositionLagLng point with default map cam
     * @param durationMs        duration of the camera move, in milliseconds
     */
    private void moveGmapCamera(LatLng newPositionLagLng, int durationMs) {
        // A null target or a map not yet ready skips the move entirely.
        if (newPositionLagLng != null && gMap != null) {
            final CameraPosition cm = new CameraPosition.Builder()
                    .target(newPositionLagLng)
                    .zoom(18)
                    .build();
            // durationMs is the animation duration in milliseconds. Zoom is fixed at 18.
            gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cm),
                    durationMs, null);
        }
    }

    /**
     * Moves google maps camera so that the visible region includes a new position
     *
     * @param newPositionLagLng point with visible map cam
     * @param durationMs        duration of the camera move, in milliseconds
     */
    private void moveGmapCameraToVisRegion(LatLng newPositionLagLng, int durationMs) {
        // Each call widens the region permanently, so the camera frames every point passed so far
        // with 10 px padding; before onMapReady it jumps to zoom 10 on the point instead.
        if (mVisibleRegionBuilder != null) {
            mVisibleRegionBuilder.include(newPositionLagLng);
            LatLngBounds bounds = mVisibleRegionBuilder.build();
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
        } else {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newPositionLagLng, 10.0F));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView resumes after the fragment, and pauses before it in onPause.
        courierMapView.onResume();
    }

    @Override
    public void onPause() {
        courierMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After onDestroyView the MapView field is already null, so this guard skips a second
        // teardown.
        if (courierMapView != null)
            courierMapView.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Save passes the routes from the latest routing, empty after a failure or a map clear.
        switch (view.getId()) {
            case R.id.courier_route_edit_button:
                _presenter.onEditSchedule();
                break;
            case R.id.courier_route_save_button:
                _presenter.onSaveRoute(routes);
                break;
            case R.id.help_radius_image_button:
                setupInfoDialog(getString(R.string.route_radius_info_content));
                break;
            case R.id.help_type_image_button:
                setupInfoDialog(getString(R.string.route_type_info_content));
                break;
        }
    }

    /**
     * Sets up and shows info dialogs
     *
     * @param text content text
     */
    private void setupInfoDialog(String text) {
        // Assumes the context is a FragmentActivity and uses its framework fragment manager; the
        // time picker uses the same tag.
        InfoFragment.newInstance(text).show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    @Override
    public void onDelPoint(GeoInfo adrInfo, int position) {
        // The adapter row goes first and the presenter is then told the same index, keeping both
        // lists aligned.
        mRouteAdrAdapter.removeItem(position);
        _presenter.onDelPoint(position);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes initView: the receiver is dropped, the MapView destroyed and the presenter
        // detached and nulled, so a recreated view builds a new presenter and registers a new
        // receiver.
        if (locationBroadcastReceiver != null)
            getActivity().unregisterReceiver(locationBroadcastReceiver);
        if (courierMapView != null) {
            courierMapView.onDestroy();
            courierMapView = null;
        }
        if (_presenter != null) {
            ((CourierRoutePresenter) _presenter).deleteCalendarObserver();
            _presenter = null;
        }
    }

    @Override
    public void onOpenTimePickerDialog(final int pointType) {
        // The chosen pointType comes back unchanged in onConfirmTime.
        TimePickerFragment.newInstance(this, pointType).show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    @Override
    public void onOpenProgress() {
        // One dialog is created lazily and reused; it can be dismissed with back but not by
        // touching outside it.
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);

            progress.show();
        } else {
            progress.show();
        }
    }

    @Override
    public void onHideProgress() {
        if (progress != null) {
            // cancel hides the dialog but keeps the object for the next onOpenProgress.
            progress.cancel();
        }
    }

    @Override
    public void backNavigation() {
        backFragment();
    }

    @Override
    public void enableParamsViews(boolean enable) {
        // Locks or unlocks the spinners and item deletion in the address list together.
        mRouteRadiusSpinner.setEnabled(enable);
        mRouteTypeSpinner.setEnabled(enable);
        mRouteAdrAdapter.setRemovable(enable);
        routeAdrRecyclerView.setEnabled(enable);
    }

    @Override
    public void onRoutingFailure(RouteException e) {
        Logger.e(getClass().getSimpleName() + " onRoutingFailure");
        e.printStackTrace();
        // The drawn route stays on the map, but the saved routes become empty.
        routes = new ArrayList<>();
    }

    @Override
    public void onRoutingStart() {
        // The Routing Request starts
    }

    /**
     * Both this callback and onCameraIdle route into the presenter. The route list replaces the
     * previous result, and onSaveRoute later receives exactly this list, so a save sends the most
     * recent successful routing, or none after a failed one.
     */
    @Override
    public void onRoutingSuccess(ArrayList<Route> routeList, int shortestRouteIndex) {
        // clearRoutes empties the lists before the new result is stored. gMap.clear below also
        // removes markers and circles, so every route marker is re-added from the presenter's
        // items.
        clearRoutes();
        routes = routeList;
        if (routePolylines != null && routePolylines.size() > 0) {
            for (Polyline poly : routePolylines) {
                poly.remove();
            }
        }

        routePolylines = new ArrayList<>();
        boundsPolylines = new ArrayList<>();
        //add route(s) to the map using polyline
        if (getActivity() != null && gMap != null) {
            gMap.clear();
            for (int i = 0; i < routeList.size(); i++) {

                PolylineOptions polyOptions = new PolylineOptions();
                // Each further route is drawn 3 px wider: 10 px, 13 px, 16 px and so on, all at
                // z-index 70, above the bounds corridor.
                polyOptions.width(10 + i * 3);
                polyOptions.zIndex(70);
                polyOptions.color(ContextCompat.getColor(getContext(), R.color.routeColor));
                polyOptions.addAll(routeList.get(i).getPoints());
                Polyline polyline = gMap.addPolyline(polyOptions);
                routePolylines.add(polyline);
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The camera frames the waypoints rather than the polyline points; setAdrRoute only
            // requests with two or more, so the builder is never empty.
            for (int i = 0; i < waypoints.size(); i++) {
                builder.include(waypoints.get(i));
            }
            for (CourierRouteAdapter.RouteItem routeItem : ((CourierRoutePresenter) _presenter).getRouteItems()) {
                onCreateRouteMarker(routeItem.getGeoInfo());
            }

            // Fits the route into a box the full screen width and half its height: on a 1080 x
            // 2340 screen that is 1080 x 1170 px with 129 px padding.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);
            int padding = (int) (width * 0.12); // offset from edges of the map 12% of screen

            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding),
                    1, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            _presenter.onMapAreaChanged();
                        }

                        @Override
                        public void onCancel() {
                            _presenter.onMapAreaChanged();
                        }
                    });

        }
    }

    @Override
    public void onRoutingCancelled() {

    }

    /**
     * Only resets the lists; already drawn polylines stay on the map until removed or cleared.
     */
    public void clearRoutes() {
        routes = new ArrayList<>();
        boundsPolylines = new ArrayList<>();
        routePolylines = new ArrayList<>();

    }

    /**
     * Calculates LatLatBound coordinates
     *
     * @param latLng center of the bound
     * @param radius radius of the bound in meters
     * @return result bounds
     */
    private LatLngBounds toBounds(LatLng latLng, double radius) {
        // A corner at radius times the square root of 2 along the diagonal puts the square's sides
        // exactly radius away from the centre.
        LatLng southwest = SphericalUtil.computeOffset(latLng, radius * Math.sqrt(2), 225);
        LatLng northeast = SphericalUtil.computeOffset(latLng, radius * Math.sqrt(2), 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Converts any view in to a bitmap
     *
     * @param orderPointType parameter for setting marker icon image
     * @return bitmap to use as a handmade marker icon
     */
    private Bitmap getMarkerBitmapFromView(OrderPointTypes orderPointType) {
        // Inflates the marker layout, picks ic_to_marker for COURIER_ROUTE and ic_add_marker for
        // every other type, measures and lays the view out at its natural size, then paints its
        // background and content into a new ARGB_8888 bitmap of that size.
        View customMarkerView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_vector_marker, null);
        int markerImg = R.drawable.ic_add_marker;
        switch (orderPointType) {
            case COURIER_ROUTE:
                markerImg = R.drawable.ic_to_marker;
                break;

        }
        ImageView vectorMarkerImg = customMarkerView.findViewById(R.id.vector_marker_view);

        // From Lollipop the context's getDrawable is used; older devices use the resources method
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vectorMarkerImg.setImageDrawable(getContext().getDrawable(markerImg));
        } else {
            vectorMarkerImg.setImageDrawable(getContext().getResources().getDrawable(markerImg));
        }
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight()
        );
        customMarkerView.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawBitmap(returnedBitmap, 0, 0, paint);
        Drawable drawable = customMarkerView.getBackground();

        if (drawable != null) {
            drawable.draw(canvas);
        }
        customMarkerView.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Calculates distance between two points in latitude and longitude
     *
     * @return distance in meters
     * **/
    private double haversine(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle distance by the haversine formula, scaled by an Earth radius in metres.
        // Example: 0 to 1 degree of longitude on the equator gives c of about 0.01745 rad, about
        // 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        // Convert to radians.
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.pow(Math.sin(dLat / 2),2) + Math.pow(Math.sin(dLon / 2),2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return 6.372795E06 * c;
    }

    private double getBoundPixels(int radius) {
        // Scales metres to pixels along the top edge of the visible region, taking the screen
        // width as the map width. If that edge spans 2000 m on a 1080 px screen, 1 m is 0.54 px,
        // so an argument of 500 returns 270 px.
        LatLngBounds bounds = gMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        LatLng nw = new LatLng(ne.latitude, sw.longitude);

        double mapWidth = getResources().getDisplayMetrics().widthPixels;

        double oneMeterInPixels = mapWidth / haversine(ne.latitude, ne.longitude, nw.latitude, nw.longitude);

        return oneMeterInPixels * radius;
    }

    public void redrawRouteBounds(int radius) {
        if (routes != null && routes.size() > 0) {
            // Passing twice the radius makes the corridor line as wide in pixels as the circles'
            // diameter, so its edges meet the circles. The circles mark only the first and last
            // point of the first route, at z-index 5 under the corridor.
            redrawBoundsPolyline(routes, getBoundPixels(radius * 2));

            if (circleStart != null) {
                circleStart.remove();
            }
            circleStart = gMap.addCircle(new CircleOptions()
                    .center(routes.get(0).getPoints().get(0))
                    .radius(radius)
                    .zIndex(5)
                    .strokeColor(ContextCompat.getColor(getContext(), R.color.color_accent_transparent))
                    .fillColor(ContextCompat.getColor(getContext(), R.color.color_accent_transparent))
            );

            if (circleFinish != null) {
                circleFinish.remove();
            }
            circleFinish = gMap.addCircle(new CircleOptions()
                    .center(routes.get(0).getPoints().get(routes.get(0).getPoints().size() - 1))
                    .radius(radius)
                    .zIndex(5)
                    .strokeColor(ContextCompat.getColor(getContext(), R.color.courierRouteColor))
                    .fillColor(ContextCompat.getColor(getContext(), R.color.courierRouteColor))
            );
        }
    }

    private void redrawBoundsPolyline(List<Route> routeList, double width) {
        // Replaces the previous corridor with one polyline per route at z-index 10, under the
        // route lines. A non-positive width keeps the default line width; an empty or null list
        // leaves the old corridor in place.
        List<Polyline> drawnPolylines = new ArrayList<>();
        if (routeList != null && routeList.size() > 0) {

            if (boundsPolylines != null && boundsPolylines.size() > 0) {
                for (Polyline poly : boundsPolylines) {
                    poly.remove();
                }
            }

            for (int i = 0; i < routeList.size(); i++) {
                PolylineOptions polyOptions = new PolylineOptions();
                if (width > 0) {
                    polyOptions.width((float) width);
                }
                polyOptions.zIndex(10);
                polyOptions.color(ContextCompat.getColor(getContext(), R.color.courierRouteColor));
                polyOptions.addAll(routeList.get(i).getPoints());
                Polyline polyline = gMap.addPolyline(polyOptions);
                drawnPolylines.add(polyline);
            }

            boundsPolylines = drawnPolylines;
        }
    }

    @Override
    public void onConfirmTime(int pointType, HourTime hourTime) {
        // The picked time is always applied to the last route item, the one most recently added.
        // pointType START_TIME is the start time and FINISH_TIME the finish time; any other value
        // is ignored.
        List<CourierRouteAdapter.RouteItem> routeItemList = ((CourierRoutePresenter) _presenter).getRouteItems();
        // With no route items nothing happens; otherwise the time is set on the adapter row and
        // sent to the presenter under the same index.
        if (routeItemList != null && routeItemList.size() > 0) {
            CourierRouteAdapter.RouteItem routeItem = routeItemList.get(routeItemList.size() - 1);
            switch (pointType) {
                case TimePickerFragment.START_TIME:
                    routeItem.setStartTime(hourTime);
                    mRouteAdrAdapter.updateItem(routeItem, routeItemList.size() - 1);
                    _presenter.onUpgradePoint(routeItem, routeItemList.size() - 1);
                    // after the start time, ask for the finish time
                    onOpenTimePickerDialog(TimePickerFragment.FINISH_TIME);
                    break;
                case TimePickerFragment.FINISH_TIME:
                    routeItem.setFinishTime(hourTime);
                    mRouteAdrAdapter.updateItem(routeItem, routeItemList.size() - 1);
                    _presenter.onUpgradePoint(routeItem, routeItemList.size() - 1);
                    break;
            }
        }
    }
}
