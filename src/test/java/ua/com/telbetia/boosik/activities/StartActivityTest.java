/*
 * Robolectric tests of how StartActivity routes a launch: the first run goes through
 * HelloActivity's pages to MainActivity, a later run goes straight to MainActivity, and intents
 * from tapped notifications go to OrdersActivity or NotificationsActivity. launch() builds
 * StartActivity, advances the main looper by one second and returns the intent it started.
 * tapNotification() posts a notification through ForegroundNotification and returns the intent
 * saved in its content PendingIntent. In the first test the order of steps matters, since the
 * second launch(null) comes after HelloActivity has finished and expects MainActivity.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.ForegroundNotification;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static Intent launch(Intent intent) {
        Activity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Advancing the looper one second runs any delayed posts, so routing must happen within
        // that time; if nothing is started, null is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void firstRunPagesThroughHelloToMainAndLaterRunsGoStraightToMain() {
        // A null intent gives StartActivity no extras, the way a plain app launch does.
        Intent hello = launch(null);
        assertEquals(HelloActivity.class.getName(), hello.getComponent().getClassName());

        HelloActivity activity = Robolectric.buildActivity(HelloActivity.class, hello).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Button next = activity.findViewById(R.id.hello_next_button);
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);
        // Each click moves the pager one page forward; the loop checks the pager's index after
        // every step.
        for (int page = 1; page < pages; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // A click on the last page leaves the pager, starting MainActivity and finishing
        // HelloActivity.
        next.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Once the pages have been gone through, another plain launch goes straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launch(null).getComponent().getClassName());
    }

    /** A push's notification, when tapped, opens StartActivity with a deep link that it routes. */
    @Test
    public void notificationDeepLinksRouteToOrders() {
        Intent orders = launch(tapNotification("orders_list", null));
        assertEquals(OrdersActivity.class.getName(), orders.getComponent().getClassName());

        // The order id given to the notification comes through as the ORDER_ID_KEY extra.
        Intent order = launch(tapNotification("order_control_average", "7"));
        assertEquals(OrdersActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("7", order.getStringExtra("ORDER_ID_KEY"));
        // Building OrdersActivity with that intent must not throw.
        Robolectric.buildActivity(OrdersActivity.class, order).setup();

        assertEquals(NotificationsActivity.class.getName(),
                launch(tapNotification("chat_new_message", "7")).getComponent().getClassName());
    }

    private static Intent tapNotification(String type, String orderId) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Clearing the posted notifications first makes get(0) below the one posted by this call.
        manager.cancelAll();
        ForegroundNotification notification = new ForegroundNotification(context);
        // Each notification type gets its own message id.
        notification.setGcmMessageId("push-" + type);
        if (orderId != null) notification.setOrderId(orderId);
        notification.newNotification("Title", "Message", "Message", type);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // The shadow returns the intent wrapped by the content PendingIntent, which is what a tap
        // would deliver to StartActivity.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }
}
