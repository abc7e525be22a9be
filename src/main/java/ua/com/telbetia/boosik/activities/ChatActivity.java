/*
 * Picks either one order's chat or the chat list from the intent, and places it in chat_container
 * once, on a fresh start.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.ChatsLitFragment;
import ua.com.telbetia.boosik.fragments.SimpleChatFragment;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Chat of one order, whose id comes in the ORDER_NUMBER extra; without one, the list of the user's
 * order chats (Firebase).
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * The key is prefixed with the class's simple name, so senders must use this constant rather
     * than the bare "ORDER_NUMBER" text.
     */
    public static final String ORDER_NUMBER = ChatActivity.class.getSimpleName() + "ORDER_NUMBER";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (savedInstanceState == null) {
            // Only a missing extra leads to the list. An empty string still counts as an order id
            // and opens SimpleChatFragment with it.
            String orderNumber = getIntent().getStringExtra(ORDER_NUMBER);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.chat_container, orderNumber == null ? ChatsLitFragment.newInstance() : SimpleChatFragment.newInstance(orderNumber))
                    .commit();
        }
    }
}
