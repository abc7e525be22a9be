/*
 * A fragment for the order form's people step. It shows editors for the sender and the recipient,
 * the order's from and to addresses, a courier search time stepper, and the order creation
 * controls. It reads the order from an app-wide OrderCreationObservable, re-reads it before each
 * edit and writes it back through refreshOrder. On create, OrderAssembler checks the order and
 * builds its payload. Errors open a dialog; otherwise any local photos upload first and the order
 * JSON is posted once they succeed. It also observes the auth status, so the signed-in person and
 * the addresses stay current until onDestroyView unregisters it.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.AuthorizationActivity;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.fragments.dialog.OrderCreationErrorsFragment;
import ua.com.telbetia.boosik.fragments.dialog.OrderCreationSuccessfulDialog;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.OrderPerson;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderCreationResponse;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.PhotoResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.elements.OrderPersonView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.assemblers.OrderAssembler;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.enums.OrderCreationErrors;
import ua.com.telbetia.boosik.utils.enums.UserRole;
import ua.com.telbetia.boosik.utils.routing.observe.AuthStatusObservable;
import ua.com.telbetia.boosik.utils.routing.observe.OrderCreationObservable;

/**
 * Implements Observer so that one update method serves both observables the fragment registers
 * with in onCreateView.
 */
public class OrderPersonsFragment extends Fragment implements Observer {

    private ViewPager viewPager;
    private OrderPersonView fromPersonView;
    private OrderPersonView toPersonView;
    private TextView orderCreateText;
    private Button orderCreateButton;
    private OrderModel orderModel;
    private OrderCreationObservable orderCreationObservable;
    private AuthStatusObservable authStatusObservable;
    /**
     * Payload built by OrderAssembler on the latest create click; it is serialized to JSON only
     * after the photo uploads finish, so it must stay set until then.
     */
    OrderPojo pojo;
    private TextView fromAdrTextView;
    private TextView toAdrTextView;
    private boolean isAuth;
    private User authUserData;
    private BoosikSP boosikSP;
    /**
     * Russian is only the default; onCreateView replaces it with the language from LocaleHelper,
     * and that code is sent as language_code when creating the order.
     */
    private String mLanguageCode = Languages.ru.name();
    private ProgressBar uploadProgressBar;
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Count of photos whose upload reported status "true" in the current batch; uploadPhotos
     * resets it to zero before each batch.
     */
    private int uploadedPhotoCount;
    /**
     * Courier search time in minutes, moved by the stepper in steps of 30 between 30 and 150.
     */
    private int timeSearchMin;
    private TextView timeText;

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs an attached fragment, since getContext supplies the application context for the
        // shared preferences and the app object.
        boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        OrderPerson authPerson = new OrderPerson();
        // The cast requires the application class to be BoosikApp, which holds the shared order
        // and auth observables.
        BoosikApp boosikApp = (BoosikApp) getContext().getApplicationContext();
        orderCreationObservable = boosikApp.getOrderCreationObservable();
        // Registration happens before the address views are found further down, so update can run
        // while those views are still null.
        orderCreationObservable.addObserver(this);
        orderModel = orderCreationObservable.getOrder();
        mLanguageCode = LocaleHelper.getLanguage(getContext());

        // Copies phone and names from the stored user into authPerson. If no user is stored, the
        // NullPointerException is caught and authPerson stays blank, so both person views get an
        // empty auth person.
        try {
            authUserData = boosikSP.getUserData();
            authPerson.setPhone(authUserData.getPhone());
            authPerson.setFirstName(authUserData.getFirstName());
            authPerson.setLastName(authUserData.getLastName());

            Logger.e("From SHP " + authPerson.getStringVal());

        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }


