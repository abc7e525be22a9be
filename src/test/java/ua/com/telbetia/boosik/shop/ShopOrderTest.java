/*
 * Drives the shop order under Robolectric, one test per screen or step: the store list, store
 * info, the product list, the product screen, the cart, delivery, checkout, the map's store
 * markers and the delivery info pager. The Shopping helpers bring each test to its screen, and
 * StandIn.await polls until asynchronous loads show on screen. DeviceLocation shadows the fused
 * location client, so a test can switch the location off after a set number of fixes. The cart
 * lives in the static OrderFromStore.ORDER, which is why every test starts by emptying it.
 */
package ua.com.telbetia.boosik.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telbetia.boosik.shop.Shopping.next;
import static ua.com.telbetia.boosik.shop.Shopping.productRows;
import static ua.com.telbetia.boosik.shop.Shopping.row;
import static ua.com.telbetia.boosik.shop.Shopping.text;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;


import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.MapStandIn;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.AuthorizationActivity;
import ua.com.telbetia.boosik.activities.CartActivity;
import ua.com.telbetia.boosik.activities.DeliveryInfoActivity;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.OrderCheckoutActivity;
import ua.com.telbetia.boosik.activities.OrderDeliveryActivity;
import ua.com.telbetia.boosik.activities.OrdersActivity;
import ua.com.telbetia.boosik.activities.ProductInfoActivity;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.activities.StoreInfoActivity;
import ua.com.telbetia.boosik.activities.StoreListActivity;
import ua.com.telbetia.boosik.fragments.MainMapFragment;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.services.CourierLocationService;
import ua.com.telbetia.boosik.utils.BoosikConstants;

