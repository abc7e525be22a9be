/*
 * Runs the chat for one order: shows its messages in a list and sends what the user types. The
 * order id comes from the arguments set by newInstance, and the user token and language code are
 * set in onCreateView. initView loads the messages once. After that, while the fragment is
 * resumed, a chain of five-second CountDownTimers loads them again, and onPause breaks the chain.
 * Sending turns off the send button until the request returns, and a successful send clears the
 * input and reloads. A load that fails or reports a status other than "true" shows a toast and
 * leaves the screen.
 */
package ua.com.telbetia.boosik.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.SimpleMessagesAdapter;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.GetChatRes;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class SimpleChatFragment extends Fragment {

    private String orderId;

    /**
     * Stays "-1" until a load with new messages copies the user's id into the adapter.
     */
    private String userId = "-1";
    private User authUserData;
    private RESTClient restClient;
    private FloatingActionButton sendFab;
    private RecyclerView messagesRecyclerView;
    /**
     * The constructor sets the device default, and onCreateView replaces it with the code from
     * LocaleHelper.getLanguage; every chat request sends it.
     */
    private String mLanguageCode;
    private CountDownTimer countDownTimer;
    /**
     * manageCountDownTimer reads this flag to decide whether to schedule the next load or stop
     * polling.
     */
    private boolean startTimer = false;

    /**
     * With the class simple name prefixed, the key is "SimpleChatFragmentORDER_NUMBER".
     */
    public final static String ORDER_NUMBER = SimpleChatFragment.class.getSimpleName() +  "ORDER_NUMBER";

    public SimpleChatFragment() {
        restClient = RESTClient.getInstance();
        mLanguageCode = Locale.getDefault().getLanguage();
    }

    /**
     * The id travels in the arguments Bundle, which Android restores when it recreates the
     * fragment, so onCreate can read it back.
     */
    public static SimpleChatFragment newInstance(String orderId){
        Bundle args = new Bundle();
        args.putString(ORDER_NUMBER, orderId);
        SimpleChatFragment fragment = new SimpleChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced directly, so the fragment has to be created through
        // newInstance.
        orderId = getArguments().getString(ORDER_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewContainer = inflater.inflate(R.layout.fragment_chat, container, false);

        BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        mLanguageCode = LocaleHelper.getLanguage(getContext());

        try {
            // If this throws, authUserData stays null and getMessages returns without a request.
            authUserData = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }

        initView(viewContainer);

        return viewContainer;
    }

    private void serverError(Throwable t) {
        // Shows the toast and records the exception only while the fragment is attached.
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    private void navigateBack() {
        FragmentManager fm = getFragmentManager();
        // Pops this screen if it is on the back stack; otherwise the activity handles Back itself.
        if (fm.getBackStackEntryCount() > 0) {
            Logger.i("OrderControlFragment", "popping backstack");
            fm.popBackStack();
        } else {
            Logger.i("OrderControlFragment", "nothing on backstack");
            getActivity().onBackPressed();
        }
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
         TextView toolbarTV = view.findViewById(R.id.toolbar_text_view);
         // The order id fills the placeholder in the toolbar title format string.
         toolbarTV.setText(getString(R.string.chat_messages_toolbar_label, orderId));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(v -> {
           navigateBack();
        });

        EditText messageEditText = view.findViewById(R.id.chat_msg_edit_text);
        sendFab = view.findViewById(R.id.send_fab);
        sendFab.setOnClickListener(v -> {
            String messageStr = String.valueOf(messageEditText.getText());
            // Empty input is ignored. Otherwise the button stays off until the callback turns it
            // on again, which stops a second tap from sending the message twice.
            if (!TextUtils.isEmpty(messageStr)) {
                sendFab.setEnabled(false);
                createMsg(messageEditText);
            }

        });

        messagesRecyclerView = view.findViewById(R.id.messages_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest messages at the bottom of the list.
        layoutManager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(layoutManager);
        messagesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        getMessages(orderId); // polling starts in onResume
    }

    private void createMsg(EditText editText) {
        // The text is read again here, so whatever the field holds at send time is sent.
        String messageText = String.valueOf(editText.getText());
        restClient.getChatService()
                .sendChatMessage(authUserData.getToken(),
                                 mLanguageCode,
                                 orderId,
                                 messageText)
        .enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                if (isAdded() && getContext() != null) {
                    // A missing body or a status other than "true" counts as failure: the text
                    // stays in the field for another try.
                    if (!response.isSuccessful() ||
                            response.body() == null ||
                            !response.body().getStatus().equals(String.valueOf(true))) {
                        Logger.e(SimpleChatFragment.class.getSimpleName() +
                                " createMsg " +
                                "!response.isSuccessful() or !response.body().getStatus().equals(true)");
                    } else {
                        editText.setText("");
                        // Clears the input and reloads at once, without waiting for the next poll.
                        getMessages(orderId);
                    }

                    // Turned back on after both success and failure.
                    sendFab.setEnabled(true);
                }

            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                if (isAdded() && getContext() != null) {
                    serverError(t);
                    sendFab.setEnabled(true);
                }
            }
        });


    }

    private void getMessages(String orderId) {
        // With no user loaded, nothing is requested; polling keeps calling this but each call
        // returns here.
        if (authUserData == null) {
            return;
        }
        restClient.getChatService()
                .getChatMessage(authUserData.getToken(), mLanguageCode, orderId)
                .enqueue(new Callback<GetChatRes>() {
                    @Override
                    public void onResponse(Call<GetChatRes> call, Response<GetChatRes> response) {

                        if (!response.isSuccessful() ||
                                response.body() == null ||
                                !response.body().getStatus().equals(String.valueOf(true))) {
                            // The fixed toast and the back press happen only while attached; the
                            // error is logged even when detached.
                            if (isAdded() && getContext() != null) {
                                Toast.makeText(getContext(), "Заказ удалён", Toast.LENGTH_SHORT).show();
                                getActivity().onBackPressed();
                            }
                            Logger.e(SimpleChatFragment.class.getSimpleName() +
                                    " getMessages " +
                                    "!response.isSuccessful() or !response.body().getStatus().equals(true)");
                        } else  if (response.body().getChat() != null) {
                            List<GetChatRes.SimpleMessage> messages = response.body().getChat().getMessageList();
                            // Messages are only ever added, so a load with as many as are shown
                            // keeps the list, and the reader's place in it.
                            RecyclerView.Adapter<?> shown = messagesRecyclerView.getAdapter();
                            // For example, with 12 rows shown, a load of 12 returns here and a
                            // load of 13 builds a new adapter. A null list also builds an adapter.
                            if (shown != null && messages != null && shown.getItemCount() == messages.size()) {
                                return;
                            }

                            // A load with new messages builds a fresh adapter, replacing the whole
                            // list rather than appending to it.
                            SimpleMessagesAdapter messagesAdapter = new SimpleMessagesAdapter(messages);
                            userId = authUserData.getUserId();
                            messagesAdapter.setUserId(userId);
                            messagesRecyclerView.setAdapter(messagesAdapter);

                        } else {
                            Logger.e(SimpleChatFragment.class.getSimpleName() +
                                    " getMessages " +
                                    "null chat");
                        }
                    }

                    @Override
                    public void onFailure(Call<GetChatRes> call, Throwable t) {
                        // A network failure is only logged: there is no toast, and the next poll
                        // tries again.
                        Logger.e(SimpleChatFragment.class.getSimpleName() +
                                " getMessages " +
                                "onFailure");
                        t.printStackTrace();
                    }
                });

    }


    /**
     * With the flag set, starts a 5000 ms timer whose ticks do nothing. Its onFinish loads the
     * messages and calls this method again, which starts the next timer, so requests go out about
     * every five seconds. With the flag clear, it cancels any running timer and drops it.
     */
    private void manageCountDownTimer() {

        if (startTimer) {
            countDownTimer = new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    getMessages(orderId);
                    // The flag is checked again here, so after onPause has cleared it no new timer
                    // is started.
                    manageCountDownTimer();
                }
            }.start();
        } else {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before the call, so manageCountDownTimer takes the cancel branch.
        startTimer = false;
        manageCountDownTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before the call, so a new chain starts each time the fragment resumes.
        startTimer = true;
        manageCountDownTimer();
    }
}
