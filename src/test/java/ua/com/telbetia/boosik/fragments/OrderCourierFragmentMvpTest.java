/*
 * Runs the courier's side of an order end to end against the backend that RESTClient reaches. A
 * customer places an order, and a courier signs up and opens it from the orders list. The courier
 * then offers times, withdraws the offer, picks the order up and hands it over with verification
 * codes. Helpers open each screen through the intent the shadow records, and they wait on views or
 * on OkHttp's running-call count rather than on fixed delays. Server state is checked by fetching
 * the order through StandIn or by calling OrdersService directly as either user.
 */
package ua.com.telbetia.boosik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.OrdersActivity;
import ua.com.telbetia.boosik.activities.VerificationActivity;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CourierSuggestion;
import ua.com.telbetia.boosik.models.pojo.CreditCardInfo;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.services.OrdersService;
import ua.com.telbetia.boosik.utils.BoosikSP;

@RunWith(RobolectricTestRunner.class)
public class OrderCourierFragmentMvpTest {
    /**
     * This single OrdersService from the RESTClient singleton lets the tests act as the customer
     * or the courier without going through the screens.
     */
    private static final OrdersService ORDERS = RESTClient.getInstance().getOrdersService();

    private User customer;
    private String orderId;
    private User courier;

    /**
     * The courier signs up last, so the screens opened afterwards act as the courier.
     */
    private void orderAndCourier(String payment) throws Exception {
        customer = StandIn.signUp("Marta", "Hnatiuk");
        orderId = StandIn.order(customer, payment, "Books");
        courier = StandIn.signUpCourier("Bohdan", "Lysenko");
    }

