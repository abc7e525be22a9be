/*
 * Robolectric tests of choosing a suggested courier for an order, driven through OrdersActivity
 * and PaymentOrderActivity against a backend that the StandIn helpers fill with users, orders and
 * suggestions. Each test signs up its own customer, creates an order with a payment type and adds
 * a suggestion. It then reaches the couriers list through couriersOf, which opens the order from
 * an intent and clicks the couriers button. Results are checked on screen and by reading the
 * order's category back over RESTClient: the tests expect "receiving" after a courier is chosen
 * and "sending" after a refusal or while payment is unfinished. Card orders go through payByCard,
 * then approveCharge posts the gateway's approval straight to the backend.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telbetia.boosik.activities.OrdersActivityTest.open;
import static ua.com.telbetia.boosik.activities.OrdersActivityTest.shown;
import static ua.com.telbetia.boosik.activities.OrdersActivityTest.started;
import static ua.com.telbetia.boosik.activities.OrdersActivityTest.text;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.CourierInfoFragment;
import ua.com.telbetia.boosik.fragments.CouriersListFragment;
import ua.com.telbetia.boosik.fragments.OrderControlFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.push.BoosikFirebaseMessagingService;
import ua.com.telbetia.boosik.utils.BoosikConstants;

/**
 * Runs on Robolectric, so activities, the main looper and toasts run inside the JVM; the tests
 * share no fields and each creates its own customer and orders.
 */
@RunWith(RobolectricTestRunner.class)
public class CourierChoiceTest {

    /** A notification's deep link opens the order; its couriers button shows the suggestions. */
    private static OrdersActivity couriersOf(String orderId) {
        // ORDER_ID_KEY is written as a literal here and again when the started intent is read
        // later, so it must stay equal to the key OrdersActivity reads.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), OrdersActivity.class);
        link.putExtra(BoosikConstants.ORDER_NEXT_ACTION_KEY, "ORDER_DELIVERY_CODE");
        link.putExtra("ORDER_ID_KEY", orderId);
        OrdersActivity activity = open(link);
        // The wait covers the fragment change that has not yet happened when open returns; without
        // it the couriers button may not exist yet.
        StandIn.await(() -> shown(activity) instanceof OrderControlFragment);
        shown(activity).getView().findViewById(R.id.order_control_couriers_button_view).performClick();
        // Both conditions are needed: the list fragment can be shown before its adapter has rows,
        // and suggestion returns null until it has them.
        StandIn.await(() -> shown(activity) instanceof CouriersListFragment && suggestion(activity) != null);
        return activity;
    }

    /**
     * Returns the topmost suggestion row, or null while the adapter is missing or empty. A
     * RecyclerView creates no child views until it is measured and laid out, so the list is laid
     * out in a fixed 1080 by 4000 box first.
     */
    private static View suggestion(OrdersActivity activity) {
        RecyclerView list = shown(activity).getView().findViewById(R.id.couriers_recycler_list);
        if (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) return null;
        // Measure specs of 0 mean UNSPECIFIED with size 0; only the layout call below gives the
        // list its real bounds.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(0);
    }

    /**
     * Reads the category from the backend rather than the screen, with the customer's token and
     * "en"; a null body throws NullPointerException and fails the test.
     */
    private static String category(User customer, String orderId) throws Exception {
        return RESTClient.getInstance().getOrdersService().getOrderById(customer.getToken(), "en", orderId).execute().body().getOrder().getCategory();
    }

