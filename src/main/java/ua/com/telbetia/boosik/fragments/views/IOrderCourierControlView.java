/*
 * Callbacks that a courier's order-control screen implements. They show progress and server
 * errors, move the courier marker, and fill in the order number, price, addresses and route. They
 * also run a countdown timer and toggle the give, accept and deny layouts and the clickable pickup
 * and delivery time layouts.
 */
package ua.com.telbetia.boosik.fragments.views;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;

public interface IOrderCourierControlView {

    void showProgressDialog();

    void hideProgressDialog();

    void showServerError(Throwable t);

    void refreshCourierMarker(LatLng latLng);

    void setOrder(OrderPojo order);

    /**
     * The timer is shown in minutes, while createTimer takes its durations in milliseconds.
     */
    void setTimerValueMinutes(long value);

    void createTimer(long millisInFuture, long countDownInterval);

    void setClickablePickupTimeLayout(boolean set);

    void showPickupLayout(boolean show);

    void setClickableDeliveryTimeLayout(boolean set);

    /**
     * These three pass the order category, so the view decides which layouts, buttons and timer
     * label fit it.
     */
    void manageTimeLayoutsClickable(OrderCategories category);

    void manageButtonsVisibility(OrderCategories category);

    void manageTimerLabelText(OrderCategories category);

    void setOrderNumberText(String orderNumberText);

    void setOrderPrice(OrderPojo order);

    void setOrderAdr(OrderPojo.Adr pickupAdr, OrderPojo.Adr deliveryAdr);

    /**
     * Takes the current location and the route points so the view can fit the map's visible region
     * around them.
     */
    void onRecountMapVisibleRegion(Location location, List<OrderPoint> route);

    void createOrderRoute(List<OrderPoint> route);

    void showTimeWarningText(boolean show);

    void disableGiveLayout();

    void setDeliveryTime(long deliveryTime);

    void setPickupTime(long pickupTime);

    void showChatUnreadMsgNumber(int number);

    void showGiveLayout(boolean show);

    void showAcceptLayout(boolean show);

    void enableAcceptLayout(boolean enable);

    void showDenyLayout(boolean show);
}
