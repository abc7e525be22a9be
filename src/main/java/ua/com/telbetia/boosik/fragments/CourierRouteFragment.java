/*
 * Lets a courier build a route on a map for one of three route types and saves it into the
 * schedule that the application's shared route-status observable holds. Map taps create a
 * temporary marker through the marker manager, and added points come back through the
 * PointsBehaviour callbacks to update routeItems, the map, the address list and the schedule.
 * Local routes take one point and look up nearby localities, intercity routes are drawn by the
 * routes helper, and shuttle points get a start and a finish time from a time picker. The map must
 * be ready before points can be added, because onMapReady creates the marker manager and routes
 * helper and only then rebuilds any saved route. Schedule changes come back through update, which
 * keeps the route type, radius layout and radius in step.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.appbar.AppBarLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.adapters.CourierRouteAdapter;
import ua.com.telbetia.boosik.adapters.CourierRouteAdapter.RouteItem;
import ua.com.telbetia.boosik.fragments.dialog.TimePickerFragment;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.Schedule;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.models.pojo.MassSearchSimpleResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.services.CourierLocationService;
import ua.com.telbetia.boosik.ui.map.CourierMarkerManager;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;
import ua.com.telbetia.boosik.utils.routing.CourierRoutesHelper;
import ua.com.telbetia.boosik.utils.routing.observe.RouteStatusObservable;

/**
 * Acts as listener for clicks, map events, routing results, marker and list callbacks, the time
 * picker and the route-status observable, so most of its state is changed from these callbacks on
 * the UI thread.
 */
