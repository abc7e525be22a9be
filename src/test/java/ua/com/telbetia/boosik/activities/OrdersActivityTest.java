/*
 * Robolectric tests that open OrdersActivity in each way the app does: from a map marker, from the
 * map's orders button, with a bare intent, from the order-creation dialog, and with an intent that
 * carries an order id. Each test first prepares users and orders through StandIn and the REST
 * services. It then builds MainActivity or OrdersActivity and polls with StandIn.await until the
 * expected fragment or list state appears. Last, it compares the views with data read back from
 * the server. The static helpers find which fragment fills the orders container and what the
 * recycler list holds, so the tests never reach into the fragments themselves.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import ua.com.telbetia.boosik.MapStandIn;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.CourierInfoFragment;
import ua.com.telbetia.boosik.fragments.MainMapFragment;
import ua.com.telbetia.boosik.fragments.OrderControlFragment;
import ua.com.telbetia.boosik.fragments.OrderDetailsFragment;
import ua.com.telbetia.boosik.fragments.OrderListFragment;
import ua.com.telbetia.boosik.fragments.dialog.OrderCreationSuccessfulDialog;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.net.RESTClient;

/**
 * RobolectricTestRunner runs the activities on the JVM with shadowed Android classes, so the tests
 * control main-looper time and can read the intents an activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    /**
     * Checks that the intent targets OrdersActivity before building it, so a wrong navigation
     * fails here as a class-name mismatch; setup() takes the activity through create, start and
     * resume before it is returned.
     */
    static OrdersActivity open(Intent intent) {
        assertEquals(OrdersActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OrdersActivity.class, intent).setup().get();
    }

    /**
     * Tests poll this with instanceof to learn which screen the activity has switched to, because
     * fragment transactions do not run at once.
     */
    static Fragment shown(OrdersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.orders_container);
    }

    /**
     * Casts without checking, so an id that is missing under root, or that names a view that is
     * not a TextView, fails the test with an exception rather than an assertion.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecyclerView list(OrdersActivity activity) {
        return activity.findViewById(R.id.orders_recycler_list);
    }

    /**
     * Counts the adapter's items, not the laid-out rows, and gives 0 when the list is hidden or
     * has no adapter, so a hidden list that still holds an adapter counts as empty.
     */
    static int listed(OrdersActivity activity) {
        RecyclerView list = list(activity);
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    /** The map's order markers (played map: it never renders here) open OrdersActivity on that order. */
    @Test
    public void ownActiveOrdersBecomeMarkersThatOpenTheOrder() throws Exception {
        // One customer with one cash order is enough for the map to show that order.
        User customer = StandIn.signUp("Iryna", "Melnyk");
        String id = StandIn.order(customer, "cash", "Books for grandma");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast assumes the main container holds the map fragment when MainActivity starts.
        MainMapFragment map = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Markers are read from the object MapStandIn.ready returns instead of from a rendered
        // map.
        MapStandIn played = MapStandIn.ready(map);
        // Two markers are expected for the single order: the first is titled with the order id,
        // and the second sits at latitude 50.4620, compared within 1e-6.
        StandIn.await(() -> played.markers.size() == 2);
        assertEquals(id, played.markers.get(0).getTitle());
        assertEquals(50.4620, played.markers.get(1).getPosition().latitude, 1e-6);

        // A click on the second marker, the one found by position, is what starts OrdersActivity;
        // the intent is taken from MainActivity's shadow.
        map.onMarkerClick(played.markers.get(1));
        OrdersActivity orders = open(shadowOf(main).getNextStartedActivity());
        StandIn.await(() -> shown(orders) instanceof OrderControlFragment);
        assertEquals("Kyiv, Khreshchatyk, 22", text(shown(orders).getView(), R.id.order_control_loading_adr_text_view));
    }

    /** From the map's orders button: the list, the category filter, the search and the empty label. */
    @Test
    public void orderListFiltersByCategoryAndSearchesTheDescription() throws Exception {
        // Two orders are needed so that each category and the search have something to exclude.
        User customer = StandIn.signUp("Petro", "Bondar");
        String waiting = StandIn.order(customer, "cash", "Winter tyres");
        String taken = StandIn.order(customer, "cash", "Flowers");
        User courier = StandIn.suggestCourier(customer, taken, "Andrii");
        // Choosing the suggested courier moves the "taken" order out of the waiting state, so the
        // two orders fall into different categories; execute() runs the call synchronously.
        RESTClient.getInstance().getOrdersService().chooseCourierSuggestion(customer.getToken(), "en", taken, courier.getUserId()).execute();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.orders_linear_layout).performClick();
        OrdersActivity activity = open(shadowOf(main).getNextStartedActivity());
        // Category 0 shows both orders before any filter is applied.
        StandIn.await(() -> listed(activity) == 2);

        ((Spinner) activity.findViewById(R.id.orders_categories_spinner)).setSelection(2); // receiving
        // Spinner position 2 is the receiving category, which keeps only the order that has a
        // chosen courier.
        StandIn.await(() -> listed(activity) == 1);
        // ids() reduces each row label to its digits, so it can be compared with the bare id
        // string.
        assertEquals(taken, ids(activity).iterator().next());

        ((Spinner) activity.findViewById(R.id.orders_categories_spinner)).setSelection(0);
        ((EditText) activity.findViewById(R.id.orders_search_edit_text)).setText("tyres");
        // After a reset to category 0, the search "tyres" matches one description; set equality
        // also proves no other row is shown.
        StandIn.await(() -> ids(activity).equals(Set.of(waiting)));

        ((EditText) activity.findViewById(R.id.orders_search_edit_text)).setText("nothing like this");
        // A search with no match shows the empty label and sets the list to GONE, not merely
        // INVISIBLE.
        StandIn.await(() -> activity.findViewById(R.id.empty_orders_list_text_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(activity).getVisibility());
    }

    @Test
    public void aCustomerWithoutOrdersSeesTheEmptyLabel() throws Exception {
        // The signed-up user has no orders, so the list must fall back to its empty label.
        StandIn.signUp("Oksana", "Lysenko");
        // The MainActivity is only built, never set up; it serves just as the Context for an
        // intent with no extras.
        OrdersActivity activity = open(new Intent(Robolectric.buildActivity(MainActivity.class).get(), OrdersActivity.class));
        StandIn.await(() -> activity.findViewById(R.id.empty_orders_list_text_view).getVisibility() == View.VISIBLE);
    }

    /**
     * From OrderCreationSuccessfulDialog: the order's control (addresses, codes, times, price), its
     * details page, and a raised tip that is saved after the customer confirms it.
     */
    @Test
    public void orderControlShowsTheOrderItsDetailsAndRaisesTheTip() throws Exception {
        User customer = StandIn.signUp("Nadiia", "Shevchenko");
        String id = StandIn.order(customer, "cash", "Two boxes of apples");
        // The saved order is fetched so that the pickup verification code, which the test does not
        // set, can be compared with the screen.
        OrderPojo saved = RESTClient.getInstance().getOrdersService().getOrderById(customer.getToken(), "en", id).execute().body().getOrder();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog goes on the platform android.app FragmentManager under the tag "atr2", and
        // idling the main looper runs the show transaction.
        OrderCreationSuccessfulDialog.newInstance(id).show(main.getFragmentManager(), "atr2");
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("atr2")).dismiss();
        // Idling again lets the dismissal run, and the dismissal is what starts OrdersActivity on
        // the new order.
        shadowOf(Looper.getMainLooper()).idle();
        OrdersActivity activity = open(shadowOf(main).getNextStartedActivity());
        StandIn.await(() -> shown(activity) instanceof OrderControlFragment);
        View control = shown(activity).getView();
        assertEquals("Kyiv, Sahaidachnoho, 5", text(control, R.id.order_control_unloading_adr_text_view));
        assertEquals(String.valueOf(saved.getVerificationCodePickup()), text(control, R.id.order_control_loading_code_text_view));
        // No loading time was chosen for the order, so the field shows the not-chosen label.
        assertEquals(activity.getString(R.string.not_choosen_label), text(control, R.id.order_control_loading_time_text_view));
        assertEquals("80.00", text(control, R.id.order_info_discount_text_view));

        // The info icon replaces the control with the order's details page.
        control.findViewById(R.id.info_image_view).performClick();
        StandIn.await(() -> shown(activity) instanceof OrderDetailsFragment);
        View details = shown(activity).getView();
        assertEquals("Two boxes of apples", text(details, R.id.order_details_description_text_view));
        assertEquals("Taras Test", text(details, R.id.order_details_delivery_person_text_view));
        // popBackStack is asynchronous, which is why the next step polls until the control
        // fragment is back.
        activity.getSupportFragmentManager().popBackStack();
        StandIn.await(() -> shown(activity) instanceof OrderControlFragment);

        // The control's view is looked up again after the pop instead of reusing the earlier
        // reference.
        View again = shown(activity).getView();
        // The add button raises the tip, and the toolbar's back tap then brings up a confirmation
        // dialog tagged "atr" on the platform FragmentManager; the looper is idled so the dialog
        // is showing before its button is pressed.
        again.findViewById(R.id.add_image_button).performClick();
        back(again);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("atr")).getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming leaves the control for the order list, and the server's copy shows the saved
        // addition of 60.
        StandIn.await(() -> shown(activity) instanceof OrderListFragment);
        OrderPojo raised = RESTClient.getInstance().getOrdersService().getOrderById(customer.getToken(), "en", id).execute().body().getOrder();
        assertEquals(60, raised.getDeliveryPrice().getAddition());
    }

    /**
     * For an order whose courier is on his way, the control asks for the courier's position every 10 s;
     * its courier button shows the chosen courier, with his phone.
     */
    @Test
    public void courierPositionIsFetchedEveryTenSeconds() throws Exception {
        User customer = StandIn.signUp("Lesia", "Moroz");
        String id = StandIn.order(customer, "cash", "Paintings");
        // StandIn.chosenCourier prepares the order with a chosen courier, which is the state in
        // which the control polls the courier's position.
        StandIn.chosenCourier(customer, id);
        // The ORDER_ID_KEY extra makes OrdersActivity open that order's control directly instead
        // of the list.
        OrdersActivity activity = open(new Intent(Robolectric.buildActivity(MainActivity.class).get(), OrdersActivity.class).putExtra("ORDER_ID_KEY", id));
        StandIn.await(() -> shown(activity) instanceof OrderControlFragment);
        // Requests are counted by this path, which carries the order id, so polls for other orders
        // do not match.
        String position = "getcourierlocation.php?order_id=" + id;
        // The first position request goes out as soon as the control opens, before any looper time
        // passes.
        StandIn.await(() -> StandIn.requests(position) == 1);
        // Each pass moves the main-looper clock ahead 10 s and expects exactly one more request,
        // so after the loop the count is 3.
        for (int poll = 2; poll <= 3; poll++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            // The loop variable is copied into an effectively final local so the lambda can
            // capture it.
            long expected = poll;
            StandIn.await(() -> StandIn.requests(position) == expected);
        }
        // The courier button opens the courier's info page, where the phone must be visible.
        shown(activity).getView().findViewById(R.id.order_control_courier_button_view).performClick();
        StandIn.await(() -> shown(activity) instanceof CourierInfoFragment);
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.courier_phone_text_view).getVisibility());
    }

    /** Taps the toolbar's navigation (back) icon of the screen. */
    static void back(View root) {
        // root must contain a view with the id R.id.toolbar, or the loop below throws on null.
        androidx.appcompat.widget.Toolbar toolbar = root.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button has no id of its own, so it is found by comparing its
            // drawable's identity with the toolbar's navigation icon; each matching child is
            // clicked.
            if (child instanceof android.widget.ImageButton && ((android.widget.ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
    }

    /** The next activity of that type the activity started, skipping others, or null. */
    static Intent started(android.app.Activity activity, Class<?> type) {
        // Each call removes an intent from the shadow's queue, so intents skipped here are gone
        // for later getNextStartedActivity calls; null comes back once the queue is empty.
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    private static Set<String> ids(OrdersActivity activity) {
        Set<String> ids = new HashSet<>();
        RecyclerView list = list(activity);
        // A hidden list, or one without an adapter, yields an empty set, matching what listed()
        // counts as zero.
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) return ids;
        // The RecyclerView binds rows only when it is laid out, so it is measured with a zero
        // (unspecified) spec and laid out 1080 by 10000 pixels; only rows that fit in that height
        // become children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            String label = text(list.getChildAt(i), R.id.orders_item_id_text_view);
            // Every non-digit is removed, so a label such as "Order 42" yields "42".
            ids.add(label.replaceAll("\\D", ""));
        }
        return ids;
    }
}
