/*
 * Lets the user pick a pickup point and a destination on a Google map and shows a priced route
 * between them, using the order held by the app-wide OrderCreationObservable. Map clicks, saved
 * addresses and deletions all end in onRefreshAdrList. It rebuilds the list of points, pads
 * missing slots with placeholders, writes the points back to the order and publishes it. When both
 * points exist it asks RoutesHelper for a route, and getRouteInfo then stores the length and runs
 * setupPrice against the tariffs in currentTariffs. Location broadcasts from
 * CourierLocationService update currentPos, which the camera uses.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.OrderCheckoutActivity;
import ua.com.telbetia.boosik.adapters.OrderPointsAdapter;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.Price;
import ua.com.telbetia.boosik.models.RouteInfo;
import ua.com.telbetia.boosik.models.pojo.DeliveryPrice;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.services.CourierLocationService;
import ua.com.telbetia.boosik.ui.behaviour.OrderPointsBehaviour;
import ua.com.telbetia.boosik.ui.elements.AdrSaver;
import ua.com.telbetia.boosik.ui.elements.SearchSelectBehaviour;
import ua.com.telbetia.boosik.ui.elements.StartVoiceRecognition;
import ua.com.telbetia.boosik.ui.map.MarkerManager;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.DeliveryTypes;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelSizeTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;
import ua.com.telbetia.boosik.utils.routing.RoutesHelper;
import ua.com.telbetia.boosik.utils.routing.observe.OrderCreationObservable;

/**
 * Acts as its own listener for the map, routing, marker, address-list and voice-input callbacks,
 * so those helpers call back into the order state kept here.
 */
