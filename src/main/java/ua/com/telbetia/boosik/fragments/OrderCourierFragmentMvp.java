package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.ChatActivity;
import ua.com.telbetia.boosik.activities.VerificationActivity;
import ua.com.telbetia.boosik.fragments.dialog.DateTimePicker;
import ua.com.telbetia.boosik.fragments.presenters.IOrderCourierPresenter;
import ua.com.telbetia.boosik.fragments.presenters.OrderCourierPresenter;
import ua.com.telbetia.boosik.fragments.views.IOrderCourierControlView;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.BonusWallet;
import ua.com.telbetia.boosik.models.pojo.CourierSuggestion;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.ProductOptionRequest;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.services.CourierLocationService;
import ua.com.telbetia.boosik.ui.behaviour.OrderPointsBehaviour;
import ua.com.telbetia.boosik.ui.elements.NumericButtonView;
import ua.com.telbetia.boosik.ui.map.MarkerManager;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.convertes.GeoConverter;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.OrderPaymentTypes;
import ua.com.telbetia.boosik.utils.routing.RoutesHelper;

/**
 * Courier screen for a single order. It shows the map route, the timers, the prices and the action
 * buttons, and passes every user action to the presenter. Each view callback returns early once
 * the fragment is detached, because presenter, network and timer callbacks can arrive after that.
 */
public class OrderCourierFragmentMvp extends Fragment implements OnMapReadyCallback, RoutingListener, OrderPointsBehaviour, View.OnClickListener, DateTimePicker.DateTimeConformer, IOrderCourierControlView {

    /**
     * The key is prefixed with the class name so it cannot clash with other argument keys.
     */
    private static final String ORDER_ID_KEY = OrderCourierFragmentMvp.class.getSimpleName() + "ORDER_ID_KEY";

    private ScheduledExecutorService scheduleTaskExecutor;

    private String mLanguageCode = "en";

    private User authUserData;
    private BonusWallet bonuses;

    private CourierSuggestion courierSuggestion = new CourierSuggestion();

    private String orderId;
    private OrderPojo currentOrder;
    private List<OrderPoint> orderPointList;

    private RoutesHelper routesHelper;
    private GoogleMap gMap;
    private MarkerManager markerManager;
    private LatLng currentPos;
    private MapView orderControlMapView;

    private CountDownTimer mCountDownTimer;
    private String loadingType = LoadingTypes.without_loading.name();
    private boolean isFirstGetLocation = true;
    private boolean startTimer = false;

    private TextView parcelTimeWarningTextView;
    private TextView timeLabelTextView;
    private TextView timeValueTextView;
    private LinearLayout loadingTimeLayout;
    private TextView loadingTimeTextView;
    private LinearLayout unloadingTimeLayout;
    private TextView unloadingTimeTextView;
    private TextView loadingAdrTextView;
    private TextView unloadingAdrTextView;

    private LinearLayout acceptLayout;
    private LinearLayout denyLayout;
    private LinearLayout pickUpLayout;
    private LinearLayout giveLayout;

    private NumericButtonView chatButtonView;
    private TextView orderNumberTextView;
    private TextView priceTextView;
    private TextView discountTextView;
    private ProgressDialog progress;
    private ImageView adrFromNavigation;
    private ImageView adrToNavigation;

    private BroadcastReceiver locationBroadcastReceiver;
    private CountDownTimer countDownTimer;

    private IOrderCourierPresenter _presenter;

    /**
     * Creates the screen for one order id. The arguments are read back in init.
     */
    public static OrderCourierFragmentMvp newInstance(String orderId) {
        Bundle args = new Bundle();
        // The order id travels in the arguments, so it survives the fragment being recreated.
        args.putString(ORDER_ID_KEY, orderId);
        OrderCourierFragmentMvp fragment = new OrderCourierFragmentMvp();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_courier_control, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(view -> navigateBack());

        orderControlMapView = rootView.findViewById(R.id.order_control_map_view);

        orderControlMapView.onCreate(savedInstanceState);
        orderControlMapView.getMapAsync(this);

        init(rootView);

        return rootView;
    }

