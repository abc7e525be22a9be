/*
 * Feeds push data straight into BoosikFirebaseMessagingService.onMessageReceived and checks what
 * follows. Pushes can post notifications with deep links in their content intents, send local
 * broadcasts for payment results, or confirm receipt to the server. Device tokens are checked as
 * well, through the server log that StandIn reads. The three fields share one application context,
 * so notifications and preferences from one step are seen by the next.
 */
package ua.com.telbetia.boosik.net.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.NotificationsActivity;
import ua.com.telbetia.boosik.activities.NotificationsActivityTest;
import ua.com.telbetia.boosik.activities.PaymentCardActivity;
import ua.com.telbetia.boosik.activities.StartActivity;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.MobileDevice;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;

@RunWith(RobolectricTestRunner.class)
public class BoosikFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service and runs its onCreate, so onMessageReceived and onNewToken
     * can be called directly.
     */
    private final BoosikFirebaseMessagingService service = Robolectric.setupService(BoosikFirebaseMessagingService.class);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** The host hands the push's data to the service. */
    private void receive(Map<String, String> data) {
        // The builder needs a destination string; the push's fields travel in the data map.
        service.onMessageReceived(new RemoteMessage.Builder("boosik@fcm").setData(data).build());
    }

    /** The deep link of the posted notification with the tag (the order id, else the push id). */
    private Uri notificationLink(String tag) {
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            // The content intent is a PendingIntent; its shadow returns the Intent it wraps, whose
            // data is the deep link.
            if (tag.equals(posted.getTag())) return shadowOf(posted.getNotification().contentIntent).getSavedIntent().getData();
        }
        // Fails the test rather than returning null when no notification has that tag.
        throw new AssertionError("no notification " + tag);
    }

    @Test
    public void aNewTokenIsKeptAndSentForASignedInUserWithASavedDevice() throws IOException {
        BoosikSP sp = BoosikSP.getInstance(context);
        ((BoosikApp) context).refreshFirebaseToken("token-before-sign-in");
        // Before sign-in, the token is only stored under fb_token.
        assertEquals("token-before-sign-in", sp.getString("fb_token"));

        User user = StandIn.signUp("Roman", "Kravets");
        MobileDevice device = new MobileDevice();
        device.setSystem("android");
        device.setIdPhone("device-" + user.getUserId());
        // Once a user is signed in and a device is saved, a refreshed token is both stored and
        // sent to the server.
        sp.putMobileDevice(device);
        ((BoosikApp) context).refreshFirebaseToken("app-token-" + user.getUserId());
        assertEquals("app-token-" + user.getUserId(), sp.getString("fb_token"));
        // The server log's latest device-token line for this user must show the app token.
        StandIn.await(() -> ("app-token-" + user.getUserId()).equals(StandIn.lastLog("Device token of user " + user.getUserId() + ": ")));

        // A token arriving through the service takes the same path, and the newer token replaces
        // the one in the log.
        service.onNewToken("service-token-" + user.getUserId());
        StandIn.await(() -> ("service-token-" + user.getUserId()).equals(StandIn.lastLog("Device token of user " + user.getUserId() + ": ")));
    }

    @Test
    public void aSuggestionsPushIsConfirmedAndItsNotificationOpensTheNotifications() throws IOException {
        User customer = StandIn.signUp("Sofia", "Moroz");
        String orderId = StandIn.order(customer, "cash", "Books");
        NotificationsActivityTest.suggest(StandIn.signUpCourier("Andrii", "Polishchuk"), orderId);
        // The push the server sent to the customer is replayed, with the customer written to
        // preferences as the stored user.
        Map<String, String> push = StandIn.lastPush(customer);
        BoosikSP.getInstance(context).putUser(customer);

        receive(push);
        // Receipt is confirmed back to the server under the push's own id.
        StandIn.await(() -> StandIn.lastLog("Push " + push.get("pushMessageId") + " confirmed by user " + customer.getUserId()) != null);
        Intent tap = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(orderId, tap.getData().getQueryParameter("order_id"));
        // The tap intent's link carries the order id, and StartActivity routes it on to
        // NotificationsActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap).setup().get();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listAndCalendarPushesNotifyPaymentPushesBroadcastAndNothingShowsSignedOut() throws IOException {
        // With no user signed in, a push posts nothing.
        receive(Map.of("type", "orders_list", "title", "Orders", "message", "Signed out", "pushMessageId", "p1"));
        assertEquals(0, notifications.getActiveNotifications().length);

        StandIn.signUp("Vira", "Oliinyk");
        receive(Map.of("type", "courier_calendar", "title", "Calendar", "message", "Plan", "pushMessageId", "p2"));
        assertEquals("courier_calendar", notificationLink("p2").getQueryParameter("type"));
        receive(Map.of("type", "chat_new_message", "title", "Chat", "message", "Hi", "pushMessageId", "p3", "order_id", "9"));
        assertEquals("chat_new_message", notificationLink("9").getQueryParameter("type"));
        // An unknown type posts no notification, so the count stays at the two posted above.
        receive(Map.of("type", "no_such_type", "title", "?", "message", "?", "pushMessageId", "p4"));
        assertEquals(2, notifications.getActiveNotifications().length);

        List<String> broadcasts = new ArrayList<>();
        // The receiver is registered only at this point, so it records only the payment pushes
        // below.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(BoosikConstants.WFP_CHARGE_BR_INTENT));
        receive(Map.of("type", "wfp_charge_response_success", "pushMessageId", "p5"));
        StandIn.await(() -> !broadcasts.isEmpty());
        PaymentCardActivity addCard = Robolectric.buildActivity(PaymentCardActivity.class, new Intent(context, PaymentCardActivity.class)).setup().get();
        // A card-success push closes the open PaymentCardActivity, while the charge-success push
        // above arrived as a local broadcast.
        receive(Map.of("type", "wfp_cc_response_success", "pushMessageId", "p6"));
        StandIn.await(addCard::isFinishing);
        // Neither payment push adds a notification.
        assertEquals(2, notifications.getActiveNotifications().length);
    }
}
