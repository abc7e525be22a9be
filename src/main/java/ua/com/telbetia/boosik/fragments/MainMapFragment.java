/*
 * Shows a Google map with the user's position, their open orders and nearby stores, and a bar of
 * shortcuts to other screens. On view creation it reads the stored user and the last camera
 * position, registers a receiver for location broadcasts and asks for the map. Once the map is
 * ready it starts location tracking, centres the camera and, when a token exists, loads orders and
 * user info. Stores load page by page after both the map and a first broadcast exist. Order and
 * store markers sit in separate lists so each set can be cleared alone. Role changes from the
 * app-wide auth observable re-style the shortcuts.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.CalendarActivity;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.NotificationsActivity;
import ua.com.telbetia.boosik.activities.OrderCreationActivity;
import ua.com.telbetia.boosik.activities.OrdersActivity;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.activities.StoreListActivity;
import ua.com.telbetia.boosik.activities.TransactionsActivity;
import ua.com.telbetia.boosik.fragments.dialog.SuggestRegistrationDialog;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.OrdersResult;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.services.CourierLocationService;
import ua.com.telbetia.boosik.ui.imagepicker.NavigatorImage;
import ua.com.telbetia.boosik.ui.imagepicker.utils.PermissionUtils;
import ua.com.telbetia.boosik.ui.map.MarkerItem;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.UserRole;
import ua.com.telbetia.boosik.utils.routing.observe.AuthStatusObservable;

/**
 * Main map fragment
 */
