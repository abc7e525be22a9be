/*
 * Shows the couriers suggested for one order and lets the user open a courier's details, accept a
 * suggestion or refuse it. The fragment is created through newInstance, which stores the order in
 * its arguments. onCreateView loads the language and the saved user, then initView reads the order
 * back and requests the suggestions with the user's token. The list adapter calls back into this
 * fragment through ItemBehaviour. Accepting first checks the order's payment type: a charge check
 * for card, a balance check for bonus, and nothing for cash, before the server call that marks the
 * courier as chosen. All requests are asynchronous and share one progress dialog field, which
 * createProgressDialog reuses and the response callbacks cancel and clear.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.PaymentOrderActivity;
import ua.com.telbetia.boosik.adapters.CouriersSuggestionsAdapter;
import ua.com.telbetia.boosik.fragments.dialog.DialogDismissToMainScreen;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.BonusWallet;
import ua.com.telbetia.boosik.models.pojo.CouriersList;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderPaymentTypes;

public class CouriersListFragment extends Fragment implements CouriersSuggestionsAdapter.ItemBehaviour  {
    /**
     * Bundle key for the serialized order, prefixed with the class name; newInstance writes it and
     * initView reads it.
     */
    private static final String ORDER_KEY = CouriersListFragment.class.getSimpleName()+"ORDER_ID_KEY";
    private RecyclerView couriersRecyclerList;
    private TextView emptyListTextView;
    private ProgressDialog progress;
    private CouriersSuggestionsAdapter adapter;
    private User authUserData;
    /**
     * Holds this fragment as the adapter's callback target, so the anonymous response callback can
     * hand it to a newly built adapter; it is set in initView before the suggestions request is
     * sent.
     */
    private CouriersSuggestionsAdapter.ItemBehaviour suggestionsItemBehaviour;
    private RESTClient restClient = RESTClient.getInstance();
    private OrderPojo order;
    /**
     * Starts as "en" and is replaced in onCreateView with the LocaleHelper value; it is sent as
     * the language argument of every orders request.
     */
    private String mLanguageCode = "en";

    /**
     * Puts the order into the fragment's arguments rather than a field, because Android restores
     * arguments when it recreates the fragment; the order must therefore be Serializable.
     */
    public static CouriersListFragment newInstance(OrderPojo order) {
        CouriersListFragment fragment = new CouriersListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ORDER_KEY, order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_couriers_list, container, false);
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        BoosikSP sp = BoosikSP.getInstance(getContext().getApplicationContext());
        // If getUserData throws a NullPointerException, this freshly created User stays in place,
        // so later getToken calls still have an object to work on.
        authUserData =  new User();
        try{
            authUserData = sp.getUserData();
        }catch (NullPointerException e){
            Logger.e("null user");
        }
        // Must run after authUserData and mLanguageCode are set, because initView immediately
        // sends the suggestions request using both.
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Assumes the fragment was built by newInstance; the order read here is used by every
        // later request and by the bonus price check.
        order = (OrderPojo) getArguments().getSerializable(ORDER_KEY);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.couriers_list_label));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        suggestionsItemBehaviour = CouriersListFragment.this;
        emptyListTextView = view.findViewById(R.id.couriers_list_empty_text_view);
        // Until a response with suggestions arrives, the empty-list text is shown and the list is
        // hidden; the failure path never changes this, so it is also what stays on screen after a
        // network error.
        emptyListTextView.setVisibility(View.VISIBLE);
        couriersRecyclerList = view.findViewById(R.id.couriers_recycler_list);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity());
        couriersRecyclerList.setLayoutManager(layoutManager);
        couriersRecyclerList.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                couriersRecyclerList.getContext(),
                layoutManager.getOrientation());
        couriersRecyclerList.addItemDecoration(dividerItemDecoration);
        couriersRecyclerList.setVisibility(View.GONE);
        getCourierSuggestions(order.getId());
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Tries three ways back, in order: pop this fragment's manager back stack if it has entries,
     * otherwise delegate to the host activity's back handling, and only with no activity start
     * MainActivity.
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
            Intent intent = new Intent(getContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Sends no request and shows no dialog when the order id or the token is empty; it only logs
     * that case.
     */
    private void getCourierSuggestions(String orderId) {
        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(authUserData.getToken())){
            createProgressDialog();
            restClient.getOrdersService().getCouriersSuggestions(authUserData.getToken(), mLanguageCode, orderId).enqueue(new Callback<CouriersList>() {
                @Override
                public void onResponse(Call<CouriersList> call, Response<CouriersList> response) {
                    // The status is a string compared case-sensitively with "true" (the result of
                    // String.valueOf(true)), so a value such as "True" or "1" takes the failure
                    // branch.
                    if (response.isSuccessful() && response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                        // A non-empty list gets a new adapter, wired to this fragment, on each
                        // successful response; an empty or null list keeps the empty-list text.
                        if (response.body().getSuggestions() != null && response.body().getSuggestions().size() >0){
                            adapter = new CouriersSuggestionsAdapter(response.body().getSuggestions());
                            adapter.setItemBehaviour(suggestionsItemBehaviour);
                            emptyListTextView.setVisibility(View.GONE);
                            couriersRecyclerList.setAdapter(adapter);
                            couriersRecyclerList.setVisibility(View.VISIBLE);
                        }else {
                            emptyListTextView.setVisibility(View.VISIBLE);
                            couriersRecyclerList.setVisibility(View.GONE);
                        }
                        // Nulling the field after cancel lets the next createProgressDialog build
                        // a new dialog instead of reusing a cancelled one.
                        if (progress != null) {
                            progress.cancel();
                            progress = null;
                        }
                    } else {
                        Logger.e(CouriersListFragment.class.getSimpleName()+" getCourierSuggestions  is unsuccessful resp "+response.raw());
                        emptyListTextView.setVisibility(View.VISIBLE);
                        couriersRecyclerList.setVisibility(View.GONE);
                        if (progress != null) {
                            progress.cancel();
                            progress = null;
                        }
                    }
                }

                @Override
                public void onFailure(Call<CouriersList> call, Throwable throwable) {
                    serverError(throwable);
                    if (progress != null) {
                        progress.cancel();
                        progress = null;
                    }
                }
            });
        }else{
            Logger.e(getClass().getSimpleName() + " Null user token or order id");
        }
    }

    private void serverError(Throwable thr) {
        // Network callbacks may arrive after the fragment is detached; getString would then throw,
        // so the toast and the Crashlytics report are skipped.
        if (!isAdded() || getContext() == null) {
            return;
        }
        Toast.makeText(getContext(),  getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        FirebaseCrashlytics.getInstance().recordException(thr);
    }
    /**
     * Builds and shows a dialog only when none is open, so overlapping requests share one dialog
     * and the first callback that finishes cancels it for all of them.
     */
    private void createProgressDialog() {
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.show();
        }
    }

    /**
     * Opens the details screen only for a courier item with a non-empty id; otherwise it logs and
     * does nothing.
     */
    @Override
    public void onOpenCourierInfo(CouriersList.CourierItem courierItem) {
        Logger.e(CouriersListFragment.class.getSimpleName()+" onOpenCourierInfo ");
        if (courierItem != null && !TextUtils.isEmpty(courierItem.getId())) {
            setupCouriersInfoFragment(courierItem);
        }else{
            Logger.e(CouriersListFragment.class.getSimpleName()+" onOpenCourierInfo  empty courier info ");
        }
    }

    /**
     * Replaces the content of orders_container and adds the transaction to the back stack, so
     * navigateBack in the details screen can pop back to this list.
     */
    private void setupCouriersInfoFragment(CouriersList.CourierItem courierItem) {
        Fragment fragment = CourierInfoFragment.newInstance(courierItem);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.orders_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Picks the acceptance path by comparing the order's payment type string with the enum
     * constants' toString: "card" leads to a charge check, "bonus" to a balance check and "cash"
     * straight to the server accept; any other value only shows a toast.
     */
    @Override
    public void onAcceptCourierSuggestion(CouriersList.CourierItem suggestedCourier, int adapterPosition) {
        Logger.e(CouriersListFragment.class.getSimpleName()+" onAcceptCourierSuggestion ");
        if (suggestedCourier != null && !TextUtils.isEmpty(suggestedCourier.getId()) && !TextUtils.isEmpty(authUserData.getToken())) {
            if (order.getPaymentType().equals(OrderPaymentTypes.card.toString())) {
                checkOrderPayment(suggestedCourier, adapterPosition);
            } else if (order.getPaymentType().equals(OrderPaymentTypes.bonus.toString())) {
                checkBonusPayment(suggestedCourier, adapterPosition);
            } else if (order.getPaymentType().equals(OrderPaymentTypes.cash.toString())) {
                serverAcceptCourier(suggestedCourier, adapterPosition);
            } else {
                Toast.makeText(getContext(), "Не удалось получить тип оплаты", Toast.LENGTH_SHORT).show();
            }
        }else{
            Logger.e(CouriersListFragment.class.getSimpleName()+" onAcceptCourierSuggestion  empty courier info or null user token");
        }
    }

    /**
     * Asks the server whether the order has been charged. A "true" status accepts the courier;
     * otherwise the first error description, if any, is shown in a dialog that leads to the main
     * screen, and with no errors the payment screen opens. An unsuccessful response or a null
     * status does nothing at all.
     */
    private void checkOrderPayment(CouriersList.CourierItem suggestedCourier, int adapterPosition) {
        restClient.getOrdersService().checkChargeResult(authUserData.getToken(), mLanguageCode, order.getId()).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getStatus() != null) {
                    if (response.body().getStatus().equals(String.valueOf(true))) {
                        serverAcceptCourier(suggestedCourier, adapterPosition);
                    } else {
                        if (response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            createDialogToMainScreen(response.body().getErrors().get(0).getDescription());
                        } else {
                            // Not charged yet: let the user pay for the order
                            startPaymentActivity(order.getId(), suggestedCourier.getCourierId());
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<StatusResult> call, Throwable throwable) {
                serverError(throwable);
            }
        });
    }

    /**
     * Fetches the user's bonus balance through the Network API and accepts the courier only when
     * it covers the order's total price; an empty token sends nothing and shows nothing.
     */
    private void checkBonusPayment(CouriersList.CourierItem suggestedCourier, int adapterPosition) {
        if (!TextUtils.isEmpty(authUserData.getToken())) {
            Network.API.getUserBonus(authUserData.getToken()).enqueue(new Callback<BonusWallet>() {
                @Override
                public void onResponse(Call<BonusWallet> call, Response<BonusWallet> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        BonusWallet dataBonus = response.body();
                        if (order != null) {
                            double totalOrderPrice = getTotalOrderPrice();
                            // Example: a balance of 100 against a total of 120 shows the toast and
                            // accepts nothing; a balance of exactly 120 is not smaller, so the
                            // courier is accepted.
                            if (dataBonus.getBonus() < totalOrderPrice) {
                                Toast.makeText(getContext(), "У Вас недостаточно бонусов для оплаты!", Toast.LENGTH_LONG).show();
                            } else {
                                serverAcceptCourier(suggestedCourier, adapterPosition);
                            }
                        } else {
                            Toast.makeText(getContext(), "У Вас недостаточно бонусов для оплаты!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The context check guards the toast against a callback that arrives after
                        // the fragment is detached.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Ошибка во время загрузки бонусов!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                @Override
                public void onFailure(Call<BonusWallet> call, Throwable throwable) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Adds the delivery price's real and addition parts to the cost of every parcel; a null
     * product list counts as empty. Example: real 50, addition 10, parcel costs 30 and 20 give 50
     * + 10 + 50 = 110.
     */
    private double getTotalOrderPrice() {
        double deliveryPrice = order.getDeliveryPrice().getReal() + order.getDeliveryPrice().getAddition();
        double parcelPrice = 0;
        for (OrderNewModel.ParcelDescription pd : order.getProductList() != null ? order.getProductList() : new ArrayList<OrderNewModel.ParcelDescription>()) {
            parcelPrice += pd.getCost();
        }
        return deliveryPrice + parcelPrice;
    }
    /**
     * Shows the dialog through the host activity's fragment manager, under a tag made from both
     * class names.
     */
    private void createDialogToMainScreen(String description) {
        DialogDismissToMainScreen dialog = DialogDismissToMainScreen.newInstance(description);
        dialog.show(getActivity().getFragmentManager(), CouriersListFragment.class.getSimpleName()+DialogDismissToMainScreen.class.getSimpleName());
    }

    /**
     * Hands the order id and the suggested courier's courier id to PaymentOrderActivity under that
     * activity's own extra keys.
     */
    private void startPaymentActivity(String orderId, String courierId) {
        Intent intent = new Intent(getContext(), PaymentOrderActivity.class);
        intent.putExtra(PaymentOrderActivity.ORDER_ID_KEY, orderId);
        intent.putExtra(PaymentOrderActivity.COURIER_ID_KEY, courierId);
        startActivity(intent);
    }

    /**
     * Sends the chosen courier id for the order. On a "true" status the item is marked chosen and
     * the adapter updates the row at adapterPosition, so the list shows the choice without
     * reloading; any other response only logs, leaving the item unchanged.
     */
    private void serverAcceptCourier(CouriersList.CourierItem suggestedCourier, int adapterPosition) {
        createProgressDialog();

        restClient.getOrdersService().chooseCourierSuggestion(authUserData.getToken(), mLanguageCode,
                order.getId(), suggestedCourier.getCourierId()).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                if (response.isSuccessful() && response.body() !=null && response.body().getStatus()!= null
                        && response.body().getStatus().equals(String.valueOf(true))){
                    suggestedCourier.setIsChosen(String.valueOf(true));
                    adapter.updateData(suggestedCourier, adapterPosition);
                    if(progress!=null){progress.cancel();progress=null;}
                }else{
                    if(progress!=null){progress.cancel();progress=null;}
                    Logger.e(CouriersListFragment.class.getSimpleName()+" chooseCourierSuggestion  is unsuccessful resp "+response.raw());
                }
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable throwable) {
                if(progress!=null){progress.cancel();progress=null;}
                serverError(throwable);
            }
        });
    }

    /**
     * Refuses the courier using the order id stored on the suggestion item rather than the
     * fragment's order. On success the item's chosen flag is set to "false" and its row redrawn;
     * on an unsuccessful response the request body, the request header names and the raw response
     * are logged.
     */
    @Override
    public void onDenyCourierSuggestion(CouriersList.CourierItem suggestedCourier, int adapterPosition) {
        if (suggestedCourier != null && !TextUtils.isEmpty(suggestedCourier.getOrderId()) && !TextUtils.isEmpty(authUserData.getToken())) {
            createProgressDialog();
            restClient.getOrdersService().refuseFromCourier(authUserData.getToken(),mLanguageCode, suggestedCourier.getOrderId()).enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    if (response.isSuccessful() && response.body() !=null && response.body().getStatus()!= null
                            && response.body().getStatus().equals(String.valueOf(true))){
                        suggestedCourier.setIsChosen(String.valueOf(false));
                        adapter.updateData(suggestedCourier, adapterPosition);
                        if(progress!=null){progress.cancel();progress=null;}
                    }else{
                        if(progress!=null){progress.cancel();progress=null;}
                        // The request body is turned into text by bodyToString, which gives an
                        // empty string when the request has no body.
                        Logger.e(CouriersListFragment.class.getSimpleName()+" refuseFromCourier  is unsuccessful resp body "+ bodyToString(call.request().body()));
                        // Header values may carry the user token, so only names are logged
                        for (Map.Entry<String,List<String>> header:call.request().headers().toMultimap().entrySet()){
                            Logger.e(CouriersListFragment.class.getSimpleName()+" refuseFromCourier  is unsuccessful resp Header: "+header.getKey()+"/***");

                        }
                        Logger.e(CouriersListFragment.class.getSimpleName()+" refuseFromCourier  is unsuccessful resp "+response.raw());
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable throwable) {
                    // The dialog is cleared before serverError, so it closes even when serverError
                    // returns early because the fragment is detached.
                    if(progress!=null){progress.cancel();progress=null;}
                    serverError(throwable);
                }
            });
        }else{
            Logger.e(CouriersListFragment.class.getSimpleName()+" onDenyCourierSuggestion  empty courier info or null user token");
        }
    }
    /**
     * Writes the request body into an okio Buffer and reads it back as UTF-8 text; a null body
     * yields an empty string and an IOException yields a fixed message instead of propagating.
     */
    private String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            if(request != null) {
                request.writeTo(buffer);
                return buffer.readUtf8();
            }
            return "";
        } catch (final IOException e) {
            return "did not work";
        }
    }
}