        View view = inflater.inflate(R.layout.fragment_order_persons, container, false);
        fromPersonView = view.findViewById(R.id.from_person);
        toPersonView = view.findViewById(R.id.to_person);
        fromPersonView.setAuthPerson(authPerson);
        toPersonView.setAuthPerson(authPerson);
        fromPersonView.setPersonListener(new OrderPersonView.PersonListener() {
            @Override
            public void onPersonChanged(OrderPerson orderPerson) {
                // Re-reads the shared order before writing, because the observable may hold a
                // newer OrderModel, for example the fresh one set after a successful creation.
                orderModel = orderCreationObservable.getOrder();
                orderModel.setFromPerson(orderPerson);
                refreshOrder();
            }

            @Override
            public void isMe(boolean value) {
                orderModel = orderCreationObservable.getOrder();
                orderModel.setFromMe(value);
                refreshOrder();
                // While the sender is marked as me, the recipient's switch is locked, so both
                // sides cannot be me at once; clearing it unlocks the other switch.
                if (value) {
                    toPersonView.blockSwitch();
                } else {
                    toPersonView.enableSwitch();
                }
            }
        });
        // Restores any sender and "is me" flag already saved in the shared order, so leaving and
        // returning to the page keeps the entries.
        orderModel = orderCreationObservable.getOrder();
        if (orderModel.getFromPerson() != null) {
            fromPersonView.setInitPerson(orderModel.getFromPerson());
        }
        fromPersonView.setIsMe(orderModel.isFromMe());
        toPersonView.setPersonListener(new OrderPersonView.PersonListener() {
            @Override
            public void onPersonChanged(OrderPerson orderPerson) {
                orderModel = orderCreationObservable.getOrder();
                orderModel.setToPerson(orderPerson);
                refreshOrder();
            }

            @Override
            public void isMe(boolean value) {
                orderModel = orderCreationObservable.getOrder();
                orderModel.setToMe(value);
                refreshOrder();
                // Mirror of the sender rule: marking the recipient as me locks the sender's
                // switch.
                if (value) {
                    fromPersonView.blockSwitch();
                } else {
                    fromPersonView.enableSwitch();
                }

            }
        });
        if (orderModel.getToPerson() != null) {
            orderModel = orderCreationObservable.getOrder();
            toPersonView.setInitPerson(orderModel.getToPerson());
        }
        toPersonView.setIsMe(orderModel.isToMe());


        fromAdrTextView = ((TextView) view.findViewById(R.id.from_adr_text_view));
        toAdrTextView = ((TextView) view.findViewById(R.id.to_adr_text_view));
        updateAdr();


