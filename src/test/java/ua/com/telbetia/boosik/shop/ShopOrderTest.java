package ua.com.telbetia.boosik.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telbetia.boosik.shop.Shopping.next;
import static ua.com.telbetia.boosik.shop.Shopping.productRows;
import static ua.com.telbetia.boosik.shop.Shopping.row;
import static ua.com.telbetia.boosik.shop.Shopping.text;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.activities.StoreInfoActivity;
import ua.com.telbetia.boosik.activities.StoreListActivity;
import ua.com.telbetia.boosik.models.OrderFromStore;

/** One test a job of the shop order, each from the map screen on, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocation.class, instrumentedPackages = "com.google.android.gms.location")
public class ShopOrderTest {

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
        assertEquals("Pizza Veterano", text(row(rows, 1), R.id.cart_toolbar_title_text_view));
        assertEquals("0.4км", text(row(rows, 1), R.id.store_distance_text_view).replace(',', '.'));
        assertEquals("Brovary Burger", text(row(rows, 3), R.id.cart_toolbar_title_text_view));
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.store_closed_title_text_view).getVisibility());
        Shopping.pull(list.findViewById(R.id.swipe_refresh_layout));
        Shopping.awaitLoaded(list.findViewById(R.id.swipe_refresh_layout));
        assertEquals(4, rows.getAdapter().getItemCount());

        ((SearchView) list.findViewById(R.id.search)).setQuery("burger", true);
        Shopping.awaitLoaded(list.findViewById(R.id.swipe_refresh_layout));
        row(rows, 1);
        Shopping.awaitLoaded(list.findViewById(R.id.swipe_refresh_layout));
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Brovary Burger", text(row(rows, 1), R.id.cart_toolbar_title_text_view));

        row(rows, 1).performClick();
        Intent products = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
        assertEquals(5, products.getIntExtra("store_id", 0));
        row(rows, 1).findViewById(R.id.store_item_info_image_button).performClick();
        assertEquals(StoreInfoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeListWithLocationOffWarns() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreListActivity.class).putExtra("type", "supermarket");
        StoreListActivity list = Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
        Shopping.awaitLoaded(list.findViewById(R.id.swipe_refresh_layout));
        assertEquals(list.getString(R.string.location_off_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeInfoShowsDescriptionAddressAndSchedule() {
        StoreListActivity list = Shopping.restaurants();
        RecyclerView rows = list.findViewById(R.id.market_list_recycler_view);
        row(rows, R.id.cart_toolbar_title_text_view, "Kyiv Perepichka").findViewById(R.id.store_item_info_image_button).performClick();
        StoreInfoActivity info = next(list, StoreInfoActivity.class);
        View page = info.getWindow().getDecorView();
        assertEquals("Kyiv Perepichka", text(page, R.id.store_info_title_text_view));
        assertEquals(info.getString(R.string.restaurant_info_about), text(page, R.id.store_about_title));
        assertEquals("Closed for renovation.", text(page, R.id.store_about_text_view));
        assertEquals("Bohdana Khmelnytskoho St, 3, Kyiv", text(page, R.id.store_address_text_view));
        assertEquals("Пн-Пт с 10:00 до 20:00, Сб с 11:00 до 18:00", text(page, R.id.store_schedule_text_view));
    }

    @Test
    public void productsFilterByTabCategoryAndSearchAndFillTheCart() {
        ProductListActivity products = Shopping.products("Pizza Veterano");
        RecyclerView all = productRows(products, 0);
        assertEquals(5, all.getAdapter().getItemCount()); // the bonus row and four products
        products.findViewById(R.id.btn_share).performClick();
        RecyclerView discounted = productRows(products, 1);
        assertEquals(2, discounted.getAdapter().getItemCount());
        assertEquals("40.00", text(row(discounted, 1), R.id.product_price_final));
        products.findViewById(R.id.btn_full_list).performClick();

        RecyclerView chips = products.findViewById(R.id.product_category_recycler);
        row(chips, R.id.category_radiobutton, "Drinks").findViewById(R.id.category_radiobutton).performClick();
        StandIn.await(() -> productRows(products, 0).getAdapter().getItemCount() == 2);
        assertEquals("Lemonade", text(row(all, 1), R.id.product_title));
        row(chips, R.id.category_radiobutton, "Drinks").findViewById(R.id.category_radiobutton).performClick();
        StandIn.await(() -> productRows(products, 0).getAdapter().getItemCount() == 5);
        ((SearchView) products.findViewById(R.id.search)).setQuery("pepp", true);
        StandIn.await(() -> productRows(products, 0).getAdapter().getItemCount() == 2);
        View pepperoni = row(all, 1);
        assertEquals("Pepperoni", text(pepperoni, R.id.product_title));
        assertEquals(products.getString(R.string.cashback, 10), text(pepperoni, R.id.product_share));

        pepperoni.findViewById(R.id.btn_count_plus).performClick();
        pepperoni.findViewById(R.id.btn_count_plus).performClick();
        assertEquals("2 шт", text(pepperoni, R.id.product_count));
        assertEquals("Заказ 2 шт за 396.0 руб", text(products.getWindow().getDecorView(), R.id.cart_bottom_button));
        assertEquals("2", text(products.getWindow().getDecorView(), R.id.cart_products_count));
        assertEquals(1, OrderFromStore.ORDER.getStore().getId());
        products.findViewById(R.id.cart_bottom_button).performClick();
        assertEquals("ua.com.telbetia.boosik.activities.CartActivity", shadowOf(products).getNextStartedActivity().getComponent().getClassName());
    }
}
