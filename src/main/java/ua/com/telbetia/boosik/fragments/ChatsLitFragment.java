/*
 * Lists the current user's orders as chat entries and opens the chat for a tapped order.
 * onCreateView reads the language and saved user; initViews then sets up the toolbar and list and
 * requests the orders over REST. Each returned order becomes a ChatItem titled with its id. A tap
 * stores the order id and calls the helper's account step. The callbacks then run the chain:
 * onCompleted checks the order, onChatMissing creates the chat, and onExistingChat opens
 * ChatMessagesFragment in chat_container. orderId is the state these callbacks share, so they
 * always act on the most recently tapped order.
 */
package ua.com.telbetia.boosik.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.ChatsAdapter;
import ua.com.telbetia.boosik.chat.FirebaseHelper;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.OrdersResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;

public class ChatsLitFragment extends Fragment implements ChatsAdapter.ItemBehaviour, FirebaseHelper
        .FirebaseAuthBehaviour{

    private RecyclerView chatsRecyclerView;

    private List<OrderPojo> ordersList;
    private FirebaseHelper firebaseHelper;
    /**
     * Shared client instance; getOrdersService supplies the orders endpoint.
     */
    private RESTClient restClient = RESTClient.getInstance();
    private User authUserData;
    // языковой код выбранного языка
    private String mLanguageCode = Languages.ru.name();

    /**
     * Set in onItemClick and read by the later helper callbacks.
     */
    private String orderId;

    /**
     * The bundle is empty; the fragment needs no arguments.
     */
    public static ChatsLitFragment newInstance() {
        Bundle bundle = new Bundle();
        ChatsLitFragment fragment = new ChatsLitFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ChatsLitFragment() {
        // The helper is created once per fragment instance, so it outlives view recreation; its
        // behaviour is set in initViews.
        firebaseHelper = new FirebaseHelper();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle
            savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chats_list, container, false);
        // init language
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        BoosikSP sp = BoosikSP.getInstance(getContext().getApplicationContext());
        try {
            authUserData = sp.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        ordersList = new ArrayList<>();
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(R.string.chats_toolbar_label));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        chatsRecyclerView = root.findViewById(R.id.chats_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatsRecyclerView.setLayoutManager(layoutManager);
        // get orders
        Map<String, String> headers = new HashMap<>();
        // The token header is added only when the token is non-empty; otherwise the request is
        // still sent without it, and language_code is always added.
        if (authUserData != null && authUserData.getToken() != null && authUserData.getToken().length() >
                0) {
            headers.put("csrftoken", authUserData.getToken());
        } else {
            Logger.e("Null token");
        }
        headers.put("language_code", mLanguageCode);
        getOrders(headers);
        // The behaviour is set after the request is enqueued; that is harmless here because it is
        // set before the adapter exists, and the chain starts only from onItemClick.
        firebaseHelper.setFirebaseHelperBehaviour(this);
    }

    private void getOrders(Map<String, String> headers){
        restClient.getOrdersService().getOrders(headers)
                .enqueue(new Callback<OrdersResult>() {
                    @Override public void onResponse(Call<OrdersResult> call, Response<OrdersResult>
                            response) {
                        // The user may have left the screen before the answer came.
                        if (!isAdded()) {
                            return;
                        }
                        // Retrofit leaves the body null for unsuccessful responses, so only a
                        // successful reply reaches the list code.
                        if (response.body() != null) {
                            List<OrderPojo> orderPojoList = response.body().getOrders();
                            // A null or empty list only logs; no adapter is set and the screen
                            // stays empty.
                            if (orderPojoList != null && orderPojoList.size() > 0) {
                                List<ChatsAdapter.ChatItem> chatItemList = new ArrayList<>();
                                for(OrderPojo pojo : orderPojoList){
                                    // getString needs an attached fragment, which the isAdded
                                    // check above ensures. The title uses the same format as the
                                    // chat screen's toolbar, with the order id as its argument.
                                    String chatTileString = getString(R.string.chat_messages_toolbar_label, pojo.getId());
                                    ChatsAdapter.ChatItem chatItem = new ChatsAdapter.ChatItem(chatTileString);
                                    // The order id is kept on the item so a tap can hand it back
                                    // through onItemClick.
                                    chatItem.setOrderId(pojo.getId());
                                    chatItemList.add(chatItem);
                                }
                                setupList(chatItemList);
                            } else {
                                Logger.e("Null order list");
                            }
                        } else {
                            Logger.e("Null response body");
                        }
                    }  @Override
                    public void onFailure(final Call<OrdersResult> call, final Throwable t) {
                        // A failure is only logged; the list keeps no adapter.
                        Logger.e("getOrders onFailure ");
                        t.printStackTrace();
                    }
        });
    }

    /**
     * A new adapter is built with this fragment as its behaviour, so item taps reach onItemClick.
     */
    private void setupList(List<ChatsAdapter.ChatItem> chatItemList){
        ChatsAdapter chatsAdapter = new ChatsAdapter(chatItemList);
        chatsAdapter.setBehaviour(this);
        chatsRecyclerView.setAdapter(chatsAdapter);
    }

    @Override
    public void onItemClick(String orderId) {
        this.orderId = orderId;
        // orderId must be stored before this call, because onCompleted, onExistingChat and
        // onChatMissing all read it.
        firebaseHelper.createUserWithEmailAndPassword(authUserData, "111111");
    }

    @Override
    public void onCompleted() {
        // Checks whether a chat exists for the tapped order; onExistingChat and onChatMissing
        // handle the two outcomes.
        firebaseHelper.checkOrder(orderId);
    }

    @Override
    public void onExistingChat(final String chatId) {
        // The chat id becomes the Firebase order key of the messages screen, and orderId becomes
        // the number shown in its title.
        setupFragment(ChatMessagesFragment.newInstance(chatId, orderId));
    }

    @Override
    public void onChatMissing() {
        // Creates the chat for the tapped order.
        firebaseHelper.createChat(orderId);
    }

    @Override
    public void onMissingUserInChat(String fireOrderKey, String firebaseUserKey) {

    }

    private void setupFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.chat_container, fragment);
        // Recording the transaction lets ChatMessagesFragment's navigateBack pop back to this
        // list.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
