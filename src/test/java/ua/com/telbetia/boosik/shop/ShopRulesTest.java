/*
 * Checks the order rules by building carts through the Shopping helpers and then acting on the
 * product, cart and checkout screens. The tests assert on the shared OrderFromStore.ORDER, on
 * toasts and dialogs, and on the totals shown. Two tests also read the placed order back: one
 * through StandIn.order and the order screen, the other by the cart being emptied. As in the order
 * tests, the static cart is emptied before each test.
 */
package ua.com.telbetia.boosik.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telbetia.boosik.shop.Shopping.next;
import static ua.com.telbetia.boosik.shop.Shopping.productRows;
import static ua.com.telbetia.boosik.shop.Shopping.row;
import static ua.com.telbetia.boosik.shop.Shopping.text;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.CartActivity;
import ua.com.telbetia.boosik.activities.OrderCheckoutActivity;
import ua.com.telbetia.boosik.activities.OrderDeliveryActivity;
import ua.com.telbetia.boosik.activities.OrdersActivity;
import ua.com.telbetia.boosik.activities.ProductInfoActivity;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CreditCardInfo;
import ua.com.telbetia.boosik.utils.BoosikSP;

/** The rules the shop order rests on: one store a cart, closed stores, options in the totals, payments, promo codes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocation.class, instrumentedPackages = "com.google.android.gms.location")
public class ShopRulesTest {

    /**
     * The cart is static and would otherwise carry products and options from one test into the
     * next.
     */
    @Before
    public void emptyCart() {
        Shopping.emptyCart();
    }

    /**
     * Idles the main looper first, so a dialog raised by a click is shown before ShadowDialog
     * reads the latest one.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aProductOfAnotherStoreAsksFirstNoReturnsYesClears() {
        ProductInfoActivity margherita = Shopping.product("Pizza Veterano", "Margherita");
        margherita.findViewById(R.id.btn_count_plus).performClick();
        row(margherita.findViewById(R.id.option_list), R.id.option_title, "Olives").findViewById(R.id.btn_option_count_plus).performClick();
        // Margherita 180 plus one portion of olives at 15 gives 195.
        assertEquals(195.0, OrderFromStore.ORDER.getTotalPrice(), 0.001);

        ProductInfoActivity burger = Shopping.product("Brovary Burger", "Cheeseburger");
        burger.findViewById(R.id.btn_count_plus).performClick();
        // "No" keeps the pizza cart and sends the user back to its store's list (store 1); the
        // burger is not added.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(burger).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("store_id", 0));
        assertEquals(1, OrderFromStore.ORDER.getProductList().size());

        burger.findViewById(R.id.btn_count_plus).performClick();
        // "Yes" clears the old cart, options included (the total drops to 0), and the cart button
        // is hidden until a new product is added.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OrderFromStore.ORDER.getProductList().isEmpty());
        assertEquals(0.0, OrderFromStore.ORDER.getTotalPrice(), 0.001);
        assertEquals(View.GONE, burger.findViewById(R.id.cart_bottom_button).getVisibility());
        burger.findViewById(R.id.btn_count_plus).performClick();
        // After the clear, the burger is the only product, at 120.
        assertEquals("Заказ 1 шт за 120.0 руб", text(burger.getWindow().getDecorView(), R.id.cart_bottom_button));
    }

    @Test
    public void aClosedStoreRefusesBothOnItsListAndOnTheProduct() {
        ProductListActivity products = Shopping.products("Kyiv Perepichka");
        row(productRows(products, 0), R.id.product_title, "Perepichka").findViewById(R.id.btn_count_plus).performClick();
        // The closed store refuses the plus on its list with the store-closed toast.
        assertEquals("Магазин закрыт", ShadowToast.getTextOfLatestToast());
        row(productRows(products, 0), R.id.product_title, "Perepichka").findViewById(R.id.product_card).performClick();
        ProductInfoActivity perepichka = next(products, ProductInfoActivity.class);
        // Resetting the toasts means the next check sees a toast from the product screen, not the
        // one left by the list.
        ShadowToast.reset();
        perepichka.findViewById(R.id.btn_count_plus).performClick();
        assertEquals("Магазин закрыт", ShadowToast.getTextOfLatestToast());
        assertTrue(OrderFromStore.ORDER.getProductList().isEmpty());
    }

    @Test
    public void aSwipeRightAddsTheProduct() {
        ProductListActivity products = Shopping.products("Pizza Veterano");
        View lemonade = row(productRows(products, 0), R.id.product_title, "Lemonade");
        View swipe = lemonade.findViewById(R.id.swipe);
        long time = SystemClock.uptimeMillis();
        // A finger goes down at x = 20 and moves right in 40 px steps up to x = 1000, then lifts.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int x = 40; x <= 1000; x += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, 1000, 20, 0));
        // The looper is advanced 100 ms so the work the swipe started can finish before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1 шт", text(lemonade, R.id.product_count));
        assertEquals("Заказ 1 шт за 40.0 руб", text(products.getWindow().getDecorView(), R.id.cart_bottom_button));
    }

    @Test
    public void optionsCountInTheCartAndTheCheckoutPriceAndGoWithTheOrder() throws IOException {
        // A signed-in user lets checkout show its prices instead of redirecting to sign-in.
        StandIn.signUp("Oksana", "Melnyk");
        ProductInfoActivity margherita = Shopping.product("Pizza Veterano", "Margherita");
        margherita.findViewById(R.id.btn_count_plus).performClick();
        row(margherita.findViewById(R.id.option_list), R.id.option_title, "Extra cheese").findViewById(R.id.btn_option_count_plus).performClick();
        margherita.findViewById(R.id.cart_bottom_button).performClick();
        CartActivity cart = next(margherita, CartActivity.class);
        // Margherita 180 plus one extra cheese at 25 gives 205 in the cart.
        assertEquals("205.0", text(cart.getWindow().getDecorView(), R.id.cart_sum_text_view));
        View row = row(cart.findViewById(R.id.cart_products_recycler), 0);
        // The cart row lists the chosen option under the product.
        assertEquals(1, ((RecyclerView) row.findViewById(R.id.cart_selected_options)).getAdapter().getItemCount());

        OrderDeliveryActivity delivery = Shopping.delivery(cart);
        Shopping.chooseTo(delivery, "Khreshchatyk St, 22");
        OrderCheckoutActivity checkout = Shopping.checkout(delivery);
        assertEquals("205.0", text(checkout.getWindow().getDecorView(), R.id.checkout_order_price_text_view));

        ((Switch) checkout.findViewById(R.id.checkout_i_am_recipient_switch)).setChecked(true);
        Shopping.orderByCash(checkout);
        // After the order, the options list and the total are both back to empty and zero.
        assertTrue(OrderFromStore.ORDER.getOptionsList().isEmpty()); // the next cart starts without them
        assertEquals(0.0, OrderFromStore.ORDER.getTotalPrice(), 0.001);
    }

    /** Goods sold by weight: each 0.1 kg entry costs a tenth of the kg price in the cart, at checkout, in the kept order and on its screen. */
    @Test
    public void kilogramsCostATenthOfTheKgPricePerTenthOfAKilo() throws IOException {
        User user = StandIn.signUp("Halyna", "Kravets");
        // Two 0.1 kg entries at 320 per kg cost 2 × 32 = 64.
        CartActivity cart = Shopping.cart("Pizza Veterano", "Fresh mozzarella", "Fresh mozzarella"); // 0.2 kg at 320 per kg
        assertEquals("64.0", text(cart.getWindow().getDecorView(), R.id.cart_sum_text_view));
        OrderDeliveryActivity delivery = Shopping.delivery(cart);
        Shopping.chooseTo(delivery, "Khreshchatyk St, 22");
        OrderCheckoutActivity checkout = Shopping.checkout(delivery);
        View page = checkout.getWindow().getDecorView();
        assertEquals("64.0", text(page, R.id.checkout_order_price_text_view));
        int delivered = Integer.parseInt(text(page, R.id.checkout_delivery_price_count_text_view));
        // The total is 64 plus the delivery price; there is no code here, so nothing is taken off.
        assertEquals(64 + delivered, Double.parseDouble(text(page, R.id.checkout_total_price_text_view)), 0.001);
        ((Switch) checkout.findViewById(R.id.checkout_i_am_recipient_switch)).setChecked(true);

        String id = Shopping.orderByCash(checkout).getStringExtra("ORDER_ID_KEY");
        // The server keeps the weight-based price, 64.
        assertEquals(64, StandIn.order(user, id).getProductsPrice(), 0.001);
        OrdersActivity order = Robolectric.buildActivity(OrdersActivity.class, new Intent(checkout, OrdersActivity.class).putExtra("ORDER_ID_KEY", id)).setup().get();
        // The discount text fills in only once the order's details have loaded, so the wait ends
        // when the screen has the order.
        StandIn.await(() -> order.findViewById(R.id.order_info_discount_text_view) != null
                && !text(order.getWindow().getDecorView(), R.id.order_info_discount_text_view).isEmpty());
        TextView price = order.findViewById(R.id.order_info_price_text_view);
        // The price shows no strike-through, so no second, discounted total sits beside it.
        assertEquals(0, price.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG); // one total, none struck through
        order.findViewById(R.id.info_image_view).performClick();
        StandIn.await(() -> order.findViewById(R.id.product_price_text_view) != null);
        assertEquals("64.00", text(order.getWindow().getDecorView(), R.id.product_price_text_view)); // the details' product line
    }

    @Test
    public void checkoutPaymentNeedsACardOrEnoughBonusAndOnlyKnownCodesLowerThePrice() throws IOException {
        User user = StandIn.signUp("Taras", "Bondar");
        // The burger restaurant's cheeseburger at 120, so the pizza restaurant's code does not
        // belong to this store.
        OrderDeliveryActivity delivery = Shopping.delivery(Shopping.cart("Brovary Burger", "Cheeseburger"));
        Shopping.chooseTo(delivery, "Khreshchatyk St, 22");
        OrderCheckoutActivity checkout = Shopping.checkout(delivery);
        View page = checkout.getWindow().getDecorView();
        Switch card = checkout.findViewById(R.id.checkout_payment_card_switch);
        Switch bonus = checkout.findViewById(R.id.checkout_payment_bonuses_switch);

        card.setChecked(true);
        // With no saved card, the card switch turns itself back off and explains why in a toast.
        assertFalse(card.isChecked());
        assertEquals(checkout.getString(R.string.credit_card_error), ShadowToast.getTextOfLatestToast());
        bonus.setChecked(true); // the new user has no bonus
        // With too little bonus, the bonus switch is refused the same way.
        assertFalse(bonus.isChecked());
        assertEquals(checkout.getString(R.string.checkout_not_enouth_bonus), ShadowToast.getTextOfLatestToast());

        EditText promo = checkout.findViewById(R.id.checkout_promocode_edit_text);
        promo.setText("PIZZA20"); // Pizza Veterano's code
        promo.setText("NOSUCHCODE");
        // Waiting 1.5 s gives the answers to both codes time to arrive; neither of them changes
        // the 120.
        long end = System.currentTimeMillis() + 1500; // the answers' time
        StandIn.await(() -> System.currentTimeMillis() > end);
        assertEquals("120.0", text(page, R.id.checkout_order_price_text_view));
        promo.setText("BOOSIK10"); // every store's
        // The code that works at every store takes 10% off: 120 − 12 = 108.
        StandIn.await(() -> text(page, R.id.checkout_order_price_text_view).equals("108.0"));
        ((Switch) checkout.findViewById(R.id.checkout_i_am_recipient_switch)).setChecked(true); // clears the code
        assertEquals("120.0", text(page, R.id.checkout_order_price_text_view));

        // A card saved on the user and written to BoosikSP is read by a new checkout, which then
        // keeps the card switch on.
        user.setPaymentCardInfo(new CreditCardInfo());
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(user);
        OrderCheckoutActivity again = Shopping.checkout(delivery);
        Switch savedCard = again.findViewById(R.id.checkout_payment_card_switch);
        savedCard.setChecked(true);
        assertTrue(savedCard.isChecked());
    }
}
