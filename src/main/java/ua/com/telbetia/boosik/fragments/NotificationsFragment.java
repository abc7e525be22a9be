/*
 * Shows the signed-in user's notifications in a list and opens the matching screen when one is
 * tapped. On view creation it reads the language and the stored user, builds the toolbar and an
 * empty adapter, then requests notifications through the REST client's push service using the
 * user's token. A progress dialog shows while that call runs. A reply with a true status and at
 * least one item replaces the list and adapter and reveals the list; any other outcome leaves the
 * empty-list label visible. Taps come back through the adapter's ItemBehaviour callback, which
 * maps the item's type string to a NotificationTypes value and starts an activity with the extras
 * that screen reads.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.CalendarActivity;
import ua.com.telbetia.boosik.activities.ChatActivity;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.OrdersActivity;
import ua.com.telbetia.boosik.activities.VerificationActivity;
import ua.com.telbetia.boosik.adapters.NotificationsAdapter;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.NotificationItem;
import ua.com.telbetia.boosik.models.pojo.NotificationsResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.push.BoosikFirebaseMessagingService;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.NotificationTypes;

public class NotificationsFragment extends Fragment implements NotificationsAdapter.ItemBehaviour {

    public static Fragment newInstance() {
        Bundle bundle = new Bundle();
        Fragment fragment = new NotificationsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private RecyclerView recyclerView;
    private ProgressDialog progress;
    /**
     * Stays null when no user is stored; getUserNotifications then sends no request.
     */
    private User authUserData;
    /**
     * Holds this fragment as the tap handler so the anonymous Retrofit callback can pass it to the
     * adapter it builds.
     */
    private NotificationsAdapter.ItemBehaviour itemBehaviour;
    private RESTClient restClient;
    /**
     * Starts empty so the first adapter has a list to show; a successful load replaces the
     * reference instead of filling this list.
     */
    private List<NotificationItem> notificationList;
    private NotificationsAdapter adapter;
    private TextView emptyListTextView;
    private String mLanguageCode;

    /**
     * The language defaults to en until onCreateView reads the saved locale.
     */
    public NotificationsFragment() {
        restClient = RESTClient.getInstance();
        mLanguageCode = "en";
        notificationList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        authUserData = null;
        // A NullPointerException from reading the stored user is caught so the screen still opens,
        // with no user and the empty-list label.
        try {
            authUserData = boosikSP.getUserData();
        } catch (NullPointerException npe) {
            Logger.e("null user");
        }

        // initView also starts the request, so authUserData and mLanguageCode must be set before
        // this call.
        initView(view);

        return view;
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_new_back);
        TextView mToolbarTextView = view.findViewById(R.id.toolbar_text_view);
        mToolbarTextView.setText(getString(R.string.notifications_list_label));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        emptyListTextView = view.findViewById(R.id.empty_notifications_list_label);
        recyclerView = view.findViewById(R.id.notifications_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        itemBehaviour = NotificationsFragment.this;

        // The empty label shows until a non-empty reply arrives, so a user with no notifications,
        // or a request that was never sent, sees it.
        emptyListTextView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        adapter = new NotificationsAdapter(notificationList);
        adapter.setItemBehaviour(NotificationsFragment.this);
        recyclerView.setAdapter(adapter);

        getUserNotifications();
    }

    /**
     * Falls back in order: pop the fragment manager's back stack, else let the activity handle
     * back, else open MainActivity.
     */
    private void navigateBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.i(getClass().getSimpleName() + " popping backstack");
            fragmentManager.popBackStack();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            Logger.i(getClass().getSimpleName() + " nothing in backstack");
            startActivity(new Intent(getContext(), MainActivity.class));
        }
    }

    /**
     * Reuses one dialog for the fragment's whole life and shows it again on each call; the spinner
     * is indeterminate, so the progress value of 0 never advances.
     */
    private void createProgressDialog() {
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
        }
        progress.show();
    }

    /**
     * Does nothing if no dialog was ever created, so both callbacks can call it unconditionally.
     */
    private void cancelProgressDialog() {
        if (progress != null) {
            progress.cancel();
        }
    }

    private void getUserNotifications() {
        // Without a stored user, or with an empty token, no request is sent and no dialog appears,
        // so the empty label stays.
        if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken())) {
            createProgressDialog();
            Call<NotificationsResult> call = restClient.getPushReceivingService().getNotifications(authUserData.getToken(), mLanguageCode);
            call.enqueue(new Callback<NotificationsResult>() {
                @Override
                public void onResponse(Call<NotificationsResult> call, Response<NotificationsResult> response) {
                    // The status arrives as text and must equal the string true. An HTTP error
                    // code, a missing body, or a missing or empty notification list all count as
                    // no data.
                    if (response.isSuccessful()
                            && response.body() != null
                            && response.body().getStatus().equals(String.valueOf(true))
                            && response.body().getNotifications() != null
                            && response.body().getNotifications().size() > 0) {
                        // A fresh adapter is built because the first one was created with the old
                        // empty list, and this assignment does not change that adapter's
                        // reference.
                        notificationList = response.body().getNotifications();

                        adapter = new NotificationsAdapter(notificationList);
                        adapter.setItemBehaviour(itemBehaviour);
                        recyclerView.setAdapter(adapter);
                        emptyListTextView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        Logger.e(NotificationsFragment.class.getSimpleName() + " getUserNotifications false response ");
                        emptyListTextView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    // The dialog is closed after either branch so it never stays up once a reply
                    // arrives.
                    cancelProgressDialog();
                }

                @Override
                public void onFailure(Call<NotificationsResult> call, Throwable t) {
                    serverError(t);
                    cancelProgressDialog();
                    emptyListTextView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            });
        } else {
            Logger.e(getClass().getSimpleName() + " getUserNotifications null user data ");
        }
    }


    /**
     * The toast and crash report happen only while the fragment is attached, since getString needs
     * a context and the reply can arrive after the user has left.
     */
    private void serverError(Throwable t) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    @Override
    public void onOpenNotificationItem(NotificationItem notificationItem) {
        // Starts at custom so an empty, unknown or null type falls to the default branch and opens
        // MainActivity. valueOf matches the exact constant name, so orders_list maps to its case
        // but Orders_List does not.
        NotificationTypes notificationType = NotificationTypes.custom;
        if (!TextUtils.isEmpty(notificationItem.getType())) {
            try {
                notificationType = NotificationTypes.valueOf(notificationItem.getType());
            } catch (IllegalArgumentException iae) {
                Logger.e(BoosikFirebaseMessagingService.class.getSimpleName() + "  unknown push type");
            } catch (NullPointerException npe) {
                Logger.e(BoosikFirebaseMessagingService.class.getSimpleName() + "  null push type");
            }
        } else {
            Logger.e(getClass().getSimpleName() + " onBindViewHolder notification Type empty ");
        }
        Intent intent;
        Context context = getContext();
        Intent actionMainIntent = new Intent(getContext(), MainActivity.class);
        String orderNumber = notificationItem.getOrderId();
        switch (notificationType) {
            case suggestion_accepted:
            case orders_list:
            case order_was_removed:
                intent = new Intent(context, OrdersActivity.class);
                break;
            case courier_calendar:
            case courier_access:
                // Courier types clear the stored courier moderation flag before opening the
                // calendar.
                BoosikSP boosikSP = BoosikSP.getInstance(context);
                boosikSP.putCourierModeration(false);
                intent = new Intent(context, CalendarActivity.class);
                break;

            case order_delivered:
            case order_control_rate_average:
                // Delivery and rating types open verification for the order, passing the fixed
                // start value alongside the order id.
                intent = new Intent(context, VerificationActivity.class);
                intent.putExtra(VerificationActivity.ORDER_ID_KEY, orderNumber);
                intent.putExtra(VerificationActivity.START_FRAGMENT_KEY, 258);
                break;

            case order_proposal_couriers:
            case order_control_courier:
            case order_control_average:
            case parcel_picking_code:
            case parcel_deliver_code:
            case new_delivery_suggestion:
            case meeting_with_courier:
            case package_was_sending_to_you:
            case job_opportunity:
            case ORDER_PICKUP_CODE:
            case ORDER_DELIVERY_CODE:
                // The type name goes in as the next action so OrdersActivity can tell which of
                // these cases started it; the order id travels under a literal key.
                intent = new Intent(context, OrdersActivity.class);
                intent.putExtra(BoosikConstants.ORDER_NEXT_ACTION_KEY, notificationType.name());
                intent.putExtra("ORDER_ID_KEY", orderNumber);
                break;

            case new_massage_to_order:
            case chat_new_message:
                // Both message types open the chat for the item's order id.
                intent = new Intent(context, ChatActivity.class);
                intent.putExtra(ChatActivity.ORDER_NUMBER, orderNumber);
                break;
            default:
                intent = new Intent(context, MainActivity.class);
        }
        startActivity(intent);
    }

}