/** One test a job of the shop order, each from the map screen on, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocation.class, instrumentedPackages = "com.google.android.gms.location")
public class ShopOrderTest {

    /**
     * OrderFromStore.ORDER is static, so products left by an earlier test would otherwise change
     * this test's counts, totals and store.
     */
    @Before
    public void emptyCart() {
        Shopping.emptyCart();
    }

    @Test
    public void storeListPagesSearchesRefreshesAndOpensStores() {
        StoreListActivity list = Shopping.restaurants();
        RecyclerView rows = list.findViewById(R.id.market_list_recycler_view);
        // the bonus row, then the three restaurants nearest first, over two pages
        StandIn.await(() -> rows.getAdapter().getItemCount() == 4);
        // Row 0 is the bonus row, so index 1 is the nearest restaurant.
        assertEquals("Pizza Veterano", text(row(rows, 1), R.id.cart_toolbar_title_text_view));
        // Replacing the comma makes the check independent of the locale's decimal separator.
        assertEquals("0.4км", text(row(rows, 1), R.id.store_distance_text_view).replace(',', '.'));
        assertEquals("Brovary Burger", text(row(rows, 3), R.id.cart_toolbar_title_text_view));
        // The second restaurant shows the closed label; the store info test checks the same
        // store's "closed for renovation" text.
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.store_closed_title_text_view).getVisibility());
        Shopping.awaitLoaded(list.findViewById(R.id.swipe_refresh_layout)); // the (empty) page the scrolling asked for
        // After the pull the count goes back to 4, not 8, so a refresh reloads the list from the
        // first page instead of appending to it.
        Shopping.pull(list.findViewById(R.id.swipe_refresh_layout));
        StandIn.await(() -> rows.getAdapter().getItemCount() == 4);

        ((SearchView) list.findViewById(R.id.search)).setQuery("burger", true);
        // The bonus row plus the single restaurant whose name matches "burger".
        StandIn.await(() -> rows.getAdapter().getItemCount() == 2);
        row(rows, 1); // the next page, asked for on scrolling
        Shopping.awaitLoaded(list.findViewById(R.id.swipe_refresh_layout));
        // The count is still 2 after the page the scroll asked for has loaded, so the search has
        // no further matches to append.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Brovary Burger", text(row(rows, 1), R.id.cart_toolbar_title_text_view));

        // Clicking the row itself opens that store's products, and the intent carries its store_id
        // (5).
        row(rows, 1).performClick();
        Intent products = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
        assertEquals(5, products.getIntExtra("store_id", 0));
        // The info button on the same row opens the store's info screen, not its products.
        row(rows, 1).findViewById(R.id.store_item_info_image_button).performClick();
        assertEquals(StoreInfoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** The location is off when the scrolling asks for the second page; a later scroll asks for it again. */
    @Test
    public void storeListAsksAgainForAPageThatFailed() {
        // The first getLastLocation call still returns a fix, so the first page loads; the call
        // for the second page gets null.
        DeviceLocation.offAfter(1);
        // fixesLeft is static in DeviceLocation, so the finally turns the location back on even
        // when an assertion fails, and later tests still get fixes.
        try {
            StoreListActivity list = Shopping.restaurants();
            RecyclerView rows = list.findViewById(R.id.market_list_recycler_view);
            assertEquals(list.getString(R.string.location_off_warning), ShadowToast.getTextOfLatestToast());
            // Three rows: the bonus row and the first page of two restaurants. The second page
            // failed because the location was off.
            assertEquals(3, rows.getAdapter().getItemCount());
            // The location is turned on before the scroll, so the repeated request can succeed.
            DeviceLocation.offAfter(-1);
            // Scrolling to the last row makes the list ask again for the page that failed.
            row(rows, 2);
            StandIn.await(() -> rows.getAdapter().getItemCount() == 4);
            assertEquals("Brovary Burger", text(row(rows, 3), R.id.cart_toolbar_title_text_view));
        } finally {
            DeviceLocation.offAfter(-1);
        }
    }

    @Test
    public void storeListWithLocationOffWarns() {
        // The permission is granted, but no fix is given here, so the shadowed last location is
        // null and the list has to warn.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreListActivity.class).putExtra("type", "supermarket");
        // The activity is built directly with the "supermarket" type instead of through
        // Shopping.restaurants.
        StoreListActivity list = Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
        Shopping.awaitLoaded(list.findViewById(R.id.swipe_refresh_layout));
        assertEquals(list.getString(R.string.location_off_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeInfoShowsDescriptionAddressAndSchedule() {
        StoreListActivity list = Shopping.restaurants();
        RecyclerView rows = list.findViewById(R.id.market_list_recycler_view);
        // The row is found by its title instead of by position, so the store's place in the
        // distance order does not matter.
        row(rows, R.id.cart_toolbar_title_text_view, "Kyiv Perepichka").findViewById(R.id.store_item_info_image_button).performClick();
        StoreInfoActivity info = next(list, StoreInfoActivity.class);
        View page = info.getWindow().getDecorView();
        assertEquals("Kyiv Perepichka", text(page, R.id.store_info_title_text_view));
        assertEquals(info.getString(R.string.restaurant_info_about), text(page, R.id.store_about_title));
        assertEquals("Closed for renovation.", text(page, R.id.store_about_text_view));
        assertEquals("Bohdana Khmelnytskoho St, 3, Kyiv", text(page, R.id.store_address_text_view));
        // The schedule string is shown exactly as the screen formats it.
        assertEquals("Пн-Пт с 10:00 до 20:00, Сб с 11:00 до 18:00", text(page, R.id.store_schedule_text_view));
    }

    @Test
    public void productsFilterByTabCategoryAndSearchAndFillTheCart() {
        // The pizza restaurant's list, whose store id is 1 (checked further down once a product is
        // in the cart).
        ProductListActivity products = Shopping.products("Pizza Veterano");
        RecyclerView all = productRows(products, 0);
        assertEquals(5, all.getAdapter().getItemCount()); // the bonus row and four products
        // The share button switches to the discounted tab (page 1), which holds the bonus row and
        // one product at 40.00.
        products.findViewById(R.id.btn_share).performClick();
        RecyclerView discounted = productRows(products, 1);
        assertEquals(2, discounted.getAdapter().getItemCount());
        assertEquals("40.00", text(row(discounted, 1), R.id.product_price_final));
        // This returns to the full list before the category chips are used.
        products.findViewById(R.id.btn_full_list).performClick();

        RecyclerView chips = products.findViewById(R.id.product_category_recycler);
        // Clicking the "Drinks" chip leaves the bonus row and the one drink.
        row(chips, R.id.category_radiobutton, "Drinks").findViewById(R.id.category_radiobutton).performClick();
        StandIn.await(() -> productRows(products, 0).getAdapter().getItemCount() == 2);
        assertEquals("Lemonade", text(row(all, 1), R.id.product_title));
        // Clicking the same chip again clears the filter, bringing back all four products.
        row(chips, R.id.category_radiobutton, "Drinks").findViewById(R.id.category_radiobutton).performClick();
        StandIn.await(() -> productRows(products, 0).getAdapter().getItemCount() == 5);
        ((SearchView) products.findViewById(R.id.search)).setQuery("pepp", true);
        StandIn.await(() -> productRows(products, 0).getAdapter().getItemCount() == 2);
        // `all` is read again after the search, so the filtered rows are shown in the same
        // RecyclerView that was captured earlier.
        View pepperoni = row(all, 1);
        assertEquals("Pepperoni", text(pepperoni, R.id.product_title));
        // The cashback label is the cashback string formatted with 10.
        assertEquals(products.getString(R.string.cashback, 10), text(pepperoni, R.id.product_share));

        // Two clicks give 2 pieces. The button shows 396.0 for them, so one pepperoni costs 396 /
        // 2 = 198.
        pepperoni.findViewById(R.id.btn_count_plus).performClick();
        pepperoni.findViewById(R.id.btn_count_plus).performClick();
        assertEquals("2 шт", text(pepperoni, R.id.product_count));
        assertEquals("Заказ 2 шт за 396.0 руб", text(products.getWindow().getDecorView(), R.id.cart_bottom_button));
        assertEquals("2", text(products.getWindow().getDecorView(), R.id.cart_products_count));
        // The first product added binds the cart to its store, here id 1.
        assertEquals(1, OrderFromStore.ORDER.getStore().getId());
        products.findViewById(R.id.cart_bottom_button).performClick();
        assertEquals("ua.com.telbetia.boosik.activities.CartActivity", shadowOf(products).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void productScreenCountsPiecesOrKilogramsAndOptions() {
        ProductListActivity products = Shopping.products("Pizza Veterano");
        RecyclerView rows = productRows(products, 0);
        // Clicking the product card, not its plus button, opens the product screen.
        row(rows, R.id.product_title, "Margherita").findViewById(R.id.product_card).performClick();
        ProductInfoActivity margherita = next(products, ProductInfoActivity.class);
        View page = margherita.getWindow().getDecorView();
        margherita.findViewById(R.id.btn_count_plus).performClick();
        assertEquals("1 шт", text(page, R.id.product_count));
        View cheese = row(margherita.findViewById(R.id.option_list), R.id.option_title, "Extra cheese");
        cheese.findViewById(R.id.btn_option_count_plus).performClick();
        cheese.findViewById(R.id.btn_option_count_plus).performClick();
        // Two portions of extra cheese at 25 each give 50.0.
        assertEquals("50.0", text(cheese, R.id.option_price_final));
        // The margherita costs 180. With two cheese portions that is 180 + 50 = 230, and one minus
        // click gives 230 − 25 = 205.
        assertEquals("Заказ 1 шт за 230.0 руб", text(page, R.id.cart_bottom_button));
        cheese.findViewById(R.id.btn_option_count_minus).performClick();
        assertEquals("Заказ 1 шт за 205.0 руб", text(page, R.id.cart_bottom_button));

        // The list activity is still alive, so another product screen can be opened from it while
        // the margherita stays in the cart.
        row(rows, R.id.product_title, "Fresh mozzarella").findViewById(R.id.product_card).performClick();
        ProductInfoActivity mozzarella = next(products, ProductInfoActivity.class);
        mozzarella.findViewById(R.id.btn_count_plus).performClick();
        mozzarella.findViewById(R.id.btn_count_plus).performClick();
        // Fresh mozzarella is sold by weight: each plus click adds 0.1 kg, so two clicks show 0.2
        // kg.
        assertEquals("0.2 кг", text(mozzarella.getWindow().getDecorView(), R.id.product_count));
        // One margherita entry and two 0.1 kg mozzarella entries make three. The cheese option is
        // kept apart in the options list.
        assertEquals(3, OrderFromStore.ORDER.getProductList().size());
    }

    @Test
    public void cartShowsItemsCountsAndTotalAndGoesOnToDelivery() {
        // Two margheritas at 180 and one lemonade at 40 give 400.0.
        CartActivity cart = Shopping.cart("Pizza Veterano", "Margherita", "Margherita", "Lemonade");
        View page = cart.getWindow().getDecorView();
        RecyclerView rows = cart.findViewById(R.id.cart_products_recycler);
        assertEquals("Pizza Veterano", text(page, R.id.store_title_text_view));
        assertEquals(2, rows.getAdapter().getItemCount());
        View margherita = row(rows, R.id.product_title, "Margherita");
        assertEquals("2 шт", text(margherita, R.id.product_count));
        assertEquals("40.00", text(row(rows, R.id.product_title, "Lemonade"), R.id.product_price_text_view));
        assertEquals("400.0", text(page, R.id.cart_sum_text_view));
        // A third margherita gives 3 × 180 + 40 = 580.
        margherita.findViewById(R.id.btn_count_plus).performClick();
        assertEquals("580.0", text(page, R.id.cart_sum_text_view));
        row(rows, R.id.product_title, "Lemonade").findViewById(R.id.btn_count_minus).performClick();
        // Idling runs queued main-thread work, so the lemonade row is gone before the rows are
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        // Only the three margheritas are left: 3 × 180 = 540.
        assertEquals("540.0", text(page, R.id.cart_sum_text_view));
        cart.findViewById(R.id.cart_continue_button).performClick();
        assertEquals(OrderDeliveryActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

        // The margherita is the only row left, so three minus clicks take it from 3 to 0 and empty
        // the cart.
        for (int i = 0; i < 3; i++) row(rows, 0).findViewById(R.id.btn_count_minus).performClick();
        cart.findViewById(R.id.cart_continue_button).performClick();
        assertEquals(cart.getString(R.string.cart_is_empty), ShadowToast.getTextOfLatestToast());
        // With an empty cart, continue only shows a toast and starts no screen.
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void deliveryStartsAtTheStoreAndTakesTheChosenAddress() {
        OrderDeliveryActivity delivery = Shopping.delivery(Shopping.cart("Pizza Veterano", "Margherita"));
        // The next button does nothing until a destination has been chosen.
        delivery.findViewById(R.id.next_fab).performClick();
        assertNull(shadowOf(delivery).getNextStartedActivity()); // no To yet
        RecyclerView points = delivery.findViewById(R.id.order_adr_points_recycler_view);
        // Point 0 is the From point, the store itself: its name, its address, and no delete icon,
        // so it cannot be removed.
        View from = row(points, 0);
        assertEquals("Pizza Veterano", text(from, R.id.order_street_num_text_view));
        assertEquals("Khreshchatyk St, 15, Kyiv", text(from, R.id.order_city_text_view));
        assertEquals(View.GONE, from.findViewById(R.id.order_adr_del_image).getVisibility());

        Shopping.chooseTo(delivery, "Khreshchatyk St, 22");
        // The chosen address is kept on the app's order with the city and country added by the
        // lookup.
        assertEquals("Khreshchatyk St, 22, Kyiv, Ukraine", ((BoosikApp) delivery.getApplication()).getOrderCreationObservable().getOrder().getTo().getFormattedAddress());
        delivery.findViewById(R.id.next_fab).performClick();
        assertEquals(OrderCheckoutActivity.class.getName(), shadowOf(delivery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkoutSendsTheOrderWithPromoTipAndPaymentAndOpensIt() throws IOException {
        // The user is signed in first; otherwise checkout redirects to sign-in, as the signed-out
        // test shows.
        User user = StandIn.signUp("Ivan", "Petrenko");
        OrderDeliveryActivity delivery = Shopping.delivery(Shopping.cart("Pizza Veterano", "Margherita"));
        Shopping.chooseTo(delivery, "Khreshchatyk St, 22");
        OrderCheckoutActivity checkout = Shopping.checkout(delivery);
        View page = checkout.getWindow().getDecorView();
        ((Switch) checkout.findViewById(R.id.checkout_i_am_recipient_switch)).setChecked(true);
        assertEquals(user.getPhone(), text(page, R.id.checkout_your_number_edit_text));
        assertEquals("Petrenko", text(page, R.id.checkout_last_name_edit_text));
        ((EditText) checkout.findViewById(R.id.checkout_promocode_edit_text)).setText("PIZZA20");
        // The code takes 20% off the 180 margherita: 180 − 36 = 144.
        StandIn.await(() -> text(page, R.id.checkout_order_price_text_view).equals("144.0"));
        checkout.findViewById(R.id.checkout_delivery_price_plus_btn).performClick(); // tip 5
        checkout.findViewById(R.id.checkout_courier_search_time_plus_btn).performClick();
        assertEquals("1 час", text(page, R.id.checkout_courier_search_time_text_view));
        int delivered = Integer.parseInt(text(page, R.id.checkout_delivery_price_count_text_view)); // the tariff's price and the tip
        // The total is the discounted products plus the delivery count shown, which already
        // includes the tip.
        assertEquals(180 - 36 + delivered, Double.parseDouble(text(page, R.id.checkout_total_price_text_view)), 0.001);

        Intent orders = Shopping.orderByCash(checkout);
        assertEquals(OrdersActivity.class.getName(), orders.getComponent().getClassName());
        // Placing the order empties the shared cart.
        assertTrue(OrderFromStore.ORDER.getProductList().isEmpty());
        assertTrue(checkout.isFinishing());
        // The order is read back from the server with the user's token, to check what was actually
        // sent.
        Request read = new Request.Builder().url("https://service.example/AppClient_1.0/order.php?id=" + orders.getStringExtra("ORDER_ID_KEY"))
                .header("csrftoken", user.getToken()).build();
        JsonObject sent = JsonParser.parseString(new OkHttpClient().newCall(read).execute().body().string()).getAsJsonObject().getAsJsonObject("order");
        assertEquals("cash", sent.get("payment_type").getAsString());
        assertEquals("Margherita", sent.getAsJsonArray("products").get(0).getAsJsonObject().get("name").getAsString());
        // The stored products price is the discounted 144, not 180.
        assertEquals(144, sent.get("products_price").getAsDouble(), 0.001);
    }

    @Test
    public void checkoutSignedOutSignsInFirst() {
        // No sign-up, so the checkout has no user.
        OrderDeliveryActivity delivery = Shopping.delivery(Shopping.cart("Pizza Veterano", "Lemonade"));
        Shopping.chooseTo(delivery, "Khreshchatyk St, 22");
        OrderCheckoutActivity checkout = Shopping.checkout(delivery);
        // The redirect to sign-in happens after a short delay, so the looper is advanced 100 ms
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent signIn = shadowOf(checkout).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("ORDER_CREATION_ACT_KEY_PRODUCTS", signIn.getStringExtra("ORDER_CREATION_ACT_KEY"));
        assertTrue(checkout.isFinishing()); // signed in, the sign-in screen opens a new checkout
        // The checkout still shows the cart's price, the lemonade at 40.
        assertEquals("40.0", text(checkout.getWindow().getDecorView(), R.id.checkout_order_price_text_view));
    }

    @Test
    public void storesNearTheUserAreMarkersThatTheShopsButtonHidesAndShowsAndThatOpenTheirProducts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainMapFragment mapScreen = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        MapStandIn map = MapStandIn.ready(mapScreen);
        // This broadcast is the location fix the map screen waits for before it asks for nearby
        // stores.
        main.sendBroadcast(new Intent(BoosikConstants.LOCATION_BROADCAST_ACTION) // the first fix
                .putExtra(CourierLocationService.LAT_KEY, 50.45).putExtra(CourierLocationService.LNG_KEY, 30.52));
        StandIn.await(() -> map.markers.size() == 4); // the stores within 15 km, two a page
        // Waiting a full second lets the last, empty page arrive. The unchanged count then shows
        // that an empty page neither adds nor clears markers.
        long end = System.currentTimeMillis() + 1000; // the last, empty page
        StandIn.await(() -> System.currentTimeMillis() > end);
        assertEquals(4, map.markers.size());

        // The shops button removes every store marker, and a second click puts all four back.
        main.findViewById(R.id.togle_shop_markers_button).performClick();
        assertEquals(0, map.markers.size());
        main.findViewById(R.id.togle_shop_markers_button).performClick();
        assertEquals(4, map.markers.size());
        // The info window of a marker opens that store's products; this marker's store has id 2.
        mapScreen.onInfoWindowClick(map.marker("Silpo Khreshchatyk"));
        Intent products = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
        assertEquals(2, products.getIntExtra("store_id", 0));
    }

    @Test
    public void deliveryInfoSlidesThroughThreePages() {
        DeliveryInfoActivity info = Robolectric.buildActivity(DeliveryInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeliveryInfoActivity.class)).setup().get(); // as the courier's route screen makes it
        ViewPager pager = info.findViewById(R.id.view_pager);
        TabLayout indicator = info.findViewById(R.id.view_pager_indicator);
        assertEquals(3, indicator.getTabCount());
        // Idling lets the indicator follow the page change before its selected tab is read.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, indicator.getSelectedTabPosition());
        assertEquals(ContextCompat.getColor(info, R.color.startColor), info.getWindow().getStatusBarColor());
        info.findViewById(R.id.back_iv).performClick();
        assertTrue(info.isFinishing());
    }
}