    /**
     * For a cash order, accept and deny change the choice directly: after accept the row swaps its
     * accept button for a deny button, and deny swaps it back. Clicking the row itself opens
     * CourierInfoFragment.
     */
    @Test
    public void cashOrderChoosesTheCourierRefusesHimAndShowsHisInfo() throws Exception {
        User customer = StandIn.signUp("Halyna", "Tkachenko");
        String id = StandIn.order(customer, "cash", "A guitar");
        StandIn.suggestCourier(customer, id, "Andrii");
        OrdersActivity activity = couriersOf(id);

        suggestion(activity).findViewById(R.id.suggestion_accept_button).performClick();
        // The visible deny button is the signal the test waits for before reading the category
        // from the server.
        StandIn.await(() -> suggestion(activity).findViewById(R.id.suggestion_deny_button).getVisibility() == View.VISIBLE);
        assertEquals("receiving", category(customer, id));

        suggestion(activity).findViewById(R.id.suggestion_deny_button).performClick();
        StandIn.await(() -> suggestion(activity).findViewById(R.id.suggestion_accept_button).getVisibility() == View.VISIBLE);
        assertEquals("sending", category(customer, id));

        suggestion(activity).performClick();
        StandIn.await(() -> shown(activity) instanceof CourierInfoFragment);
        // The first-name view is expected to hold the first and last name together.
        assertEquals("Andrii Kurier", text(shown(activity).getView(), R.id.courier_first_name_text_view));
        assertTrue(text(shown(activity).getView(), R.id.courier_registration_date_text_view) // registered today
                .contains(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date())));
    }

    /**
     * Bonus: a balance below the price chooses nothing. Card: not paid yet opens the payment page and
     * polls; once the gateway (played by this test) approves the charge, the courier is chosen.
     */
    @Test
    public void choiceDependsOnThePaymentType() throws Exception {
        User customer = StandIn.signUp("Roman", "Savchuk");
        String bonus = StandIn.order(customer, "bonus", "Keys");
        StandIn.suggestCourier(customer, bonus, "Maksym");
        OrdersActivity bonusOrder = couriersOf(bonus);
        suggestion(bonusOrder).findViewById(R.id.suggestion_accept_button).performClick();
        // Only the appearance of a toast is waited for; its text is not asserted, and the
        // unchanged category shows that nothing was chosen.
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("sending", category(customer, bonus));

        String card = StandIn.order(customer, "non-cash", "Documents");
        // The returned courier is kept so its id can be matched with the order's courier id once
        // the charge is approved.
        User courier = StandIn.suggestCourier(customer, card, "Vasyl");
        PaymentOrderActivity paying = payByCard(card);
        // Opening the payment screen alone must not choose the courier.
        assertEquals("sending", category(customer, card));

        approveCharge(card);
        // A one-element array lets the lambda store the started intent, since a lambda can capture
        // only effectively final locals.
        Intent[] orders = new Intent[1];
        StandIn.await(() -> (orders[0] = started(paying, OrdersActivity.class)) != null);
        assertEquals(card, orders[0].getStringExtra("ORDER_ID_KEY"));
        assertEquals("receiving", category(customer, card));
        assertEquals(courier.getUserId(), RESTClient.getInstance().getOrdersService().getOrderById(customer.getToken(), "en", card).execute().body().getOrder().getCourierId());
    }

    /** The charge push the stand-in sends reaches the payment screen, which chooses the courier before its next poll. */
    @Test
    public void aChargePushChoosesTheCourierWithoutWaitingForThePoll() throws Exception {
        User customer = StandIn.signUp("Iryna", "Moroz");
        String card = StandIn.order(customer, "non-cash", "Flowers");
        StandIn.suggestCourier(customer, card, "Oleh");
        PaymentOrderActivity paying = payByCard(card);
        // The count is taken only after the first poll has been made, so a later poll would change
        // it.
        StandIn.await(() -> StandIn.requests("checkChargeResult.php") > 0);
        long polls = StandIn.requests("checkChargeResult.php"); // the next poll comes 5 s later

        approveCharge(card);
        Map<String, String> push = StandIn.lastPush(customer);
        assertEquals("wfp_charge_response_success", push.get("type"));
        // The push is delivered by calling onMessageReceived on a service built by Robolectric,
        // with the same data map wrapped in a RemoteMessage.
        Robolectric.setupService(BoosikFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("boosik@fcm").setData(push).build());
        StandIn.await(() -> started(paying, OrdersActivity.class) != null);
        // An unchanged poll count shows that the push, not a poll, moved the screen on to
        // OrdersActivity.
        assertEquals(polls, StandIn.requests("checkChargeResult.php"));
        assertEquals("receiving", category(customer, card));
    }

    /** Accepting the suggestion of a card order (not paid yet) opens the payment screen. */
    private static PaymentOrderActivity payByCard(String orderId) {
        // The activity is returned after setup, so it has been created, started and resumed with
        // the intent the order screen launched.
        OrdersActivity cardOrder = couriersOf(orderId);
        suggestion(cardOrder).findViewById(R.id.suggestion_accept_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        StandIn.await(() -> shadowOf(cardOrder).peekNextStartedActivity() != null);
        Intent payment = shadowOf(cardOrder).getNextStartedActivity();
        assertEquals(PaymentOrderActivity.class.getName(), payment.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentOrderActivity.class, payment).setup().get();
    }

    /** The payment gateway tells the backend's service URL that the order's charge is approved. */
    private static void approveCharge(String orderId) throws Exception {
        // The orderReference is the order id with an "order-" prefix; for example, id 17 gives
        // "order-17".
        String json = "{\"orderReference\":\"order-" + orderId + "\",\"transactionStatus\":\"Approved\"}";
        Request request = new Request.Builder().url("https://service.example/AppClient_1.0/chargeservice.php")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        // The post uses a new OkHttpClient of its own, separate from RESTClient; a non-2xx reply
        // fails the test.
        assertTrue(new OkHttpClient().newCall(request).execute().isSuccessful());
    }
}
