package ua.com.telbetia.boosik.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ua.com.telbetia.boosik.MapStandIn;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.AdrSearchActivity;
import ua.com.telbetia.boosik.activities.CartActivity;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.OrderCheckoutActivity;
import ua.com.telbetia.boosik.activities.OrderDeliveryActivity;
import ua.com.telbetia.boosik.activities.ProductInfoActivity;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.activities.StoreListActivity;
import ua.com.telbetia.boosik.fragments.OrderMapFragment;
import ua.com.telbetia.boosik.fragments.ProductFragment;
import ua.com.telbetia.boosik.models.OrderFromStore;

/** The shop screens as a customer reaches them from the map screen, against the stand-in. */
final class Shopping {

    static void emptyCart() {
        OrderFromStore.ORDER.setProductList(new ArrayList<>());
        OrderFromStore.ORDER.setOptionsList(new ArrayList<>());
        OrderFromStore.ORDER.updateTotalOptionsPrice(0);
        OrderFromStore.ORDER.setStore(null);
    }

    /** The activity the given one started last, built with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The restaurant list from the map screen's add-order button (or its bottom sheet), the device at Kyiv's centre. */
    static StoreListActivity restaurants() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceLocation.fixAt(50.45, 30.52);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_order_linear_layout).performClick();
        if (shadowOf(main).peekNextStartedActivity() == null) {
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(R.id.main_popup_restaurant_text_view).performClick();
        }
        StoreListActivity list = next(main, StoreListActivity.class);
        awaitLoaded(list.findViewById(R.id.swipe_refresh_layout));
        return list;
    }

    static void awaitLoaded(SwipeRefreshLayout refresh) {
        StandIn.await(() -> !refresh.isRefreshing());
    }

    /**
     * A pull to refresh: the layout shows its spinner and tells its listener (its own drag animation
     * ends only in a drawn frame, which Robolectric doesn't draw).
     */
    static void pull(SwipeRefreshLayout refresh) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            refresh.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** The first row whose text view shows the text. */
    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView shown = row.findViewById(textId);
            if (shown != null && text.equals(shown.getText().toString())) return row;
        }
        throw new AssertionError("no row " + text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The store's products screen, opened from the restaurant list. */
    static ProductListActivity products(String store) {
        StoreListActivity list = restaurants();
        row(list.findViewById(R.id.market_list_recycler_view), R.id.cart_toolbar_title_text_view, store).performClick();
        ProductListActivity products = next(list, ProductListActivity.class);
        StandIn.await(() -> tab(products, 0) != null && !((SwipeRefreshLayout) tab(products, 0).getView()).isRefreshing());
        return products;
    }

    /** The products tab: 0 all, 1 discounted. */
    static ProductFragment tab(ProductListActivity products, int shareOnly) {
        for (Fragment fragment : products.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProductFragment && fragment.getArguments().getInt("share_only") == shareOnly && fragment.getView() != null) {
                return (ProductFragment) fragment;
            }
        }
        return null;
    }

    static RecyclerView productRows(ProductListActivity products, int shareOnly) {
        ProductFragment tab = tab(products, shareOnly);
        awaitLoaded((SwipeRefreshLayout) tab.getView());
        return tab.getView().findViewById(R.id.list);
    }

    /** The product's own screen, opened from its row in the store's products. */
    static ProductInfoActivity product(String store, String product) {
        ProductListActivity products = products(store);
        row(productRows(products, 0), R.id.product_title, product).findViewById(R.id.product_card).performClick();
        return next(products, ProductInfoActivity.class);
    }

    /** The cart from the store's products: the given products added with their plus buttons, one press each. */
    static CartActivity cart(String store, String... products) {
        ProductListActivity list = products(store);
        RecyclerView rows = productRows(list, 0);
        for (String product : products) {
            row(rows, R.id.product_title, product).findViewById(R.id.btn_count_plus).performClick();
        }
        list.findViewById(R.id.cart_bottom_button).performClick();
        return next(list, CartActivity.class);
    }

    /** The delivery address screen from the cart's Continue. */
    static OrderDeliveryActivity delivery(CartActivity cart) {
        cart.findViewById(R.id.cart_continue_button).performClick();
        OrderDeliveryActivity delivery = next(cart, OrderDeliveryActivity.class);
        MapStandIn.ready((OrderMapFragment) delivery.getSupportFragmentManager().findFragmentById(R.id.container));
        return delivery;
    }

    /** To chosen with the address search that the delivery screen's To row opens. */
    static void chooseTo(OrderDeliveryActivity delivery, String address) {
        RecyclerView points = delivery.findViewById(R.id.order_adr_points_recycler_view);
        row(points, R.id.order_mock_destination_text_view, delivery.getString(R.string.order_to_point_label)).performClick();
        AdrSearchActivity search = next(delivery, AdrSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_input_edit_text)).setText(address);
        ListView results = search.findViewById(R.id.search_result_list);
        StandIn.await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        StandIn.await(search::isFinishing);
    }

    /** Checkout from the delivery screen's next button. */
    static OrderCheckoutActivity checkout(OrderDeliveryActivity delivery) {
        delivery.findViewById(R.id.next_fab).performClick();
        return next(delivery, OrderCheckoutActivity.class);
    }

    /** Cash payment, the order button and the order-created dialog's OK; the screen the checkout opens then. */
    static Intent orderByCash(OrderCheckoutActivity checkout) {
        ((android.widget.Switch) checkout.findViewById(R.id.checkout_payment_cash_switch)).setChecked(true);
        checkout.findViewById(R.id.checkout_order_button).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(checkout).getNextStartedActivity();
    }

    private Shopping() {
    }
}
