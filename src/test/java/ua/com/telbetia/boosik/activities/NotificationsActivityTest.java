/*
 * Tests NotificationsActivity and the routing of notification items, and supplies helpers that
 * other tests reuse. suggest posts a courier suggestion through RESTClient. openNotifications
 * reaches the screen the way the main map does. routed feeds one item straight to
 * NotificationsFragment and returns the intent it started. One test checks that a listed
 * suggestion opens its order in OrdersActivity. The other checks the empty label and the screen
 * each type leads to, with unknown and empty types falling back to MainActivity.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.NotificationsFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CourierSuggestion;
import ua.com.telbetia.boosik.models.pojo.NotificationItem;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    /** A courier's suggestion on the user's order; the stand-in notifies the customer. */
    public static void suggest(User courier, String orderId) throws IOException {
        CourierSuggestion suggestion = new CourierSuggestion();
        suggestion.setOrderId(orderId);
        // Fixed pick-up and delivery values. The tests here check only that the suggestion is
        // listed and routed, not these numbers.
        suggestion.setPickUpTime(600);
        suggestion.setDeliveryTime(3600);
        // execute() sends synchronously, so the suggestion exists on the server side before any
        // notifications are loaded.
        RESTClient.getInstance().getOrdersService().addCourierSuggestion(courier.getToken(), "en", suggestion).execute();
    }

    /** The map's messages button opens the notifications, as the program joins them; once loaded. */
    public static NotificationsActivity openNotifications(User user) {
        // The user is stored in BoosikSP first, so MainActivity and the notifications load act as
        // that user.
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.messages_linear_layout).performClick();
        // Robolectric only records the intent the click starts; it is taken here and launched by
        // hand on the next line.
        Intent intent = shadowOf(main).getNextStartedActivity();
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        StandIn.awaitNoProgress(activity); // the loading's progress
        return activity;
    }

    @Test
    public void aCouriersSuggestionIsListedAndItsTapOpensThatOrder() throws IOException {
        User customer = StandIn.signUp("Iryna", "Bondar");
        String orderId = StandIn.order(customer, "cash", "Books");
        suggest(StandIn.signUpCourier("Taras", "Melnyk"), orderId);

        NotificationsActivity activity = openNotifications(customer);
        // The newest notification sits in row 0.
        View newest = StandIn.rows(activity.findViewById(R.id.notifications_recycler_view)).get(0);
        assertEquals("New courier suggestion", ((TextView) newest.findViewById(R.id.notification_title_text_view)).getText().toString());
        newest.performClick();
        // The click only records an intent, so its target class and extras are what get checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(orderId, next.getStringExtra("ORDER_ID_KEY"));
        assertEquals("order_proposal_couriers", next.getStringExtra(BoosikConstants.ORDER_NEXT_ACTION_KEY));
    }

    /** The screen NotificationsFragment opens for a notification of the type, with the order id. */
    public static Intent routed(NotificationsActivity activity, String type, String orderId) {
        NotificationsFragment fragment = (NotificationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The map goes through Gson to JSON and back into a NotificationItem, so the item is built
        // from the same field names a JSON answer uses. A null orderId drops order_id entirely,
        // since Gson skips null map values by default.
        java.util.Map<String, String> item = new java.util.HashMap<>();
        item.put("type", type);
        item.put("order_id", orderId);
        fragment.onOpenNotificationItem(new Gson().fromJson(new Gson().toJson(item), NotificationItem.class));
        // Each call consumes the latest recorded start, so consecutive routed calls each see their
        // own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutNotificationsTheLabelShowsAndEachTypeOpensItsScreen() throws IOException {
        NotificationsActivity activity = openNotifications(StandIn.signUp("Petro", "Lysenko"));
        // A new user has no notifications, so the empty label shows and the list is hidden.
        assertTrue(activity.findViewById(R.id.empty_notifications_list_label).isShown());
        assertFalse(activity.findViewById(R.id.notifications_recycler_view).isShown());

        Intent orders = routed(activity, "order_was_removed", "5");
        assertEquals(OrdersActivity.class.getName(), orders.getComponent().getClassName());
        // order_was_removed opens OrdersActivity but passes no order id on.
        assertNull(orders.getStringExtra("ORDER_ID_KEY"));
        assertEquals(CalendarActivity.class.getName(), routed(activity, "courier_access", "").getComponent().getClassName());
        Intent rate = routed(activity, "order_delivered", "5");
        assertEquals(VerificationActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("5", rate.getStringExtra(VerificationActivity.ORDER_ID_KEY));
        assertEquals(258, rate.getIntExtra(VerificationActivity.START_FRAGMENT_KEY, 0));
        Intent chat = routed(activity, "chat_new_message", "5");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("5", chat.getStringExtra(ChatActivity.ORDER_NUMBER));
        // Both an unknown type and an empty type fall back to MainActivity.
        assertEquals(MainActivity.class.getName(), routed(activity, "no_such_type", "5").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), routed(activity, "", "5").getComponent().getClassName());
    }
}