    /** The map's orders button, then the order's row in the list, as a courier sees them. */
    private OrdersActivity openOrder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.orders_linear_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class, intent).setup().get();
        RecyclerView list = orders.findViewById(R.id.orders_recycler_list);
        // The list loads asynchronously, so row is polled until the order's row appears.
        StandIn.await(() -> row(list) != null);
        row(list).performClick();
        // Waits until the details view exists and shows this order's number, so a screen showing
        // another order cannot satisfy the wait.
        StandIn.await(() -> orders.findViewById(R.id.order_info_number_text_view) != null
                && orderId.equals(((TextView) orders.findViewById(R.id.order_info_number_text_view)).getText().toString()));
        settle();
        return orders;
    }

    /** Waits, as a user would, until the screen's loads (it asks for the order twice as it opens) have all come back. */
    private static void settle() {
        try {
            // RESTClient keeps its Retrofit instance in a private field, which is read by
            // reflection to reach the OkHttp dispatcher underneath it.
            java.lang.reflect.Field field = RESTClient.class.getDeclaredField("retrofit");
            field.setAccessible(true);
            // callFactory is cast to OkHttpClient, whose dispatcher counts the calls in flight;
            // the wait ends when that count reaches zero.
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) ((retrofit2.Retrofit) field.get(RESTClient.getInstance())).callFactory()).dispatcher();
            StandIn.await(() -> calls.runningCallsCount() == 0);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of silently skipping the wait.
            throw new AssertionError(e);
        }
    }

    private View row(RecyclerView list) {
        // An exact height of 40000 pixels lays out many rows at once, so the order's row can be
        // found without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView id = list.getChildAt(i).findViewById(R.id.orders_item_id_text_view);
            // A row matches when its id text ends with "#" plus the order id; if no laid-out row
            // matches, the method returns null.
            if (id.getText().toString().endsWith("#" + orderId)) return list.getChildAt(i);
        }
        return null;
    }

    private static AlertDialog dialog() {
        // Idling first lets any dialog posted by a click be shown before the list of dialogs is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs(); // the chat poll shows progress dialogs too
        // The search runs from the newest dialog backwards; if no AlertDialog is shown, the index
        // drops below zero and get throws.
        for (int i = shown.size() - 1; ; i--) if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
    }

    /** Today's date in the day picker, then the time in the time picker; the picked moment. */
    private static long pickTime(OrdersActivity orders, int layout, int hour, int minute) {
        orders.findViewById(layout).performClick();
        // Accepting today's date in the day picker opens the time picker, which dialog() then
        // returns.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog times = dialog();
        TimePicker picker = times.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        times.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar moment = Calendar.getInstance();
        // Late in the evening the default time (now plus 30 or 90 minutes) is past midnight, so
        // the day becomes tomorrow.
        int lead = layout == R.id.loading_time_layout ? 30 : 90;
        // For example, at 23:45 the pick-up default of 00:15 falls on the next day, so the dates
        // differ and moment moves to tomorrow before the hour and minute are set.
        if (Calendar.getInstance().get(Calendar.DATE) != new java.util.Date(System.currentTimeMillis() + lead * 60_000L).getDate()) {
            moment.add(Calendar.DATE, 1);
        }
        moment.set(Calendar.HOUR_OF_DAY, hour);
        moment.set(Calendar.MINUTE, minute);
        // The result is in whole minutes since the epoch, which the test compares with the
        // server's seconds divided by 60.
        return moment.getTimeInMillis() / 60_000;
    }

    @Test
    public void courierOffersHisTimesAndTheCustomerSeesThem() throws Exception {
        orderAndCourier("cash");
        OrdersActivity orders = openOrder();
        orders.findViewById(R.id.unloading_time_layout).performClick(); // confirmed untouched, the picker gives the time it shows
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TimePicker shown = dialog().findViewById(R.id.timePicker);
        // The picker's shown hour and minute, zero-padded, are what the unloading-time label must
        // end with.
        String hourAndMinute = String.format("%02d:%02d", shown.getHour(), shown.getMinute());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) orders.findViewById(R.id.order_control_unloading_time_text_view)).getText().toString().endsWith(hourAndMinute));
        long pickUp = pickTime(orders, R.id.loading_time_layout, 14, 30);
        long delivery = pickTime(orders, R.id.unloading_time_layout, 16, 5);
        orders.findViewById(R.id.order_control_courier_accept_layout).performClick();
        // The deny button appearing shows that the offer went through; the server then reports
        // suggestionSent as the string "true".
        StandIn.await(() -> orders.findViewById(R.id.order_control_courier_deny_layout).isShown());

        assertEquals("true", StandIn.order(courier, orderId).getSuggestionSent());
        // Once the customer chooses this courier's offer, the order's pickup and receiving times
        // are those the courier picked, stored in seconds.
        ORDERS.chooseCourierSuggestion(customer.getToken(), "en", orderId, courier.getUserId()).execute();
        assertEquals(pickUp, Long.parseLong(StandIn.order(customer, orderId).getPickupTime()) / 60);
        assertEquals(delivery, Long.parseLong(StandIn.order(customer, orderId).getReceivingTime()) / 60);
    }

    @Test
    public void denyWithdrawsTheOfferAndNonCashOrdersNeedASalaryCard() throws Exception {
        orderAndCourier("non-cash");
        OrdersActivity orders = openOrder();
        orders.findViewById(R.id.order_control_courier_accept_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For a non-cash order, a courier with no salary card gets a toast, and no offer reaches
        // the server.
        assertEquals(orders.getString(R.string.salary_card_error), ShadowToast.getTextOfLatestToast());
        assertEquals("false", StandIn.order(courier, orderId).getSuggestionSent());

        CreditCardInfo card = new CreditCardInfo();
        card.setId("7");
        // Setting a card id on the user is enough for the check to pass; the user is written back
        // to preferences, and the screen is reopened so that it reads the updated user.
        courier.setSalaryCardInfo(card);
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(courier);
        orders = openOrder();
        orders.findViewById(R.id.order_control_courier_accept_layout).performClick();
        View deny = orders.findViewById(R.id.order_control_courier_deny_layout);
        StandIn.await(deny::isShown);
        assertEquals("true", StandIn.order(courier, orderId).getSuggestionSent());
        deny.performClick();
        // This is a final copy of orders for the lambdas below, because orders itself is
        // reassigned above.
        OrdersActivity shown = orders;
        StandIn.await(() -> shown.findViewById(R.id.order_control_courier_accept_layout).isShown());
        assertEquals("false", StandIn.order(courier, orderId).getSuggestionSent());

        shown.findViewById(R.id.order_control_courier_accept_layout).performClick(); // offers again
        StandIn.await(deny::isShown);
        String pickUp = ORDERS.getCouriersSuggestions(customer.getToken(), "en", orderId).execute().body().getSuggestions().get(0).getPickUpTime();
        // No time was picked for this offer, yet its pick-up time, in seconds since the epoch,
        // must lie after the present moment.
        assertTrue(Long.parseLong(pickUp) > System.currentTimeMillis() / 1000);
    }

    /**
     * Skips the screens: the courier offers pick-up in 30 minutes (1800 s) and delivery in 90
     * minutes (5400 s) straight through OrdersService, and the customer then chooses that offer.
     */
    private void chosen() throws Exception {
        orderAndCourier("cash");
        CourierSuggestion offer = new CourierSuggestion();
        offer.setOrderId(orderId);
        offer.setPickUpTime(System.currentTimeMillis() / 1000 + 1800);
        offer.setDeliveryTime(System.currentTimeMillis() / 1000 + 5400);
        ORDERS.addCourierSuggestion(courier.getToken(), "en", offer).execute();
        ORDERS.chooseCourierSuggestion(customer.getToken(), "en", orderId, courier.getUserId()).execute();
    }

    /** The order screen's button opens the check screen as the program does; the code is typed in its three fields. */
    private static VerificationActivity verification(OrdersActivity orders, int button, int flag) {
        orders.findViewById(button).performClick();
        Intent intent = shadowOf(orders).getNextStartedActivity();
        // The intent must carry the expected flag under START_FRAGMENT_KEY; getIntExtra gives 0
        // when the extra is absent.
        assertEquals(flag, intent.getIntExtra(VerificationActivity.START_FRAGMENT_KEY, 0));
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        // Waits until the code fields exist and the done button has its listener, so typing and
        // clicking never run before the screen is wired.
        StandIn.await(() -> activity.findViewById(R.id.order_receiving_code01_edit_text) != null
                && activity.findViewById(R.id.order_receiving_done_text).hasOnClickListeners());
        return activity;
    }

    /**
     * Splits a code across the three fields as two characters, two characters and the rest, for
     * example "123456" into "12", "34" and "56"; a code shorter than four characters makes
     * substring throw.
     */
    private static void typeCode(VerificationActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.order_receiving_code01_edit_text)).setText(code.substring(0, 2));
        ((EditText) activity.findViewById(R.id.order_receiving_code23_edit_text)).setText(code.substring(2, 4));
        ((EditText) activity.findViewById(R.id.order_receiving_code45_edit_text)).setText(code.substring(4));
    }

    @Test
    public void chosenCourierPicksUpWithTheSendersCodeAndNotWithout() throws Exception {
        chosen();
        OrdersActivity orders = openOrder();
        orders.findViewById(R.id.order_adr_from_nav_image).performClick(); // directions to the pick-up address
        OrderPojo.Location from = StandIn.order(courier, orderId).getRoute().getFrom().getLocation();
        // The navigation intent's destination parameter must be the server's pick-up location,
        // written as lat,lng.
        assertEquals(from.getLat() + "," + from.getLng(), shadowOf(orders).getNextStartedActivity().getData().getQueryParameter("destination"));
        VerificationActivity pickUp = verification(orders, R.id.order_control_courier_pick_up_layout, 256);
        StandIn.pickPhoto(pickUp, pickUp.findViewById(R.id.order_receiving_photo));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pickUp.findViewById(R.id.order_receiving_done_text).isEnabled()); // no code typed
        assertTrue(((TextView) pickUp.findViewById(R.id.order_receiving_error_text_view)).getText().toString()
                .contains(pickUp.getString(R.string.order_receiving_code_error)));
        // The customer's copy of the order carries the pick-up code that the courier must type.
        typeCode(pickUp, String.valueOf(StandIn.order(customer, orderId).getVerificationCodePickup()));
        pickUp.findViewById(R.id.order_receiving_done_text).performClick();
        StandIn.await(pickUp::isFinishing);
        // After a correct pick-up, the order's category becomes delivery.
        assertEquals("delivery", StandIn.order(customer, orderId).getCategory());
    }

    @Test
    public void courierHandsOverWithTheRecipientsCodeAndAWrongCodeShowsTheServersError() throws Exception {
        chosen();
        StandIn.pickUp(customer, courier, orderId);
        VerificationActivity handOver = verification(openOrder(), R.id.order_control_courier_give_layout, 257);
        StandIn.pickPhoto(handOver, handOver.findViewById(R.id.delivery_rate_photo));
        String code = String.valueOf(StandIn.order(customer, orderId).getVerificationCodeDelivery());
        // Picks a code that can never equal the real one: 123456, or 654321 when 123456 is the
        // real code.
        typeCode(handOver, code.equals("123456") ? "654321" : "123456");
        handOver.findViewById(R.id.order_receiving_done_text).performClick();
        TextView error = handOver.findViewById(R.id.order_issuance_error_text_view);
        // The server's message is shown as it was sent, and the screen stays open after a rejected
        // code.
        StandIn.await(() -> "Wrong code".equals(error.getText().toString()));
        assertFalse(handOver.isFinishing());

        typeCode(handOver, code);
        handOver.findViewById(R.id.order_receiving_done_text).performClick();
        StandIn.await(handOver::isFinishing);
        // The right code closes the screen, and the order's category becomes completed.
        assertEquals("completed", StandIn.order(customer, orderId).getCategory());
    }
}