        authStatusObservable = boosikApp.getAuthStatusObservable();
        authStatusObservable.addObserver(this);
        // Counts as signed in only for the average and courier roles; any other role leaves isAuth
        // false.
        isAuth = authStatusObservable.getUserRole().equals(UserRole.average) || authStatusObservable.getUserRole().equals(UserRole.courier);
        uploadProgressBar = view.findViewById(R.id.upload_progress_bar);
        orderCreateText = ((TextView) view.findViewById(R.id.order_create_text));
        orderCreateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OrderAssembler checks orderModel and builds the payload. A null or empty error
                // set means the order is valid and the photo upload and creation chain can start.
                OrderAssembler assembler = new OrderAssembler();
                assembler.assemble(getContext().getApplicationContext(), orderModel);
                if (assembler.getErrorsSet() == null || assembler.getErrorsSet().size() <= 0) {
                    Gson gson = new Gson();
                    pojo = assembler.getOrderPojo();

                    uploadPhotos();


                } else {
                    // Otherwise the collected error values are shown in a dialog and nothing is
                    // sent.
                    setupErrorsDialog(getString(R.string.order_creation_error_label), assembler.getErrorsSet());
                }
            }
        });
        orderCreateButton = view.findViewById(R.id.order_create_button);
        orderCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the text link above: check, keep the payload, then upload and
                // create.
                OrderAssembler assembler = new OrderAssembler();
                assembler.assemble(getContext().getApplicationContext(), orderModel);
                if (assembler.getErrorsSet() == null || assembler.getErrorsSet().size() <= 0) {
                    Gson gson = new Gson();
                    pojo = assembler.getOrderPojo();
                    gson.toJson(pojo);

                    uploadPhotos();


                } else {
                    setupErrorsDialog(getString(R.string.order_creation_error_label), assembler.getErrorsSet());
                }
            }
        });
        // The stepper starts at its lowest value of 30 minutes; the updateTimeText call at the end
        // of this method writes that value into the order.
        timeSearchMin = 30;

        ImageButton timePlusBtn = view.findViewById(R.id.checkout_courier_search_time_plus_btn);
        ImageButton timeMinusBtn = view.findViewById(R.id.checkout_courier_search_time_minus_btn);
        timeText = view.findViewById(R.id.checkout_courier_search_time_text_view);
        timeMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracts only above the floor. For example, from 60 one tap gives 30, and the
                // next check grays the minus icon; a tap at 30 changes nothing and keeps it gray.
                if (timeSearchMin > 30) {
                    timeSearchMin = timeSearchMin - 30;
                } else {
                    timeMinusBtn.setImageDrawable(getContext().getDrawable(R.drawable.ic_minus_gray));
                }
                if (timeSearchMin == 30) {
                    timeMinusBtn.setImageDrawable(getContext().getDrawable(R.drawable.ic_minus_gray));
                }
                updateTimeText();
            }
        });

        timePlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps at 150: from 120 one tap gives 150, and further taps leave it there. Any
                // plus tap recolors the minus icon, since the value is then above 30 or already at
                // the cap.
                if (timeSearchMin < 150) {
                    timeSearchMin += 30;
                }

                timeMinusBtn.setImageDrawable(getContext().getDrawable(R.drawable.ic_minus_colored));
                updateTimeText();
            }
        });
        // Shows the initial label and stores the starting 30 minutes in the shared order.
        updateTimeText();


        return view;
    }

    /**
     * Saves the chosen time into the order before updating the label. The label is first set to
     * the 30-minute text and then overwritten for 60, 90, 120 or 150, the only values the stepper
     * can reach.
     */
    private void updateTimeText() {
        orderModel.setTimeSearchMin(timeSearchMin);
        refreshOrder();
        timeText.setText("30 минут");
        if (timeSearchMin == 60) {
            timeText.setText("1 час");
        }
        if (timeSearchMin == 90) {
            timeText.setText("1.5 часа");
        }
        if (timeSearchMin == 120) {
            timeText.setText("2 часа");
        }
        if (timeSearchMin == 150) {
            timeText.setText("2.5 часа");
        }
    }

    private void setupErrorsDialog(String errorTitle, Set<OrderCreationErrors> errors) {
        OrderCreationErrorsFragment dialog = OrderCreationErrorsFragment.newInstance(errorTitle, errors);
        // Requires the hosting context to be a FragmentActivity; the dialog goes through its
        // framework fragment manager with the tag "atr".
        dialog.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    // Uploads every local photo; the order itself is created once the last upload succeeds, or at
    // once without photos.
    private void uploadPhotos() {

        orderModel = orderCreationObservable.getOrder();
        // A stored user with a token is needed both for the upload header and for the csrftoken
        // parameter; without one the user is sent to authorize instead.
        if (authUserData != null && authUserData.getToken() != null) {
            if (orderModel.getPhotoLocalUrls() != null && orderModel.getPhotoLocalUrls().size() > 0) {

                uploadProgressBar.setVisibility(View.VISIBLE);

                // Uploads run in parallel and Retrofit delivers callbacks on the main thread, so
                // this counter sees one callback at a time. With 3 photos, the third successful
                // upload makes uploadedPhotoCount equal 3 and creates the order once.
                uploadedPhotoCount = 0;
                for (int i = 0; i < orderModel.getPhotoLocalUrls().size(); i++) {
                    File imgFile = new File(orderModel.getPhotoLocalUrls().get(i));
                    // Each file is sent as a multipart part named "picture" with its own file
                    // name.
                    RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), imgFile);
                    MultipartBody.Part body = MultipartBody.Part.createFormData("picture", imgFile.getName(), reqFile);
                    RequestBody name = RequestBody.create(MediaType.parse("text/plain"), "upload_test");
                    RequestBody descriptionString = RequestBody.create(MultipartBody.FORM, "test");


                    restClient.getOrdersService().

                            uploadIImage(descriptionString, body, "ru", boosikSP.getUserData().getToken(), "order").enqueue(new Callback<PhotoResult>() {

                        @Override
                        public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {
                            // An upload counts only when the HTTP call succeeds and the body's
                            // status is the string "true"; a missing body or status falls into the
                            // failure toast.
                            if (response.isSuccessful()) {
                                String status = null;
                                if (response.body() != null) {
                                    status = response.body().getStatus();
                                }
                                if (status != null && status.equals("true")) {
                                    Logger.e("Pictures status  " + (new Gson().toJson(response.body())));
                                    uploadedPhotoCount++;
                                    // With photos, createOrder runs once every photo reports
                                    // status "true".
                                    if (uploadedPhotoCount == orderModel.getPhotoLocalUrls().size()) {
                                        // The create request carries the stored token as csrftoken
                                        // and the locale language code, with the payload
                                        // serialized from the assembled pojo.
                                        Map<String, String> params = new HashMap<>();
                                        params.put("csrftoken", authUserData.getToken());
                                        params.put("language_code", mLanguageCode);
                                        String json = (new Gson().toJson(pojo));
                                        createOrder(params, json);

                                    }

                                } else {
                                    photoUploadFailed();
                                }
                            } else {
                                Logger.e("response is not Successful");
                                photoUploadFailed();
                            }

                        }

                        @Override
                        public void onFailure(Call<PhotoResult> call, Throwable t) {
                            serverError(t);
                            uploadedPhotoCount--;
                            uploadProgressBar.setVisibility(View.GONE);
                        }
                    });

                }
            } else {
                // With no local photos, the order is created at once with the same parameters.
                Map<String, String> params = new HashMap<>();
                params.put("csrftoken", authUserData.getToken());
                params.put("language_code", mLanguageCode);
                createOrder(params, new Gson().toJson(pojo));
            }


        } else {
            // The extra ORDER_CREATION_ACT_KEY is passed to AuthorizationActivity so it can tell
            // it was opened from order creation.
            Intent intent = new Intent(getActivity(), AuthorizationActivity.class);
            intent.putExtra("ORDER_CREATION_ACT_KEY", "ORDER_CREATION_ACT_KEY");
            startActivity(intent);
        }

    }

    private void serverError(Throwable t) {
        // Network callbacks can arrive after the fragment is detached, and getString would then
        // fail, so the toast and the Crashlytics record need an attached fragment.
        if (isAdded() && getContext() != null) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT);
            toast.show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * The progress bar is hidden even when detached; only the toast depends on a context.
     */
    private void photoUploadFailed() {
        uploadProgressBar.setVisibility(View.GONE);
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.order_creation_error_label), Toast.LENGTH_SHORT).show();
        }
    }

    private void createOrder(Map<String, String> params, String order) {

        // Keeps a reference to the fragment as an Observer, because inside the callback this
        // refers to the anonymous Callback.
        final Observer observer = this;
        restClient.getOrdersService().

                createStrOrder(params, order).enqueue(new Callback<OrderCreationResponse>() {
            @Override
            public void onResponse(Call<OrderCreationResponse> call, Response<OrderCreationResponse> response) {
                Logger.e(order);
                // Success requires an HTTP success, a body and a status equal to
                // String.valueOf(true), which is "true".
                if (response.isSuccessful() && response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                    Logger.e("Congrats! Your order have been created!");
                    // Replaces the shared order with a new empty OrderModel, so the next order
                    // starts blank, and stops this fragment observing it before the success dialog
                    // shows the returned id.
                    orderCreationObservable.setOrder(new OrderModel());
                    orderModel = orderCreationObservable.getOrder();
                    orderCreationObservable.deleteObserver(observer);
                    OrderCreationSuccessfulDialog dialog = OrderCreationSuccessfulDialog.newInstance(response.body().getId());
                    dialog.show(getActivity().getFragmentManager(), "atr2");


                } else {
                    Logger.e("Unsuccessful order creation ");

                }
                // The spinner is hidden whether or not creation succeeded.
                uploadProgressBar.setVisibility(View.GONE);


            }

            @Override
            public void onFailure(Call<OrderCreationResponse> call, Throwable t) {
                serverError(t);
                t.printStackTrace();
                uploadProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void startMainActivity() {
        Intent mainAct = new Intent(getActivity(), MainActivity.class);
        startActivity(mainAct);
    }

    private void createOrder(Map<String, String> params, OrderPojo pojo) {

        restClient.getOrdersService().

                createOrder(params, pojo).enqueue(new Callback<OrderCreationResponse>() {
            @Override
            public void onResponse(Call<OrderCreationResponse> call, Response<OrderCreationResponse> response) {
                Logger.e(new Gson().toJson(pojo));

                if (response.body().getStatus().equals("true")) {
                    Logger.e("Congrats! Your order have been created!");
                } else {
                    Logger.e("Unsuccessful order creation " + (new Gson().toJson(response.body())));

                }
                uploadProgressBar.setVisibility(View.GONE);


            }

            @Override
            public void onFailure(Call<OrderCreationResponse> call, Throwable t) {
                serverError(t);
            }
        });
    }

    private String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null) {
                request.writeTo(buffer);
                return buffer.readUtf8();
            } else {
                return "";
            }
        } catch (final IOException e) {
            return "did not work";
        }
    }


    /**
     * Pushes the local order back into the shared observable, skipping the write when no order has
     * been loaded.
     */
    private void refreshOrder() {
        if (orderModel != null) {
            orderCreationObservable.setOrder(orderModel);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Tells the sources apart by exact class, not instanceof, so only the two registered
        // observables are handled.
        if (o.getClass().equals(AuthStatusObservable.class)) {
            isAuth = authStatusObservable.getUserRole().equals(UserRole.average) || authStatusObservable.getUserRole().equals(UserRole.courier);
            Logger.e("isAuth OrderPers");

            // On sign-in, reloads the stored user and gives both person views the new auth person;
            // a missing user is caught as in onCreateView.
            if (isAuth) {
                OrderPerson authPerson = new OrderPerson();
                try {
                    authUserData = boosikSP.getUserData();
                    authPerson.setPhone(authUserData.getPhone());

                    authPerson.setFirstName(authUserData.getFirstName());
                    authPerson.setLastName(authUserData.getLastName());
                    fromPersonView.setAuthPerson(authPerson);
                    toPersonView.setAuthPerson(authPerson);

                } catch (NullPointerException e) {
                    Logger.e("null user");
                    e.printStackTrace();
                }
            }
        } else if (o.getClass().equals(OrderCreationObservable.class)) {
            // Picks up the order the observable now holds and redraws the address labels from it.
            orderModel = orderCreationObservable.getOrder();
            updateAdr();
        }
    }

    private void updateAdr() {
        if (orderModel != null) {
            GeoInfo fromGeo = orderModel.getFrom();
            // Builds the text as route, street number, city, so route R, number N and city C give
            // "R, N, C". With no point chosen, the from-point label string is used instead.
            String fromTextAdr = fromGeo != null ?
                    String.format("%1$s, %2$s, %3$s", fromGeo.getRouteName(), fromGeo.getStreetNumber(), fromGeo.getCity())
                    : getString(R.string.order_from_point_label);
            // The null checks cover updates that arrive before onCreateView has found the two
            // address views.
            if (fromAdrTextView != null) {
                fromAdrTextView.setText(fromTextAdr);
            }
            GeoInfo toGeo = orderModel.getTo();
            // Same format for the destination, falling back to the to-point label.
            String toTextAdr = toGeo != null ?
                    String.format("%1$s, %2$s, %3$s", toGeo.getRouteName(), toGeo.getStreetNumber(), toGeo.getCity())
                    : getString(R.string.order_to_point_label);
            if (toAdrTextView != null) {
                toAdrTextView.setText(toTextAdr);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops order and auth updates from reaching this fragment after its views are gone.
        orderCreationObservable.deleteObserver(this);
        authStatusObservable.deleteObserver(this);

    }
}
