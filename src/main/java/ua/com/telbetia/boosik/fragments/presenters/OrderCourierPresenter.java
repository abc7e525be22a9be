/*
 * Loads one order by id, fills the courier order view with its number, price, addresses, route
 * points and pickup and delivery times, and starts a per-minute countdown whose target depends on
 * the order category. The loaded order, its two route points and a courier suggestion (order id
 * plus times in milliseconds) are shared state, so getOrderInfo must succeed before
 * addCourierSuggestion, which reads both. Adding or removing the suggestion on the server flips
 * isSuggestionSent and swaps the accept and deny layouts. Location updates move the courier marker
 * and refit the map around the route points. A failed order load is logged with the request and
 * raw response.
 */
package ua.com.telbetia.boosik.fragments.presenters;

import android.location.Location;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.fragments.views.IOrderCourierControlView;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.pojo.ChatUnreadMessages;
import ua.com.telbetia.boosik.models.pojo.CourierSuggestion;
import ua.com.telbetia.boosik.models.pojo.OrderById;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.convertes.GeoConverter;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;

public class OrderCourierPresenter implements IOrderCourierPresenter {
    private IOrderCourierControlView _view;
    private RESTClient restClient;
    /**
     * Null until a getOrderInfo response carries an order; getCurrentOrder and
     * addCourierSuggestion read it.
     */
    private OrderPojo currentOrder;
    /**
     * Holds the FROM point then the TO point; stays null while no order with a route has loaded,
     * and is passed on as is in onCurrentLocationChanged.
     */
    private List<OrderPoint> orderPointList;
    /**
     * Pickup and delivery times here are in milliseconds; replaced by each order load and by each
     * onChangingCourierSuggestion call.
     */
    private CourierSuggestion courierSuggestion;
    /**
     * Decides which of the accept and deny layouts is shown; set from the order, then by
     * successful add and remove calls.
     */
    private boolean isSuggestionSent;

    public OrderCourierPresenter(IOrderCourierControlView view) {
        restClient = RESTClient.getInstance();
        _view = view;
    }

