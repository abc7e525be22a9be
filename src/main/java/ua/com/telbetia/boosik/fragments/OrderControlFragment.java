package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.ChatActivity;
import ua.com.telbetia.boosik.fragments.dialog.ConfirmationFragment;
import ua.com.telbetia.boosik.fragments.dialog.ConfirmationListener;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.ChatUnreadMessages;
import ua.com.telbetia.boosik.models.pojo.CourierById;
import ua.com.telbetia.boosik.models.pojo.CourierLocation;
import ua.com.telbetia.boosik.models.pojo.CouriersList;
import ua.com.telbetia.boosik.models.pojo.OrderCreationResponse;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.behaviour.OrderPointsBehaviour;
import ua.com.telbetia.boosik.ui.elements.NumericButtonView;
import ua.com.telbetia.boosik.ui.elements.OrderInfoView;
import ua.com.telbetia.boosik.ui.map.MarkerManager;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;
import ua.com.telbetia.boosik.utils.routing.RoutesHelper;

public class OrderControlFragment extends Fragment implements OrderInfoView.ViewBehaviour, OnMapReadyCallback, RoutingListener,
        OrderPointsBehaviour, ConfirmationListener {
    public static final String FRAGMENT_TAG = OrderControlFragment.class.getSimpleName() + "ORDER_CONTROL_FRAGMENT_TAG";

    private RESTClient restClient = RESTClient.getInstance();
    private User authUserData;

    private boolean startMessagesTimer = false;
    private boolean startCourierCoordinatesTimer = false;

    private OrderInfoView infoView;
    private MapView orderControlMapView;
    private GoogleMap gMap;

    private ProgressDialog progressDialog;
    private CountDownTimer messagesTimer;
    private CountDownTimer mCountDownTimer;
    private CountDownTimer courierCoordinatesTimer;

    private String loadingType = LoadingTypes.without_loading.name();

    private List<OrderPoint> orderPointList;
    private MarkerManager markerManager;

    private String mLanguageCode = "en";

    private OrderPojo currentOrder;
    private boolean goToInfo = false;
    private LatLngBounds.Builder mapVisibleArea;
    private NumericButtonView chatButtonView;
    private RoutesHelper routesHelper;

    public static OrderControlFragment newInstance() {
        Bundle args = new Bundle();
        OrderControlFragment fragment = new OrderControlFragment();
        fragment.setArguments(args);
        return fragment;
    }
    public void setCurrentOrder(OrderPojo currentOrder) {
        this.currentOrder = currentOrder;
        Logger.e("setCurrentOrder");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_control, container, false);
        mLanguageCode = LocaleHelper.getLanguage(getContext());

        BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        try {
            authUserData = boosikSP.getUserData();

        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        mapVisibleArea = new LatLngBounds.Builder();

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        orderPointList = new ArrayList<>();
        orderControlMapView = rootView.findViewById(R.id.order_control_map_view);
        orderControlMapView.onCreate(savedInstanceState);

        orderControlMapView.getMapAsync(this);

        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        infoView = rootView.findViewById(R.id.order_info_view);
        TextView orderTimeLabelTv = rootView.findViewById(R.id.order_control_time_label_text_view);
        orderTimeLabelTv.setText(getString(R.string.order_control_sending_timer_label));
        TextView orderTimeValueTV = rootView.findViewById(R.id.order_control_time_value_text_view);
        TextView orderFromTimeTV = rootView.findViewById(R.id.order_control_loading_time_text_view);
        TextView orderToTimeTV = rootView.findViewById(R.id.order_control_unloading_time_text_view);
        TextView orderFromAdrTV = rootView.findViewById(R.id.order_control_loading_adr_text_view);
        TextView orderToAdrTV = rootView.findViewById(R.id.order_control_unloading_adr_text_view);
        TextView orderFromCodeTV = rootView.findViewById(R.id.order_control_loading_code_text_view);
        TextView orderToCodeTV = rootView.findViewById(R.id.order_control_unloading_code_text_view);
        chatButtonView = rootView.findViewById(R.id.order_control_chat_button_view);
        NumericButtonView couriersButtonView = rootView.findViewById(R.id.order_control_couriers_button_view);
        NumericButtonView courierButtonView = rootView.findViewById(R.id.order_control_courier_button_view);

        ImageView orderAdrFromImage = rootView.findViewById(R.id.order_adr_from_nav_image);
        ImageView orderAdrToImage = rootView.findViewById(R.id.order_adr_to_nav_image);

        if (currentOrder != null) {
            infoView.setOrder(currentOrder);
            infoView.setViewBehaviour(this);
            loadingType = getLoadingType(currentOrder);

            SimpleDateFormat spf;
            Locale locale;
            Date date;
            locale = Locale.getDefault();
            spf = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
            if (!TextUtils.isEmpty(currentOrder.getPickupTime()) && Long.parseLong(currentOrder.getPickupTime()) > 0) {
                date = new Date(Long.parseLong(currentOrder.getPickupTime()) * 1000L);
                orderFromTimeTV.setText(spf.format(date));
            } else {
                orderFromTimeTV.setText(getString(R.string.not_choosen_label));
            }
            spf = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
            if (!TextUtils.isEmpty(currentOrder.getReceivingTime()) && Long.parseLong(currentOrder.getReceivingTime()) > 0) {
                date = new Date(Long.parseLong(currentOrder.getReceivingTime()) * 1000L);
                orderToTimeTV.setText(spf.format(date));
            } else {
                orderToTimeTV.setText(getString(R.string.not_choosen_label));
            }
            OrderPojo.Adr adrFrom = currentOrder.getRoute().getFrom();
            if (currentOrder.isHasProduct() && currentOrder.getProductList() != null && !currentOrder.getProductList().isEmpty()) {
                orderFromAdrTV.setText(currentOrder.getProductList().get(0).getStoreName());
                LinearLayout orderLoadingCodeLayout = rootView.findViewById(R.id.order_loading_code_linear);
                orderLoadingCodeLayout.setVisibility(View.GONE);
            } else {
                orderFromAdrTV.setText(String.format("%1$s, %2$s, %3$s",
                        adrFrom.getCity(),
                        adrFrom.getRouteName(),
                        adrFrom.getStreetNumber()
                ));
            }


            GeoInfo geoInfoLoading = new GeoInfo();
            geoInfoLoading.setStreetNumber(adrFrom.getStreetNumber());
            geoInfoLoading.setRouteName(adrFrom.getRouteName());
            geoInfoLoading.setCity(adrFrom.getCity());
            geoInfoLoading.setState(adrFrom.getState());
            geoInfoLoading.setCountryName(adrFrom.getCountryName());
            geoInfoLoading.setPlaceId(adrFrom.getPlaceId());
            geoInfoLoading.setLat(adrFrom.getLocation().getLat());
            geoInfoLoading.setLng(adrFrom.getLocation().getLng());
            mapVisibleArea.include(new LatLng(geoInfoLoading.getLat(), geoInfoLoading.getLng()));
            OrderPoint orderPointFrom = new OrderPoint(geoInfoLoading, OrderPointTypes.FROM);
            orderPointList.add(orderPointFrom);

            OrderPojo.Adr adrTo = currentOrder.getRoute().getTo();
            orderToAdrTV.setText(String.format("%1$s, %2$s, %3$s",
                    adrTo.getCity(),
                    adrTo.getRouteName(),
                    adrTo.getStreetNumber()
            ));

            GeoInfo geoInfoUnloading = new GeoInfo();
            geoInfoUnloading.setStreetNumber(adrTo.getStreetNumber());
            geoInfoUnloading.setRouteName(adrTo.getRouteName());
            geoInfoUnloading.setCity(adrTo.getCity());
            geoInfoUnloading.setState(adrTo.getState());
            geoInfoUnloading.setCountryName(adrTo.getCountryName());
            geoInfoUnloading.setPlaceId(adrTo.getPlaceId());
            geoInfoUnloading.setLat(adrTo.getLocation().getLat());
            geoInfoUnloading.setLng(adrTo.getLocation().getLng());
            mapVisibleArea.include(new LatLng(geoInfoUnloading.getLat(), geoInfoUnloading.getLng()));
            OrderPoint orderPointTo = new OrderPoint(geoInfoUnloading, OrderPointTypes.TO);
            orderPointList.add(orderPointTo);


            if (currentOrder.getVerificationCodePickup() != null && currentOrder.getVerificationCodePickup() > 0) {
                orderFromCodeTV.setText(String.valueOf(currentOrder.getVerificationCodePickup()));
            } else {
                Logger.e("Huston we have a problem! getVerificationCodePickup = null");
            }
            if (currentOrder.getVerificationCodeDelivery() != null && currentOrder.getVerificationCodeDelivery() > 0) {
                orderToCodeTV.setText(String.valueOf(currentOrder.getVerificationCodeDelivery()));
            } else {
                Logger.e("Huston we have a problem! getVerificationCodeDelivery = null");
            }

            chatButtonView.setLabel(getString(R.string.order_control_chat_label));
            chatButtonView.setNumber(0);
            chatButtonView.setOnClickListener(v -> {
                Intent chatActivity = new Intent(getContext(), ChatActivity.class);
                chatActivity.putExtra(ChatActivity.ORDER_NUMBER, currentOrder.getId());
                startActivity(chatActivity);
            });
            couriersButtonView.setLabel(getString(R.string.order_control_courier_label, getString(R.string.multiple_ending)));
            couriersButtonView.setNumber(currentOrder.getCourierSuggestions());
            couriersButtonView.setOnClickListener(v -> {
                setupCouriersListFragment(currentOrder);
            });

            courierButtonView.setLabel(getString(R.string.order_control_courier_label, ""));
            courierButtonView.setOnClickListener(v -> getCourierById(currentOrder.getId(), currentOrder.getCourierId()));

            OrderCategories category = OrderCategories.sending;
            try {
                category = OrderCategories.valueOf(currentOrder.getCategory());
            } catch (IllegalArgumentException e) {
                Logger.e(OrderControlFragment.class.getSimpleName() + "  unknown order category");
            } catch (NullPointerException e) {
                Logger.e(OrderControlFragment.class.getSimpleName() + "  null order category");
            }

            switch (category) {
                case sending:
                    courierButtonView.setVisibility(View.GONE);
                    couriersButtonView.setVisibility(View.VISIBLE);

                    orderTimeLabelTv.setText(getString(R.string.order_control_sending_timer_label));
                    manageCountDownTimer(orderTimeValueTV, currentOrder.getCreationTime(), currentOrder.getSearchTime());
                    break;
                case receiving:
                    startCourierCoordinatesTimer = true;
                    manageCourierCoordinatesUpdate();
                    courierButtonView.setVisibility(View.VISIBLE);
                    couriersButtonView.setVisibility(View.GONE);

                    orderTimeLabelTv.setText(getString(R.string.order_control_receiving_timer_label));
                    getCourierCoordinates();
                    manageCountDownTimer(orderTimeValueTV, Long.parseLong(currentOrder.getPickupTime()) * 1000L);
                    break;
                case delivery:
                    startCourierCoordinatesTimer = true;
                    manageCourierCoordinatesUpdate();
                    courierButtonView.setVisibility(View.VISIBLE);
                    couriersButtonView.setVisibility(View.GONE);

                    orderTimeLabelTv.setText(getString(R.string.order_control_delivery_timer_label));
                    getCourierCoordinates();
                    manageCountDownTimer(orderTimeValueTV, Long.parseLong(currentOrder.getReceivingTime()) * 1000L);
                    break;
                case completed:
                    courierButtonView.setVisibility(View.VISIBLE);
                    couriersButtonView.setVisibility(View.GONE);

                    orderTimeLabelTv.setText(getString(R.string.order_control_completed_timer_label));
                    orderTimeValueTV.setText(" ");
                    orderTimeValueTV.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            orderAdrFromImage.setOnClickListener(v -> {
                openRouteInMapApp(null, adrFrom.getLocation());
            });
            orderAdrToImage.setOnClickListener(v -> {
                openRouteInMapApp(adrTo.getLocation(), adrFrom.getLocation());
            });

        }
        startMessagesTimer = true;
        manageMessagesUpdate();
        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            if (isAdded() && getContext() != null) {
                getActivity().runOnUiThread(() -> init(rootView));
            }
        }, 30, TimeUnit.SECONDS);
    }

    private void openRouteInMapApp(OrderPojo.Location deliveryLocation, OrderPojo.Location pickupLocation) {

        Uri.Builder builder;
        if (deliveryLocation == null) {
            builder =
                    new Uri.Builder().scheme("https")
                            .authority("www.google.com")
                            .appendPath("maps")
                            .appendPath("dir")
                            .appendPath("") //origin
                            .appendQueryParameter("api", "1")
                            .appendQueryParameter("destination", pickupLocation.getLat() + "," + pickupLocation.getLng());
        } else {
            builder =
                    new Uri.Builder().scheme("https")
                            .authority("www.google.com")
                            .appendPath("maps")
                            .appendPath("dir")
                            .appendPath("") //origin
                            .appendQueryParameter("api", "1")
                            .appendQueryParameter("destination", deliveryLocation.getLat() + "," + deliveryLocation.getLng())
                            .appendQueryParameter("origin", pickupLocation.getLat() + "," + pickupLocation.getLng());
        }
        Uri mapUri = builder.build();
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
        startActivity(mapIntent);

    }

    private void setupCouriersListFragment(OrderPojo order) {
        CouriersListFragment fragment = CouriersListFragment.newInstance(order);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.orders_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void getCourierById(String orderId, String courierId) {
        if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken()) && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(courierId)) {
            restClient.getCourierService().getCourierById(authUserData.getToken(), mLanguageCode, orderId, courierId)
                    .enqueue(new Callback<CourierById>() {
                        @Override
                        public void onResponse(Call<CourierById> call, Response<CourierById> response) {
                            if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))
                                    && response.body().getSuggestions() != null
                            ) {

                                setupCouriersInfoFragment(response.body().getSuggestions());
                            }
                        }

                        @Override
                        public void onFailure(Call<CourierById> call, Throwable t) {
                            serverError(t);
                        }
                    });
        }
    }

    private void serverError(Throwable t) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    private void setupCouriersInfoFragment(CouriersList.CourierItem courierItem) {
        CourierInfoFragment fragment = (CourierInfoFragment) CourierInfoFragment.newInstance(courierItem);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.orders_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    protected void showProgDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        if (!progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }


    private String getLoadingType(OrderPojo order) {
        String loadingType = LoadingTypes.without_loading.name();
        List<String> typeList = order.getParcelRequirements();
        if (typeList != null && typeList.size() > 0) {
            // the last requirement in the list decides the loading type
            for (String key : typeList) {
                loadingType = key;
                if (!key.equals(LoadingTypes.both_sides_loading.name()) && !key.equals(LoadingTypes.shipment_loading.name()) &&
                        !key.equals(LoadingTypes.delivery_loading.name())) {
                    loadingType = LoadingTypes.without_loading.name();
                }
            }
        }
        return loadingType;
    }

    private void manageCountDownTimer(TextView resTextView, OrderPojo.OrderTime orderTime, int searchTime) {
        SimpleDateFormat orderCreationFormatter;
        Locale currentLocale = Locale.getDefault();
        Date orderCreationDate;

        try {

            String orderCreationTimeStr = String.format(currentLocale, "%1$d-%2$d-%3$d %4$d:%5$d:%6$d",
                    orderTime.getYear(), orderTime.getMonth(), orderTime.getDay(), orderTime.getHour(), orderTime.getMinut(), orderTime.getSecond()
            );

            orderCreationFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            orderCreationDate = orderCreationFormatter.parse(orderCreationTimeStr);
            Logger.e("orderCreationTimeStr " + orderCreationTimeStr);
            long millisTarget = searchTime * 1000 - (System.currentTimeMillis() - orderCreationDate.getTime());
            if (millisTarget < 0) {
                resTextView.setText(getString(R.string.time_hour_min_label, 0, 0));
            } else {
                long minutesTarget = millisTarget / 60000;
                resTextView.setText(getString(R.string.time_hour_min_label, (int) (minutesTarget / 60),
                        (int) (minutesTarget % 60)));
            }
            mCountDownTimer = new CountDownTimer(millisTarget, 60000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    long minutes = (millisUntilFinished - 60000) / 60000;
                    if (minutes < 0) {
                        minutes = 0;
                    }
                    Context context = getContext();
                    if (isAttached()) {
                        String time = context.getString(R.string.time_hour_min_label, (int) (minutes / 60), (int) (minutes % 60));
                        resTextView.setText(time);
                    }
                }

                @Override
                public void onFinish() {
                    // making view for time completed
                    Logger.e("DONE!");
                    if (isAttached()) {

                        String time = getString(R.string.time_hour_min_label, 0, 0);
                        resTextView.setText(time);
                    }

                }
            }.start();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private boolean isAttached() {
        return getActivity() != null && isAdded();
    }

    private void manageCountDownTimer(TextView orderTimeView, long timeMillis) {
        long millisTarget = timeMillis - System.currentTimeMillis();
        if (millisTarget < 0) {
            orderTimeView.setText(getString(R.string.time_hour_min_label, 0, 0));
        } else {
            long minutesTarget = millisTarget / 60000;
            orderTimeView.setText(getString(R.string.time_hour_min_label, (int) (minutesTarget / 60),
                    (int) (minutesTarget % 60)));
        }
        mCountDownTimer = new CountDownTimer(millisTarget, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {

                long minutes = (millisUntilFinished - 60000) / 60000;
                if (minutes < 0) {
                    minutes = 0;
                }
                Context context = getContext();
                if (context != null) {

                    String time = context.getString(R.string.time_hour_min_label, (int) (minutes / 60), (int) (minutes % 60));
                    orderTimeView.setText(time);
                }
            }

            @Override
            public void onFinish() {
                Logger.e("DONE!");
                String time = getString(R.string.time_hour_min_label, 0, 0);
                orderTimeView.setText(time);
            }
        }.start();
    }

    @Override
    public void onOpenDetailedInfo(OrderPojo order) {
        currentOrder = order;
        if (infoView.getNewAdditionalPrice() > 0 && infoView.isChangedPrice()) {
            goToInfo = true;
            setupConfirmationFragment();
        } else if (order != null) {
            setupOrderDetailsFragment(order);
        } else {
            Logger.e("onOpenDetailedInfo order == null");
        }
    }

    private void setupOrderDetailsFragment(OrderPojo order) {
        OrderDetailsFragment fragment = OrderDetailsFragment.newInstance();
        fragment.setLoadingType(LoadingTypes.valueOf(loadingType));
        fragment.setOrder(order);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.orders_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void navigateBack() {
        Logger.e(OrderControlFragment.class.getSimpleName() +
                " navigateBack infoView.isChangedPrice() " + infoView.isChangedPrice()
                + "; infoView.getNewAdditionalPrice() " + infoView.getNewAdditionalPrice());
        if (infoView.isChangedPrice() && infoView.getNewAdditionalPrice() > 0) {
            setupConfirmationFragment();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                Logger.i("OrderControlFragment", "popping backstack");
                fragmentManager.popBackStack();
            } else {
                Logger.i("OrderControlFragment", "nothing on backstack");
                setupOrderListFragment();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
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
        onRefreshAdrList();
    }

    @Override
    public void onResume() {
        super.onResume();
        orderControlMapView.onResume();
        startMessagesTimer = true;
        startCourierCoordinatesTimer = false;
        manageMessagesUpdate();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateBack();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        orderControlMapView.onPause();
        super.onPause();
        startMessagesTimer = false;
        startCourierCoordinatesTimer = false;
        manageMessagesUpdate();
        manageCourierCoordinatesUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        orderControlMapView.onDestroy();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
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
        routesHelper.success(arrayList, i);
    }

    @Override
    public void onRoutingCancelled() {

    }

    @Override
    public void onMoveCamera(OrderPoint orderPoint) {
        if (orderPoint != null && orderPoint.getGeoInfo() != null) {
            LatLng to = new LatLng(orderPoint.getGeoInfo().getLat(), orderPoint.getGeoInfo().getLng());
            moveGmapCamera(to, 2000);
        } else {
            Logger.e("Don't touch " + orderPoint.getPointType().name());
        }
    }

    private void moveGmapCamera(LatLng target, int animationTime) {
        CameraPosition savedPosition = new CameraPosition.Builder()
                .target(target)
                .zoom(18)
                .build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(savedPosition), animationTime, null);
    }

    @Override
    public void onRefreshAdrList() {
        routesHelper.routeTravel(orderPointList);
    }

    @Override
    public void onDelPoint(OrderPoint point, int position) {

    }

    @Override
    public void onShowMaxAdrLimitation() {

    }

    private void setupConfirmationFragment() {
        Bundle bundle = new Bundle();
        bundle.putString(ConfirmationFragment.WARNING_TEXT, getContext().getString(R.string.confirmation_order_price_changing_label));
        bundle.putString(ConfirmationFragment.ACCEPT_TEXT, getContext().getString(R.string.dialog_yes_label));
        bundle.putString(ConfirmationFragment.DENY_TEXT, getContext().getString(R.string.dialog_no_label));
        ConfirmationFragment window = new ConfirmationFragment();
        window.setDelegate(this);
        window.setArguments(bundle);
        window.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    @Override
    public void onConfirm() {
        OrderPojo.DeliveryPrice deliveryPrice = new OrderPojo.DeliveryPrice();
        deliveryPrice.setReal(currentOrder.getDeliveryPrice().getReal());
        int newAdditionalPrice = currentOrder.getDeliveryPrice().getAddition() + infoView.getNewAdditionalPrice();
        editOrderPrice(newAdditionalPrice, deliveryPrice);
    }

    private void editOrderPrice(int additionalPrice, OrderPojo.DeliveryPrice deliveryPrice) {
        String language = LocaleHelper.getLanguage(getContext());
        if (authUserData != null) {

            restClient.getOrdersService().updateAdditionalCost(authUserData.getToken(), language,
                    currentOrder.getId(), String.valueOf(additionalPrice))
                    .enqueue(new Callback<OrderCreationResponse>() {
                        @Override
                        public void onResponse(Call<OrderCreationResponse> call, Response<OrderCreationResponse> response) {
                            if (response.body() != null && !TextUtils.isEmpty(response.body().getStatus()) && response.body().getStatus().equals(String.valueOf(true))) {
                                deliveryPrice.setAddition(additionalPrice);
                                currentOrder.setDeliveryPrice(deliveryPrice);
                                infoView.setOrder(currentOrder);
                                infoView.setChangedPrice(false);
                                infoView.setNewAdditionalPrice(0);

                                if (goToInfo) {
                                    setupOrderDetailsFragment(currentOrder);
                                    goToInfo = false;
                                } else {
                                    navigateBack();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<OrderCreationResponse> call, Throwable t) {
                            serverError(t);
                        }
                    });
        }
    }

    @Override
    public void onDeny() {
        infoView.setChangedPrice(false);
        if (goToInfo) {
            setupOrderDetailsFragment(currentOrder);
            goToInfo = false;
        } else {
            navigateBack();
        }
        Logger.e(" OnDeny ");
    }

    private void manageMessagesUpdate() {
        if (startMessagesTimer) {
            messagesTimer = new CountDownTimer(10000, 5000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    countUnreadChatMessages();
                    manageMessagesUpdate();
                }
            }.start();
        } else {
            if (messagesTimer != null) {
                messagesTimer.cancel();
            }
            messagesTimer = null;
        }
    }

    private void manageCourierCoordinatesUpdate() {
        if (startCourierCoordinatesTimer) {
            courierCoordinatesTimer = new CountDownTimer(10000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Logger.e(OrderControlFragment.class.getSimpleName() + " manageCourierCoordinatesUpdate  onTick ");
                }

                @Override
                public void onFinish() {
                    Logger.e(OrderControlFragment.class.getSimpleName() + " manageCourierCoordinatesUpdate  onFinish ");
                    getCourierCoordinates();
                    startCourierCoordinatesTimer = true;
                    manageCourierCoordinatesUpdate();
                }
            }.start();
        } else {
            if (courierCoordinatesTimer != null) {
                courierCoordinatesTimer.cancel();
            }
            courierCoordinatesTimer = null;
        }
    }


    private void countUnreadChatMessages() {
        if (getContext() != null) {
            String language = LocaleHelper.getLanguage(getContext());
            if (authUserData != null && currentOrder != null && !TextUtils.isEmpty(currentOrder.getId())) {

                restClient.getChatService().countUnreadMessages(authUserData.getToken(), language, currentOrder.getId())
                        .enqueue(new Callback<ChatUnreadMessages>() {
                            @Override
                            public void onResponse(Call<ChatUnreadMessages> call, Response<ChatUnreadMessages> response) {
                                if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().getStatus())
                                        && response.body().getStatus().equals(String.valueOf(true))
                                ) {
                                    int unreadMessages = Integer.parseInt(response.body().getUnreadMsgNumber());
                                    chatButtonView.setNumber(unreadMessages);
                                } else {

                                    Logger.e(OrderControlFragment.class.getSimpleName() + " countUnreadChatMessages onResponse !response.isSuccessful() or response.body().getStatus()!=true " +
                                            (new Gson()).toJson(response.body()));


                                }
                            }

                            @Override
                            public void onFailure(Call<ChatUnreadMessages> call, Throwable t) {
                                serverError(t);
                            }
                        });
            }
        }
    }

    private void getCourierCoordinates() {
        if (getContext() != null) {
            String language = LocaleHelper.getLanguage(getContext());
            if (authUserData != null) {

                restClient.getCourierService().getCourierLocation(authUserData.getToken(), language, currentOrder.getId())
                        .enqueue(new Callback<CourierLocation>() {
                            @Override
                            public void onResponse(Call<CourierLocation> call, Response<CourierLocation> response) {
                                if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().getStatus())
                                        && response.body().getStatus().equals(String.valueOf(true))
                                ) {
                                    Logger.e(OrderControlFragment.class.getSimpleName() + " getCourierCoordinates onResponse   " + response.body().getLocation().getLat());
                                    if (response.body().getLocation() != null) {
                                        LatLng latLngCourier = new LatLng(response.body().getLocation().getLat(), response.body().getLocation().getLng());
                                        mapVisibleArea.include(latLngCourier);
                                        if (getActivity() != null) {

                                            int widthPixels = getResources().getDisplayMetrics().widthPixels;
                                            int padding;
                                            int heightMapPart = getResources().getDisplayMetrics().heightPixels;
                                            heightMapPart = (int) (heightMapPart * 0.3);
                                            padding = (int) (widthPixels * 0.12); // offset from edges of the map, 12% of screen width

                                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapVisibleArea.build(), widthPixels, heightMapPart, padding);
                                            gMap.animateCamera(cameraUpdate, 1, null);
                                        }
                                        markerManager.setupCarMarker(latLngCourier);
                                    }
                                } else {

                                    Logger.e(OrderControlFragment.class.getSimpleName() + " getCourierCoordinates onResponse !response.isSuccessful() or response.body().getStatus()!=true " +
                                            response.raw()
                                    );

                                }
                            }

                            @Override
                            public void onFailure(Call<CourierLocation> call, Throwable t) {
                                serverError(t);
                            }
                        });
            }
        }
    }

    private void setupOrderListFragment() {
        OrderListFragment orderListFragment = OrderListFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.orders_container, orderListFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


}