public class MainMapFragment extends Fragment implements
        OnMapReadyCallback,
        View.OnClickListener,
        ClusterManager.OnClusterItemClickListener,
        Observer,
        GoogleMap.OnMarkerClickListener,//double tap marker
        GoogleMap.OnInfoWindowClickListener {

    /**
     * Shared client used for the orders and auth requests. Store pages go through Network.API
     * instead.
     */
    private RESTClient restClient = RESTClient.getInstance();

    private MapView mainMapView;

    /**
     * Stays null until onMapReady, so every path that can run earlier (receiver, onResume,
     * stopGeoService) checks it first.
     */
    private GoogleMap gMap;

    private ClusterManager<MarkerItem> mClusterManager;

    /**
     * The four shortcut frames below are enabled, disabled and re-coloured by
     * updateShortcutsForRole. The add-order frame is never disabled by it.
     */
    private FrameLayout mOrdersLinear, mMessagesLinear, mTransactionsLinear, mScheduleLinear, mAddOrderLinear;
    ImageView ordersImage, messagesImage, transactionImage, scheduleImage;
    TextView ordersText, messagesText, transactionText, scheduleText;

    private BottomSheetDialog mBottomSheetDialog;

    /**
     * Replaced in onCreateView by the saved language. It is sent with the orders and user-info
     * requests.
     */
    private String mLanguageCode = Languages.en.name();
    private BoosikSP boosikSP;
    private User mUserData;
    /**
     * Last known user position. It starts as the saved camera position and is replaced by each
     * broadcast that carries both coordinates. Camera moves, store queries and order bounds all
     * read it.
     */
    private LatLng currentPos;
    private BroadcastReceiver locationBroadcastReceiver;

    /**
     * Last order list returned by getOrders. onMarkerClick matches marker titles against these ids
     * to tell order markers from store markers.
     */
    List<OrderPojo> orders;
    /**
     * Null until the first non-empty order list reaches addItems. From then on moveCamera fits
     * these bounds instead of centring on a single point.
     */
    private LatLngBounds.Builder builder;
    private AuthStatusObservable authStatusObservable;

    /**
     * Cleared only after a broadcast arrives while the map exists. Until then onMapReady does not
     * start the store load, so the load starts once, at whichever of map-ready and first broadcast
     * comes last.
     */
    private boolean isFirstGetLocation = true;
    /**
     * Every store fetched so far across all pages. Redrawing markers and toggling them read this
     * list, so neither needs a new request.
     */
    private List<Store> storeList;
    private List<Marker> storeMarkerList;
    private List<Marker> orderMarkerList;
    private ImageButton togleShopMarkersBtn;
    /**
     * Previous marker tapped. A second tap on the same store opens its product list.
     */
    private Marker lastClickedMarker;
    /**
     * The next store page to request. It starts at 1 and returns to 1 whenever storeList is
     * recreated, so later loads for the same list continue past pages already fetched.
     */
    private int currentPage = 1;

    /**
     * Static, so the flag outlives this fragment: the registration dialog is shown at most once
     * per process from this class.
     */
    private static boolean registrationSuggested;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView is already set here because onCreateView returned the root view. The keyboard
        // left open by a previous screen is hidden.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_main_map, container, false);
        mainMapView = rootView.findViewById(R.id.main_map_view);
        // MapView needs the host lifecycle forwarded to it: onCreate here, onStart, onResume,
        // onPause, onStop and onDestroy below.
        mainMapView.onCreate(savedInstanceState);

        mainMapView.getMapAsync(this);

        mLanguageCode = LocaleHelper.getLanguage(getContext());

        boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        // If the stored user can't be read, mUserData stays null. Later code treats that like a
        // user without a token.
        try {
            mUserData = boosikSP.getUserData();

        } catch (NullPointerException e){
            Logger.e(MainMapFragment.class.getSimpleName() + " onCreateView " + "Null user data");

        }
        // Starts from the last saved camera position, so the camera and store query have a point
        // before the first fix. This can be null; refreshMap checks.
        currentPos = boosikSP.getLastCameraPos();
        storeList = new ArrayList<>();
        currentPage = 1;
        storeMarkerList = new ArrayList<>();
        orderMarkerList = new ArrayList<>();
        BoosikApp app = ((BoosikApp) getContext().getApplicationContext());
        initUIelements(rootView);
        authStatusObservable = app.getAuthStatusObservable();
        authStatusObservable.addObserver(this);
        // Orientation stops following the sensor while this map is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Receives positions from the location service started in startGeoService. The values
        // arrive as intent extras, not as a Location object.
        locationBroadcastReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long date = System.currentTimeMillis();

                Date resultDate = new Date(date);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String serverDateTime = sdf.format(resultDate);
                Location mLastLocation = new Location("");
                // -777.0 marks a missing coordinate
                mLastLocation.setLatitude(intent.getDoubleExtra(CourierLocationService.LAT_KEY, -777.0));
                mLastLocation.setLongitude(intent.getDoubleExtra(CourierLocationService.LNG_KEY, -777.0));
                mLastLocation.setAccuracy(intent.getFloatExtra(CourierLocationService.ACCURACY_KEY, 0.0f));
                Logger.e(CourierLocationService.class.getSimpleName() + " locationBroadcastReceiver location " + mLastLocation.toString());

                // A position is accepted only when both coordinates are present. Otherwise
                // currentPos keeps its previous value, which may still be the saved camera
                // position, and the user is warned.
                if (mLastLocation.getLatitude() != -777.0 && mLastLocation.getLongitude() != -777.0) {
                    currentPos = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                } else {
                    gpsOffWarning();

                }

                // Runs once per view. It needs the map, so a broadcast that comes before
                // onMapReady leaves the flag set and a later broadcast does the work.
                if (isFirstGetLocation && gMap != null) {

                    moveCamera(currentPos);
                    initShopMarkers();
                    isFirstGetLocation = false;

                }
            }
        };

        // Shown before the receiver is registered. It depends only on mUserData, which was read
        // above.
        showSuggestRegDialog();

        IntentFilter filter = new IntentFilter(BoosikConstants.LOCATION_BROADCAST_ACTION);
        // Registered on the host activity. It must be unregistered in onDestroyView, or broadcasts
        // would reach a fragment whose map and views are gone.
        getActivity().registerReceiver(locationBroadcastReceiver  , filter);

        return rootView;
    }

    private void showSuggestRegDialog() {

        if (!registrationSuggested) {

            // A user with a non-empty token is treated as registered, so nothing is shown. Anyone
            // else gets the dialog once.
            if (mUserData != null && (mUserData.getToken() != null && !mUserData.getToken().equals(""))) {


            } else {

                SuggestRegistrationDialog dlg = new SuggestRegistrationDialog();
                dlg.show(getActivity().getFragmentManager(), "atr");

                registrationSuggested = true;
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes both registrations made in onCreateView. Otherwise role changes would keep
        // re-styling views that no longer exist.
        authStatusObservable.deleteObserver(this);
        if (locationBroadcastReceiver  != null) {
            getActivity().unregisterReceiver(locationBroadcastReceiver);
        }
    }

    /*
    * Stuff for bottom sheet
    * */
    private void initUIelements(View v) {
        togleShopMarkersBtn = v.findViewById(R.id.togle_shop_markers_button);
        togleShopMarkersBtn.setOnClickListener(this);
        mAddOrderLinear = v.findViewById(R.id.add_order_linear_layout);
        mAddOrderLinear.setOnClickListener(this);

        mOrdersLinear = v.findViewById(R.id.orders_linear_layout);
        mOrdersLinear.setOnClickListener(this);
        mMessagesLinear = v.findViewById(R.id.messages_linear_layout);
        mMessagesLinear.setOnClickListener(this);
        mTransactionsLinear = v.findViewById(R.id.transaction_linear_layout);
        mTransactionsLinear.setOnClickListener(this);
        mScheduleLinear = v.findViewById(R.id.schedule_linear_layout);
        mScheduleLinear.setOnClickListener(this);

        ordersImage = v.findViewById(R.id.order_image);
        messagesImage = v.findViewById(R.id.message_image);
        transactionImage = v.findViewById(R.id.transactions_image);
        scheduleImage = v.findViewById(R.id.schedule_image);

        ordersText = v.findViewById(R.id.order_text);
        messagesText = v.findViewById(R.id.message_text);
        transactionText = v.findViewById(R.id.transactions_text);
        scheduleText = v.findViewById(R.id.schedule_text);

        FloatingActionButton locationCheckFloatingActionButton = v.findViewById(R.id.location_fab);
        locationCheckFloatingActionButton.setOnClickListener(this);

        // The sheet is built once per view and reused: add-order shows it and cancel dismisses it.
        // Its three choices are routed to onClick like the other shortcuts.
        mBottomSheetDialog = new BottomSheetDialog(getActivity(), R.style.SheetDialog);
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.view_popup_main, null);
        mBottomSheetDialog.setContentView(sheetView);


        TextView restaurants = sheetView.findViewById(R.id.main_popup_restaurant_text_view);
        restaurants.setOnClickListener(this);
        TextView supermarkets = sheetView.findViewById(R.id.main_popup_supermarkets_text_view);
        supermarkets.setOnClickListener(this);
        TextView others = sheetView.findViewById(R.id.main_popup_other_text_view);
        others.setOnClickListener(this);
        Button cancel = sheetView.findViewById(R.id.main_popup_cancel_button);
        cancel.setOnClickListener(this);

        // Sets the starting shortcut state from the stored role. A missing user or role is styled
        // as unauthorized until getUserInfo reports a role.
        if (mUserData != null && mUserData.getUserRole() != null) {
            updateShortcutsForRole(mUserData.getUserRole());

        } else {
            updateShortcutsForRole(UserRole.unauthorized);

        }
        /*
        * Stuff for toolbar
        * */
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is opened only when the host is MainActivity, checked by class name
                // before the cast.
                if (getActivity().getClass().getCanonicalName().equals(MainActivity.class.getCanonicalName())) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // gMap must be set before checkPermission, because startGeoService calls methods on it.
        gMap = map;

        gMap.getUiSettings().setZoomGesturesEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(false);

        checkPermission();

        refreshMap();

        // A broadcast that came first could not load stores because the map was missing. If one
        // has already done so, loading is not repeated here.
        if (!isFirstGetLocation) {
            initShopMarkers();

        }

        gMap.setOnMarkerClickListener(this);
        gMap.setOnInfoWindowClickListener(this);
    }

    // Loads stores page by page until the server returns an empty page
    private void initShopMarkers() {

        // Query for one page around currentPos. The distance is sent as the fixed value 15.
        Map<String, String> options = new HashMap<>();

        options.put("lat", currentPos.latitude + "");
        options.put("lng", currentPos.longitude + "");
        options.put("page", currentPage + "");
        options.put("distance", 15 + "");

        // Retrofit delivers these callbacks on the main thread, so the list and the markers can be
        // changed directly.
        Network.API.getStoreList("", options).enqueue(new Callback<List<Store>>() {
            @Override
            public void onResponse(Call<List<Store>> call, Response<List<Store>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    storeList.addAll(response.body());
                    // Each reply moves on a page, even an empty one. Example: page 1 brings 20
                    // stores, so the list holds 20 and page 2 is requested. If page 2 is empty,
                    // the list stays at 20, currentPage becomes 3 and loading stops.
                    currentPage++;
                    // All markers are redrawn from the whole list after every page, not only the
                    // new stores.
                    showShopMarkers();

                    if (!response.body().isEmpty()) {

                        initShopMarkers();
                    }
                } else {

                    // The response can arrive after the fragment is detached. In that case the
                    // fixed error message is skipped.
                    if (isAdded() && getContext() != null) {

                        Toast.makeText(getContext(), "Ошибка во время загрузки!", Toast.LENGTH_LONG).show();

                    }
                }
            }

            @Override
            public void onFailure(Call<List<Store>> call, Throwable t) {
                if (isAdded() && getContext() != null) {

                    Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    private void showShopMarkers() {
        // Old store markers are removed first, so repeated calls never stack copies of the same
        // store.
        hideShopMarkers();

        if (getContext() != null && isAdded()) {
            for (Store item : storeList) {

                MarkerOptions markerOptions = null;
                try {

                    // Only the type "restaurant" gets the restaurant icon. Every other type,
                    // including unknown ones, gets the store icon.
                    if (item.getType().equals("restaurant")) {

                        markerOptions = new MarkerOptions().position(new LatLng(Double.parseDouble(item.getLat()), Double.parseDouble(item.getLng())))
                                .title(item.getName())
                                .icon(bitmapDescriptorFromVector(getContext(), R.drawable.ic_restaurant_map))
                                .draggable(false)
                                .visible(true);
                    } else {

                        markerOptions = new MarkerOptions().position(new LatLng(Double.parseDouble(item.getLat()), Double.parseDouble(item.getLng())))
                                .title(item.getName())
                                .icon(bitmapDescriptorFromVector(getContext(), R.drawable.ic_store_map))
                                .draggable(false)
                                .visible(true);
                    }

                    Marker marker = gMap.addMarker(markerOptions);
                    // The Store is kept on the marker. onMarkerClick and onInfoWindowClick read it
                    // back to get the store id.
                    marker.setTag(item);
                    storeMarkerList.add(marker);
                } catch (Exception e) {
                    // A store whose coordinates don't parse as numbers, or whose fields are
                    // missing, is recorded and skipped. The other stores are still drawn.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB bitmap, so a 96 by 96 px drawable
     * yields a 96 by 96 px marker icon.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Removes only the store markers from the map. storeList stays full so toggleShopMarkers can
     * redraw without a request.
     */
    private void hideShopMarkers() {
        for (Marker item : storeMarkerList) {
            item.remove();
        }
        storeMarkerList.clear();
    }

    private void refreshMap() {

        // With no position yet, the saved camera position is used. It comes from the same store
        // that gave currentPos its start value.
        if (currentPos == null) {
            BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
            moveCamera(boosikSP.getLastCameraPos());

        } else {
            moveCamera(currentPos);
        }

        Map<String, String> headers = new HashMap<>();

        // Orders and user info are requested only with a non-empty token. Both requests carry it,
        // and the order request also carries the language.
        if (mUserData != null && (mUserData.getToken() != null && mUserData.getToken().length() > 0)) {
            headers.put("csrftoken", mUserData.getToken());
            headers.put("language_code", mLanguageCode);

            getOrders(headers);
            getUserInfo();

        } else {
            Logger.e("Null token");

        }

    }

    /**
     * unauthorized disables all four shortcuts and greys them. average disables only the schedule.
     * courier enables the schedule in the accent colour. Any other role changes nothing. Icons and
     * colours change only while attached.
     */
    private void updateShortcutsForRole(UserRole role) {
        switch (role) {
            case unauthorized:
                mOrdersLinear.setEnabled(false);
                mMessagesLinear.setEnabled(false);
                mTransactionsLinear.setEnabled(false);
                mScheduleLinear.setEnabled(false);
                if (getContext() != null && isAdded()) {
                    ordersImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_orders));
                    messagesImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_notifications));
                    transactionImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_credit_card_gray24));
                    scheduleImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_calendar_gray));

                    ordersText.setTextColor(getContext().getResources().getColor(R.color.toolbar_tint));
                    messagesText.setTextColor(getContext().getResources().getColor(R.color.toolbar_tint));
                    transactionText.setTextColor(getContext().getResources().getColor(R.color.toolbar_tint));
                    scheduleText.setTextColor(getContext().getResources().getColor(R.color.toolbar_tint));

                }
                break;
            case average:
                mScheduleLinear.setEnabled(false);
                if (getContext() != null && isAdded()) {
                    scheduleText.setTextColor(getContext().getResources().getColor(R.color.toolbar_tint));
                    scheduleImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_calendar_gray));
                }

                break;
            case courier:
                mScheduleLinear.setEnabled(true);
                if (getContext() != null && isAdded()) {
                    scheduleText.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                    scheduleImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_calendar));
                }
                break;
            default:

                break;
        }
    }


    /**
     * Once order bounds exist, the camera fits them plus currentPos with 10 px padding and the
     * argument is not used. Before that it centres on the argument at zoom 18.
     */
    private void moveCamera(LatLng latLng) {
        if (builder != null) {
            builder.include(currentPos);
            LatLngBounds bounds = builder.build();
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
        } else {

            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));

        }
    }

    /**
     * Order markers are rebuilt from scratch on each load, so orders that were closed since the
     * last load vanish from the map.
     */
    private void addItems(List<OrderPojo> ordersPojo) {
        for (Marker item : orderMarkerList) {
            item.remove();
        }
        orderMarkerList.clear();
        //amount of orders
        if (ordersPojo != null && ordersPojo.size() > 0) {
            // A fresh builder per load, so the bounds cover only the current orders. Example: one
            // order with both ends and one with only a destination gives three markers, and the
            // bounds cover those three points plus currentPos.
            builder = LatLngBounds.builder();
            for (OrderPojo item : ordersPojo) {

                // Sending is the fallback when the category string isn't a known constant.
                OrderCategories orderCategory = OrderCategories.sending;
                try {

                    orderCategory = OrderCategories.valueOf(item.getCategory());
                } catch (IllegalArgumentException e) {
                    // unknown category keeps the default
                }

                // An order can have a pickup marker, a drop-off marker or both. Each end with a
                // missing location is skipped.
                OrderPojo.Location from = item.getRoute().getFrom().getLocation();
                if (from != null) {
                    Double lat;
                    Double lng;

                    lat = from.getLat();
                    lng = from.getLng();

                    MarkerItem offsetItem = new MarkerItem(lat, lng);
                    offsetItem.setOrder(item);

                    // The marker title is the order id. onMarkerClick depends on it to open the
                    // right order.
                    setupMarker(new LatLng(from.getLat(), from.getLng()), orderCategory, item.getId(), ordersPojo);
                    builder.include(new LatLng(lat, lng));

                }
                OrderPojo.Location to = item.getRoute().getTo().getLocation();
                if (to != null) {
                    Double lat;
                    Double lng;

                    lat = to.getLat();
                    lng = to.getLng();

                    MarkerItem offsetItem = new MarkerItem(lat, lng);
                    offsetItem.setOrder(item);

                    setupMarker(new LatLng(to.getLat(), to.getLng()), orderCategory, item.getId(), ordersPojo);
                    builder.include(new LatLng(lat, lng));
                }


            }
            // Adding the user's position keeps them visible while the camera fits the orders.
            if (currentPos != null) {
                builder.include(currentPos);
            }

            LatLngBounds bounds = builder.build();
            try {
                // The bounds update can throw, for example when the map has no size yet. The error
                // is only printed, and the markers stay in place.
                gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void onStart() {
        super.onStart();
        mainMapView.onStart();
    }

    @Override
    public void onPause() {
        mainMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mainMapView.onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainMapView.onResume();
        // Coming back to this screen reloads orders and user info. On the first resume the map
        // isn't ready yet, and onMapReady does the same work instead.
        if (gMap != null) {
            refreshMap();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainMapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // All click listeners set in initUIelements land here and are dispatched by view id.
        switch (v.getId()) {
            case R.id.location_fab:
                geoCheck();
                break;
            case R.id.add_order_linear_layout:

                mBottomSheetDialog.show();

                break;
            case R.id.main_popup_restaurant_text_view:
                Intent startShopListRestaurants = new Intent(getContext(), StoreListActivity.class);
                startShopListRestaurants.putExtra("type", "restaurant");
                startActivity(startShopListRestaurants);
                break;
            case R.id.main_popup_supermarkets_text_view:
                Intent startShopListSuper = new Intent(getContext(), StoreListActivity.class);
                startShopListSuper.putExtra("type", "supermarket");
                startActivity(startShopListSuper);
                break;
            case R.id.main_popup_other_text_view:
                ((BoosikApp) getContext().getApplicationContext()).getOrderCreationObservable().setOrder(new OrderModel());
                startActivity(new Intent(getContext(), OrderCreationActivity.class));
                break;
            case R.id.main_popup_cancel_button:
                mBottomSheetDialog.dismiss();
                break;
            case R.id.orders_linear_layout:
                startActivity(new Intent(getContext(), OrdersActivity.class));
                break;
            case R.id.messages_linear_layout:
                startActivity(new Intent(getContext(), NotificationsActivity.class));

                break;
            case R.id.transaction_linear_layout:
                startActivity(new Intent(getContext(), TransactionsActivity.class));

                break;
            case R.id.schedule_linear_layout:
                startActivity(new Intent(getContext(), CalendarActivity.class));
                break;

            case R.id.togle_shop_markers_button:
                toggleShopMarkers();

                break;

        }
    }

    private void toggleShopMarkers() {
        // Markers are drawn only when none are shown and some stores are loaded. In every other
        // case hiding runs, which does nothing when the list is already empty.
        if (storeMarkerList.isEmpty() && !storeList.isEmpty()) {
            showShopMarkers();

        } else {
            hideShopMarkers();
        }
    }

    private void geoCheck() {
        // With GPS on and the permission held, the camera glides to the user at zoom 18 over 2000
        // ms, or the user is warned if no position is known yet. With GPS off, only a warning is
        // shown. Without the permission, it is requested with code 3.
        if (isGPSenabled() && PermissionUtils.hasSelfPermissions(getActivity(), NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST)) {

            if (!(currentPos == null)) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(currentPos).zoom(18f).build();
                gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

            } else {
                gpsOffWarning();

            }
        } else if (!isGPSenabled() && PermissionUtils.hasSelfPermissions(getActivity(), NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST)) {
            gpsOffWarning();

        } else if (!PermissionUtils.hasSelfPermissions(getActivity(), NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST)) {
            requestPermissions(NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST, 3);

        }
    }

    private void gpsOffWarning() {
        Toast.makeText(getContext(), getString(R.string.location_off_warning), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the GPS provider is checked. Network-based location being on does not count.
     */
    private boolean isGPSenabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderActive = false;
        if (lm != null) {
            gpsProviderActive = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        }
        return gpsProviderActive;
    }

    /**
     * Code 3 here must match the case in onRequestPermissionsResult. A user who already holds the
     * permission starts tracking at once.
     */
    private void checkPermission() {
        if (!PermissionUtils.hasSelfPermissions(getActivity(), NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST)) {
            Logger.e(MainMapFragment.class.getSimpleName() + " !PermissionUtils.hasSelfPermissions ");
            requestPermissions(NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST, 3);

        } else {
            startGeoService();

        }
    }

    /**
     * Under a target SDK below 23 permissions are granted at install, so the real permission state
     * decides. Otherwise the grant results do.
     */
    public void onRequestPermissionsResult(Activity context, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (PermissionUtils.getTargetSdkVersion(context) < 23 &&
                        !PermissionUtils.hasSelfPermissions(context, NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST)) {

                    stopGeoService();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {

                        startGeoService();
                    } else {
                        // When no rationale should be shown, the user has blocked further prompts.
                        // They get a message pointing them to the settings.
                        if (!PermissionUtils.shouldShowRequestPermissionRationale(context, NavigatorImage.PERMISSION_GEO_POSITION_STARTREQUEST)) {
                            Toast.makeText(getContext(), R.string.camera_permission_setting_reject, Toast.LENGTH_SHORT).show();
                        }
                        stopGeoService();
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts the service whose broadcasts feed locationBroadcastReceiver. gMap must already be
     * set.
     */
    private void startGeoService() {
        getActivity().startService(new Intent(getActivity(), CourierLocationService.class));

        gMap.setMyLocationEnabled(true);
        // The map's own my-location button is hidden. The location FAB handles re-centring through
        // geoCheck.
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    private void stopGeoService() {
        if (gMap != null) {
            gMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the framework result to the overload above, together with the host activity.
        onRequestPermissionsResult(getActivity(), requestCode, grantResults);
    }

    private void getOrders(Map<String, String> headers) {
        // Asks only for the first page of orders that are not completed.
        restClient.getOrdersService()
                .getOrdersWithoutCompleted(headers,
                        1)
                .enqueue(new Callback<OrdersResult>() {

                    @Override
                    public void onResponse(Call<OrdersResult> call, Response<OrdersResult> response) {

                        if (response.body() != null) {
                            // The result is stored even when it is empty, so onMarkerClick always
                            // matches against the latest list.
                            orders = response.body().getOrders();

                            if (orders != null && orders.size() > 0) {

                                addItems(orders);
                            } else {

                                Logger.e("Null order list");

                            }
                        } else {

                            Logger.e("Null response body");

                        }
                    }

                    @Override
                    public void onFailure(Call<OrdersResult> call, Throwable t) {
                        serverError(t);

                    }
                });

    }

    /**
     * These markers are kept in orderMarkerList, so addItems removes them before the next load.
     */
    private void setupMarker(LatLng location, OrderCategories orderCategories, String title, List<OrderPojo> orderList) {
        // Building the icon needs a context, so markers are skipped while the fragment is
        // detached.
        if (gMap != null && isAdded() && getContext() != null) {
            MarkerOptions markerOptions = new MarkerOptions().position(location).title(title)
                    .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(orderCategories)));
            Marker marker = gMap.addMarker(markerOptions);
            orderMarkerList.add(marker);
        }
    }

    /**
     * Inflates the marker layout off-screen, sets the icon for the category, then measures and
     * lays it out at its natural size and draws it into a bitmap of that size.
     */
    private Bitmap getMarkerBitmapFromView(OrderCategories orderCategory) {

        View customMarkerView = ((LayoutInflater)

                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).

                inflate(R.layout.view_vector_marker, null);

        int markerInt;
        // Delivery, sending and receiving have their own icons. Any other category uses the
        // completed-order icon.
        switch (orderCategory) {
            case delivery:
                markerInt = R.drawable.ic_delivery_marker;

                break;
            case sending:
                markerInt = R.drawable.ic_sending_marker;
                break;
            case receiving:
                markerInt = R.drawable.ic_receiving_marker;
                break;
            default:
                markerInt = R.drawable.ic_completed_marker;
                break;
        }

        ImageView markerImageView = customMarkerView.findViewById(R.id.vector_marker_view);

        // Context.getDrawable(int) exists only from API 21, so older devices go through Resources.
        if (Build.VERSION.SDK_INT >= 21) {
            markerImageView.setImageDrawable(getContext().getDrawable(markerInt));
        } else {
            markerImageView.setImageDrawable(getContext().getResources().getDrawable(markerInt));
        }

        // UNSPECIFIED lets the view take its natural size. That size becomes the bitmap size
        // below.
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawBitmap(returnedBitmap, 0, 0, paint);

        // The background is drawn before the view itself, so the icon ends up on top.
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        }
        customMarkerView.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Only acts while attached. A failure that arrives after the screen has closed shows no toast
     * and is not recorded.
     */
    private void serverError(Throwable t) {
        if (getContext() != null && isAdded()) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);

        }

    }

    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        // The item is assumed to be a MarkerItem carrying an order. Its id opens the orders screen
        // with that order.
        MarkerItem markerItem = (MarkerItem) item;
        Logger.e(MainMapFragment.class.getSimpleName() + " onClusterItemClick " + " getOrder().getId()" + markerItem.getOrder().getId());
        Intent startOrders = new Intent(getContext(), OrdersActivity.class);
        startOrders.putExtra("ORDER_ID_KEY", markerItem.getOrder().getId());
        startActivity(startOrders);
        return true;
    }

    /*
     * Fetch current user info
     * */
    private void getUserInfo() {

        // Only reached from refreshMap after mUserData and its token were checked. The token is
        // checked again before the request.
        if (mUserData.getToken() != null && mUserData.getToken().length() > 0) {

            restClient.getAuthService().userInfo(mLanguageCode, mUserData.getToken()).enqueue(new Callback<UserInfo>() {
                @Override
                public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                    Logger.e("Response body: " + new Gson().toJson(response.body()));

                    if (response.isSuccessful()) {

                        // The status comes back as a string, so success means it equals "true".
                        if (response.body().getStatus().equals(String.valueOf(true))) {

                            // An empty or unknown role from the server leaves the user
                            // unauthorized.
                            UserRole role = UserRole.unauthorized;
                            if (!TextUtils.isEmpty(response.body().getUser().getRole())) {
                                try {

                                    role = UserRole.valueOf(response.body().getUser().getRole());

                                } catch (IllegalArgumentException e) {

                                    Logger.e(AuthFragment.class.getSimpleName() + "  unknown user role");

                                }

                            }


                            // Names, avatar link and email are blanked when the server sends them
                            // empty, so stale values are not kept. An empty user id keeps the old
                            // one.
                            if (!TextUtils.isEmpty(response.body().getUser().getFirstName())) {

                                mUserData.setFirstName(response.body().getUser().getFirstName());

                            } else {

                                mUserData.setFirstName("");
                            }

                            if (!TextUtils.isEmpty(response.body().getUser().getLastName())) {

                                mUserData.setLastName(response.body().getUser().getLastName());

                            } else {

                                mUserData.setLastName("");
                            }

                            String userPhotoUrl = response.body().getUser().getAvatar();

                            if (!TextUtils.isEmpty((userPhotoUrl))) {

                                mUserData.setLink(userPhotoUrl);

                            } else {

                                mUserData.setLink("");

                            }

                            String email = response.body().getUser().getEmail();

                            if (!TextUtils.isEmpty((email))) {

                                mUserData.setEmail(email);

                            } else {

                                mUserData.setEmail("");

                            }

                            String userId = response.body().getUser().getUserId();

                            if (!TextUtils.isEmpty((userId))) {

                                mUserData.setUserId(userId);
                            }

                            // Card info is kept only when it has a non-empty alias. Otherwise it
                            // is cleared.
                            if (response.body().getUser().getPaymentCardInfo() != null) {

                                if (!TextUtils.isEmpty(response.body().getUser().getPaymentCardInfo().getCardAlias())) {

                                    mUserData.setPaymentCardInfo(response.body().getUser().getPaymentCardInfo());

                                } else {

                                    mUserData.setPaymentCardInfo(null);

                                }
                            } else {

                                mUserData.setPaymentCardInfo(null);
                            }

                            if (response.body().getUser().getDocumentUrl() != null && response.body().getUser().getDocumentUrl().size() > 0) {

                                mUserData.setDocumentsUrl(response.body().getUser().getDocumentUrl());

                            }

                            // Documents and transport are replaced only when the server sends
                            // them, so missing values leave the stored ones as they were.
                            if (response.body().getUser().getTransport() != null) {

                                mUserData.setTransport(response.body().getUser().getTransport());

                            }

                            if (response.body().getUser().getDocumentUrl() != null && response.body().getUser().getDocumentUrl().size() > 0) {

                                mUserData.setDocumentsUrl(response.body().getUser().getDocumentUrl());

                            }

                            // The user is saved with the role first; the app-wide observable's
                            // listeners then re-read the stored user.
                            mUserData.setUserRole(role);
                            boosikSP.putUser(mUserData);
                            authStatusObservable.setAuthStatus(role);

                        } else {

                            // When the status is not "true", the server's errors are only logged.
                            // The stored user and role stay unchanged.
                            for (ua.com.telbetia.boosik.models.pojo.Error err : response.body().getErrors()) {
                                Logger.e(err.getErrorType() + " " + err.getDescription());

                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserInfo> call, Throwable t) {
                    serverError(t);

                }
            });
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only the auth observable is handled. Role changes come from here after getUserInfo, or
        // from other screens.
        if (o.getClass().equals(AuthStatusObservable.class)) {
            UserRole role = authStatusObservable.getUserRole();

            switch (role) {
                case unauthorized:
                    if (gMap != null) {
                        // Signing out wipes every marker from the map, orders and stores alike.
                        // storeList and the marker lists keep their entries.
                        gMap.clear();

                    }
                    updateShortcutsForRole(role);
                    break;
                case average:
                case courier:
                    updateShortcutsForRole(role);
                    break;
                default:

                    break;
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker clickedMarker) {
        // Order markers are recognised by a title equal to an order id.
        if (orders != null && !orders.isEmpty()) {
            for (OrderPojo order : orders) {
                if (clickedMarker.getTitle().equals(order.getId())) {
                    Intent startOrders = new Intent(getContext(), OrdersActivity.class);
                    startOrders.putExtra("ORDER_ID_KEY", clickedMarker.getTitle());
                    startActivity(startOrders);

                    // Returning false keeps the map's default tap behaviour, such as showing the
                    // info window.
                    return false;

                }
            }

        }

            // Store markers need two taps. Example: tapping store A only remembers it, tapping A
            // again opens its product list, and tapping B in between makes B the remembered one.
            if (!storeList.isEmpty() && !storeMarkerList.isEmpty() && clickedMarker.getTag() instanceof Store) {
                if (lastClickedMarker != null && (lastClickedMarker.getTag() instanceof Store)) {
                    Store clicked = (Store) clickedMarker.getTag();
                    Store lastClicked = (Store) lastClickedMarker.getTag();

                    // Stores are compared by id, not by marker, so the same store still matches
                    // after its markers were redrawn.
                    if (clicked.getId() == lastClicked.getId()) {
                        Intent intent = new Intent(getContext(), ProductListActivity.class);
                        intent.putExtra("store_id", clicked.getId());
                        startActivity(intent);

                    }

                }

                lastClickedMarker = clickedMarker;

            }

        return false;
    }

    /**
     * Tapping a store's info window opens its product list straight away, without the second
     * marker tap.
     */
    @Override
    public void onInfoWindowClick(Marker clickedMarker) {
        if (!storeList.isEmpty() && !storeMarkerList.isEmpty() && clickedMarker.getTag() instanceof Store) {
            Store clicked = (Store) clickedMarker.getTag();

            Intent intent = new Intent(getContext(), ProductListActivity.class);
            intent.putExtra("store_id", clicked.getId());
            startActivity(intent);
        }

    }
}
