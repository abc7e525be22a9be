package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import ua.com.telbetia.boosik.PlayedMap;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.MainMapFragment;
import ua.com.telbetia.boosik.fragments.OrderControlFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.net.RESTClient;

@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    static OrdersActivity open(Intent intent) {
        assertEquals(OrdersActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OrdersActivity.class, intent).setup().get();
    }

    static Fragment shown(OrdersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.orders_container);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecyclerView list(OrdersActivity activity) {
        return activity.findViewById(R.id.orders_recycler_list);
    }

    static int listed(OrdersActivity activity) {
        RecyclerView list = list(activity);
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    /** The map's order markers (played map: it never renders here) open OrdersActivity on that order. */
    @Test
    public void ownActiveOrdersBecomeMarkersThatOpenTheOrder() throws Exception {
        User customer = StandIn.signUp("Iryna", "Melnyk");
        String id = StandIn.order(customer, "cash", "Books for grandma");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainMapFragment map = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        PlayedMap played = new PlayedMap();
        map.onMapReady(played.map);
        StandIn.await(() -> played.markers.size() == 2);
        assertEquals(id, played.markers.get(0).getTitle());
        assertEquals(50.4620, played.markers.get(1).getPosition().latitude, 1e-6);

        map.onMarkerClick(played.markers.get(1));
        OrdersActivity orders = open(shadowOf(main).getNextStartedActivity());
        StandIn.await(() -> shown(orders) instanceof OrderControlFragment);
        assertEquals("Kyiv, Khreshchatyk, 22", text(shown(orders).getView(), R.id.order_control_loading_adr_text_view));
    }

    /** From the map's orders button: the list, the category filter, the search and the empty label. */
    @Test
    public void orderListFiltersByCategoryAndSearchesTheDescription() throws Exception {
        User customer = StandIn.signUp("Petro", "Bondar");
        String waiting = StandIn.order(customer, "cash", "Winter tyres");
        String taken = StandIn.order(customer, "cash", "Flowers");
        User courier = StandIn.suggestCourier(customer, taken, "Andrii");
        RESTClient.getInstance().getOrdersService().chooseCourierSuggestion(customer.getToken(), "en", taken, courier.getUserId()).execute();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.orders_linear_layout).performClick();
        OrdersActivity activity = open(shadowOf(main).getNextStartedActivity());
        StandIn.await(() -> listed(activity) == 2);

        ((Spinner) activity.findViewById(R.id.orders_categories_spinner)).setSelection(2); // receiving
        StandIn.await(() -> listed(activity) == 1);
        assertEquals(taken, ids(activity).iterator().next());

        ((Spinner) activity.findViewById(R.id.orders_categories_spinner)).setSelection(0);
        ((EditText) activity.findViewById(R.id.orders_search_edit_text)).setText("tyres");
        StandIn.await(() -> ids(activity).equals(Set.of(waiting)));

        ((EditText) activity.findViewById(R.id.orders_search_edit_text)).setText("nothing like this");
        StandIn.await(() -> activity.findViewById(R.id.empty_orders_list_text_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(activity).getVisibility());
    }

    @Test
    public void aCustomerWithoutOrdersSeesTheEmptyLabel() throws Exception {
        StandIn.signUp("Oksana", "Lysenko");
        OrdersActivity activity = open(new Intent(Robolectric.buildActivity(MainActivity.class).get(), OrdersActivity.class));
        StandIn.await(() -> activity.findViewById(R.id.empty_orders_list_text_view).getVisibility() == View.VISIBLE);
    }

    private static Set<String> ids(OrdersActivity activity) {
        Set<String> ids = new HashSet<>();
        RecyclerView list = list(activity);
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) return ids;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            String label = text(list.getChildAt(i), R.id.orders_item_id_text_view);
            ids.add(label.replaceAll("\\D", ""));
        }
        return ids;
    }
}