public class OrderMapFragment extends Fragment implements StartVoiceRecognition,
        OnMapReadyCallback,
        OrderPointsBehaviour,
        GoogleMap.OnMapClickListener,
        RoutingListener,
        AdrSaver,
        SearchSelectBehaviour,
        RoutesHelper.RouteInfoGetter,
        Observer {

    /**
     * Animation length in milliseconds passed to animateCamera; instant jumps use 1 instead.
     */
    private static final int CAMERA_MOVE_DURATION = 2000;

    private RecyclerView mPointsRecyclerView;
    /**
     * Points currently shown in the list, including MOCK_FROM/MOCK_TO placeholders; canAddAdr
     * reads it to decide whether a map click may add a point.
     */
    private List<OrderPoint> orderPointList;
    private OrderPointsBehaviour orderPointsBehaviour;

    private MapView orderMapView;
    private GoogleMap gMap;
    private LatLng currentPos;
    /**
     * Cleared after the first broadcast that arrives once the map exists, so only that first fix
     * moves the camera automatically.
     */
    private boolean isFirstGetLocation = true;

    /**
     * Working copy of the shared order; update() and the onCreate/onCreateView calls keep it in
     * sync with orderCreationObservable.
     */
    private OrderModel orderModel;

    private final RESTClient restClient = RESTClient.getInstance();

    private RoutesHelper routesHelper;
    private GeoInfo geoInfo;
    private MarkerManager markerManager;

    private BroadcastReceiver locationBroadcastReceiver;

    private TextView mKmTextView;

    private OrderCreationObservable orderCreationObservable;
    /**
     * Starts as the built-in defaults from getTariffs and is replaced by a successful server
     * response; setupPrice reads it on every recalculation.
     */
    private DeliveryPrice currentTariffs;

    /**
     * Optional host callback; when set, the next button hands navigation to it instead of opening
     * checkout itself.
     */
    private PageSwiped pageSwiped;

    public void setPageSwiped(PageSwiped pageSwiped) {
        this.pageSwiped = pageSwiped;
    }

    /**
     * Binds to the shared order before any view exists, so orderModel is non-null by the time
     * onCreateView and the map callbacks use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderCreationObservable = ((BoosikApp) Objects.requireNonNull(getContext()).getApplicationContext()).getOrderCreationObservable();
        // Registered here and again in onCreateView, and removed in onDestroyView.
        orderCreationObservable.addObserver(this);
        orderModel = orderCreationObservable.getOrder();
        LocaleHelper.getLanguage(getContext());
        try {
            BoosikSP.getInstance(getContext().getApplicationContext()).getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_map, container, false);
        orderCreationObservable.addObserver(this);
        orderModel = orderCreationObservable.getOrder();

        getString(R.string.google_android_map_api_key);
        getTariffs();
        final FloatingActionButton nextButton = view.findViewById(R.id.next_fab);
        // With a pageSwiped host the button only advances the page; without one, checkout opens
        // only if both the pickup and destination are set, otherwise a toast asks for a
        // destination.
        nextButton.setOnClickListener(v -> {
            if (pageSwiped != null) {
                pageSwiped.onPageSwipedRight();
            }else {
                if (orderModel.getTo() != null && orderModel.getFrom() != null) {
                    Intent intent = new Intent(getContext(), OrderCheckoutActivity.class);
                    Objects.requireNonNull(getContext()).startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.required_choose_destenition, Toast.LENGTH_SHORT).show();
                }
            }
        });

        orderMapView = view.findViewById(R.id.order_map_view);
        // MapView needs the fragment lifecycle forwarded to it, starting with onCreate;
        // getMapAsync later delivers the map to onMapReady.
        orderMapView.onCreate(savedInstanceState);
        orderMapView.getMapAsync(this);

        final FloatingActionButton myLocationButton = view.findViewById(R.id.location_fab);
        myLocationButton.setOnClickListener(v -> geoCheck());

        orderPointList = new ArrayList<>();

        mKmTextView = view.findViewById(R.id.km_text_view);
        mKmTextView.setVisibility(View.GONE);

        mPointsRecyclerView = view.findViewById(R.id.order_adr_points_recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), android.widget.LinearLayout.VERTICAL, false);
        mPointsRecyclerView.setLayoutManager(mLayoutManager);
        mPointsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        Context context = getContext();
        if (container != null) {
            mPointsRecyclerView.addItemDecoration(new DividerItemDecoration(context, ((LinearLayoutManager) mLayoutManager).getOrientation()));
        }

        orderPointsBehaviour = this;

        // The started service sends location broadcasts with LOCATION_BROADCAST_ACTION, which the
        // receiver below turns into currentPos.
        Objects.requireNonNull(getActivity()).startService(new Intent(getActivity(), CourierLocationService.class));
        locationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long nowTime = System.currentTimeMillis();

                Date resultdate = new Date(nowTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String updateTime = sdf.format(resultdate);

                Location location = new Location("");
                // Missing extras fall back to -777, so a broadcast without coordinates leaves
                // currentPos unchanged instead of moving it to a bogus point.
                location.setLatitude(intent.getDoubleExtra(CourierLocationService.LAT_KEY, -777));
                location.setLongitude(intent.getDoubleExtra(CourierLocationService.LNG_KEY, -777));
                location.setAccuracy(intent.getFloatExtra(CourierLocationService.ACCURACY_KEY, 0));

                // -777 marks a missing coordinate in the broadcast
                if (location.getLatitude() != -777 && location.getLongitude() != -777) {
                    currentPos = new LatLng(location.getLatitude(), location.getLongitude());
                }

                // The camera jumps (duration 1 ms) only on the first broadcast received after gMap
                // is set; broadcasts that arrive before onMapReady leave the flag set, so a later
                // one still triggers the jump.
                if (isFirstGetLocation && gMap != null) {
                    moveGmapCamera(currentPos, 1);
                    isFirstGetLocation = false;
                }
            }
        };

        // Seeds currentPos with the stored camera position, so before any live fix it may hold
        // that stored position rather than a real location.
        currentPos = BoosikSP.getInstance(Objects.requireNonNull(getContext()).getApplicationContext()).getLastCameraPos();

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BoosikConstants.LOCATION_BROADCAST_ACTION);
        // Registered on the activity; onDestroyView unregisters it, so each
        // onCreateView/onDestroyView pair adds and removes exactly one receiver.
        getActivity().registerReceiver(locationBroadcastReceiver, mIntentFilter);
        return view;
    }

    /**
     * Moves the camera only when the GPS provider is on and some position is known; both failures
     * show the same warning toast.
     */
    private void geoCheck() {
        if (isGPSenabled()) {
            if (currentPos != null) {
                moveGmapCamera(currentPos, CAMERA_MOVE_DURATION);
            } else {
                gpsOffWarning();
            }
        } else {
            gpsOffWarning();
        }
    }

    private void gpsOffWarning() {
        Toast.makeText(getContext(), getString(R.string.location_off_warning), Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks only the GPS provider, so a network-only location setting still counts as off here.
     */
    private boolean isGPSenabled() {
        LocationManager locationManager = (LocationManager) Objects.requireNonNull(getContext()).getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        if (locationManager != null) {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return enabled;
    }

    @Override
    public void onRecognitionStart(int requestCode) {
        // Free-form speech recognition; the requestCode supplied by the caller is passed through
        // unchanged so the result can be routed back to it.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        try {
            // Starting the recognizer can fail, for example when no activity handles the intent,
            // in which case the user gets a toast instead of a crash.
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.order_adr_error_speech_label), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Creates markerManager and routesHelper, which onRefreshAdrList and the click and routing
     * callbacks depend on, so those paths work only after this runs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        gMap.getUiSettings().setZoomGesturesEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(false);

        markerManager = new MarkerManager(gMap);
        markerManager.setContext(getContext());
        markerManager.setPointsBehaviour(this);

        // Falls back to the stored camera position when no live or stored position has been set
        // yet.
        if (currentPos == null) {
            moveGmapCamera(BoosikSP.getInstance(Objects.requireNonNull(getContext()).getApplicationContext()).getLastCameraPos(), 1);
        } else {
            moveGmapCamera(currentPos, 1);
        }

        gMap.setOnMapClickListener(this);

        // Showing the blue location dot throws SecurityException when location permission is
        // missing; the toast is shown only while the fragment is attached.
        try {
            gMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            if (isAdded() && getContext() != null) {
                Toast.makeText(getContext(), R.string.gps_off_short, Toast.LENGTH_LONG).show();
            }
        }

        // The built-in button is hidden because location_fab does the same job through geoCheck.
        gMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Routing results come back to this fragment as RoutingListener and route details as
        // RouteInfoGetter, which leads into getRouteInfo.
        routesHelper = new RoutesHelper(gMap);
        routesHelper.setContext(getContext());
        routesHelper.setPointsBehaviour(this);
        routesHelper.setRoutingDelegate(this);
        routesHelper.setRouteInfoGetter(this);

        // First fill of the address list, now that the marker and route helpers exist.
        onRefreshAdrList();
    }

    /**
     * Failed or cancelled routing hides the distance label so a stale length is not shown.
     */
    @Override
    public void onRoutingFailure(RouteException e) {
        mKmTextView.setVisibility(View.GONE);
        e.printStackTrace();

    }

    @Override
    public void onRoutingCancelled() {
        mKmTextView.setVisibility(View.GONE);
    }

    @Override
    public void onRoutingStart() {
    }

    /**
     * The chosen routes are handed to routesHelper, which this fragment registered as its
     * route-info source.
     */
    @Override
    public void onRoutingSuccess(ArrayList<Route> route, int shortestRouteIndex) {
        routesHelper.success(route, shortestRouteIndex);
    }

    /**
     * Each lifecycle method forwards to the MapView as the Maps SDK requires; pause and stop
     * notify the map before the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        orderMapView.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        orderMapView.onStart();
    }

    @Override
    public void onPause() {
        orderMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        orderMapView.onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        orderMapView.onResume();
        // Back from AdrSearchActivity: shows the address it set.
        if (gMap != null) {
            onRefreshAdrList();
        }
    }

    /**
     * Zooms to 20, closer than the level 18 used by moveGmapCamera, to focus on one chosen point.
     */
    @Override
    public void onMoveCamera(OrderPoint orderPoint) {
        if (orderPoint != null && orderPoint.getGeoInfo() != null) {
            LatLng latLng = new LatLng(orderPoint.getGeoInfo().getLat(), orderPoint.getGeoInfo().getLng());

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(20)
                    .build();
            gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), CAMERA_MOVE_DURATION, null);
        } else {
            Logger.e("Don't touch " + orderPoint.getPointType().name());
        }
    }

    /**
     * Shared camera move at zoom 18 over the given duration; needs gMap to be set, so only callers
     * running after onMapReady may use it.
     */
    private void moveGmapCamera(LatLng latLng, int cameraMoveDuration) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(18)
                .build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), cameraMoveDuration, null);
    }

    /**
     * Only real FROM/TO points can be removed; taps on placeholders or other types are ignored and
     * the list is not rebuilt.
     */
    @Override
    public void onDelPoint(OrderPoint orderPoint, int listPosition) {
        if (orderPoint.getPointType().equals(OrderPointTypes.FROM) || orderPoint.getPointType().equals(OrderPointTypes.TO)) {
            delOrderPoint(orderPoint);
            onRefreshAdrList();
        }
    }

    /**
     * Clears the matching end of the order; any other point type leaves the order untouched.
     */
    public void delOrderPoint(OrderPoint orderPoint) {
        switch (orderPoint.getPointType()) {
            case FROM:
                orderModel.setFrom(null);
                break;
            case TO:
                orderModel.setTo(null);
                break;
        }
    }

    /**
     * Rebuilds the list from the order's from/to fields in FROM, TO order, fills empty slots with
     * placeholders so the list always shows a pickup row and a destination row, republishes the
     * order and swaps in a fresh adapter.
     */
    @Override
    public void onRefreshAdrList() {
        List<OrderPoint> usedAdr = new ArrayList<>();
        if (this.orderModel.getFrom() != null) {
            OrderPoint from = new OrderPoint(orderModel.getFrom(), OrderPointTypes.FROM);
            usedAdr.add(from);
        }
        if (this.orderModel.getTo() != null) {
            OrderPoint to = new OrderPoint(orderModel.getTo(), OrderPointTypes.TO);
            usedAdr.add(to);
        }

        switch (usedAdr.size()) {
            case 0: {
                mKmTextView.setVisibility(View.GONE);
                // Markers are drawn from the real points before the placeholders are added, so
                // placeholders never get a marker.
                markerManager.createRouteMarkers(usedAdr, this.orderModel);
                usedAdr.add(new OrderPoint(null, OrderPointTypes.MOCK_FROM));
                usedAdr.add(new OrderPoint(null, OrderPointTypes.MOCK_TO));

                // With no points, both ends are cleared and the price is recomputed, which with no
                // length still uses the minimum prices.
                this.orderModel.setFrom(null);
                this.orderModel.setTo(null);
                Logger.e(getClass().getSimpleName() + " onRefreshAdrList 0 ");
                // With fewer than two points there is no route, so the price is recomputed here
                // rather than waiting for getRouteInfo.
                orderModel.setPrice(setupPrice(orderModel.getPrice()));
                break;
            }

            case 1: {
                mKmTextView.setVisibility(View.GONE);
                markerManager.createRouteMarkers(usedAdr, this.orderModel);
                if (usedAdr.get(0).getPointType().equals(OrderPointTypes.FROM)) {
                    usedAdr.add(new OrderPoint(null, OrderPointTypes.MOCK_TO));

                    this.orderModel.setFrom(usedAdr.get(0).getGeoInfo());
                    this.orderModel.setTo(null);
                } else if (usedAdr.get(0).getPointType().equals(OrderPointTypes.TO)) {
                    this.orderModel.setFrom(null);
                    this.orderModel.setTo(usedAdr.get(0).getGeoInfo());

                    usedAdr.add(new OrderPoint(null, OrderPointTypes.MOCK_FROM));
                    //switch places for proper displaying in list
                    usedAdr.add(usedAdr.get(0));
                    usedAdr.remove(0);
                }
                Logger.e(getClass().getSimpleName() + " onRefreshAdrList 1 ");
                orderModel.setPrice(setupPrice(orderModel.getPrice()));
                break;
            }

            case 2: {
                this.orderModel.setFrom(usedAdr.get(0).getGeoInfo());
                this.orderModel.setTo(usedAdr.get(1).getGeoInfo());

                // With both points set, pricing waits for the routing result, which reaches
                // getRouteInfo and recalculates length and price there.
                routesHelper.routeTravel(orderModel);
                break;
            }
        }

        // Storing the padded list lets canAddAdr count placeholders to decide whether a free slot
        // remains.
        orderPointList = usedAdr;

        for (OrderPoint orderPoint : orderPointList) {
            orderPoint.getGeoInfo();
        }
        // Publishing the order lets other observers, including the checkout screen, see the new
        // points.
        orderCreationObservable.setOrder(orderModel);

        // Adapter updates are posted to the UI thread; a new adapter is built each time, carrying
        // this fragment as its point callback.
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            OrderPointsAdapter adapter = new OrderPointsAdapter(usedAdr);
            adapter.setOrderPointsBehaviour(orderPointsBehaviour);
            mPointsRecyclerView.setAdapter(adapter);
        });
    }

    /**
     * Picks local or intercity from the localities and route length, takes the tariff for the
     * parcel size, computes the distance part, then applies a locality coefficient to local routes
     * only. If no tariffs are loaded it returns the given price unchanged, though the route type
     * has already been written to the order.
     */
    private Price setupPrice(Price price) {
        GeoInfo geoInfoFrom = orderModel.getFrom();
        String fromLocalityId = "";
        if (geoInfoFrom != null) {
            fromLocalityId = orderModel.getFrom().getLocalityId();
        }
        GeoInfo geoInfoTo = orderModel.getTo();
        String toLocalityId = "";
        if (geoInfoTo != null) {
            toLocalityId = orderModel.getTo().getLocalityId();
        }
        double routeLength = orderModel.getLengthKm();
        // Example: localities A and B at 40 km give intercity, the same pair at 20 km gives local,
        // and the same locality at 100 km is local too; with no points both IDs stay empty strings
        // and the route is local.
        RouteTypes routeType = RouteTypes.local;
        // Intercity needs different localities and more than 34 km. A short trip between
        // localities is still priced as local. The result is written to the order here.
        if (!fromLocalityId.equals(toLocalityId) && routeLength > 34) {
            routeType = RouteTypes.intercity;
            orderModel.setRouteType(RouteTypes.intercity);
        }
        orderModel.setRouteType(routeType);
        Logger.e(getClass().getSimpleName() + " setupPrice routeType " + routeType.name());
        ParcelSizeTypes parcelSizeType = orderModel.getParcelSizeType();

        DeliveryPrice.Tariff courierTariff = new DeliveryPrice.Tariff();
        DeliveryPrice.Tariff passenger_carTariff = new DeliveryPrice.Tariff();
        DeliveryPrice.Tariff truckTariff = new DeliveryPrice.Tariff();
        // Protects against a successful server response with no body or no tariff list.
        if (currentTariffs == null || currentTariffs.getTariffs() == null) {
            return price;
        }
        // A tariff type missing from the list leaves its freshly built Tariff in place; if a type
        // appears more than once, the last entry wins.
        for (DeliveryPrice.Tariff tariff : currentTariffs.getTariffs()) {
            if (tariff.getType().equals(DeliveryTypes.courier.name())) {
                courierTariff = tariff;
            } else if (tariff.getType().equals(DeliveryTypes.passenger_car.name())) {
                passenger_carTariff = tariff;
            } else if (tariff.getType().equals(DeliveryTypes.truck.name())) {
                truckTariff = tariff;
            }
        }

        // Small and middle parcels use the courier's flat minimum, big uses the passenger-car
        // tariff and overall the truck tariff, both priced per km.
        switch (parcelSizeType) {
            case small:
            case middle:
                price = getCourierPrice(
                        routeType,
                        courierTariff.getLocalMinPrice(),
                        courierTariff.getIntercityMinPrice()
                );
                break;
            case big:
                price = getPrice(
                        routeLength,
                        routeType,
                        passenger_carTariff.getLocalMinPrice(),
                        passenger_carTariff.getLocalMinKm(),
                        passenger_carTariff.getPriceLocalPerKm(),
                        passenger_carTariff.getIntercityMinPrice(),
                        passenger_carTariff.getIntercityMinKm(),
                        passenger_carTariff.getPriceIntercityPerKm()
                );
                break;
            case overall:
                price = getPrice(
                        routeLength,
                        routeType,
                        truckTariff.getLocalMinPrice(),
                        truckTariff.getLocalMinKm(),
                        truckTariff.getPriceLocalPerKm(),
                        truckTariff.getIntercityMinPrice(),
                        truckTariff.getIntercityMinKm(),
                        truckTariff.getPriceIntercityPerKm()
                );
                break;
        }

        // Only the first coefficient entry whose locality matches the pickup locality is used;
        // with no match, or on an intercity route, the factor stays 1.
        double localityCoefficients = 1;
        if (routeType.equals(RouteTypes.local)) {
            List<DeliveryPrice.LocalityCoefficient> localityCoefficientList = currentTariffs.getLocalityCoefficients();
            if (localityCoefficientList != null && localityCoefficientList.size() > 0) {
                for (DeliveryPrice.LocalityCoefficient localityData : localityCoefficientList) {
                    if (localityData.getLocalityId().equals(fromLocalityId)) {
                        localityCoefficients = localityData.getCoefficients();
                        break;
                    }
                }
            }
        }

        // Written after getPrice/getCourierPrice, so this value is the one kept; on intercity
        // routes it is 1 anyway.
        price.setLocalityCoefficient(localityCoefficients);

        price.getMain();
        orderModel.setPrice(price);
        return price;
    }

    /**
     * Courier price ignores distance: with the default tariffs a local courier trip costs 70 and
     * an intercity one 80, whatever the length.
     */
    private Price getCourierPrice(RouteTypes routeType, int localMinPrice, int intercityMinPrice) {

        //courier
        Price price = orderModel.getPrice();
        switch (routeType) {
            case local:
                price.setKmPart(localMinPrice);
                break;
            case intercity:
                price.setKmPart(intercityMinPrice);
                price.setLocalityCoefficient(1);
                break;
        }

        return price;
    }

    /**
     * Charges the minimum price up to the included kilometres and the per-km rate beyond them,
     * writing the result into the Price that orderModel.getPrice() returns.
     */
    private Price getPrice(double routeLength, RouteTypes routeType,
                           int localMinPrice, int localMinKm, double priceLocalPerKm,
                           int intercityMinPrice, int intercityMinKm, double priceIntercityPerKm) {
        Price price = orderModel.getPrice();
        switch (routeType) {
            case local:
                // Example with the default passenger-car tariff (50, 3 km, 3 per km): 2 km costs
                // 50, and 10 km costs 50 + (10 - 3) * 3 = 71.
                if (routeLength <= localMinKm) {
                    price.setKmPart(localMinPrice);
                } else {
                    price.setKmPart(localMinPrice + (routeLength - localMinKm) * priceLocalPerKm);
                    Logger.e(getClass().getSimpleName() + " getPrice " + routeType.name() + " " + price.getMain());
                }
                break;
            case intercity:
                // Example with the default truck tariff (250, 50 km, 2 per km): 60 km costs 250 +
                // (60 - 50) * 2 = 270, and 40 km stays at 250.
                if (routeLength <= intercityMinKm) {
                    price.setKmPart(intercityMinPrice);
                } else {
                    price.setKmPart(intercityMinPrice + (routeLength - intercityMinKm) * priceIntercityPerKm);
                    Logger.e(getClass().getSimpleName() + " getPrice " + routeType.name() + " " + price.getMain());
                }
                // Intercity pricing never uses the locality coefficient.
                price.setLocalityCoefficient(1);
                break;
        }

        return price;
    }

    @Override
    public void onShowMaxAdrLimitation() {
        Toast.makeText(getContext(), R.string.order_max_adr_warning, Toast.LENGTH_LONG).show();
    }

    /**
     * A click only places a temporary add marker when a placeholder slot is free; committing it as
     * a point goes through onSaveAdr.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (canAddAdr()) {
            markerManager.createAddMarker(latLng, orderModel);
            moveGmapCamera(latLng, CAMERA_MOVE_DURATION);
        } else {
            Logger.e(getString(R.string.order_max_adr_warning));
        }
    }

    /**
     * Returns FROM when nothing is set, TO when only the pickup exists, FROM when only the
     * destination exists, and TEMP_ADD_MARK with a warning toast when both are already set.
     */
    private OrderPointTypes managePointType() {
        OrderPointTypes pointTypeResult = OrderPointTypes.TEMP_ADD_MARK;
        // Replaces orderPointList with real points only, dropping the placeholders; onSaveAdr
        // follows this with onRefreshAdrList, which restores the padded list.
        orderPointList = new ArrayList<>();
        if (this.orderModel.getFrom() != null) {
            OrderPoint from = new OrderPoint(orderModel.getFrom(), OrderPointTypes.FROM);
            orderPointList.add(from);
        }
        if (this.orderModel.getTo() != null) {
            OrderPoint to = new OrderPoint(orderModel.getTo(), OrderPointTypes.TO);
            orderPointList.add(to);
        }

        switch (orderPointList.size()) {
            case 0: {
                pointTypeResult = OrderPointTypes.FROM;
                break;
            }

            case 1: {
                if (orderPointList.get(0).getPointType().equals(OrderPointTypes.FROM)) {
                    pointTypeResult = OrderPointTypes.TO;
                } else if (orderPointList.get(0).getPointType().equals(OrderPointTypes.TO)) {
                    pointTypeResult = OrderPointTypes.FROM;
                }
                break;
            }
            // With both points set, onSaveAdr's switch matches neither case, so the order keeps
            // its existing points.
            case 2: {
                pointTypeResult = OrderPointTypes.TEMP_ADD_MARK;
                Toast.makeText(getContext(), getString(R.string.order_max_adr_warning), Toast.LENGTH_LONG).show();
                break;
            }
        }
        return pointTypeResult;
    }

    /**
     * True when at least one placeholder sits in the list, meaning a pickup or destination slot is
     * still empty.
     */
    private boolean canAddAdr() {
        int allowedCount = orderPointList.size();
        for (OrderPoint orderPoint : orderPointList) {
            if (orderPoint.getPointType().equals(OrderPointTypes.MOCK_FROM) || orderPoint.getPointType().equals(OrderPointTypes.MOCK_TO)) {
                allowedCount--;
            }
        }
        // Example: [FROM, MOCK_TO] gives 1 < 2, so a point may be added; [FROM, TO] gives 2 < 2,
        // false; an empty list gives 0 < 0, false.
        return allowedCount < orderPointList.size();
    }

    /**
     * Files a saved address into the first empty slot chosen by managePointType and then rebuilds
     * the list; a null address is ignored.
     */
    @Override
    public void onSaveAdr(GeoInfo geoInfo) {
        if (geoInfo != null) {
            OrderPoint orderPoint;
            orderPoint = new OrderPoint(geoInfo, managePointType());
            switch (orderPoint.getPointType()) {
                case FROM:
                    this.orderModel.setFrom(orderPoint.getGeoInfo());
                    break;
                case TO:
                    this.orderModel.setTo(orderPoint.getGeoInfo());
                    break;
            }
            onRefreshAdrList();
        }
    }

    /**
     * Same close zoom of 20 as onMoveCamera, for an address picked from search.
     */
    @Override
    public void onSelectedAdrCameraMove(GeoInfo geoInfo) {
        LatLng latLng = new LatLng(geoInfo.getLat(), geoInfo.getLng());

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(20)
                .build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), CAMERA_MOVE_DURATION, null);
    }

    /**
     * Converts the route length from metres to km, rounds it to two decimals, shows it, recomputes
     * the price and republishes the order.
     */
    @Override
    public void getRouteInfo(RouteInfo routeInfo) {
        double routeLength = routeInfo.getRouteLength();

        // A zero or negative length, or a detached fragment, leaves the label, length and price as
        // they were.
        if (routeLength > 0) {
            if (isAdded() && getActivity() != null) {
                // metres to kilometres
                float distance = (float) (routeLength * 0.001);
                // Example: 5678 m becomes 5.678 km, stored as 5.68.
                orderModel.setLengthKm(roundDouble(distance, 2));

                String distanceText = String.valueOf(orderModel.getLengthKm());
                mKmTextView.setText(getString(R.string.digit_km_label, distanceText));
                mKmTextView.setVisibility(View.VISIBLE);
                Logger.e(getClass().getSimpleName() + " getRouteInfo ");
                orderCreationObservable = ((BoosikApp) Objects.requireNonNull(getContext()).getApplicationContext()).getOrderCreationObservable();
                // java.util.Observable adds an observer only if it is not already registered, so
                // calling this on every route result does not add duplicates.
                orderCreationObservable.addObserver(this);

                // Runs after setLengthKm so per-km tariffs and the 34 km intercity threshold see
                // the new length.
                orderModel.setPrice(setupPrice(orderModel.getPrice()));

                orderCreationObservable.setOrder(orderModel);
            }
        }
    }

    /**
     * Rounds half-up to the given number of decimals on the exact binary value of the input, then
     * narrows to float.
     */
    private float roundDouble(double in, int scale) {
        BigDecimal bigDecimal = new BigDecimal(in);
        bigDecimal = bigDecimal.setScale(scale, RoundingMode.HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * Reloads orderModel only when the notifier's class is exactly OrderCreationObservable;
     * notifications from any other class are ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable.getClass().equals(OrderCreationObservable.class)) {
            orderModel = orderCreationObservable.getOrder();
        }
    }

    /**
     * Undoes the observer and receiver registrations made in onCreateView, so a detached view no
     * longer receives order or location updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        orderCreationObservable.deleteObserver(this);
        if (locationBroadcastReceiver != null) {
            Objects.requireNonNull(getActivity()).unregisterReceiver(locationBroadcastReceiver);
        }
    }

    /**
     * Fills currentTariffs with built-in defaults at once, so pricing works before the network
     * call returns, then asks the server for tariffs asynchronously.
     */
    private void getTariffs() {
        // default tariffs until the server responds
        DeliveryPrice price = new DeliveryPrice();
        price.setFragile(2);
        price.setRefrigerator(1);
        price.setLoadersHour(50);

        List<DeliveryPrice.LocalityCoefficient> localityCoefficients = new ArrayList<>();
        DeliveryPrice.LocalityCoefficient coefficients = new DeliveryPrice.LocalityCoefficient();
        coefficients.setLocalityId("ChIJBUVa4U7P1EAR_kYBF9IxSXY");
        coefficients.setCoefficients(2);
        localityCoefficients.add(coefficients);
        price.setLocalityCoefficients(localityCoefficients);

        List<DeliveryPrice.Tariff> tariffs = new ArrayList<>();
        DeliveryPrice.Tariff courier = new DeliveryPrice.Tariff();
        courier.setType(DeliveryTypes.courier.name());
        courier.setLocalMinPrice(70);
        courier.setIntercityMinPrice(80);
        tariffs.add(courier);

        // Passenger car: local 50 covering 3 km plus 3 per km; intercity 80 covering 35 km plus
        // 0.1 per km, so 45 km intercity costs 80 + 10 * 0.1 = 81.
        DeliveryPrice.Tariff business_car = new DeliveryPrice.Tariff();
        business_car.setType(DeliveryTypes.passenger_car.name());
        business_car.setLocalMinPrice(50);
        business_car.setLocalMinKm(3);
        business_car.setPriceLocalPerKm(3);
        business_car.setIntercityMinPrice(80);
        business_car.setIntercityMinKm(35);
        business_car.setPriceIntercityPerKm(0.1);
        tariffs.add(business_car);

        // Truck: local 110 covering 10 km plus 5 per km; intercity 250 covering 50 km plus 2 per
        // km.
        DeliveryPrice.Tariff lite_truck = new DeliveryPrice.Tariff();
        lite_truck.setType(DeliveryTypes.truck.name());
        lite_truck.setLocalMinPrice(110);
        lite_truck.setLocalMinKm(10);
        lite_truck.setPriceLocalPerKm(5);
        lite_truck.setIntercityMinPrice(250);
        lite_truck.setIntercityMinKm(50);
        lite_truck.setPriceIntercityPerKm(2);
        tariffs.add(lite_truck);

        price.setTariffs(tariffs);
        // Set before the request is queued, so a failed or unsuccessful response keeps these
        // defaults.
        currentTariffs = price;

        restClient.getOrdersService().getTariffs("mock").enqueue(new Callback<DeliveryPrice>() {
            @Override
            public void onResponse(Call<DeliveryPrice> call, Response<DeliveryPrice> response) {
                if (response.isSuccessful()) {
                    // A successful reply replaces the defaults wholesale; a null body makes
                    // setupPrice return prices unchanged until the next load.
                    currentTariffs = response.body();
                } else {
                    Logger.e(getClass().getSimpleName() + " getTariffs " + " !response.isSuccessful()");
                }
            }

            @Override
            public void onFailure(Call<DeliveryPrice> call, Throwable t) {
                serverError(t);
            }
        });
    }

    /**
     * The toast and crash report run only while the fragment is attached, since a late network
     * failure can arrive after the view is gone.
     */
    private void serverError(Throwable e) {
        if (isAdded() && getActivity() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