    @Override
    public void getOrderInfo(String accessToken, String languageCode, String orderId) {
        // Every path of the callback below hides this dialog again, on success, on an empty body
        // and on failure.
        _view.showProgressDialog();
        restClient.getOrdersService().getOrderById(accessToken, languageCode, orderId).enqueue(new Callback<OrderById>() {
            @Override
            public void onResponse(Call<OrderById> call, Response<OrderById> response) {
                // Retrofit leaves body() null for a non-2xx status, so server errors land in the
                // else branch, which only logs and does not notify the view.
                if (response.body() != null && response.body().getOrder() != null) {
                    currentOrder = response.body().getOrder();
                    // Stays sending when the order has no category or an unknown one.
                    OrderCategories currentOrderCategory = OrderCategories.sending;
                    _view.setOrder(currentOrder);

                    if (!TextUtils.isEmpty(currentOrder.getId())) {
                        _view.setOrderNumberText(currentOrder.getId());
                    }

                    if (currentOrder.getDeliveryPrice() != null) {
                        _view.setOrderPrice(currentOrder);
                    }

                    if (currentOrder.getCategory() != null) {
                        currentOrderCategory = manageOrderCategory(currentOrder.getCategory());
                    }

                    _view.manageTimerLabelText(currentOrderCategory);

                    if (currentOrder.getRoute() != null) {
                        orderPointList = new ArrayList<>();
                        // Both addresses and their locations must be non-null, since
                        // convertAdrToGeoInfo reads them without checks.
                        OrderPojo.Adr from = currentOrder.getRoute().getFrom();
                        GeoInfo gi = convertAdrToGeoInfo(from);
                        OrderPoint fromPoint = new OrderPoint(gi, OrderPointTypes.FROM);
                        orderPointList.add(fromPoint);

                        OrderPojo.Adr to = currentOrder.getRoute().getTo();
                        gi = convertAdrToGeoInfo(to);
                        OrderPoint toPoint = new OrderPoint(gi, OrderPointTypes.TO);
                        orderPointList.add(toPoint);

                        _view.setOrderAdr(from, to);
                        _view.createOrderRoute(orderPointList);
                    }

                    // Fallback is 90 minutes from now (5,400,000 ms). The server value is whole
                    // seconds as digits, so "1000" becomes 1,000,000 ms; empty text or a value of
                    // 0 or less keeps the fallback.
                    long deliveryDate = System.currentTimeMillis() + 90 * 60 * 1000;
                    if (!TextUtils.isEmpty(currentOrder.getReceivingTime()) && Long.parseLong(currentOrder.getReceivingTime()) > 0) {
                        deliveryDate = Long.parseLong(currentOrder.getReceivingTime()) * 1000;
                    }

                    _view.setDeliveryTime(deliveryDate);

                    // Same rule with a 30-minute fallback (1,800,000 ms).
                    long takeAwayDate = System.currentTimeMillis() + 30 * 60 * 1000;
                    if (!TextUtils.isEmpty(currentOrder.getPickupTime()) && Long.parseLong(currentOrder.getPickupTime()) > 0) {
                        takeAwayDate = Long.parseLong(currentOrder.getPickupTime()) * 1000;
                    }

                    _view.setPickupTime(takeAwayDate);

                    _view.manageTimeLayoutsClickable(currentOrderCategory);

                    // sending counts down the search window from the creation time; receiving
                    // counts to the pickup time and delivery to the delivery time.
                    switch (currentOrderCategory) {
                        case sending:
                            createSendingTimer(currentOrder.getCreationTime(), currentOrder.getSearchTime());
                            break;
                        case receiving:
                            createParcelTimer(takeAwayDate);
                            break;
                        case delivery:
                            createParcelTimer(deliveryDate);
                            break;
                    }

                    // A fresh suggestion replaces any earlier one, so times the courier edited are
                    // reset to the order's times on each load.
                    courierSuggestion = new CourierSuggestion();
                    courierSuggestion.setOrderId(orderId);
                    courierSuggestion.setPickUpTime(takeAwayDate);
                    courierSuggestion.setDeliveryTime(deliveryDate);

                    // Kept unchanged when the field is empty; "true" in any letter case gives
                    // true, any other text false.
                    if (!TextUtils.isEmpty(currentOrder.getSuggestionSent()))
                        isSuggestionSent = Boolean.parseBoolean(currentOrder.getSuggestionSent());

                    // Goes through the same method the view uses for edits, so the warning text,
                    // time labels and accept/deny layouts refresh together.
                    onChangingCourierSuggestion(courierSuggestion);

                    _view.manageButtonsVisibility(currentOrderCategory);
                } else {
                    // The Crashlytics entry adds the body serialized with Gson; the Logger line
                    // carries only the request and raw response.
                    FirebaseCrashlytics.getInstance().log("Server Error" + System.currentTimeMillis() + "\n" + createCrashlyticsReport(call.request().toString(), null, response.raw().toString() + " " + new Gson().toJson(response.body())));
                    Logger.e(OrderCourierPresenter.class.getSimpleName() + " getOrderInfo " + createCrashlyticsReport(call.request().toString(), null, response.raw().toString()));
                }

                _view.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<OrderById> call, Throwable t) {
                Logger.e("123");
                _view.hideProgressDialog();
                // Transport or conversion failures reach the view as an error; the dialog is
                // hidden first.
                _view.showServerError(t);
            }
        });
    }