    private void init(View rootView) {
        this.mLanguageCode = LocaleHelper.getLanguage(getContext());

        BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());

        try {
            // If reading the user throws, authUserData stays null. Every call that needs a token
            // is then skipped by its own null check.
            authUserData = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }

        parcelTimeWarningTextView = rootView.findViewById(R.id.parcel_without_time_text_view);
        timeLabelTextView = rootView.findViewById(R.id.order_control_time_label_text_view);
        timeValueTextView = rootView.findViewById(R.id.order_control_time_value_text_view);
        ImageView infoImageView = rootView.findViewById(R.id.info_image_view);

        infoImageView.setOnClickListener(this);

        loadingTimeTextView = rootView.findViewById(R.id.order_control_loading_time_text_view);
        unloadingTimeTextView = rootView.findViewById(R.id.order_control_unloading_time_text_view);

        loadingAdrTextView = rootView.findViewById(R.id.order_control_loading_adr_text_view);
        unloadingAdrTextView = rootView.findViewById(R.id.order_control_unloading_adr_text_view);

        loadingTimeLayout = rootView.findViewById(R.id.loading_time_layout);
        loadingTimeLayout.setOnClickListener(this);

        unloadingTimeLayout = rootView.findViewById(R.id.unloading_time_layout);
        unloadingTimeLayout.setOnClickListener(this);

        acceptLayout = rootView.findViewById(R.id.order_control_courier_accept_layout);
        // The action buttons start unclickable. The enable and show methods turn them on once the
        // order state is known.
        acceptLayout.setClickable(false);
        acceptLayout.setOnClickListener(this);

        denyLayout = rootView.findViewById(R.id.order_control_courier_deny_layout);
        denyLayout.setClickable(false);
        denyLayout.setOnClickListener(this);

        pickUpLayout = rootView.findViewById(R.id.order_control_courier_pick_up_layout);
        pickUpLayout.setClickable(false);
        pickUpLayout.setOnClickListener(this);

        giveLayout = rootView.findViewById(R.id.order_control_courier_give_layout);
        giveLayout.setClickable(false);
        giveLayout.setOnClickListener(this);

        chatButtonView = rootView.findViewById(R.id.order_control_chat_button_view);
        chatButtonView.setLabel(getString(R.string.order_control_chat_label));
        chatButtonView.setNumber(0);
        chatButtonView.setOnClickListener(this);

        orderNumberTextView = rootView.findViewById(R.id.order_info_number_text_view);
        priceTextView = rootView.findViewById(R.id.order_control_courier_price_text_view);
        discountTextView = rootView.findViewById(R.id.order_control_courier_discount_text_view);

