/*
 * Shows the message thread of one order's chat and lets the signed-in user post to it. newInstance
 * stores the Firebase order key and the order number as arguments, and onCreate reads them back.
 * onCreateView loads the saved user and builds the views; then, only if a Firebase user is signed
 * in, it starts the helper's chat membership check and a live listener on orders/<key>/messages.
 * Every data change rebuilds the whole list and sets a fresh MessagesAdapter. onDestroyView
 * detaches that listener and stops the membership check; among the helper callbacks here, only
 * onMissingUserInChat acts, by adding the user to the chat.
 */
package ua.com.telbetia.boosik.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.MessagesAdapter;
import ua.com.telbetia.boosik.chat.FirebaseHelper;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.entities.FireMessage;
import ua.com.telbetia.boosik.models.entities.FireUser;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;

public class ChatMessagesFragment extends Fragment implements FirebaseHelper.FirebaseAuthBehaviour{

    /**
     * Both keys carry the class name as a prefix, so they stay distinct from other entries placed
     * in the same bundle.
     */
    private static final String ORDER_KEY = ChatMessagesFragment.class.getSimpleName() + "ORDER_KEY";
    public static final String ORDER_NUMBER = ChatMessagesFragment.class.getSimpleName() + "ORDER_NUMBER";
    private String fireOrderKey;
    private String orderId;

    private Map<String, FireUser> fireUsersMap;

    private FirebaseHelper firebaseHelper;

    private User authUserData;
    private List<FireMessage> fireMessageList;

    private RecyclerView  messagesRecyclerView;

    private DatabaseReference messagesRef;
    private ValueEventListener messagesListener;

    /**
     * Values go into the arguments bundle rather than constructor fields, so they are restored
     * when the system recreates the fragment.
     */
    public static ChatMessagesFragment newInstance(String fireOrderId, String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString(ORDER_KEY, fireOrderId);
        bundle.putString(ORDER_NUMBER, orderId);
        ChatMessagesFragment fragment = new ChatMessagesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Requires the bundle set by newInstance; getArguments is dereferenced directly.
        this.fireOrderKey = args.getString(ORDER_KEY);
        this.orderId = args.getString(ORDER_NUMBER);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle
            savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        firebaseHelper = new FirebaseHelper();
        // Registers this fragment as the helper's behaviour before any helper call is made below.
        firebaseHelper.setFirebaseHelperBehaviour(this);
        BoosikSP sp = BoosikSP.getInstance(getContext().getApplicationContext());
        try {
            authUserData = sp.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        // Must run before getMessages, because the value listener sets its adapter on
        // messagesRecyclerView, which initView assigns.
        initView(root);
        // With no signed-in user, neither the membership check nor the listener starts; the list
        // stays empty and messagesRef stays null, so onDestroyView skips the removal.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String userAuthKey = FirebaseAuth.getInstance().getCurrentUser().getUid();
            Logger.e(ChatMessagesFragment.class.getSimpleName() + " init userAuthKey " + userAuthKey);
            firebaseHelper.checkUserInChat(fireOrderKey, userAuthKey);
            getMessages(fireOrderKey);
        }
        return root;
    }

    /**
     * Pops this fragment if the manager has back stack entries; otherwise it falls back to the
     * activity's own back handling.
     */
    private void navigateBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.i("OrderControlFragment", "popping backstack");
            fragmentManager.popBackStack();
        } else {
            Logger.i("OrderControlFragment", "nothing on backstack");
            getActivity().onBackPressed();
        }
    }

    /**
     * init view
     * @param root
     */
    private void initView(final View root) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        // The chat_messages_toolbar_label format receives the order number passed to newInstance.
        toolbar.setTitle(getString(R.string.chat_messages_toolbar_label, this.orderId));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        final EditText editText = root.findViewById(R.id.chat_msg_edit_text);
        FloatingActionButton sendFab = root.findViewById(R.id.send_fab);
        sendFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only when the field has at least one character and user data was loaded;
                // TextUtils.isEmpty checks length only, so whitespace-only text is still sent.
                if(!TextUtils.isEmpty(String.valueOf(editText.getText())) && authUserData != null){
                    createMsg(editText, authUserData);
                }
            }
        });

        messagesRecyclerView = root.findViewById(R.id.messages_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Items are laid out from the bottom, so the latest messages at the end of the list stay
        // in view.
        layoutManager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(layoutManager);
        messagesRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Builds a message stamped with the current epoch milliseconds, the typed text, the signed-in
     * Firebase uid and the stored user's names. It passes the message to the helper under this
     * chat's order key, then clears the field. The field is cleared as soon as createMessage is
     * called.
     */
    private void createMsg(EditText editText, User authUserData) {
        long timeStamp = System.currentTimeMillis();
        FireMessage fireMessage = new FireMessage();
        fireMessage.setDate(timeStamp);
        fireMessage.setPayload(String.valueOf(editText.getText()));
        // getCurrentUser is dereferenced here, so sending requires a signed-in Firebase user.
        fireMessage.setFirebaseUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
        fireMessage.setUserFirstName(authUserData.getFirstName());
        fireMessage.setUserLatName(authUserData.getLastName());
        firebaseHelper.createMessage(fireOrderKey, fireMessage);
        editText.setText("");
    }

    private void getMessages(String fireOrderKey){
        DatabaseReference orders = FirebaseDatabase.getInstance().getReference("orders");
        DatabaseReference order = orders.child(fireOrderKey);
        DatabaseReference messages = order.child("messages");
        fireMessageList = new ArrayList<>();
        messagesRef = messages;
        // addValueEventListener returns the listener it registered; keeping it with messagesRef
        // lets onDestroyView detach exactly this one.
        messagesListener = messages.addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // each snapshot holds all messages, so rebuild the list from scratch
                fireMessageList.clear();
                final Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                for (DataSnapshot child : children) {
                    FireMessage message = child.getValue(FireMessage.class);
                    fireMessageList.add(message);
                }
                // A new adapter is set on every change instead of updating the old one, because
                // the list was rebuilt from scratch above.
                MessagesAdapter messagesAdapter = new MessagesAdapter(fireMessageList);
                // The adapter gets the same uid that createMsg writes as firebaseUserId on
                // outgoing messages.
                messagesAdapter.setFireUserKey(FirebaseAuth.getInstance().getCurrentUser().getUid());
                messagesRecyclerView.setAdapter(messagesAdapter);
            }

            @Override public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops snapshots from setting adapters on a RecyclerView whose view has
        // been destroyed.
        if (messagesRef != null && messagesListener != null) {
            messagesRef.removeEventListener(messagesListener);
        }
        if (firebaseHelper != null) {
            // Ends the membership check that onCreateView started with checkUserInChat.
            firebaseHelper.stopCheckUserInChat();
        }
        super.onDestroyView();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onExistingChat(final String chatId) {

    }

    @Override
    public void onChatMissing() {

    }

    @Override
    public void onMissingUserInChat(String fireOrderKey, String firebaseUserKey) {
        // Forwards both keys unchanged to the helper, which adds that user under that chat.
        firebaseHelper.addUserToChat(fireOrderKey, firebaseUserKey);
    }
}