    /**
     * Joins labelled sections and skips each empty one. Both calls here pass null headers, so only
     * request and response appear; body "R", response "S" give "\nRequest Body:\n R\n \nRaw
     * Response:\n S\n ".
     */
    private String createCrashlyticsReport(String body, Map<String, List<String>> d, String response) {
        String result = "";
        String requestString = body;

        if (!TextUtils.isEmpty(requestString)) {
            result += "".concat("\nRequest Body:\n ").concat(requestString).concat("\n ");
        }

        if (d != null && d.size() > 0) {
            String headers = requestHeadersToString(d);
            result = result.concat("\nRequest Headers:\n ").concat(headers).concat("\n ");
        }

        if (!TextUtils.isEmpty(response)) {
            result = result.concat("\nRaw Response:\n ").concat(response).concat("\n ");
        }

        return result;
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8; a null body or an
     * IOException yields an empty string.
     */
    private String requestBodyToString(RequestBody body) {
        String result = "";
        try {
            final Buffer buffer = new Buffer();
            if (body != null)
                body.writeTo(buffer);
            else
                return "";
            result = buffer.readUtf8();
        } catch (final IOException e) {
        }

        return result;
    }

    private String requestHeadersToString(Map<String, List<String>> d) {
        String result = "";
        for (Map.Entry<String, List<String>> map : d.entrySet()) {
            // One line per header: name, two spaces, then the values as "[a, b]".
            result = result.concat(map.getKey()).concat("  ").concat(Arrays.toString(map.getValue().toArray())).concat("\n ");
        }

        return result;
    }

    /**
     * Copies the address fields and coordinates into a new GeoInfo; adr and its location must be
     * non-null.
     */
    private GeoInfo convertAdrToGeoInfo(OrderPojo.Adr adr) {
        GeoInfo gi = new GeoInfo();
        gi.setStreetNumber(adr.getStreetNumber());
        gi.setRouteName(adr.getRouteName());
        gi.setCity(adr.getCity());
        gi.setState(adr.getState());
        gi.setCountryName(adr.getCountryName());
        gi.setPlaceId(adr.getPlaceId());

        gi.setLat(adr.getLocation().getLat());
        gi.setLng(adr.getLocation().getLng());
        return gi;
    }

    @Override
    public void onCurrentLocationChanged(Location location) {
        // The marker moves first, then the view refits the visible region using the route points,
        // which may still be null before an order loads.
        _view.refreshCourierMarker(GeoConverter.LocationLatLng(location));
        _view.onRecountMapVisibleRegion(location, orderPointList);
    }

    @Override
    public void countChatUnreadMessages(String accessToken, String languageCode, String orderId) {
        _view.showProgressDialog();
        restClient.getChatService().countUnreadMessages(accessToken, languageCode, orderId).enqueue(new Callback<ChatUnreadMessages>() {
            @Override
            public void onResponse(Call<ChatUnreadMessages> call, Response<ChatUnreadMessages> response) {
                // The count is shown only when the status string is "true"; the unread number must
                // be decimal digits for parseInt.
                if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().getStatus()) && response.body().getStatus().equals(String.valueOf(true)))
                    _view.showChatUnreadMsgNumber(Integer.parseInt(response.body().getUnreadMsgNumber()));

                _view.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<ChatUnreadMessages> call, Throwable t) {
                _view.hideProgressDialog();
            }
        });
    }

    @Override
    public void addCourierSuggestion(String accessToken, String languageCode) {
        // Requires a loaded order and suggestion from getOrderInfo, since both are read just
        // below.
        _view.showProgressDialog();

        // The service takes seconds. A copy gets the millisecond times divided by 1000, so
        // courierSuggestion keeps milliseconds for a later send (after a deny or a failure).
        CourierSuggestion sent = new CourierSuggestion();
        sent.setOrderId(currentOrder.getId());
        sent.setDeliveryTime(courierSuggestion.getDeliveryTime() / 1000);
        sent.setPickUpTime(courierSuggestion.getPickUpTime() / 1000);

        restClient.getOrdersService().addCourierSuggestion(accessToken, languageCode, sent).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                // Success hides accept and shows deny; any other answer only closes the dialog,
                // leaving the layouts as they were.
                if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().getStatus()) && response.body().getStatus().equals(String.valueOf(true))) {
                    isSuggestionSent = true;
                    _view.showAcceptLayout(false);
                    _view.showDenyLayout(true);
                }

                _view.hideProgressDialog();
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                _view.showServerError(t);
                _view.hideProgressDialog();
            }
        });
    }

    @Override
    public void removeCourierSuggestion(String accessToken, String languageCode, String orderId) {
        // Unlike add, this shows no progress dialog. Success shows accept and hides deny, and a
        // non-success answer changes nothing.
        restClient.getOrdersService().removeCourierSuggestion(accessToken, languageCode, orderId).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().getStatus()) && response.body().getStatus().equals(String.valueOf(true))) {
                    isSuggestionSent = false;
                    _view.showAcceptLayout(true);
                    _view.showDenyLayout(false);
                }
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                _view.showServerError(t);
            }
        });
    }

    /**
     * Formats the creation fields as text and parses it in the default time zone; parsing accepts
     * single-digit fields, so month 3 and day 5 read like 03 and 05.
     */
    private void createSendingTimer(OrderPojo.OrderTime orderTime, int searchTime) {
        Date creationDate = null, parsedDate;
        SimpleDateFormat simpleDateFormat;
        String creationTimeText = String.format(Locale.getDefault(), "%1$d-%2$d-%3$d %4$d:%5$d:%6$d", orderTime.getYear(), orderTime.getMonth(), orderTime.getDay(), orderTime.getHour(), orderTime.getMinut(), orderTime.getSecond());

        try {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            parsedDate = simpleDateFormat.parse(creationTimeText);

            if (parsedDate != null) {
                creationDate = parsedDate;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long curTime = System.currentTimeMillis();

        if (creationDate != null) {
            long elapsedMillis = curTime - creationDate.getTime();
            // Remaining time is the search window minus time since creation: searchTime 600
            // created 4 minutes ago gives 600,000 - 240,000 = 360,000 ms.
            curTime = searchTime * 1000 - elapsedMillis;
        } else {
            curTime = searchTime * 1000 - curTime;
        }

        // The 60,000 ms interval makes the view's timer tick once per minute.
        _view.createTimer(curTime, 60000L);
    }

    private void createParcelTimer(long targetMillis) {
        // Goes negative once the target has passed; the value is handed to the view unchanged.
        long curTime = targetMillis - System.currentTimeMillis();
        _view.createTimer(curTime, 60000L);
    }

    @Override
    public void onChangeTimerValue(long millisLeft, long countDownInterval) {
        // Whole minutes, truncated and clamped at zero. Example: millisLeft 1,500,000 and
        // countDownInterval 300,000 give 20.
        long minutesLeft = (millisLeft - countDownInterval) / 60000;
        if (minutesLeft < 0) minutesLeft = 0;
        _view.setTimerValueMinutes(minutesLeft);
    }

    @Override
    public void onChangingCourierSuggestion(CourierSuggestion courierSuggestion) {
        // Keeps the passed object itself, so later changes the caller makes to it are seen here.
        this.courierSuggestion = courierSuggestion;

        // The warning shows only when both times are 0 or less, while accept is enabled only when
        // both are positive; with one time set and one not, no warning shows and accept stays
        // disabled.
        boolean showTimeWarningText = courierSuggestion.getPickUpTime() <= 0 && this.courierSuggestion.getDeliveryTime() <= 0;

        _view.showTimeWarningText(showTimeWarningText);
        _view.setPickupTime(courierSuggestion.getPickUpTime());
        _view.setDeliveryTime(courierSuggestion.getDeliveryTime());

        boolean canEnableLayout = this.courierSuggestion.getPickUpTime() > 0 && this.courierSuggestion.getDeliveryTime() > 0;
        _view.enableAcceptLayout(canEnableLayout);

        // Exactly one of the two layouts is shown, following isSuggestionSent.
        _view.showAcceptLayout(!isSuggestionSent);
        _view.showDenyLayout(isSuggestionSent);
    }

    /**
     * valueOf needs the exact, case-sensitive constant name; an unknown or null name is logged and
     * falls back to sending.
     */
    private OrderCategories manageOrderCategory(String orderCategory) {
        OrderCategories currentOrderCategory = OrderCategories.sending;
        try {
            currentOrderCategory = OrderCategories.valueOf(orderCategory);
        } catch (IllegalArgumentException ex) {
            Logger.e(OrderCourierPresenter.class.getSimpleName() + "  " + "unknown order category");
        } catch (NullPointerException ex) {
            Logger.e(OrderCourierPresenter.class.getSimpleName() + "  " + "null order category");
        }
        return currentOrderCategory;
    }

    /**
     * Null until an order has loaded.
     */
    public OrderPojo getCurrentOrder() {
        return currentOrder;
    }
}