public class CourierRouteFragment extends Fragment implements View.OnClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        RoutingListener,
        CourierMarkerManager.PointsBehaviour,
        Observer,
        TimePickerFragment.TimeConformer,
        GoogleMap.OnCameraIdleListener {
    private MapView courierMapView;
    private GoogleMap gMap;
    /**
     * Bounds of the listed points plus the current position, rebuilt by refreshList; while it is
     * null, moveGmapCameraToVisRegion centres on a single point instead.
     */
    private LatLngBounds.Builder mVisibleRegionBuilder;
    private ProgressDialog progress;
    private Button mSaveButton;
    private Button mEditButton;
    private CourierMarkerManager markerManager;
    private CourierRoutesHelper routesHelper;
    private Spinner mRouteRadiusSpinner;
    private Spinner mRouteTypeSpinner;
    private RecyclerView routeAdrRecyclerView;
    /**
     * Starts as local and is replaced by the type spinner or by the schedule in
     * manageRouteUpdates.
     */
    private RouteTypes routeType = RouteTypes.local;
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Search and route-bounds radius in metres, one of the radiusList values.
     */
    private int routeRadiusMeters;
    /**
     * Radius choices in metres, indexed the same as the radius spinner entries.
     */
    private List<Integer> radiusList;
    /**
     * False while a saved route is shown; it blocks map taps and point deletion until the edit
     * button is pressed.
     */
    private boolean isClickable = true;
    /**
     * Place ids already found; a successful add here is what lets a result into localitiesSet, so
     * each locality is kept once.
     */
    private Set<String> localitiesPlacesId = new HashSet<>();
    private Set<MassSearchSimpleResult.Result> localitiesSet = new HashSet<>();
    private List<RouteItem> routeItems;
    /**
     * Single item reused for a local route; each new local point overwrites its geo info.
     */
    private RouteItem localItem;
    private BroadcastReceiver locationBroadcastReceiver;
    private LatLng currentPos;
    /**
     * Set when an intercity point is added and cleared when the list empties; onCameraIdle redraws
     * route bounds only while it is set.
     */
    private boolean createBounds;
    /**
     * Raised only for the last search of an intercity save, so that only those responses count
     * down pendingLocalities.
     */
    private boolean isCountedLocalities = false;
    private int pendingLocalities = 0;
    /**
     * Makes only the first location broadcast after the map is ready move the camera.
     */
    private boolean isFirstGetLocation = true;
    private RouteStatusObservable routeStatusObservable;
    private LinearLayout mCourierRouteRadiusLayout;
    /**
     * These three heights are read after layout by posted runnables and are only logged here.
     */
    private int hToolbarPixels;
    private int hRadiusLayoutPixels;
    private int hRouteTypePixels;

    public CourierRouteFragment() {
    }

    /**
     * Builds the fragment with an empty argument bundle.
     */
    public static CourierRouteFragment newInstance() {
        Bundle args = new Bundle();
        CourierRouteFragment fragment = new CourierRouteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view needs its lifecycle calls forwarded by hand; onCreate here, then onResume,
        // onPause and onDestroy below.
        View root = inflater.inflate(R.layout.fragment_courier_routing_scrolling, container, false);
        initView(root);
        courierMapView = root.findViewById(R.id.courier_route_map_view);
        courierMapView.onCreate(savedInstanceState);
        // The map arrives later in onMapReady; until then gMap, markerManager and routesHelper are
        // null.
        courierMapView.getMapAsync(this);
        return root;
    }

    /**
     * Wires views, spinners and listeners, subscribes to the shared observable and registers the
     * location receiver that onDestroyView removes again.
     */
    private void initView(final View rootView) {
        routeStatusObservable = ((BoosikApp) getContext().getApplicationContext()).getRouteStatusObservable();
        routeStatusObservable.addObserver(this);
        routeItems = new ArrayList<>();
        // The list was just created empty, so localItem always starts as a new RouteItem.
        if (routeItems.size() >= 1) {
            localItem = routeItems.get(0);
        } else {
            localItem = new RouteItem();
        }
        mSaveButton = rootView.findViewById(R.id.courier_route_save_button);
        mSaveButton.setOnClickListener(this);

        mEditButton = rootView.findViewById(R.id.courier_route_edit_button);
        mEditButton.setOnClickListener(this);
        mEditButton.setVisibility(View.GONE);
        final Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(R.string.calendar_route_button_label));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFragment();
            }
        });
        // Posting runs after the first layout pass, when getHeight returns the measured size
        // instead of zero.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                hToolbarPixels = toolbar.getHeight();
                Logger.e(CourierRouteFragment.class.getSimpleName() + " Toolbar h : " + hToolbarPixels);
            }
        });
        mRouteTypeSpinner = rootView.findViewById(R.id.route_type_spinner);
        Schedule savedSchedule = routeStatusObservable.getSchedule();
        // Spinner entries are matched to RouteTypes by ordinal, so their order must follow the
        // enum's declaration order.
        if (savedSchedule != null && savedSchedule.getRouteType() != null) {
            mRouteTypeSpinner.setSelection(savedSchedule.getRouteType().ordinal());
        }

        mCourierRouteRadiusLayout = rootView.findViewById(R.id.courier_route_radius_layout);
        mCourierRouteRadiusLayout.post(new Runnable() {
            @Override
            public void run() {
                hRadiusLayoutPixels = mCourierRouteRadiusLayout.getHeight();
                Logger.e(CourierRouteFragment.class.getSimpleName() + " hRadiusLayoutPixels h : " + hRadiusLayoutPixels);
            }
        });
        LinearLayout mCourierRouteTypeLayout = rootView.findViewById(R.id.courier_route_type_layout);
        mCourierRouteTypeLayout.post(new Runnable() {
            @Override
            public void run() {
                hRouteTypePixels = mCourierRouteTypeLayout.getHeight();
                Logger.e(CourierRouteFragment.class.getSimpleName() + " RouteTypePixels h : " + hRouteTypePixels);
            }
        });

        // Fills radiusList with 1000, 2000, 3000 and 4000 metres; spinner position 2, for example,
        // gives 3000.
        radiusList = new ArrayList<>();
        for (int i = 1; i < 5; i++) {
            radiusList.add(1000 * i);
        }
        mRouteRadiusSpinner = rootView.findViewById(R.id.route_radius_spinner);
        routeRadiusMeters = radiusList.get(mRouteRadiusSpinner.getSelectedItemPosition());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        CourierRouteAdapter mRouteAdrAdapter = new CourierRouteAdapter(routeItems);
        mRouteAdrAdapter.setBehaviour(this);
        mRouteAdrAdapter.setRemovable(true);
        routeAdrRecyclerView = rootView.findViewById(R.id.route_adr_recycler_view);
        routeAdrRecyclerView.setLayoutManager(mLayoutManager);
        routeAdrRecyclerView.setItemAnimator(new DefaultItemAnimator());
        routeAdrRecyclerView.setAdapter(mRouteAdrAdapter);

        ImageButton helpRouteTypeButton = rootView.findViewById(R.id.help_type_image_button);
        helpRouteTypeButton.setOnClickListener(this);
        ImageButton helpRadiusButton = rootView.findViewById(R.id.help_radius_image_button);
        helpRadiusButton.setOnClickListener(this);

        AppBarLayout appBarLayout = rootView.findViewById(R.id.app_bar);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        // Returning false stops the app bar from being dragged by touch on itself; it still moves
        // with scrolling content.
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
        params.setBehavior(behavior);

        mRouteTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the spinner position straight to the enum constant, and stores the choice
                // in the schedule so observers and a later rebuild see it.
                routeType = RouteTypes.values()[i];
                if (routeType != null) {
                    Schedule schedule = routeStatusObservable.getSchedule();
                    schedule.setRouteType(routeType);
                    routeStatusObservable.setSchedule(schedule);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                routeType = RouteTypes.values()[0];
            }
        });
        mRouteRadiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The radius is written only to the schedule; routeRadiusMeters follows it in
                // manageRouteUpdates when the observable reports the change.
                Schedule schedule = routeStatusObservable.getSchedule();
                schedule.setRouteRadius(radiusList.get(i));
                routeStatusObservable.setSchedule(schedule);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Unlike a selection, this sets the field directly to the largest radius, 4000
                // metres.
                routeRadiusMeters = radiusList.get(radiusList.size() - 1);
            }
        });

        // Receives positions broadcast by the location service; the time string is used only for
        // logging.
        locationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long time = System.currentTimeMillis();
                Date resultDate = new Date(time);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String str = sdf.format(resultDate);

                // Missing extras fall back to -777, and currentPos changes only when neither
                // coordinate equals that fallback, so an incomplete broadcast keeps the previous
                // position.
                Location loc = new Location("");
                loc.setLatitude(intent.getDoubleExtra(CourierLocationService.LAT_KEY, -777));
                loc.setLongitude(intent.getDoubleExtra(CourierLocationService.LNG_KEY, -777));
                loc.setAccuracy(intent.getFloatExtra(CourierLocationService.ACCURACY_KEY, 0F));
                if (loc.getLatitude() != -777 && loc.getLongitude() != -777) {
                    currentPos = new LatLng(loc.getLatitude(), loc.getLongitude());
                }
                // Only the first broadcast after the map is ready moves the camera; later fixes
                // just update currentPos.
                if (isFirstGetLocation && gMap != null) {
                    moveGmapCameraToVisRegion(currentPos, 1);
                    isFirstGetLocation = false;
                }
                Logger.e(CourierRouteFragment.class.getSimpleName() + " " + CourierLocationService.class.getSimpleName()
                        + " onLocationChanged position: " + loc.getLatitude() + ", " + loc.getLongitude()
                        + " accuracy: " + loc.getAccuracy() + " date: " + str);
            }
        };
        IntentFilter intentFilter = new IntentFilter(BoosikConstants.LOCATION_BROADCAST_ACTION);
        // Registered on the activity, not the fragment, so it must be unregistered through the
        // activity in onDestroyView.
        getActivity().registerReceiver(locationBroadcastReceiver, intentFilter);
    }

    /**
     * Creates the blocking spinner dialog once and shows the same instance again on later calls;
     * it cannot be dismissed by the user and is closed through progress.cancel() in routing,
     * camera and locality callbacks.
     */
    private void createProgressDialog() {
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        } else {
            progress.show();
        }
    }

    /**
     * Rebuilds a saved route when the schedule already has main route points: the controls are
     * locked, spinners are set from the schedule and the points are replayed. With no saved
     * points, the screen opens for editing with the 4000 metre radius selected.
     */
    private void recreateInitState(Schedule schedule) {
        if (schedule != null && schedule.getMainRouteGeo() != null && schedule.getMainRouteGeo().size() > 0) {
            isClickable = false;
            enableViews(isClickable);
            int routeType = schedule.getRouteType().ordinal();
            Logger.e("Selected route type " + schedule.getRouteType());
            mRouteTypeSpinner.setSelection(routeType);
            int radius = schedule.getRouteRadius();
            Logger.e("Selected radius " + radius);
            // Selects the spinner position whose radius equals the saved one; a radius not in
            // radiusList leaves the selection unchanged.
            for (int i = 0; i < radiusList.size(); i++) {
                if (radius == radiusList.get(i)) {
                    mRouteRadiusSpinner.setSelection(i);
                    break;
                }
            }
            this.routeType = schedule.getRouteType();
            // Local and intercity points go back through onAddPoint so markers, routing and
            // locality searches run again; shuttle items are appended as they are so their saved
            // times stay.
            for (RouteItem item : schedule.getMainRouteGeo()) {
                if (this.routeType.equals(RouteTypes.local) || this.routeType.equals(RouteTypes.intercity)) {
                    onAddPoint(item.getGeoInfo());
                } else {
                    routeItems.add(item);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList(routeAdrRecyclerView, routeItems);
                        }
                    });
                }
            }
            // Shuttle items are routed once here after all are appended, rather than per point.
            if (this.routeType.equals(RouteTypes.shuttle)) {
                routesHelper.routeTravel(routeItems, this.routeType, routeRadiusMeters);
            }
            mSaveButton.setVisibility(View.GONE);
            mEditButton.setVisibility(View.VISIBLE);
        } else {
            mSaveButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.GONE);
            mRouteRadiusSpinner.setSelection(radiusList.size() - 1);
        }
    }

    private void enableViews(boolean enable) {
        mRouteRadiusSpinner.setEnabled(enable);
        mRouteTypeSpinner.setEnabled(enable);
        routeAdrRecyclerView.setEnabled(enable);
    }

    /**
     * Swaps in a new adapter for the current items instead of notifying the old one, and rebuilds
     * the visible-region bounds from every item with geo info plus currentPos.
     */
    private void refreshList(RecyclerView recyclerView, List<RouteItem> items) {
        CourierRouteAdapter routeAdapter = new CourierRouteAdapter(items);
        routeAdapter.setRemovable(true);
        recyclerView.setAdapter(routeAdapter);
        routeAdapter.setBehaviour(this);
        mVisibleRegionBuilder = new LatLngBounds.Builder();
        for (RouteItem item : items) {
            if (item != null && item.getGeoInfo() != null) {
                mVisibleRegionBuilder.include(new LatLng(item.getGeoInfo().getLat(), item.getGeoInfo().getLng()));
            }
        }
        if (currentPos != null) {
            mVisibleRegionBuilder.include(currentPos);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.courier_route_save_button:
                // Local needs at least one point and intercity at least two; the shuttle type
                // always takes this warning branch and returns.
                boolean isNull = (routeType.equals(RouteTypes.local) && routeItems.size() < 1)
                        || routeType.equals(RouteTypes.shuttle)
                        || (routeType.equals(RouteTypes.intercity) && routeItems.size() < 2);
                if (isNull) {
                    Toast.makeText(getContext(), getString(R.string.courier_route_missing_adr_warning), Toast.LENGTH_LONG).show();
                    return;
                }
                // An intercity save first searches localities along the drawn route and leaves the
                // screen only when those searches finish; local saves leave at once.
                if (routeType.equals(RouteTypes.intercity)) {
                    recountLocalitiesList(routesHelper.getRoutes(), routeRadiusMeters);
                } else {
                    backFragment();
                }
                break;
            case R.id.courier_route_edit_button:
                // Editing clears the route and schedule, unlocks the controls and recentres on the
                // current position or, before any fix, on the last stored camera position.
                onRemoveAllPoints();
                enableViews(true);
                isClickable = true;
                mSaveButton.setVisibility(View.VISIBLE);
                mEditButton.setVisibility(View.GONE);
                if (currentPos == null) {
                    moveGmapCamera(BoosikSP.getInstance(getContext().getApplicationContext()).getLastCameraPos(), 2000);
                } else {
                    moveGmapCamera(currentPos, 2000);
                }
                break;
            case R.id.help_type_image_button:
            case R.id.help_radius_image_button:
                setupInfoFragment();
                break;
        }
    }

    /**
     * Leaves the screen by popping the back stack, else by the activity's back handling, else by
     * starting MainActivity when only a context is left.
     */
    private void backFragment() {
        FragmentManager fm = getHostFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            Logger.i(getClass().getSimpleName(), " popping backstack");
            fm.popBackStack();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        } else if (CourierRouteFragment.this.getContext() != null) {
            Logger.i(getClass().getSimpleName(), " nothing on backstack");
            Intent intent = new Intent(getContext(), MainActivity.class);
            CourierRouteFragment.this.startActivity(intent);
        }
    }

    /**
     * @return Current visible Fragment's manager. If current fragment isn't visible and isn't attached to a Activity, method will return null.
     */
    public FragmentManager getHostFragmentManager() {

        FragmentManager fm = getFragmentManager();

        // If fragment isn't visible, try to get fragment manager from host activity
        if (fm == null && isAdded()) {
            fm = getActivity().getSupportFragmentManager();
        }
        return fm;
    }

    /**
     * Opens the time picker; callerId tells onConfirmTime whether the chosen time is a start (0)
     * or a finish (1).
     */
    private void setupTimePickerDialog(int callerId) {
        String TAG = "atr";
        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(this, callerId);

        timePickerFragment.show(((FragmentActivity) getContext()).getFragmentManager(), TAG);
    }

    /**
     * Runs once the map is available; markerManager and routesHelper depend on gMap, so they are
     * built here before recreateInitState replays saved points through them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        gMap.getUiSettings().setZoomGesturesEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(false);
        gMap.setOnMapClickListener(this);
        gMap.setOnCameraIdleListener(this);
        markerManager = new CourierMarkerManager(gMap);
        markerManager.setContext(getContext());
        markerManager.setPointsBehaviour(this);

        routesHelper = new CourierRoutesHelper(gMap);
        routesHelper.setContext(getContext());
        routesHelper.setPointsBehaviour(this);
        routesHelper.setRoutingDelegate(this);
        showCurrentPosition();

        recreateInitState(routeStatusObservable.getSchedule());
    }

    /**
     * setMyLocationEnabled throws SecurityException without location permission, in which case the
     * camera is not moved either.
     */
    private void showCurrentPosition() {
        try {
            gMap.setMyLocationEnabled(true);
            if (currentPos == null) {
                moveGmapCamera(BoosikSP.getInstance(getContext().getApplicationContext()).getLastCameraPos(), 1);
            } else {
                moveGmapCamera(currentPos, 1);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap only makes a temporary marker; the point joins the route later through onAddPoint.
        if (canAddAdr() && isClickable) {
            markerManager.createAddMarker(latLng, OrderPointTypes.TEMP_ADD_MARK);
            moveGmapCamera(latLng, 2000);
        } else {
            Logger.e("Max adr " + CourierRouteFragment.class.getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        courierMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        courierMapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        courierMapView.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Animates to the given point at a fixed zoom of 10 over duration milliseconds.
     */
    private void moveGmapCamera(LatLng latLng, int duration) {
        CameraPosition target = new CameraPosition.Builder()
                .target(latLng)
                .zoom(10)
                .build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(target),
                duration,
                null);
    }

    /**
     * With bounds available it fits them plus currentPos using 10 pixels of padding; otherwise it
     * jumps without animation to latLng at zoom 10, ignoring duration in both cases.
     */
    private void moveGmapCameraToVisRegion(LatLng latLng, int duration) {
        if (mVisibleRegionBuilder != null) {
            mVisibleRegionBuilder.include(currentPos);
            LatLngBounds bounds = mVisibleRegionBuilder.build();
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
        } else {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
        }
    }

    /**
     * Caps the list at one point for local and at eight for intercity and shuttle, counted before
     * the new point is added.
     */
    private boolean canAddAdr() {
        return (routeType.equals(RouteTypes.intercity) && routeItems.size() < 8)
                || (routeType.equals(RouteTypes.shuttle) && routeItems.size() < 8)
                || (routeType.equals(RouteTypes.local) && routeItems.size() < 1);
    }

    /**
     * Replaces the calendar container with the help screen and puts it on the back stack so back
     * returns here.
     */
    private void setupInfoFragment() {
        CourierRouteInfoFragment fragment = CourierRouteInfoFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.calendar_main_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Removes the item at list position pos while editing is allowed, redraws the map, and stores
     * the shorter list in the schedule.
     */
    @Override
    public void onDelPoint(GeoInfo geoInfo, int pos) {
        if (isClickable) {
            routeItems.remove(pos);
            routesHelper.clearRoutes();
            if (routeItems == null || routeItems.size() < 1) {
                createBounds = false;
            }
            refreshList(routeAdrRecyclerView, routeItems);
            // A local route has one point, so removing it clears the whole map and the found
            // localities; other types redraw markers and route from the remaining items.
            if (routeType.equals(RouteTypes.local)) {
                gMap.clear();
                localitiesPlacesId = new HashSet<>();
                localitiesSet = new HashSet<>();
                routeStatusObservable.getSchedule().setLocalitiesIdSet(localitiesSet);
            } else {
                markerManager.createRouteMarkers(routeItems);
                routesHelper.routeTravel(routeItems, routeType, routeRadiusMeters);
            }
            Schedule schedule = routeStatusObservable.getSchedule();
            schedule.setMainRouteGeo(routeItems);
            routeStatusObservable.setSchedule(schedule);
        }
    }

    /**
     * Empties the route, map and locality sets, and publishes the empty list and set to the
     * schedule.
     */
    @Override
    public void onRemoveAllPoints() {
        createBounds = false;
        gMap.clear();
        routeItems = new ArrayList<>();
        localitiesPlacesId = new HashSet<>();
        localitiesSet = new HashSet<>();
        refreshList(routeAdrRecyclerView, routeItems);

        Schedule schedule = routeStatusObservable.getSchedule();
        schedule.setMainRouteGeo(routeItems);
        schedule.setLocalitiesIdSet(localitiesSet);
        routeStatusObservable.setSchedule(schedule);
    }

    /**
     * Adds a confirmed point in the way the current route type needs, then publishes routeItems to
     * the schedule and refreshes the list.
     */
    @Override
    public void onAddPoint(GeoInfo geoInfo) {
        Logger.e("add " + geoInfo.strVal());
        // A local route always holds one item, so the list is replaced rather than appended, and
        // the locality search uses the current radius around the point.
        if (routeType.equals(RouteTypes.local)) {
            routeItems = new ArrayList<>();
            localItem.setGeoInfo(geoInfo);
            localItem.setRouteType(RouteTypes.local);
            routeItems.add(localItem);
            markerManager.createLocalMarker(geoInfo, routeRadiusMeters);
            getLocalities(new LatLng(geoInfo.getLat(), geoInfo.getLng()), routeRadiusMeters);
        } else if (routeType.equals(RouteTypes.intercity)) {
            RouteItem item = new RouteItem();
            item.setGeoInfo(geoInfo);
            item.setRouteType(routeType);
            createBounds = true;
            routeItems.add(item);
            routesHelper.routeTravel(routeItems, routeType, routeRadiusMeters);
            createProgressDialog();
        } else if (routeType.equals(RouteTypes.shuttle)) {
            RouteItem item = new RouteItem();
            item.setGeoInfo(geoInfo);
            item.setRouteType(routeType);
            routeItems.add(item);
            setupTimePickerDialog(0);
        }
        Schedule schedule = routeStatusObservable.getSchedule();
        schedule.setMainRouteGeo(routeItems);
        routeStatusObservable.setSchedule(schedule);

        // Runs the refresh on the UI thread, as recreateInitState may replay points in a loop.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList(routeAdrRecyclerView, routeItems);
            }
        });
    }

    /**
     * Searches places of type locality within length metres of center. The place id set removes
     * duplicates, so a locality found by overlapping circles is stored only once. Unsuccessful or
     * empty responses add nothing, but during an intercity save every response or failure is
     * counted.
     */
    private void getLocalities(LatLng center, int length) {
        String location = center.latitude + "," + center.longitude;
        restClient.getGoogleService().massSearchSimple("https://maps.googleapis.com/maps/api/place/radarsearch/json",
                "YOUR_API_KEY", location, length, "locality").enqueue(new Callback<MassSearchSimpleResult>() {
            @Override
            public void onResponse(Call<MassSearchSimpleResult> call, Response<MassSearchSimpleResult> response) {
                if (response.isSuccessful() && response.body().getResults() != null && response.body().getResults().size() > 0) {
                    for (MassSearchSimpleResult.Result result : response.body().getResults()) {
                        if (localitiesPlacesId.add(result.getPlaceId())) {
                            localitiesSet.add(result);
                        }
                    }
                    // The schedule gets the accumulated set after each response, so it always
                    // holds the union of every search so far.
                    Schedule schedule = routeStatusObservable.getSchedule();
                    schedule.setLocalitiesIdSet(localitiesSet);
                    Logger.e(CourierRoutesHelper.class.getSimpleName() + " getLocalities  localitiesPlacesId size " + localitiesPlacesId.size());
                    routeStatusObservable.setSchedule(schedule);

                }
                onLocalitySearchDone();
            }

            @Override
            public void onFailure(Call<MassSearchSimpleResult> call, Throwable t) {
                Logger.e(CourierRoutesHelper.class.getSimpleName() + " getLocalities  onFailure");
                onLocalitySearchDone();
            }
        });
    }

    /**
     * Counts one finished locality search of an intercity save. After the last one the schedule
     * is published before backFragment so the stored localities go with it.
     */
    private void onLocalitySearchDone() {
        // The pre-decrement runs only while the flag is up, so searches started by local points
        // never touch the counter. With three centres the count goes 3, 2, 1, 0 and the third
        // response to finish ends the save.
        if (isCountedLocalities && --pendingLocalities <= 0) {
            isCountedLocalities = false;
            if (progress != null) {
                progress.cancel();
            }
            Schedule schedule = routeStatusObservable.getSchedule();
            schedule.setLocalitiesIdSet(localitiesSet);
            routeStatusObservable.setSchedule(schedule);
            backFragment();
        }
    }

    @Override
    public void onRoutingFailure(RouteException e) {
        Logger.e(CourierRouteFragment.class.getSimpleName() + " onRoutingFailure");
        if (progress != null) {
            progress.cancel();
        }
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(ArrayList<Route> route, int shortestRouteIndex) {
        if (progress != null) {
            progress.cancel();
        }
        routesHelper.success(route);

    }

    /**
     * Samples the drawn route for search centres and starts one locality search per centre for the
     * intercity save.
     */
    public void recountLocalitiesList(List<Route> routes, int length) {
        createProgressDialog();
        // The first point of the first route is the reference, so it is at distance zero from
        // itself and is not itself a centre.
        LatLng prevLocation = routes.get(0).getPoints().get(0);
        List<LatLng> routesCenter = new ArrayList<>();

        for (int k = 0; k < routes.size(); k++) {
            List<LatLng> rs = routes.get(k).getPoints();
            for (int i = 0; i < rs.size(); i++) {
                // A point becomes a centre once it is at least half the radius from the last
                // centre; length / 2 is integer division, so 3000 gives 1500 metres, and points
                // every 500 metres along a straight road would give a centre about every third
                // point.
                if (haversine(prevLocation.latitude, prevLocation.longitude, rs.get(i).latitude, rs.get(i).longitude) >= length / 2) {
                    prevLocation = rs.get(i);
                    routesCenter.add(rs.get(i));
                }
            }
        }
        // The flag is raised before the last search is enqueued; responses arrive only after this
        // loop, and the last of them to finish closes the dialog and leaves the screen.
        pendingLocalities = routesCenter.size();
        // pendingLocalities is set to the number of centres before any search is started, so every
        // response counts against the full total.
        for (int i = 0; i < routesCenter.size(); i++) {
            if (i == routesCenter.size() - 1) {
                isCountedLocalities = true;
            }
            this.getLocalities(routesCenter.get(i), length);
        }
    }

    /**
     * Great-circle distance in metres by the haversine formula on a sphere of radius R; for two
     * points one degree of latitude apart on one meridian, c is about 0.017453 and the result
     * about 111,226 metres.
     */
    private double haversine(double lat1, double lon1, double lat2, double lon2) {
        double R = 6372795; // in metres
        double x1 = lat2 - lat1;
        double dLat = Math.toRadians(x1);
        double x2 = lon2 - lon1;
        double dLon = Math.toRadians(x2);
        double a1 = Math.toRadians(lat1);
        double a2 = Math.toRadians(lat2);
        // a is the squared sine of half the central angle, and c below is that angle in radians.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(a1) * Math.cos(a2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return R * c;
    }

    @Override
    public void onRoutingCancelled() {
        if (progress != null) {
            progress.cancel();
        }
    }

    /**
     * Fires after every camera move, including the animations started above, so it also closes any
     * open dialog; intercity bounds are redrawn only while points are listed.
     */
    @Override
    public void onCameraIdle() {
        if (progress != null) {
            progress.cancel();
        }
        if (routeType.equals(RouteTypes.intercity)) {
            if (createBounds) {
                routesHelper.redrawRouteBounds(routeRadiusMeters);
            }
        }
    }

    /**
     * Reacts only to notifications from the route-status observable, reading its current schedule
     * rather than arg.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o.getClass().equals(RouteStatusObservable.class)) {
            Schedule schedule = routeStatusObservable.getSchedule();
            manageRouteUpdates(schedule);
        }
    }

    /**
     * Applies the schedule's route type and radius: the radius layout is hidden only for shuttle,
     * and an intercity route redraws its bounds when the radius differs from the one last used.
     */
    private void manageRouteUpdates(Schedule schedule) {
        routeType = schedule.getRouteType();
        int newRadius = routeStatusObservable.getSchedule().getRouteRadius();
        Logger.e(getClass().getSimpleName() + " manageRouteUpdates "+" newRadius " + newRadius + " old radius " + routeRadiusMeters);
        switch (routeType) {
            case local:
                mCourierRouteRadiusLayout.setVisibility(View.VISIBLE);
                break;
            case shuttle:
                mCourierRouteRadiusLayout.setVisibility(View.GONE);
                break;
            case intercity:
                mCourierRouteRadiusLayout.setVisibility(View.VISIBLE);
                if (routeRadiusMeters != newRadius) {
                    routesHelper.redrawRouteBounds(newRadius);
                    routeRadiusMeters = newRadius;
                }
                break;
        }
        // Every route type ends with the field matching the schedule's radius.
        routeRadiusMeters = newRadius;
    }

    /**
     * Stores the picked time on the last route item, publishes the list and reroutes; a start time
     * (0) then opens the picker again for the finish time (1).
     */
    @Override
    public void onConfirmTime(int callerId, HourTime finishTime) {
        switch (callerId) {
            case 0:
                RouteItem prevItem = routeItems.get(routeItems.size() - 1);
                prevItem.setStartTime(finishTime);
                routeItems.set(routeItems.size() - 1, prevItem);
                Schedule schedule = routeStatusObservable.getSchedule();
                schedule.setMainRouteGeo(routeItems);
                routeStatusObservable.setSchedule(schedule);
                setupTimePickerDialog(1);
                routesHelper.routeTravel(routeItems, routeType, routeRadiusMeters);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(routeAdrRecyclerView, routeItems);
                    }
                });
                break;
            case 1:
                RouteItem item = routeItems.get(routeItems.size() - 1);
                item.setFinishTime(finishTime);
                routeItems.set(routeItems.size() - 1, item);
                schedule = routeStatusObservable.getSchedule();
                schedule.setMainRouteGeo(routeItems);
                routeStatusObservable.setSchedule(schedule);
                routesHelper.routeTravel(routeItems, routeType, routeRadiusMeters);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(routeAdrRecyclerView, routeItems);
                    }
                });
                break;
        }
    }

    /**
     * Closes any open dialog, stops observing the shared observable and removes the location
     * receiver registered in initView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progress != null) {
            progress.cancel();
        }
        routeStatusObservable.deleteObserver(this);
        if (locationBroadcastReceiver != null)
            getActivity().unregisterReceiver(locationBroadcastReceiver);
    }
}
