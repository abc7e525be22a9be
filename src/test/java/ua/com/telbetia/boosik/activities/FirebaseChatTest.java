/*
 * Exercises the order chat end to end under Robolectric. A customer signs up and places an order
 * through StandIn, and each side reaches ChatActivity by routing a chat_new_message notification
 * through NotificationsActivityTest. The shared chat is then picked from the list by its title.
 * openChats waits until the chat list's adapter is set, openOrderChat waits until the messages
 * fragment replaces the list, and write fills the input and presses send. The second test destroys
 * the activity while an orders.php answer is still queued on the main looper, then lets that
 * answer run.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.ChatMessagesFragment;
import ua.com.telbetia.boosik.fragments.ChatsLitFragment;
import ua.com.telbetia.boosik.models.User;

@RunWith(RobolectricTestRunner.class)
public class FirebaseChatTest {

    /** A chat_new_message notification without an order id opens ChatActivity with the user's chats. */
    private static ChatActivity openChats(User user) {
        // The notifications screen is loaded first because routed needs its NotificationsFragment
        // to produce the chat intent.
        NotificationsActivity notifications = NotificationsActivityTest.openNotifications(user);
        // setup() runs create, start and resume, so the container's fragment is attached before
        // the assertion that follows.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                NotificationsActivityTest.routed(notifications, "chat_new_message", null)).setup().get();
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.chat_container) instanceof ChatsLitFragment);
        // Later steps read rows through this adapter, so the method returns only once the adapter
        // exists.
        StandIn.await(() -> ((RecyclerView) chat.findViewById(R.id.chats_recycler_view)).getAdapter() != null);
        return chat;
    }

    private static ChatActivity openOrderChat(ChatActivity chat, String orderId) {
        // Rows are matched by title text, so for order id 7 the row must read "Order #7 chat".
        for (View row : StandIn.rows(chat.findViewById(R.id.chats_recycler_view))) {
            if (((TextView) row.findViewById(R.id.chat_title_text_view)).getText().toString().equals("Order #" + orderId + " chat")) {
                row.performClick();
            }
        }
        // The click swaps the container's fragment, and this wait ends once ChatMessagesFragment
        // is the one shown.
        StandIn.await(() -> chat.getSupportFragmentManager().findFragmentById(R.id.chat_container) instanceof ChatMessagesFragment);
        return chat;
    }

    /**
     * The field is filled before send is clicked, so the click has text to send.
     */
    private static void write(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_msg_edit_text)).setText(text);
        chat.findViewById(R.id.send_fab).performClick();
    }

    @Test
    public void theCustomerAndTheCourierWriteInTheOrdersChat() throws IOException {
        User customer = StandIn.signUp("Olha", "Rudenko");
        String orderId = StandIn.order(customer, "cash", "Books");
        ChatActivity customerChat = openChats(customer);
        // A freshly signed-up customer with one order has exactly one chat in the list.
        assertEquals(1, ((RecyclerView) customerChat.findViewById(R.id.chats_recycler_view)).getAdapter().getItemCount());
        openOrderChat(customerChat, orderId);
        write(customerChat, "Fragile, please");
        // The sender's own message must appear in their list before the courier side is opened.
        StandIn.await(() -> ChatActivityTest.messages(customerChat) == 1);

        // A second user, signed up as a courier, opens the same order's chat by the same id.
        ChatActivity courierChat = openOrderChat(openChats(StandIn.signUpCourier("Yurii", "Hrytsenko")), orderId);
        StandIn.await(() -> ChatActivityTest.messages(courierChat) == 1);
        // Row 0 is the customer's message, shown with its text and the sender's full name.
        View first = StandIn.rows(courierChat.findViewById(R.id.messages_recycler_view)).get(0);
        assertEquals("Fragile, please", ((TextView) first.findViewById(R.id.message_text_view)).getText().toString());
        assertEquals("Olha Rudenko", ((TextView) first.findViewById(R.id.name_text_view)).getText().toString());
        write(courierChat, "Sure");
        // The courier's reply reaching the customer's still-open chat raises that chat's count to
        // two.
        StandIn.await(() -> ChatActivityTest.messages(customerChat) == 2);
    }

    /** The user leaves the chats before his orders arrive: their late answer is dropped. */
    @Test
    public void leavingTheChatsBeforeTheOrdersArrive() throws Exception {
        User customer = StandIn.signUp("Iryna", "Bondar");
        StandIn.order(customer, "cash", "Keys");
        // The count of orders.php requests before the activity starts, so the loop below can
        // detect the activity's own request.
        long asked = StandIn.requests("orders.php");
        ActivityController<ChatActivity> chats = Robolectric.buildActivity(ChatActivity.class).create().start();
        // This polls up to 250 times at 20 ms each, about five seconds, until the request count
        // changes.
        for (int i = 0; i < 250 && StandIn.requests("orders.php") == asked; i++) Thread.sleep(20);
        Thread.sleep(300); // the answer waits on the main looper, which runs it after the user has left
        chats.stop().destroy();
        // Idling runs everything left on the main looper, including the late answer, after
        // destroy. The test passes if that raises nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
