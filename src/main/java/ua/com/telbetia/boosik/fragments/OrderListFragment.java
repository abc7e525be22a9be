/*
 * Shows orders in a list fetched over REST, with headers carrying the stored token and the app
 * language. The list is narrowed on the device by the category chosen in a spinner, or replaced by
 * server results for text typed into a search field. initViews builds the views and headers,
 * starts the first fetch, wires the listeners, handles the arguments and starts a task that
 * refetches every 30 seconds while the search field is empty. Non-empty responses land in
 * ordersList, the shared state that filterByCategory reads, and setupList builds a new adapter for
 * each result. When the adapter reports an order to open, or the arguments carry both an action
 * and an id, that order is fetched by id and a detail fragment chosen by its user role replaces
 * the orders container.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.adapters.OrdersListAdapter;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderById;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.OrdersResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.UserRole;

/**
 * Fragment with the order list, filterable by category and searchable by description.
 * Can also open an order's details by the order id passed in the arguments.
 */
public class OrderListFragment extends Fragment implements OrdersListAdapter.ItemBehaviour {

    /**
     * Argument keys are prefixed with the class's simple name, so they read
     * "OrderListFragmentNEXT_ACTION_KEY" and "OrderListFragmentORDER_ID_KEY".
     */
    private static final String NEXT_ACTION_KEY = OrderListFragment.class.getSimpleName() + "NEXT_ACTION_KEY";
    private static final String ORDER_ID_KEY = OrderListFragment.class.getSimpleName() + "ORDER_ID_KEY";
    private final RESTClient restClient = RESTClient.getInstance();
    /**
     * Default value until onCreateView reads the locale; it is sent as the language_code header.
     */
    private String mLanguageCode = Languages.ru.name();
    /**
     * The fragment itself, given to each new adapter in setupList so the adapter's open-order
     * callback reaches onOpenOrderDetail.
     */
    private final OrdersListAdapter.ItemBehaviour itemBehaviour = this;
    /**
     * Category applied to each fresh full list; kept in step with the spinner.
     */
    private OrderCategories orderCategory = OrderCategories.all;
    private User authUserData;
    private RecyclerView ordersRecyclerView;
    private OrderPojo currentOrder;
    /**
     * Last non-empty list from a full fetch or a search; filterByCategory reads it.
     */
    private List<OrderPojo> ordersList;
    /**
     * Built once in initViews and reused by every request, including the periodic refresh.
     */
    private Map<String, String> headers;
    private TextView emptyOrdersListTextView;
    /**
     * Runs the 30-second refresh; replaced each time initViews runs and shut down in onDetach.
     */
    private ScheduledExecutorService executor;