        // The full price is always drawn struck through, as the crossed-out price beside the
        // discounted one.
        priceTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        if (locationBroadcastReceiver != null) {
            getActivity().unregisterReceiver(locationBroadcastReceiver);
        }
        locationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location location = new Location("");
                // A missing extra yields -777.0, which lies outside any valid latitude or
                // longitude. The value is passed on to the presenter unchanged.
                location.setLatitude(intent.getDoubleExtra(CourierLocationService.LAT_KEY, -777.0));
                location.setLongitude(intent.getDoubleExtra(CourierLocationService.LNG_KEY, -777.0));
                // A missing accuracy extra becomes 0.
                location.setAccuracy(intent.getFloatExtra(CourierLocationService.ACCURACY_KEY, 0));
                _presenter.onCurrentLocationChanged(location);
            }
        };
        getActivity().registerReceiver(locationBroadcastReceiver, new IntentFilter(BoosikConstants.LOCATION_BROADCAST_ACTION));

        // The presenter is created once and kept, so later calls of init reuse it.
        if (_presenter == null) {
            _presenter = new OrderCourierPresenter(this);
            // Both times start as -1, meaning not chosen, until the courier confirms a picker.
            courierSuggestion.setPickUpTime(-1L);
            courierSuggestion.setDeliveryTime(-1L);
        }

        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
        }
        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        orderId = getArguments().getString(ORDER_ID_KEY);

        // The order, the bonus wallet and chat polling are loaded only with both a token and an
        // order id. Without them the screen stays at its initial state.
        if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken()) && !TextUtils.isEmpty(orderId)) {
            _presenter.getOrderInfo(authUserData.getToken(), mLanguageCode, orderId);
            loadUserBonus();
            setupChatMsgExecutor();
        }

        courierSuggestion.setOrderId(orderId);


        adrFromNavigation = rootView.findViewById(R.id.order_adr_from_nav_image);
        adrToNavigation = rootView.findViewById(R.id.order_adr_to_nav_image);

        // Re-run the initialisation after 30 seconds
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
            if(!isAdded() || getContext()==null){return;}

            getActivity().runOnUiThread(() -> init(rootView));
        }, 30, TimeUnit.SECONDS);
        scheduler.shutdown();

    }

    private void setupChatMsgExecutor() {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // Unread chat messages are polled on the single executor thread, at once and then every 5
        // seconds, with no end other than the executor itself.
        scheduleTaskExecutor.scheduleAtFixedRate(() -> _presenter.countChatUnreadMessages(authUserData.getToken(), mLanguageCode, orderId), 0, 5, TimeUnit.SECONDS);
    }

    private void openRouteInMapApp(OrderPojo.Location deliveryLocation, OrderPojo.Location pickupLocation) {
        Uri.Builder uriBuilder;

        if (deliveryLocation == null) {
            uriBuilder = new Uri.Builder()
                    .scheme("https")
                    .authority("www.google.com")
                    .appendPath("maps")
                    .appendPath("dir")
                    .appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("destination", String.valueOf(pickupLocation.getLat()) + "," + String.valueOf(pickupLocation.getLng()));
        } else {
            // With both locations given, the delivery location becomes the destination and the
            // pick-up location the origin.
            uriBuilder = new Uri.Builder()
                    .scheme("https")
                    .authority("www.google.com")
                    .appendPath("maps")
                    .appendPath("dir")
                    .appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("destination", String.valueOf(deliveryLocation.getLat()) + "," + String.valueOf(deliveryLocation.getLng()))
                    .appendQueryParameter("origin", String.valueOf(pickupLocation.getLat()) + "," + String.valueOf(pickupLocation.getLng()));
        }
        // The URI is built first, but the maps app is started only while the fragment is still
        // attached.
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        Intent mapInent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
        startActivity(mapInent);
    }

    private void navigateBack() {

        FragmentManager fragmentManager = getFragmentManager();

        // With back stack entries the previous screen is restored. Otherwise the order list
        // replaces this fragment and is pushed onto the stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.i("OrderControlFragment", "popping backstack");
            fragmentManager.popBackStack();
        } else {
            Logger.i("OrderControlFragment", "nothing on backstack");

            setupOrderListFragment();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // markerManager and routesHelper exist only after this point. Calls that use them before
        // the map is ready would hit null.
        gMap = googleMap;

        gMap.getUiSettings().setZoomGesturesEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(false);

        markerManager = new MarkerManager(gMap);
        markerManager.setContext(getContext());
        markerManager.setPointsBehaviour(this);

        routesHelper = new RoutesHelper(gMap);
        routesHelper.setContext(getContext());
        routesHelper.setPointsBehaviour(this);
        routesHelper.setRoutingDelegate(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        orderControlMapView.onResume();
        startTimer = true;
        // The order is fetched again on every resume, so its state is current after returning from
        // verification or chat.
        if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken()) && !TextUtils.isEmpty(orderId)) {
            _presenter.getOrderInfo(authUserData.getToken(), mLanguageCode, orderId);
        }
    }

    @Override
    public void onPause() {
        orderControlMapView.onPause();
        super.onPause();
        // startTimer only records whether the fragment is in the foreground. The countdown itself
        // is not paused here.
        startTimer = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without an activity, neither the map view nor the timer nor the receiver is released
        // here.
        if (getActivity() == null) {
            return;
        }
        orderControlMapView.onDestroy();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
        }
        if (locationBroadcastReceiver != null) {
            // The receiver was registered on the activity in init, so it is unregistered from the
            // same activity.
            getActivity().unregisterReceiver(locationBroadcastReceiver);
        }
    }

    @Override
    public void onRoutingFailure(RouteException e) {
        Logger.e("onRoutingFailure");
        e.printStackTrace();
    }

    @Override
    public void onRoutingStart() {
    }

    @Override
    public void onRoutingSuccess(ArrayList<Route> arrayList, int i) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        routesHelper.success(arrayList, i);
    }

    @Override
    public void onRoutingCancelled() {
    }

    @Override
    public void onDelPoint(OrderPoint orderPoint, int position) {

    }

    @Override
    public void onMoveCamera(OrderPoint orderPoint) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        if (orderPoint == null || orderPoint.getGeoInfo() == null) {
            Logger.e("Don't touch " + (orderPoint == null ? "null" : orderPoint.getPointType().name()));
            return;
        }
        // Zoom 18 over 2 seconds, and only for points that have geo info.
        moveGmapCamera(new LatLng(orderPoint.getGeoInfo().getLat(), orderPoint.getGeoInfo().getLng()), 2000);
    }

    private void moveGmapCamera(LatLng latLng, int duration) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(18)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), duration, null);
    }

    @Override
    public void onRefreshAdrList() {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        if (orderPointList != null) {
            // Nothing is drawn until the presenter has delivered points through createOrderRoute.
            routesHelper.routeTravel(orderPointList);
        }
    }

    @Override
    public void onShowMaxAdrLimitation() {

    }

    private void setupOrderDetailsFragment(OrderPojo order) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        OrderDetailsFragment detailsFragment = OrderDetailsFragment.newInstance();
        detailsFragment.setLoadingType(LoadingTypes.valueOf(loadingType));
        detailsFragment.setOrder(order);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.orders_container, detailsFragment);
        // Added to the back stack so Back returns to this order.
        trans.addToBackStack(null);

        trans.commit();
    }

    private void setupVerificationFragment(Fragment verificationFragment) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.orders_container, verificationFragment);
        trans.commit();
    }

    private void setupOrderListFragment() {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        OrderListFragment ordersListFragment = OrderListFragment.newInstance();

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.orders_container, ordersListFragment);
        trans.addToBackStack(null);
        trans.commit();
    }

    @Override
    public void setOrder(OrderPojo orderPojo) {
        currentOrder = orderPojo;
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        switch (v.getId()) {
            case R.id.order_control_courier_accept_layout: {
                // A negative bonus balance blocks accepting. While the wallet has not loaded, or
                // failed to load, bonuses is null and this check is skipped.
                if (authUserData != null
                        && !TextUtils.isEmpty(authUserData.getToken())
                        && bonuses != null
                        && bonuses.getBonus() < 0) {
                    Toast.makeText(getContext(), getString(R.string.bonus_wallet_error), Toast.LENGTH_LONG).show();
                    return;
                }
                // Non-cash orders need a salary card on the user before a suggestion is sent. Cash
                // orders need none. Anything else, including a missing token, shows the salary
                // card error.
                if (authUserData != null
                        && !TextUtils.isEmpty(authUserData.getToken())
                        && authUserData.getSalaryCardInfo() != null
                        && !currentOrder.getPaymentType().equals(OrderPaymentTypes.cash.toString())) {
                    _presenter.addCourierSuggestion(authUserData.getToken(), mLanguageCode);
                } else if (authUserData != null
                        && !TextUtils.isEmpty(authUserData.getToken())
                        && currentOrder.getPaymentType().equals(OrderPaymentTypes.cash.toString())) {
                    _presenter.addCourierSuggestion(authUserData.getToken(), mLanguageCode);
                } else {
                    Toast.makeText(getContext(), getString(R.string.salary_card_error), Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.order_control_courier_deny_layout: {
                if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken()) && !TextUtils.isEmpty(orderId)) {
                    _presenter.removeCourierSuggestion(authUserData.getToken(), mLanguageCode, orderId);
                }
                break;
            }

            case R.id.order_control_courier_pick_up_layout: {
                // The start flag goes to VerificationActivity as START_FRAGMENT_KEY: 256 for
                // pick-up, 257 for handing over.
                startVerificationActivity(256, orderId);
                break;
            }

            case R.id.order_control_courier_give_layout: {
                startVerificationActivity(257, orderId);
                break;
            }

            case R.id.loading_time_layout: {
                // START_TIME picks the pick-up time and FINISH_TIME the delivery time. onConfirm and onDeny
                // use the same ids.
                setupTimePickerDialog(DateTimePicker.START_TIME);
                break;
            }
            case R.id.unloading_time_layout: {
                setupTimePickerDialog(DateTimePicker.FINISH_TIME);
                break;
            }

            case R.id.info_image_view: {
                setupOrderDetailsFragment(currentOrder);
                break;
            }
            case R.id.order_control_chat_button_view: {
                if (currentOrder == null) {
                    break;
                }
                Intent openChatIntent = new Intent(getContext(), ChatActivity.class);
                openChatIntent.putExtra(ChatActivity.ORDER_NUMBER, currentOrder.getId());
                startActivity(openChatIntent);
                break;
            }

        }
    }

    private void loadUserBonus() {
        Call<BonusWallet> call = Network.API.getUserBonus(authUserData.getToken());
        // The response arrives asynchronously, possibly after the fragment is gone. Both callbacks
        // therefore return early unless it is still added.
        call.enqueue(new Callback<BonusWallet>() {
            @Override
            public void onResponse(Call<BonusWallet> call, Response<BonusWallet> response) {
                if (getContext() == null || !isAdded()) return;

                if (response.isSuccessful() && response.body() != null) {
                    // Only a successful response with a body replaces bonuses. A failure keeps the
                    // previous value, or null.
                    bonuses = response.body();
                } else {
                    Toast.makeText(getContext(), getString(R.string.promo_load_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<BonusWallet> call, Throwable t) {
                if (getContext() == null || !isAdded()) return;

                Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_LONG).show();

                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    private void startVerificationActivity(int startFlag, String orderId) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        Intent intent = new Intent(getActivity(), VerificationActivity.class);
        intent.putExtra(VerificationActivity.START_FRAGMENT_KEY, startFlag);
        intent.putExtra(VerificationActivity.ORDER_ID_KEY, orderId);
        startActivity(intent);
    }

    private void setupTimePickerDialog(int pickerId) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        DateTimePicker timePicker = DateTimePicker.newInstance(this, pickerId);
        timePicker.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    @Override
    public void onConfirm(int timePicker, long value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        switch (timePicker) {
            case DateTimePicker.START_TIME: {
                courierSuggestion.setPickUpTime(value);
                _presenter.onChangingCourierSuggestion(courierSuggestion);
                break;
            }

            case DateTimePicker.FINISH_TIME: {
                courierSuggestion.setDeliveryTime(value);
                _presenter.onChangingCourierSuggestion(courierSuggestion);
                break;
            }
        }
    }

    @Override
    public void onDeny(int id) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        switch (id) {
            case DateTimePicker.START_TIME: {
                // -1 marks the time as not chosen, the same value init starts with. The setters
                // show the "not chosen" label for any value of 0 or less.
                courierSuggestion.setPickUpTime(-1L);
                _presenter.onChangingCourierSuggestion(courierSuggestion);

                break;
            }

            case DateTimePicker.FINISH_TIME: {
                courierSuggestion.setDeliveryTime(-1L);
                _presenter.onChangingCourierSuggestion(courierSuggestion);
                break;
            }
        }
    }

    @Override
    public void createOrderRoute(List<OrderPoint> orderPointList) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // The point list is kept even without a map. The route is drawn now only if the map is
        // already ready.
        this.orderPointList = orderPointList;
        if (gMap != null) {
            onRefreshAdrList();
        }
    }

    @Override
    public void createTimer(long millisInFuture, long countDownInterval) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // The starting value is pushed before the timer runs, so the label is filled without
        // waiting for the first tick.
        _presenter.onChangeTimerValue(millisInFuture, countDownInterval);
        mCountDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            public void onTick(long millisUntilFinished) {
                Logger.e(OrderCourierFragmentMvp.class.getSimpleName() + " onTick  millisUntilFinished " + millisUntilFinished);
                if (getActivity() == null || getContext() == null || !isAdded()) {
                    return;
                }
                // Ticks after the fragment is detached are dropped, but the timer keeps running
                // until it is cancelled in onDestroy.
                _presenter.onChangeTimerValue(millisUntilFinished, countDownInterval);
            }

            public void onFinish() {
                if (getActivity() == null || getContext() == null || !isAdded()) {
                    return;
                }
                // When the timer finishes, 0 is pushed explicitly, because the last onTick may
                // arrive with a small remaining value.
                _presenter.onChangeTimerValue(0, countDownInterval);
            }

        }.start();
    }

    @Override
    public void showServerError(Throwable t) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();

        FirebaseCrashlytics.getInstance().recordException(t);
    }

    @Override
    public void manageTimerLabelText(OrderCategories orderCategory) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // The sending label is the default, so any category without its own case shows it.
        String labelText = getString(R.string.order_control_sending_timer_label);
        switch (orderCategory) {
            case sending: {
                labelText = getString(R.string.order_control_sending_timer_label);
                break;
            }
            case receiving: {
                labelText = getString(R.string.order_control_receiving_timer_label);
                break;
            }
            case delivery: {
                labelText = getString(R.string.order_control_delivery_timer_label);
                break;
            }
            case completed: {
                labelText = getString(R.string.order_control_completed_timer_label);
                break;
            }
        }
        timeLabelTextView.setText(labelText);
    }

    @Override
    public void setTimerValueMinutes(long minutes) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // Minutes are split into hours and remainder, so 135 becomes 2 and 15. Values above
        // Integer.MAX_VALUE hours would wrap on the int cast.
        String timeValue = getContext().getString(R.string.time_hour_min_label, (int) (minutes / 60), (int) (minutes % 60));
        timeValueTextView.setText(timeValue);
    }

    @Override
    public void setOrderNumberText(String text) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        orderNumberTextView.setText(text);
    }

    @Override
    public void setOrderPrice(OrderPojo order) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        float totalProductCost = 0;
        if (order.isHasProduct() && order.getProductList() != null && !order.getProductList().isEmpty()) {
            totalProductCost += productOrderSum(order);
        }

        // The full price is delivery real plus addition plus the summed products. With real 50,
        // addition 10 and products 100 it is 160.00; if getProductsPrice() is 90, the discounted
        // figure is 150.00.
        float priceSum = order.getDeliveryPrice().getReal() + order.getDeliveryPrice().getAddition() + totalProductCost;

        String fullPrice = String.format(Locale.getDefault(), "%.2f", priceSum);

        // The discounted figure uses the order's own getProductsPrice() in place of the locally
        // summed product cost.
        String discount = String.format(Locale.getDefault(), "%.2f", order.getDeliveryPrice().getReal() + order.getDeliveryPrice().getAddition() + order.getProductsPrice());

        discountTextView.setText(discount);
        // The struck-through full price is set only when it is strictly larger than the discounted
        // total after rounding to two decimals. Otherwise the field keeps whatever text it had
        // before.
        if (Float.parseFloat(fullPrice.replace(',', '.')) > Float.parseFloat(discount.replace(',', '.'))) {
            priceTextView.setText(fullPrice);
        }
    }

    private float productOrderSum(OrderPojo order) {
        double totalProductsCost = 0;
        for (OrderNewModel.ParcelDescription product : order.getProductList()) {
            if (product.getProductOptions() != null) {
                for (ProductOptionRequest option : product.getProductOptions()) {
                    // Option prices are added for every product, whatever its unit, on top of that
                    // product's own cost.
                    totalProductsCost += option.getPrice() * option.getCount();
                }
            }
            if (product.getUnit() != null && product.getUnit().equals("kg")) {
                // For unit "kg" the count is multiplied by 10 before pricing. Cost 5 with count
                // 0.3 gives 15.
                totalProductsCost += product.getCost() * (product.getCount() * 10.0);
            } else {
                totalProductsCost += product.getCost() * product.getCount();
            }
        }
        return (float) totalProductsCost;
    }

    @Override
    public void setOrderAdr(OrderPojo.Adr pickupAdr, OrderPojo.Adr deliveryAdr) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        String pickupAdrText;

        // For orders with products, the store name of the first product stands in for the pick-up
        // address.
        if (currentOrder.isHasProduct() && currentOrder.getProductList() != null && !currentOrder.getProductList().isEmpty()) {
            pickupAdrText = currentOrder.getProductList().get(0).getStoreName();
        } else {
            pickupAdrText = String.format("%1$s, %2$s, %3$s", pickupAdr.getCity(), pickupAdr.getRouteName(), pickupAdr.getStreetNumber());
        }
        loadingAdrTextView.setText(pickupAdrText);

        String deliveryAdrText = String.format("%1$s, %2$s, %3$s", deliveryAdr.getCity(), deliveryAdr.getRouteName(), deliveryAdr.getStreetNumber());
        unloadingAdrTextView.setText(deliveryAdrText);

        adrFromNavigation.setOnClickListener(view -> {
            openRouteInMapApp(null, pickupAdr.getLocation());

        });

        adrToNavigation.setOnClickListener(v -> {
            openRouteInMapApp(deliveryAdr.getLocation(), pickupAdr.getLocation());
        });

    }

    @Override
    public void setClickablePickupTimeLayout(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        loadingTimeLayout.setClickable(value);
    }

    @Override
    public void setPickupTime(long time) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // time is in epoch milliseconds. Zero or negative, including the -1 "not chosen" marker,
        // shows the placeholder label.
        if (time > 0) {
            Date dateAtr = new Date(time);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            loadingTimeTextView.setText(dateFormat.format(dateAtr));
        } else {
            loadingTimeTextView.setText(getString(R.string.not_choosen_label));
        }
    }

    @Override
    public void setClickableDeliveryTimeLayout(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        unloadingTimeLayout.setClickable(value);
    }

    @Override
    public void setDeliveryTime(long time) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        if (time > 0) {
            Date dateAtr = new Date(time);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            unloadingTimeTextView.setText(dateFormat.format(dateAtr));
        } else {
            unloadingTimeTextView.setText(getString(R.string.not_choosen_label));
        }
    }

    @Override
    public void manageTimeLayoutsClickable(OrderCategories orderCategories) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // The times can be edited only while the order is in the sending category. Every other
        // category locks both.
        switch (orderCategories) {
            case sending: {
                loadingTimeLayout.setClickable(true);
                unloadingTimeLayout.setClickable(true);
                break;
            }
            default: {
                loadingTimeLayout.setClickable(false);
                unloadingTimeLayout.setClickable(false);
                break;
            }
        }
    }

    @Override
    public void showTimeWarningText(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        int visibility = value ? View.VISIBLE : View.GONE;
        parcelTimeWarningTextView.setVisibility(visibility);
    }

    @Override
    public void showChatUnreadMsgNumber(int number) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // This can be reached from the polling thread, so the badge update is posted to the UI
        // thread.
        getActivity().runOnUiThread(() -> chatButtonView.setNumber(number));
    }

    @Override
    public void enableAcceptLayout(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        if (value) {
            // Accept is the only button kept visible while passive. Its background and
            // clickability change together.
            acceptLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_rounded_button_background));
            acceptLayout.setClickable(true);
        } else {
            acceptLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_rounded_button_passive_background));
            acceptLayout.setClickable(false);
        }
    }

    @Override
    public void showAcceptLayout(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        int visibility = value ? View.VISIBLE : View.GONE;
        acceptLayout.setVisibility(visibility);
    }

    @Override
    public void showDenyLayout(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        int visibility = value ? View.VISIBLE : View.GONE;
        denyLayout.setVisibility(visibility);
        denyLayout.setClickable(value);
    }

    @Override
    public void showPickupLayout(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        int visibility = value ? View.VISIBLE : View.GONE;
        pickUpLayout.setVisibility(visibility);
        pickUpLayout.setClickable(value);
    }

    @Override
    public void showGiveLayout(boolean value) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        int visibility = value ? View.VISIBLE : View.GONE;
        giveLayout.setVisibility(visibility);
        giveLayout.setClickable(value);

    }

    @Override
    public void disableGiveLayout() {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        giveLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_rounded_button_passive_background));
        giveLayout.setClickable(false);
    }

    @Override
    public void manageButtonsVisibility(OrderCategories orderCategories) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // Sending has no case here, so the buttons keep whatever visibility they had before.
        switch (orderCategories) {
            case receiving: {
                showAcceptLayout(false);
                showDenyLayout(false);
                showPickupLayout(true);
                showGiveLayout(false);
                break;
            }
            case delivery: {
                showAcceptLayout(false);
                showDenyLayout(false);
                showPickupLayout(false);
                showGiveLayout(true);
                break;
            }
            // A completed order still shows the give button, but greyed and unclickable.
            case completed: {
                showAcceptLayout(false);
                showDenyLayout(false);
                showPickupLayout(false);
                showGiveLayout(true);
                disableGiveLayout();
                break;
            }
        }
    }


    @Override
    public void showProgressDialog() {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // A single dialog is created on first use and shown again afterwards. hideProgressDialog
        // cancels it but keeps the instance.
        if (progress == null) {
            progress = new ProgressDialog(getContext());

            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.show();
        } else {
            progress.show();

        }

    }

    @Override
    public void hideProgressDialog() {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        if (progress != null) {
            progress.cancel();
        }
    }

    @Override
    public void onRecountMapVisibleRegion(android.location.Location courierLocation, List<OrderPoint> adrPointList) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        LatLngBounds.Builder mapBoundsBuilder = new LatLngBounds.Builder();
        if (courierLocation != null) {
            mapBoundsBuilder.include(GeoConverter.LocationLatLng(courierLocation));
        }
        if (adrPointList != null && adrPointList.size() > 0) {
            for (OrderPoint orderPoint : adrPointList) {
                // Every point in the list must carry geo info here, unlike onMoveCamera, which
                // checks for it.
                mapBoundsBuilder.include(new LatLng(orderPoint.getGeoInfo().getLat(), orderPoint.getGeoInfo().getLng()));
            }
        }
        if (getActivity() == null || !isAdded()) {
            return;
        }   //width and height for it without padding element
        int width = getResources().getDisplayMetrics().widthPixels;
        // The box passed to newLatLngBounds is the full screen width by 30% of the screen height,
        // with a 10% width margin on every side. A 1080 x 1920 screen gives width 1080, height 576
        // and padding 108.
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.3);
        int padding = (int) (width * 0.1);

        // build() throws when nothing was included, for example with no courier location and no
        // points. The catch then leaves the camera unchanged.
        try {
            // A 1 ms animation makes the move effectively immediate.
            gMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(mapBoundsBuilder.build(), width, height, padding),
                    1, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshCourierMarker(LatLng courierLocation) {
        if (getActivity() == null || getContext() == null || !isAdded()) {
            return;
        }
        // The car marker is drawn only once the map and its marker manager exist.
        if (courierLocation != null && markerManager != null && getActivity() != null) {
            markerManager.setupCarMarker(courierLocation);
        }
    }

}
