/*
 * Robolectric tests of the order chat. The customer reads and sends messages in ChatActivity,
 * while the courier's messages go straight through the chat service. It borrows open, shown and
 * text from OrdersActivityTest to reach the order screen. Messages are counted by the list
 * adapter's item count, and polling is measured by the requests StandIn.requests counts for the
 * chat URL. Fake time on the main looper drives the chat's 5-second poll.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.telbetia.boosik.activities.OrdersActivityTest.open;
import static ua.com.telbetia.boosik.activities.OrdersActivityTest.shown;
import static ua.com.telbetia.boosik.activities.OrdersActivityTest.text;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.OrderControlFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.net.RESTClient;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static void courierWrites(User courier, String orderId, String message) throws Exception {
        // execute() runs synchronously with the courier's token, so the message is on the server
        // before the next step.
        RESTClient.getInstance().getChatService().sendChatMessage(courier.getToken(), "en", orderId, message).execute();
    }

    static int messages(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.messages_recycler_view);
        // Zero until the chat has set an adapter, so waits can begin before the first load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * The order's unread badge counts the courier's message; the chat button opens the chat, which
     * loads it, sends the customer's answer and refreshes with the courier's next message.
     */
    @Test
    public void chatAboutAnOrderLoadsSendsAndRefreshes() throws Exception {
        User customer = StandIn.signUp("Svitlana", "Hrytsenko");
        String id = StandIn.order(customer, "cash", "A cake");
        // StandIn.chosenCourier gives the courier picked for the order, whose token can post into
        // the order's chat.
        User courier = StandIn.chosenCourier(customer, id);
        courierWrites(courier, id, "I am at the door");

        OrdersActivity orders = open(new Intent(RuntimeEnvironment.getApplication(), OrdersActivity.class).putExtra("ORDER_ID_KEY", id));
        StandIn.await(() -> shown(orders) instanceof OrderControlFragment);
        // Ten seconds of fake time let the order screen's timed work run before the badge is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandIn.await(() -> text(shown(orders).getView(), R.id.button_number_text_view).equals("1"));

        shown(orders).getView().findViewById(R.id.order_control_chat_button_view).performClick();
        Intent intent = shadowOf(orders).getNextStartedActivity();
        // The chat button passes the order id under ChatActivity.ORDER_NUMBER, which the chat is
        // then built from.
        assertEquals(id, intent.getStringExtra(ChatActivity.ORDER_NUMBER));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The single message is the courier's, written before the chat opened.
        StandIn.await(() -> messages(chat) == 1);

        ((EditText) chat.findViewById(R.id.chat_msg_edit_text)).setText("Coming down");
        chat.findViewById(R.id.send_fab).performClick();
        StandIn.await(() -> messages(chat) == 2);

        courierWrites(courier, id, "Thanks");
        // Five seconds of fake time make one poll interval, so the courier's second message
        // arrives with no action in the chat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StandIn.await(() -> messages(chat) == 3);
    }

    /** The chat polls every 5 s while shown, and not at all once paused. */
    @Test
    public void chatStopsPollingWhenPaused() throws Exception {
        User customer = StandIn.signUp("Yurii", "Kravets");
        String id = StandIn.order(customer, "cash", "Shoes");
        StandIn.chosenCourier(customer, id);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra(ChatActivity.ORDER_NUMBER, id)).setup();
        // The first request is the chat's initial load; before is read only after it, so the wait
        // below counts exactly one poll.
        StandIn.await(() -> StandIn.requests("getchatmessage.php?order_id=" + id) >= 1);
        long before = StandIn.requests("getchatmessage.php?order_id=" + id);
        // 5100 ms is one 5-second interval plus a margin, so exactly one poll falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        StandIn.await(() -> StandIn.requests("getchatmessage.php?order_id=" + id) == before + 1);

        chat.pause();
        long paused = StandIn.requests("getchatmessage.php?order_id=" + id);
        // Fifteen seconds of fake time would hold three polls if the timer still ran; the sleep
        // gives any request already sent time to reach the count.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        assertEquals(paused, StandIn.requests("getchatmessage.php?order_id=" + id));
    }

    /** A poll that brings no new message leaves the reader at the older messages he scrolled up to. */
    @Test
    public void chatPollKeepsTheReadersPlace() throws Exception {
        User customer = StandIn.signUp("Oksana", "Melnyk");
        String id = StandIn.order(customer, "cash", "Letters");
        User courier = StandIn.chosenCourier(customer, id);
        // Twenty messages give the list an older end to scroll back to, away from the newest.
        for (int i = 1; i <= 20; i++) courierWrites(courier, id, "Message " + i);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra(ChatActivity.ORDER_NUMBER, id)).setup().get();
        StandIn.await(() -> messages(chat) == 20);
        RecyclerView list = chat.findViewById(R.id.messages_recycler_view);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        long before = StandIn.requests("getchatmessage.php?order_id=" + id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        StandIn.await(() -> StandIn.requests("getchatmessage.php?order_id=" + id) == before + 1);
        // The sleep and idle let the poll's response be handled on the main thread before the
        // position is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 still first means the poll did not scroll the list back to the newest
        // message.
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