    /**
     * @return a new instance of orders list screen.
     */
    public static OrderListFragment newInstance() {
        // Empty arguments: parseArguments finds no action or id, so only the list loads.
        Bundle args = new Bundle();

        OrderListFragment fragment = new OrderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param nextAction next action; when set together with the order id, the order is loaded by id.
     * @param orderId    order Id.
     * @return a new instance with received parameters.
     */
    public static OrderListFragment newInstance(String nextAction, String orderId) {
        Bundle args = new Bundle();
        // parseArguments opens the order only when both strings are non-empty.
        args.putString(NEXT_ACTION_KEY, nextAction);
        args.putString(ORDER_ID_KEY, orderId);

        OrderListFragment fragment = new OrderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_orders_list, container, false);
        // Read before initViews so the language_code header uses the current locale.
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        // requireNonNull throws if the fragment has no context at this point.
        final BoosikSP boosikSP = BoosikSP.getInstance(Objects.requireNonNull(getContext()).getApplicationContext());
        // A NullPointerException while reading stored user data is logged and authUserData stays
        // null, so requests go out without the token header.
        try {
            authUserData = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        ordersList = new ArrayList<>();
        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(backView -> {
            // Back navigation starts MainActivity rather than popping the back stack.
            startActivity(new Intent(getActivity(), MainActivity.class));
        });
        ordersRecyclerView = root.findViewById(R.id.orders_recycler_list);
        emptyOrdersListTextView = root.findViewById(R.id.empty_orders_list_text_view);
        headers = new HashMap<>();
        // The token header is added only for a non-empty token; every request still gets
        // language_code.
        if (authUserData != null && authUserData.getToken() != null && authUserData.getToken().length() > 0) {
            headers.put("csrftoken", authUserData.getToken());
            Logger.e("Token " + authUserData.getToken());
        } else {
            Logger.e("Null token");
        }
        headers.put("language_code", mLanguageCode);
        // The callback is asynchronous and reads orderCategory when the response arrives, not now.
        getOrders(headers);

        final Spinner categorySpinner = root.findViewById(R.id.orders_categories_spinner);
        // Spinner positions map to OrderCategories by ordinal, so the spinner entries must follow
        // the enum's order.
        orderCategory = OrderCategories.values()[categorySpinner.getSelectedItemPosition()];
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the category filters the cached ordersList on the device; no request is
                // sent.
                orderCategory = OrderCategories.values()[i];
                Logger.e(orderCategory.name());
                filterByCategory(orderCategory);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Resets to the first enum constant without refiltering the list.
                orderCategory = OrderCategories.values()[0];
            }
        });

        final EditText ordersSearchEditText = root.findViewById(R.id.orders_search_edit_text);
        ordersSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change sends a server search; searchByDescription ignores empty text.
                searchByDescription(headers, String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text shows a clear icon at the right end and searches; empty text
                // hides the icon and reloads the full list.
                if (s.length() > 0) {
                    ordersSearchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_remove_small, 0);
                    searchByDescription(headers, String.valueOf(s));
                } else {
                    ordersSearchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    getOrders(headers);
                }
            }
        });

        // Index of the right drawable in the left, top, right, bottom array returned by
        // getCompoundDrawables.
        int DRAWABLE_RIGHT = 2;
        ordersSearchEditText.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (ordersSearchEditText.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                    // Hit test on the raw X of the release against the right edge minus the icon
                    // width. For example, with a right edge of 1000 and a 48-wide icon, a release
                    // at 960 clears the field.
                    if (motionEvent.getRawX() >= (ordersSearchEditText.getRight() - ordersSearchEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        Logger.e("My DRAWABLE_RIGHT");
                        // Returning true below consumes the release, so it is not handled further
                        // as a normal touch.
                        ordersSearchEditText.setText("");
                        getOrders(headers);
                        return true;
                    }
                }
            }
            return false;
        });
        // Runs after headers are built, because getOrderDetailInfo sends them.
        parseArguments(getArguments());

        /**
         * Run background thread for refresh current order list.
         */
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        // First runs after 30 s and then every 30 s on the executor's thread. It is skipped while
        // detached or while search text is present, so search results are not overwritten.
        executor.scheduleAtFixedRate(() -> {
            if (isAdded() && getContext() != null && ordersSearchEditText.getText().length() <= 0) {
                getOrders(headers);
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    private void parseArguments(Bundle args) {
        // Both factories set arguments, so args is non-null for instances created through them.
        final String nextAction = args.getString(NEXT_ACTION_KEY);
        final String orderId = args.getString(ORDER_ID_KEY);
        if (!TextUtils.isEmpty(nextAction) && !TextUtils.isEmpty(orderId)) {
            getOrderDetailInfo(headers, orderId);
            // The action string stays, but without the id the check above fails on later calls.
            args.remove(ORDER_ID_KEY); // opened once: back from the order shows the list
        }
    }

    private void filterByCategory(OrderCategories orderCategory) {
        List<OrderPojo> filteredList = new ArrayList<>();
        if (orderCategory.equals(OrderCategories.all)) {
            // For all, the cached list itself is passed, not a copy.
            filteredList = ordersList;
        } else {
            for (OrderPojo order : ordersList) {

                // Matches when the order's category string equals the enum constant's name;
                // getCategory must not return null.
                if (order.getCategory().equals(orderCategory.name())) {
                    filteredList.add(order);
                }
            }
        }
        setupList(filteredList);
    }

    private void setupList(List<OrderPojo> list) {
        // A null or empty list shows the empty-state text instead; an activity is needed to post
        // to the UI thread.
        if (list != null && list.size() > 0 && getActivity() != null) {
            // Network callbacks and the refresh task call this, so view work is posted to the main
            // thread; a new layout manager and adapter are built each time.
            getActivity().runOnUiThread(() -> {
                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                ordersRecyclerView.setLayoutManager(linearLayoutManager);
                OrdersListAdapter ordersListAdapter = new OrdersListAdapter(list);
                ordersListAdapter.setItemBehaviour(itemBehaviour);
                ordersRecyclerView.setAdapter(ordersListAdapter);
                ordersRecyclerView.setVisibility(View.VISIBLE);
                emptyOrdersListTextView.setVisibility(View.GONE);
            });
        } else {
            emptyOrdersListTextView.setVisibility(View.VISIBLE);
            ordersRecyclerView.setVisibility(View.GONE);
        }
    }

    private boolean isAttached() {
        // Checked before a fragment transaction, which needs an attached fragment manager.
        return getContext() != null && getActivity() != null && isAdded();
    }

    private void serverError(Throwable t) {
        // Only when attached, since getString needs a context; the throwable is also recorded in
        // Crashlytics.
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }


    private void getOrders(Map<String, String> headers) {
        // Asynchronous; a null body or an empty list leaves ordersList and the screen as they
        // were.
        restClient.getOrdersService().getOrders(headers).enqueue(new Callback<OrdersResult>() {
            @Override
            public void onResponse(@NonNull Call<OrdersResult> call, @NonNull Response<OrdersResult> response) {
                if (response.body() != null) {
                    List<OrderPojo> tasksList = response.body().getOrders();
                    if (tasksList != null && tasksList.size() > 0) {
                        ordersList = tasksList;
                        // Reapplies the current spinner category to the new data.
                        filterByCategory(orderCategory);
                    } else {
                        Logger.e("Null order list");
                    }
                } else {
                    Logger.e("Null response body");
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrdersResult> call, @NonNull Throwable t) {
                serverError(t);
            }
        });
    }

    @Override
    public void onOpenOrderDetail(OrderPojo orderPojo) {
        // Loads the order by id, so the detail screen gets the server's order rather than the list
        // row.
        getOrderDetailInfo(headers, orderPojo.getId());
    }

    private void setupOrderControlFragment(OrderPojo order) {
        if (order != null) {
            // Fallback when the role string is null or is not the name of a UserRole constant.
            UserRole role = UserRole.average;
            try {
                role = UserRole.valueOf(order.getUserRole());
            } catch (IllegalArgumentException e) {
                Logger.e(OrderListFragment.class.getSimpleName() + "  unknown user role");
            } catch (NullPointerException e) {
                Logger.e(OrderListFragment.class.getSimpleName() + "  null user role");
            }

            /**
             * Setup order detail info fragment for specific user role.
             */
            Fragment fragment;
            switch (role) {
                case courier:
                    // The courier screen gets only the id, while other roles get the order object
                    // itself.
                    fragment = OrderCourierFragmentMvp.newInstance(order.getId());
                    break;
                default:
                    fragment = OrderControlFragment.newInstance();
                    ((OrderControlFragment) fragment).setCurrentOrder(order);
            }

            // The response may arrive after the fragment has left; in that case nothing is shown.
            if (!isAttached()) {
                return;
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Uses OrderControlFragment's tag for either fragment type; the back stack entry
            // returns to the list.
            transaction.replace(R.id.orders_container, fragment, OrderControlFragment.FRAGMENT_TAG);
            transaction.addToBackStack(null);
            // Unlike commit, this does not throw when the state has already been saved, for
            // example when a late response arrives.
            transaction.commitAllowingStateLoss();

        } else {
            Logger.e("order==null");
        }
    }

    private void getOrderDetailInfo(Map<String, String> headers, String orderId) {
        restClient.getOrdersService().getOrderById(headers, orderId).enqueue(new Callback<OrderById>() {
            @Override
            public void onResponse(@NonNull Call<OrderById> call, @NonNull Response<OrderById> response) {
                if (response.body() != null) {
                    if (response.body().getOrder() != null) {
                        // A body without an order is ignored without logging.
                        currentOrder = response.body().getOrder();
                        setupOrderControlFragment(currentOrder);
                        Logger.e("getOrderDetailInfo " + new Gson().toJson(currentOrder));
                    }
                } else {
                    Logger.e("getOrderDetailInfo response.body()=null");
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderById> call, @NonNull Throwable t) {
                serverError(t);
            }
        });
    }

    private void searchByDescription(Map<String, String> headers, String searchText) {
        // Empty text sends nothing; the clear path reloads through getOrders instead.
        if (headers != null && searchText != null && searchText.length() > 0) {
            restClient.getOrdersService().getOrdersByDescription(headers, searchText).enqueue(new Callback<OrdersResult>() {

                @Override
                public void onResponse(@NonNull Call<OrdersResult> call, @NonNull Response<OrdersResult> response) {
                    if (response.body() != null) {
                        List<OrderPojo> tasksList = response.body().getOrders();
                        if (tasksList != null && tasksList.size() > 0) {
                            ordersList = tasksList;
                            // Search results skip the category filter and replace ordersList, so a
                            // later category change filters the search results.
                            setupList(ordersList);
                        } else {
                            Logger.e("searchByDescription Null order list");
                            // An empty result shows the empty-state text but keeps the previous
                            // ordersList.
                            setupList(tasksList);
                        }
                    } else {
                        Logger.e("searchByDescription Null response body");
                    }
                }

                @Override
                public void onFailure(@NonNull Call<OrdersResult> call, @NonNull Throwable t) {
                    serverError(t);
                }
            });
        } else {
            Logger.e("headers=null || searchText=null || searchText.length() = 0");
        }
    }

    @Override
    public void onDetach() {
        // Stops the refresh so it no longer calls getOrders after detaching; executor is set in
        // initViews, so this expects the view to have been created.
        executor.shutdownNow();
        super.onDetach();
    }
}
