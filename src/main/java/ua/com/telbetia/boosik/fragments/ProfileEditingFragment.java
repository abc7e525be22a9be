/*
 * Profile editing screen that loads the signed-in user's data from the server, fills the form with
 * it, and sends the user's changes back. initViews binds the views, creates two request models and
 * starts the user-info request. The request's callback fills the fields and the models:
 * userGeneralInfo for ordinary users and courierEditing for couriers. After that, the text
 * watchers and the image-picker results keep both models current. Saving branches on role: an
 * ordinary user uploads an optional avatar and then the general info, re-reads the profile and
 * opens MainActivity. A courier runs a chain of asynchronous uploads (avatar, courier data,
 * document photos, transport photos) that ends in a moderation dialog, held together by one shared
 * progress dialog and four success counters.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.drawee.generic.RoundingParams;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.fragments.dialog.DialogDismissToMainScreen;
import ua.com.telbetia.boosik.fragments.dialog.OrderCreationErrorsFragment;
import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CourierEditing;
import ua.com.telbetia.boosik.models.pojo.PhotoResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.imagepicker.view.ImagePickerInvisible;
import ua.com.telbetia.boosik.ui.imagepicker.view.SingleImageView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.assemblers.UserChecker;
import ua.com.telbetia.boosik.utils.enums.MultipartTypes;
import ua.com.telbetia.boosik.utils.enums.ServerResponseErrors;
import ua.com.telbetia.boosik.utils.enums.UserRole;
import ua.com.telbetia.boosik.utils.enums.WayToTravel;

/**
 * Acts as its own View.OnClickListener, so one onClick switch handles the avatar, both document
 * images, the camera and gallery buttons, the five transport buttons and the save button.
 */
public class ProfileEditingFragment extends Fragment implements View.OnClickListener {

    /**
     * onClick sets this tag on the avatar view before it starts a pick. onActivityResult then
     * hands every picker view the same result together with that view's own tag.
     */
    public static final String AVATAR_TAG = ProfileEditingFragment.class.getSimpleName() + "AVATAR_TAG";

    /**
     * DOC_0_TAG and DOC_1_TAG go with the two courier document images, and IMAGE_GRID_TAG with the
     * transport photo grid, in the same set-in-onClick, passed-back-in-onActivityResult pattern as
     * AVATAR_TAG.
     */
    public static final String DOC_0_TAG = ProfileEditingFragment.class.getSimpleName() + "DOC_0_TAG";
    public static final String DOC_1_TAG = ProfileEditingFragment.class.getSimpleName() + "DOC_1_TAG";
    public static final String IMAGE_GRID_TAG = ProfileEditingFragment.class.getSimpleName() + "TRANSPORT_IMAGE_GRID_TAG";

    private BoosikSP mBoosikSP;
    private User mUser;
    /**
     * One shared client whose auth and courier-creation services build every request sent from
     * this screen.
     */
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Language code sent with every request; initViews replaces this default with the value from
     * LocaleHelper before any request starts.
     */
    private String mLanguageCode = "en";
    /**
     * Currently chosen transport. It starts as scooter until the server's transport type or a
     * transport button replaces it, and it decides which button is highlighted and whether the car
     * fields are enabled.
     */
    private WayToTravel wayToTravel = WayToTravel.scooter;

    /**
     * One progress dialog shared by the whole save flow. Each stage cancels it on a failed or
     * rejected response, and createProgressDialog reuses it instead of stacking a second one while
     * it is showing.
     */
    private ProgressDialog progress;

    /**
     * Success counters for the courier upload chain. Each stage adds one per successful response
     * and moves on only when its counter equals the size of its URL map. manageRequests resets all
     * four to zero before every courier save, so a second save starts counting from scratch.
     */
    private int localTransportPhotos = 0;
    private int netTransportPhotos = 0;

    private int localDocumentsPhotos = 0;
    private int netDocumentsPhotos = 0;

    /**
     * Request model for a courier save, filled from the server response, the text watchers, the
     * transport buttons and the picker results.
     */
    private CourierEditing courierEditing;
    /**
     * These two lists hold only the four car fields and their layouts, in matching order.
     * refreshEditTexts and cleanEditTexts can then enable, disable or clear the transport section
     * without touching the name and email fields.
     */
    private List<EditText> editTextList;
    private List<TextInputLayout> inputLayoutList;
    private View courierTransportLayout;
    /**
     * localUrls holds transport photos picked on the device; transportNetUrls holds full addresses
     * of transport photos already on the server. clearImageGrid sets both to null.
     */
    private List<String> localUrls;
    private List<String> transportNetUrls;
    /**
     * Request model for a non-courier save, kept in step with courierEditing by the same watchers.
     */
    private CourierCreation.GeneralInfo userGeneralInfo;

    private ImagePickerInvisible mSelectedGrid;
    /**
     * Maps each transport type to its button so refreshImageMap can highlight exactly the chosen
     * one.
     */
    private Map<WayToTravel, FloatingActionButton> imageMap;
    private FloatingActionButton cameraImageView;
    private FloatingActionButton galleryImageView;
    /**
     * Set to true by cleanEditTexts, so the watchers fired by its own clearing do not flag the
     * now-empty car fields as errors. updateTransportUi(true) sets it back to false once a
     * transport with car fields is chosen again.
     */
    private boolean clean;

    private LinearLayout editingCourierLayout;

    /**
     * Kept so onPause and onStop can dismiss it when the screen goes away.
     */
    private DialogDismissToMainScreen moderationDialog;

    private SingleImageView avaSingleImageView;
    private SingleImageView courierDoc0;
    private SingleImageView courierDoc1;

    // USER INFO
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;

    private TextInputLayout firstNameInputLayout;
    private TextInputLayout lastNameInputLayout;
    private TextInputLayout emailInputLayout;

    //CAR INFO
    private EditText carBrandEditText;
    private EditText modelEditText;
    private EditText bodyTypeEditText;
    private EditText licensePlateEditText;

    private TextInputLayout carBrandInputLayout;
    private TextInputLayout modelInputLayout;
    private TextInputLayout bodyTypeInputLayout;
    private TextInputLayout licensePlateInputLayout;

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read, since all data
     * comes from the cached user and the server.
     */
    public static Fragment newInstance() {
        Bundle args = new Bundle();
        Fragment fragment = new ProfileEditingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, as Fragment.onCreateView requires, and
        // binds everything before returning the root.
        View root = inflater.inflate(R.layout.fragment_profile_editing, container, false);
        initViews(root);
        return root;
    }

    /**
     * Binds every view and listener, creates the empty request models and URL lists, and loads the
     * cached user. The user-info request is started last so that its callback finds all views,
     * lists and models ready. Both courier sections start hidden until the response reveals the
     * role and transport.
     */
    private void initViews(View root) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        // The toolbar's back arrow uses navigateBack, which pops this screen or falls back to the
        // activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        mLanguageCode = LocaleHelper.getLanguage(getContext());

        localUrls = new ArrayList<>();
        transportNetUrls = new ArrayList<>();

        // courierEditing gets an empty Transport right away, so the watchers and transport buttons
        // can call getTransport() before the server data arrives.
        userGeneralInfo = new CourierCreation.GeneralInfo();
        courierEditing = new CourierEditing();
        courierEditing.setTransport(new CourierCreation.Transport());

        avaSingleImageView = root.findViewById(R.id.avatar);
        avaSingleImageView.setOnClickListener(this);

        courierDoc0 = root.findViewById(R.id.courier_doc_0);
        courierDoc0.setOnClickListener(this);

        // Both document images share this rounding setup. The following setCornersRadius(12.0f)
        // replaces the 5 passed to fromCornersRadius, so the radius in effect is 12.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
        roundingParams.setCornersRadius(12.0f);
        courierDoc0.getHierarchy().setRoundingParams(roundingParams);

        courierDoc1 = root.findViewById(R.id.courier_doc_1);
        courierDoc1.setOnClickListener(this);
        courierDoc1.getHierarchy().setRoundingParams(roundingParams);

        // mBoosikSP must exist before getUserData, which reads the cached user from it.
        mBoosikSP = BoosikSP.getInstance(getContext().getApplicationContext());

        getUserData();

        firstNameInputLayout = root.findViewById(R.id.general_first_name_input_layout);
        lastNameInputLayout = root.findViewById(R.id.general_last_name_input_layout);
        emailInputLayout = root.findViewById(R.id.general_email_input_layout);

        // The phone number is shown read-only. It appears only when the cached user has one and is
        // formatted for the country of the device's default locale.
        EditText phoneEditText = root.findViewById(R.id.general_tel_edit_text);
        phoneEditText.setEnabled(false);
        phoneEditText.setFocusable(false);
        if (mUser != null && !TextUtils.isEmpty(mUser.getPhone())) {
            phoneEditText.setText(PhoneNumberUtils.formatNumber(mUser.getPhone(), Locale.getDefault().getCountry()));
        }

        firstNameEditText = root.findViewById(R.id.general_first_name_edit_text);
        // Name and email watchers write every change into both request models and show empty or
        // invalid-input errors.
        firstNameEditText.addTextChangedListener(new GenericTextWatcher(firstNameEditText));

        lastNameEditText = root.findViewById(R.id.general_last_name_edit_text);
        lastNameEditText.addTextChangedListener(new GenericTextWatcher(lastNameEditText));

        emailEditText = root.findViewById(R.id.general_email_edit_text);
        emailEditText.addTextChangedListener(new GenericTextWatcher(emailEditText));

        // The transport section is shown or hidden as a whole by updateTransportUi.
        courierTransportLayout = root.findViewById(R.id.prof_editing_courier_transport_layout);

        imageMap = new HashMap<>();

        // Each transport button shares the fragment's click handler and is registered in imageMap
        // under its type for highlighting.
        FloatingActionButton scooter = root.findViewById(R.id.courier_transport_scooter);
        scooter.setOnClickListener(this);
        imageMap.put(WayToTravel.scooter, scooter);

        FloatingActionButton car = root.findViewById(R.id.courier_transport_car);
        car.setOnClickListener(this);
        imageMap.put(WayToTravel.car, car);

        FloatingActionButton van = root.findViewById(R.id.courier_transport_van);
        van.setOnClickListener(this);
        imageMap.put(WayToTravel.van, van);

        FloatingActionButton bus = root.findViewById(R.id.courier_transport_bus);
        bus.setOnClickListener(this);
        imageMap.put(WayToTravel.bus, bus);

        FloatingActionButton onFoot = root.findViewById(R.id.courier_transport_on_foot);
        onFoot.setOnClickListener(this);
        imageMap.put(WayToTravel.on_foot, onFoot);

        // The camera and gallery buttons feed the transport photo grid; enablePhotosButtons turns
        // their clickability on and off with the transport choice.
        cameraImageView = root.findViewById(R.id.camera_fab);
        cameraImageView.setOnClickListener(this);

        galleryImageView = root.findViewById(R.id.gallery_fab);
        galleryImageView.setOnClickListener(this);

        mSelectedGrid = root.findViewById(R.id.image_picker_view);
        // The grid gets the hosting activity and accepts at most five transport photos.
        mSelectedGrid.setActivity(getActivity());
        mSelectedGrid.setMaxImageNum(5);

        editTextList = new ArrayList<>();
        inputLayoutList = new ArrayList<>();

        // Each car field's layout and edit text are added to inputLayoutList and editTextList at
        // the same step, keeping the two lists index-aligned.
        carBrandInputLayout = root.findViewById(R.id.courier_car_brand_input_layout);
        inputLayoutList.add(carBrandInputLayout);

        carBrandEditText = root.findViewById(R.id.courier_car_brand_edit_text);
        editTextList.add(carBrandEditText);
        carBrandEditText.addTextChangedListener(new GenericTextWatcher(carBrandEditText));

        modelInputLayout = root.findViewById(R.id.courier_model_input_layout);
        inputLayoutList.add(modelInputLayout);

        modelEditText = root.findViewById(R.id.courier_model_edit_text);
        editTextList.add(modelEditText);
        modelEditText.addTextChangedListener(new GenericTextWatcher(modelEditText));

        bodyTypeInputLayout = root.findViewById(R.id.courier_body_type_input_layout);
        inputLayoutList.add(bodyTypeInputLayout);

        bodyTypeEditText = root.findViewById(R.id.courier_body_type_edit_text);
        editTextList.add(bodyTypeEditText);
        bodyTypeEditText.addTextChangedListener(new GenericTextWatcher(bodyTypeEditText));

        licensePlateInputLayout = root.findViewById(R.id.courier_license_plate_input_layout);
        inputLayoutList.add(licensePlateInputLayout);

        licensePlateEditText = root.findViewById(R.id.courier_license_plate_edit_text);
        editTextList.add(licensePlateEditText);
        licensePlateEditText.addTextChangedListener(new GenericTextWatcher(licensePlateEditText));


        Button editSaveBtn = root.findViewById(R.id.profile_edit_save_button);
        editSaveBtn.setOnClickListener(this);

        // Both courier areas stay hidden until getUserInfo finds the courier role and a transport.
        editingCourierLayout = root.findViewById(R.id.profile_editing_courier_layout);

        editingCourierLayout.setVisibility(View.GONE);

        courierTransportLayout.setVisibility(View.GONE);

        // Started only after every view and model above is bound, because its callback writes into
        // them.
        getUserInfo();
    }

    /**
     * Reads the cached user. If this throws a NullPointerException, the trace is printed and mUser
     * keeps its previous value, which is null the first time.
     */
    private void getUserData() {
        try {
            mUser = mBoosikSP.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * With true, this shows the transport section, turns empty-field errors back on and highlights
     * the current transport. With false, it hides the section, empties the car fields and removes
     * every photo from the grid. Either way, the current transport name is stored in
     * courierEditing, and the car fields and photo buttons are enabled or disabled to match.
     */
    private void updateTransportUi(boolean courierTransport) {
        if (courierTransport) {
            courierTransportLayout.setVisibility(View.VISIBLE);
            clean = false;
            refreshImageMap(wayToTravel);
        } else {
            courierTransportLayout.setVisibility(View.GONE);
            cleanEditTexts();
            clearImageGrid();
        }
        courierEditing.getTransport().setTransportType(wayToTravel.name());
        refreshEditTexts(courierTransport);
        enablePhotosButtons(courierTransport);

    }

    /**
     * Removes every transport photo from the grid and the model. Positions are built with local
     * photos first and server photos offset by the local count. For example, 2 local and 3 server
     * photos give positions 0, 1, 2, 3, 4.
     */
    private void clearImageGrid() {
        int localCount = 0;
        ArrayList<Integer> positions = new ArrayList<>();
        if (localUrls != null && localUrls.size() > 0) {
            localCount = localUrls.size();
            for (int i = 0; i < localUrls.size(); i++) {
                positions.add(i);
            }

            // After this the lists are null rather than empty, so later readers must check for
            // null, as onActivityResult does.
            localUrls = null;
            courierEditing.setLocalTransportUrls(null);
        }
        if (transportNetUrls != null && transportNetUrls.size() > 0) {
            for (int i = 0; i < transportNetUrls.size(); i++) {
                positions.add(i + localCount);
            }
            transportNetUrls = null;
            courierEditing.setNetTransportUrls(null);
            courierEditing.getTransport().setNetUrls(null);
        }
        mSelectedGrid.deletePhotos(positions);

    }

    /**
     * Pops this fragment when there is a back stack. Otherwise it asks the host activity to handle
     * back, and only when detached from any activity does it start MainActivity.
     */
    private void navigateBack() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Logger.i(getClass().getSimpleName() + " popping backstack");
            fm.popBackStack();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            Logger.i(getClass().getSimpleName() + " nothing in backstack");
            startActivity(new Intent(getContext(), MainActivity.class));
        }
    }

    /**
     * Returns early when detached, because the Toast needs a context. Otherwise it shows a
     * network-error message and reports the throwable to Crashlytics.
     */
    private void serverError(Throwable throwable) {
        if (!isAdded() || getContext() == null) {
            return;
        }
        Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        FirebaseCrashlytics.getInstance().recordException(throwable);

    }


    /**
     * Loads the full profile and fills the form. It runs only with a non-empty token. Each
     * non-empty server field is copied into mUser, into both request models where they carry it,
     * and into the matching view. The updated user is then saved.
     */
    private void getUserInfo() {
        if (mUser.getToken() != null && mUser.getToken().length() > 0) {
            restClient.getAuthService().userInfo(mLanguageCode, mUser.getToken()).enqueue(new Callback<UserInfo>() {
                @Override
                public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                    if (response.isSuccessful()) {
                        // The status field is a string; only the exact text "true" counts as
                        // success, and anything else just logs the returned errors.
                        if (response.body().getStatus().equals(String.valueOf(true))) {
                            if (!TextUtils.isEmpty(response.body().getUser().getFirstName())) {
                                mUser.setFirstName(response.body().getUser().getFirstName());
                                userGeneralInfo.setFirstName(mUser.getFirstName());
                                courierEditing.setFirstName(mUser.getFirstName());
                                // setText also fires the watcher, which writes the same value into
                                // both models again.
                                firstNameEditText.setText(mUser.getFirstName());
                            }

                            if (!TextUtils.isEmpty(response.body().getUser().getLastName())) {
                                mUser.setLastName(response.body().getUser().getLastName());
                                userGeneralInfo.setLastName(mUser.getLastName());
                                courierEditing.setLastName(mUser.getLastName());
                                lastNameEditText.setText(mUser.getLastName());
                            }

                            // The server returns only a name part for the avatar. The full image
                            // address is the image-service prefix followed by that part. An empty
                            // part clears both the stored link and the shown image.
                            String avaLink = response.body().getUser().getAvatar();
                            String uri = "";
                            if (!TextUtils.isEmpty(avaLink)) {
                                mUser.setLink(avaLink);
                                uri = "https://images.example/AppClient_1.0/getimg.php/?img=" + mUser.getLink();
                                avaSingleImageView.setImageURI(uri);

                                userGeneralInfo.setAvatarLinkPart(mUser.getLink());
                                courierEditing.setAvatarLink(mUser.getLink());
                            } else {
                                mUser.setLink("");
                                avaSingleImageView.setImageURI("");
                            }

                            String email = response.body().getUser().getEmail();
                            if (!TextUtils.isEmpty(email)) {
                                mUser.setEmail(email);
                                emailEditText.setText(mUser.getEmail());

                                courierEditing.setEmail(mUser.getEmail());
                                userGeneralInfo.setEmail(mUser.getEmail());
                            }
                            String id = response.body().getUser().getUserId();
                            if (!TextUtils.isEmpty(id)) {
                                mUser.setUserId(id);
                            }
                            // A payment card is kept only when it has a non-empty alias; otherwise
                            // the user's card is cleared.
                            if (response.body().getUser().getPaymentCardInfo() != null) {
                                if (!TextUtils.isEmpty(response.body().getUser().getPaymentCardInfo().getCardAlias())) {
                                    mUser.setPaymentCardInfo(response.body()
                                            .getUser().getPaymentCardInfo());
                                } else {
                                    mUser.setPaymentCardInfo(null);
                                }
                            } else {
                                mUser.setPaymentCardInfo(null);
                            }

                            // Role falls back to unauthorized when the field is empty or names no
                            // UserRole constant, in which case a log line is written.
                            UserRole userRole = UserRole.unauthorized;
                            if (!TextUtils.isEmpty(response.body().getUser().getRole())) {

                                try {
                                    userRole = UserRole.valueOf(response.body().getUser().getRole());
                                } catch (IllegalArgumentException e) {
                                    Logger.e(AuthFragment.class.getSimpleName() + "  unknown user role");
                                }
                            }
                            // Only couriers see the courier editing area; every other role,
                            // including the fallback, keeps it hidden.
                            switch (userRole) {
                                case courier:
                                    editingCourierLayout.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    editingCourierLayout.setVisibility(View.GONE);
                                    break;
                            }

                            mUser.setUserRole(userRole);

                            // A fresh Transport built from the server copy replaces the empty one
                            // from initViews. Server photo parts become full addresses, stored
                            // both as a list and as a position-keyed map. For example, two parts
                            // give a map with keys 0 and 1, each mapped to the prefix plus its
                            // part.
                            if (response.body().getUser().getTransport() != null) {
                                mUser.setTransport(response.body().getUser().getTransport());

                                CourierCreation.Transport transport = new CourierCreation.Transport();
                                UserInfo.Transport netTransport = response.body().getUser().getTransport();
                                transport.setTransportType(netTransport.getTransportType());
                                transport.setLicensePlate(netTransport.getLicensePlate());
                                transport.setModel(netTransport.getModel());
                                transport.setCarBody(netTransport.getCarBody());
                                transport.setCarBrand(netTransport.getCarBrand());

                                List<String> netUrls = new ArrayList<>();
                                Map<Integer, String> netMap = new HashMap<>();
                                if (netTransport.getPhotosUrlParts() != null && netTransport.getPhotosUrlParts().size() > 0) {
                                    for (int i = 0; i < netTransport.getPhotosUrlParts().size(); i++) {
                                        netUrls.add("https://images.example/AppClient_1.0/getimg.php/?img=" + netTransport.getPhotosUrlParts().get(i));
                                        netMap.put(i, "https://images.example/AppClient_1.0/getimg.php/?img=" + netTransport.getPhotosUrlParts().get(i));
                                    }
                                }
                                transportNetUrls = netUrls;
                                transport.setNetUrls(netUrls);
                                courierEditing.setTransport(transport);
                                courierEditing.setNetTransportUrls(netMap);

                                // Fills the transport buttons, car fields and photo grid from the
                                // same server transport.
                                manageTransport(response.body().getUser().getTransport());
                            }

                            // Documents are used only when at least two are returned. The first
                            // two fill the two document images and the server document map under
                            // keys 0 and 1; any further entries are not shown.
                            if (response.body().getUser().getDocumentUrl() != null && response.body().getUser().getDocumentUrl().size() > 1) {
                                Map<Integer, String> pictureMap = new HashMap<>();
                                mUser.setDocumentsUrl(response.body().getUser().getDocumentUrl());
                                uri = "https://images.example/AppClient_1.0/getimg.php/?img=" + mUser.getDocumentsUrl().get(0);
                                courierDoc0.setImageURI(uri);
                                pictureMap.put(0, uri);

                                uri = "https://images.example/AppClient_1.0/getimg.php/?img=" + mUser.getDocumentsUrl().get(1);
                                courierDoc1.setImageURI(uri);
                                pictureMap.put(1, uri);
                                courierEditing.setNetDocumentsUrls(pictureMap);
                            }

                            // Persists mUser with everything copied above.
                            saveUserData();

                        } else {
                            List<ua.com.telbetia.boosik.models.pojo.Error> errors = response.body().getErrors();
                            for (ua.com.telbetia.boosik.models.pojo.Error error : errors) {
                                Logger.e(error.getErrorType() + " " + error.getDescription());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserInfo> call, Throwable t) {
                    serverError(t);
                }
            });
        }
    }

    /**
     * Re-reads the profile after an ordinary user's save and updates only mUser, not the views or
     * models. It then saves the user, closes the progress dialog and opens MainActivity when still
     * attached. Unlike getUserInfo, an empty avatar here leaves the stored link unchanged.
     */
    private void refreshUserInfo() {
        if (mUser.getToken() != null && mUser.getToken().length() > 0) {
            restClient.getAuthService().userInfo(mLanguageCode, mUser.getToken()).enqueue(new Callback<UserInfo>() {
                @Override
                public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                    if (response.isSuccessful()) {
                        if (response.body().getStatus().equals(String.valueOf(true))) {
                            if (!TextUtils.isEmpty(response.body().getUser().getFirstName())) {
                                mUser.setFirstName(response.body().getUser().getFirstName());
                            }
                            if (!TextUtils.isEmpty(response.body().getUser().getLastName())) {
                                mUser.setLastName(response.body().getUser().getLastName());
                            }
                            String avaLink = response.body().getUser().getAvatar();
                            if (!TextUtils.isEmpty(avaLink)) {
                                mUser.setLink(avaLink);
                            }

                            String email = response.body().getUser().getEmail();
                            if (!TextUtils.isEmpty(email)) {
                                mUser.setEmail(email);
                            }
                            String id = response.body().getUser().getUserId();
                            if (!TextUtils.isEmpty(id)) {
                                mUser.setUserId(id);
                            }
                            if (response.body().getUser().getPaymentCardInfo() != null) {
                                if (!TextUtils.isEmpty(response.body().getUser().getPaymentCardInfo().getCardAlias())) {
                                    mUser.setPaymentCardInfo(response.body()
                                            .getUser().getPaymentCardInfo());
                                } else {
                                    mUser.setPaymentCardInfo(null);
                                }
                            } else {
                                mUser.setPaymentCardInfo(null);
                            }
                            // ROLE
                            UserRole userRole = UserRole.unauthorized;
                            if (!TextUtils.isEmpty(response.body().getUser().getRole())) {
                                try {
                                    userRole = UserRole.valueOf(response.body().getUser().getRole());
                                } catch (IllegalArgumentException e) {
                                    Logger.e(AuthFragment.class.getSimpleName() + "  unknown user role");
                                }

                            }
                            mUser.setUserRole(userRole);
                            saveUserData();

                            if (progress != null) {
                                progress.cancel();
                            }
                            // The activity is started only when attached, because the response may
                            // arrive after the fragment has left.
                            if (isAttached()) {
                                Intent mainActivityIntent = new Intent(getContext(), MainActivity.class);
                                startActivity(mainActivityIntent);
                            }

                        } else {
                            List<ua.com.telbetia.boosik.models.pojo.Error> errors = response.body().getErrors();
                            for (ua.com.telbetia.boosik.models.pojo.Error error : errors) {
                                Logger.e(error.getErrorType() + " " + error.getDescription());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserInfo> call, Throwable t) {
                    serverError(t);
                }
            });
        }
    }


    /**
     * Mirrors the server transport into the UI. Nothing happens when the fragment has no activity.
     * An unknown transport type is logged and leaves wayToTravel as it was.
     */
    private void manageTransport(UserInfo.Transport transport) {

        if (getActivity() != null) {

            if (!TextUtils.isEmpty(transport.getTransportType())) {

                try {
                    wayToTravel = WayToTravel.valueOf(transport.getTransportType());
                    refreshImageMap(wayToTravel);
                } catch (IllegalArgumentException e) {
                    Logger.e(AuthFragment.class.getSimpleName() + "  unknown transport type");
                }
            }
            // Only non-empty values are written, so a missing field keeps whatever the edit text
            // held. Each write also updates courierEditing through the watcher.
            if (!TextUtils.isEmpty(transport.getCarBrand())) {
                carBrandEditText.setText(transport.getCarBrand());
            }

            if (!TextUtils.isEmpty(transport.getModel())) {
                modelEditText.setText(transport.getModel());
            }
            if (!TextUtils.isEmpty(transport.getCarBody())) {
                bodyTypeEditText.setText(transport.getCarBody());
            }
            if (!TextUtils.isEmpty(transport.getLicensePlate())) {
                licensePlateEditText.setText(transport.getLicensePlate());
            }

            // The grid always receives a list, empty when the server has no photos, and
            // transportNetUrls is replaced only when there are some.
            List<String> imageUris = new ArrayList<>();
            if (transport.getPhotosUrlParts() != null && transport.getPhotosUrlParts().size() > 0) {
                Logger.e(ProfileEditingFragment.class.getSimpleName() + " transport photos size " + transport.getPhotosUrlParts().size());
                for (int i = 0; i < transport.getPhotosUrlParts().size(); i++) {
                    imageUris.add("https://images.example/AppClient_1.0/getimg.php/?img=" + transport.getPhotosUrlParts().get(i));
                }

                transportNetUrls = imageUris;

            }
            mSelectedGrid.updateNetPhotos(imageUris);
            // For on_foot this passes false, which empties the car fields and the grid that were
            // just filled above; any other type keeps them.
            updateTransportUi(wayToTravel.equals(WayToTravel.on_foot) ? false : true);

        }

    }

    /**
     * Highlights the chosen transport with an accent background and white icon, and gives every
     * other button a white background with the regular icon colour. Buttons are skipped while
     * detached, because the colours need a context.
     */
    private void refreshImageMap(WayToTravel currentTravel) {
        for (Map.Entry<WayToTravel, FloatingActionButton> entry : imageMap.entrySet()) {
            if (isAttached()) {
                if (entry.getKey().equals(currentTravel)) {
                    entry.getValue().setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
                    entry.getValue().setColorFilter(ContextCompat.getColor(getContext(), R.color.white_background_color));
                } else {
                    entry.getValue().setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                    entry.getValue().setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
                }
            }
        }
    }

    /**
     * Writes mUser to shared preferences; a null user is only logged.
     */
    private void saveUserData() {
        if (mUser != null) {
            mBoosikSP.putUser(mUser);
        } else {
            Logger.e("mUser = null");
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Saving branches on the role stored in mUser by getUserInfo.
            case R.id.profile_edit_save_button: {
                manageRequests(mUser.getUserRole());
                break;
            }

            case R.id.avatar: {
                // The tag is set just before the picker opens, matching the tag handed back to
                // this view in onActivityResult.
                avaSingleImageView.setTag(AVATAR_TAG);
                avaSingleImageView.doUpLoadPhotoClick();
                break;
            }
            case R.id.courier_doc_0: {
                courierDoc0.setTag(DOC_0_TAG);
                courierDoc0.doUpLoadPhotoClick();
                break;
            }
            case R.id.courier_doc_1: {
                courierDoc1.setTag(DOC_1_TAG);
                courierDoc1.doUpLoadPhotoClick();
                break;
            }
            case R.id.camera_fab: {
                // The grid is made visible before the camera or gallery starts, so returned photos
                // have somewhere to show.
                mSelectedGrid.setTag(IMAGE_GRID_TAG);
                mSelectedGrid.setVisibility(View.VISIBLE);
                mSelectedGrid.startCamera();
                break;
            }
            case R.id.gallery_fab: {
                mSelectedGrid.setTag(IMAGE_GRID_TAG);
                mSelectedGrid.setVisibility(View.VISIBLE);
                mSelectedGrid.openGallery();
                break;
            }
            case R.id.courier_transport_scooter: {
                // Each transport button hides the keyboard if a text field has focus, stores the
                // new type in wayToTravel and courierEditing, and redraws the highlight. Every
                // button except on_foot then enables the car section; on_foot passes false, which
                // also clears the car fields and photos.
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.scooter;
                courierEditing.getTransport().setTransportType(wayToTravel.name());
                refreshImageMap(wayToTravel);
                updateTransportUi(true);
                break;
            }
            case R.id.courier_transport_car: {
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.car;
                courierEditing.getTransport().setTransportType(wayToTravel.name());
                refreshImageMap(wayToTravel);
                updateTransportUi(true);
                break;
            }
            case R.id.courier_transport_van: {
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.van;
                courierEditing.getTransport().setTransportType(wayToTravel.name());
                refreshImageMap(wayToTravel);
                updateTransportUi(true);
                break;
            }
            case R.id.courier_transport_bus: {
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.bus;
                courierEditing.getTransport().setTransportType(wayToTravel.name());
                refreshImageMap(wayToTravel);
                updateTransportUi(true);
                break;
            }
            case R.id.courier_transport_on_foot: {
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.on_foot;
                courierEditing.getTransport().setTransportType(wayToTravel.name());
                refreshImageMap(wayToTravel);
                updateTransportUi(false);
                break;
            }
        }

    }

    /**
     * Validates and starts the save for ordinary users and couriers; any other role does nothing.
     * Missing required data shows an error dialog instead of sending anything.
     */
    private void manageRequests(UserRole userRole) {
        OrderCreationErrorsFragment dialog;
        switch (userRole) {

            case average: {
                if (UserChecker.isUserError(userGeneralInfo)) {
                    dialog = OrderCreationErrorsFragment.newInstance(getString(R.string.common_empty_fields_error), null);
                    if (isAttached()) {
                        dialog.show(((FragmentActivity) getContext()).getFragmentManager(), "ProfileEditingErrorsFragment");
                    }
                } else {
                    // The progress dialog opens before either path. When no new avatar was picked,
                    // the info goes straight up; otherwise the avatar is uploaded first and its
                    // success triggers the info upload.
                    createProgressDialog();
                    if (TextUtils.isEmpty(userGeneralInfo.getAvatarLocalUri())) {
                        uploadAverageUserInfo(userGeneralInfo);
                    } else {
                        uploadAvatar(userGeneralInfo.getAvatarLocalUri(), userGeneralInfo);
                    }
                }
                break;
            }
            case courier: {
                if (UserChecker.isCourierEmpty(courierEditing)) {
                    dialog = OrderCreationErrorsFragment.newInstance(getString(R.string.common_empty_fields_error), null);
                    if (isAttached()) {
                        dialog.show(((FragmentActivity) getContext()).getFragmentManager(), "ProfileEditingErrorsFragment");
                    }

                } else {
                    // Counters are reset before the chain begins, because each stage compares its
                    // counter with its map size to decide when to move on.
                    localTransportPhotos = 0;
                    netTransportPhotos = 0;
                    localDocumentsPhotos = 0;
                    netDocumentsPhotos = 0;
                    uploadCourierAvatar(courierEditing);
                }
                break;
            }
        }
    }

    /**
     * The dialog is created and shown only when none is showing.
     */
    private void createProgressDialog() {
        // A new dialog is built only when none is showing and the fragment is attached. Stages
        // that call this while the dialog is up therefore keep the existing one. The dialog cannot
        // be cancelled by the user; only code closes it.
        if ((progress == null || !progress.isShowing()) && isAttached()) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

        }
    }

    /**
     * Sends the ordinary user's general info. On a "true" status, it copies the names and email
     * into mUser and calls refreshUserInfo. The progress dialog is cancelled here in every
     * outcome, even though refreshUserInfo's own request is still pending.
     */
    private void uploadAverageUserInfo(CourierCreation.GeneralInfo generalInfo) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {

            restClient.getAuthService().updateUserData(mLanguageCode, mUser.getToken(), generalInfo).enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                        mUser.setFirstName(generalInfo.getFirstName());
                        mUser.setLastName(generalInfo.getLastName());
                        mUser.setEmail(generalInfo.getEmail());
                        refreshUserInfo();
                    } else {
                        Logger.e(CourierCardFragment.class.getSimpleName() + " uploadGeneralInfo onResponse  status false  or some problems");
                    }
                    if (progress != null) {
                        progress.cancel();
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    serverError(t);
                    if (progress != null) {
                        progress.cancel();
                    }
                }
            });
        } else {
            Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadAverageUserInfo Null user token");
        }
    }

    /**
     * Uploads the ordinary user's new avatar as a multipart "picture" part. The avatar image type
     * is sent both as a form part and as a parameter, along with the token and language. Only a
     * "true" status continues to uploadAverageUserInfo.
     */
    private void uploadAvatar(String avatarLocalUri, CourierCreation.GeneralInfo generalInfo) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            createProgressDialog();
            File file = new File(avatarLocalUri);
            RequestBody filePart = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            MultipartBody.Part photoPart = MultipartBody.Part.createFormData("picture", file.getName(), filePart);

            String imageType = MultipartTypes.avatar.name();
            RequestBody imageTypePart = RequestBody.create(MultipartBody.FORM, imageType);

            Map<String, String> params = new HashMap<>();
            params.put("csrftoken", mUser.getToken());
            params.put("language_code", mLanguageCode);
            params.put("ImageType", MultipartTypes.avatar.name());


            restClient.getAuthService().uploadAvatar(imageTypePart, photoPart, params).enqueue(new Callback<PhotoResult>() {
                @Override
                public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {

                    if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                        Logger.e(CourierCardFragment.class.getSimpleName() + " uploadAvatar onResponse " + new Gson().toJson(response.body()));
                        if (generalInfo != null) {
                            uploadAverageUserInfo(generalInfo);
                        }
                    } else {
                        if (progress != null) {
                            progress.cancel();
                        }
                    }

                }

                @Override
                public void onFailure(Call<PhotoResult> call, Throwable t) {
                    serverError(t);
                    if (progress != null) {
                        progress.cancel();
                    }
                }
            });
        } else {
            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadAvatar Null user token");
        }
    }

    /**
     * First stage of the courier chain. With a newly picked avatar, it uploads it and continues to
     * editCourierData on success; without one, it goes straight to editCourierData. Any failure
     * cancels the progress dialog and ends the chain.
     */
    private void uploadCourierAvatar(CourierEditing courierEditing) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            if (!TextUtils.isEmpty(courierEditing.getAvatarLocalUrl())) {
                createProgressDialog();
                File file = new File(courierEditing.getAvatarLocalUrl());
                RequestBody filePart = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part photoPart = MultipartBody.Part.createFormData("picture", file.getName(), filePart);

                String imageType = MultipartTypes.avatar.name();
                RequestBody imageTypePart = RequestBody.create(MultipartBody.FORM, imageType);

                Map<String, String> params = new HashMap<>();
                params.put("csrftoken", mUser.getToken());
                params.put("language_code", mLanguageCode);
                params.put("ImageType", MultipartTypes.avatar.name());


                restClient.getAuthService().uploadAvatar(imageTypePart, photoPart, params).enqueue(new Callback<PhotoResult>() {
                    @Override
                    public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {

                        if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadCourierAvatar onResponse " + new Gson().toJson(response.body()));

                            editCourierData(courierEditing);
                        } else {
                            if (progress != null) {
                                progress.cancel();
                            }
                            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadCourierAvatar onResponse " + new Gson().toJson(response.body()));

                        }

                    }

                    @Override
                    public void onFailure(Call<PhotoResult> call, Throwable t) {
                        serverError(t);
                        if (progress != null) {
                            progress.cancel();
                        }
                    }
                });
            } else {
                editCourierData(courierEditing);
            }
        } else {
            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadAvatar Null user token");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            avaSingleImageView.onParentResult(requestCode, data, AVATAR_TAG);
            courierDoc0.onParentResult(requestCode, data, DOC_0_TAG);
            courierDoc1.onParentResult(requestCode, data, DOC_1_TAG);

            mSelectedGrid.onParentResult(requestCode, data, IMAGE_GRID_TAG);
            localUrls = mSelectedGrid.getLocalUrls();
            courierEditing.setLocalTransportUrls(mSelectedGrid.getMapLocalUrls());
            courierEditing.setNetTransportUrls(mSelectedGrid.getMapNetUrls());
            courierEditing.getTransport().setLocalUris(localUrls);
            transportNetUrls = mSelectedGrid.getNetUrls();


            // The grid stays visible while it holds at least one photo. With none, it is hidden
            // and the transport's photo lists are set to null.
            if ((localUrls != null && localUrls.size() >= 1) || (transportNetUrls != null && transportNetUrls.size() >= 1)) {
                mSelectedGrid.setVisibility(View.VISIBLE);
                for (Map.Entry<Integer, String> entry : mSelectedGrid.getMapLocalUrls().entrySet()) {
                    Logger.e(ProfileEditingFragment.class.getSimpleName() + " onActivityResult mSelectedGrid local url " + entry.getValue());
                }
            } else {
                mSelectedGrid.setVisibility(View.GONE);
                courierEditing.getTransport().setLocalUris(null);
                courierEditing.getTransport().setNetUrls(null);
            }

            // A newly picked avatar replaces the server link part in the general info and becomes
            // the local avatar for both request models.
            if (!TextUtils.isEmpty(avaSingleImageView.getLocalUrl())) {
                userGeneralInfo.setAvatarLinkPart(null);
                userGeneralInfo.setAvatarLocalUri(avaSingleImageView.getLocalUrl());
                courierEditing.setAvatarLocalUrl(avaSingleImageView.getLocalUrl());
            }

            // Locally picked documents go into docMap under their position, and that position is
            // removed from the server map so it is not re-sent as an existing photo. For example,
            // picking only document 1 leaves docMap holding key 1 and the server map holding only
            // key 0.
            Map<Integer, String> docMap = new HashMap<>();
            Map<Integer, String> netDocumentsUrls = courierEditing.getNetDocumentsUrls();
            if (!TextUtils.isEmpty(courierDoc0.getLocalUrl())) {
                docMap.put(0, courierDoc0.getLocalUrl());
                if (netDocumentsUrls != null && netDocumentsUrls.size() > 0) {
                    netDocumentsUrls.remove(0);
                }
            }
            if (!TextUtils.isEmpty(courierDoc1.getLocalUrl())) {
                docMap.put(1, courierDoc1.getLocalUrl());
                if (netDocumentsUrls != null) {
                    netDocumentsUrls.remove(1);
                }
            }

            courierEditing.setNetDocumentsUrls(netDocumentsUrls);
            courierEditing.setLocalDocumentsUrls(docMap);

        }
    }

    /**
     * Hides the soft keyboard only when the focused view is an EditText and the fragment is
     * attached.
     */
    private void hideVirtualKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null && view instanceof EditText && isAttached()) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Enables or disables the four car fields and their floating hints together.
     */
    private void refreshEditTexts(boolean isActive) {
        for (EditText editText : editTextList) {
            editText.setEnabled(isActive);
        }
        for (TextInputLayout textInputLayout : inputLayoutList) {
            textInputLayout.setHintEnabled(isActive);
        }

    }

    /**
     * Only clickability changes; the camera and gallery buttons stay visible.
     */
    private void enablePhotosButtons(boolean active) {
        cameraImageView.setClickable(active);
        galleryImageView.setClickable(active);
    }

    /**
     * clean is set before clearing, because each setText("") fires the car-field watchers, which
     * check the flag to skip empty errors.
     */
    private void cleanEditTexts() {
        clean = true;

        for (EditText editText : editTextList) {
            editText.setText("");
        }
        for (TextInputLayout textInputLayout : inputLayoutList) {
            textInputLayout.setError(null);
        }

    }

    /**
     * Opens MainActivity only while attached.
     */
    private void startMainActivity() {
        if (isAttached()) {
            Intent mainActivityIntent = new Intent(getContext(), MainActivity.class);
            startActivity(mainActivityIntent);
        }
    }

    /**
     * Second courier stage: sends the courier's text data with the token and language. A "true"
     * status continues to the document uploads. A "false" status cancels the progress dialog and
     * checks the errors for a moderation notice. An empty body or a failed request cancels the
     * dialog and ends the chain.
     */
    private void editCourierData(final CourierEditing courierEditing) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            createProgressDialog();
            restClient.getCourierCreationService().editCourier(mUser.getToken(), mLanguageCode, courierEditing).enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    if (response.body() != null && response.body().getStatus() != null) {
                        if (response.body().getStatus().equals(String.valueOf(true))) {
                            // all good
                            uploadLocalDocumentsPhotos(courierEditing);
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " editCourierData onResponse  status true   ");

                        } else if (response.body().getStatus().equals(String.valueOf(false))) {
                            if (progress != null) {
                                progress.cancel();
                            }
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " editCourierData onResponse  status false   " + new Gson().toJson(response.body()));
                            manageServerError(response.body().getErrors());
                        }
                    } else {
                        Logger.e(ProfileEditingFragment.class.getSimpleName() + " editCourierData onResponse empty body ");
                        if (progress != null) {
                            progress.cancel();
                        }
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    serverError(t);
                    if (progress != null) {
                        progress.cancel();
                    }
                }
            });
        } else {
            Logger.e(ProfileEditingFragment.class.getSimpleName() + " editCourierData Null user token");
        }
    }

    /**
     * Looks only for the moderation error type. The first one found shows its description in the
     * moderation dialog and records in preferences that the courier is under moderation; later
     * errors are ignored.
     */
    private void manageServerError(List<ua.com.telbetia.boosik.models.pojo.Error> errors) {
        if (errors != null && errors.size() > 0) {
            for (ua.com.telbetia.boosik.models.pojo.Error error : errors) {
                if (error.getErrorType().equals(ServerResponseErrors.moderation.name())) {
                    if (isAttached()) {
                        createDialogToMainScreen(error.getDescription());
                        BoosikSP.getInstance(getContext()).putCourierModeration(true);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Shown through the host activity's fragment manager and kept in moderationDialog for
     * dismissal on pause or stop.
     */
    private void createDialogToMainScreen(String message) {
        moderationDialog = DialogDismissToMainScreen.newInstance(message);
        moderationDialog.show(getActivity().getFragmentManager(), ProfileEditingFragment.class.getSimpleName() + DialogDismissToMainScreen.class.getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (moderationDialog != null) {
            moderationDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (moderationDialog != null) {
            moderationDialog.dismiss();
        }
    }

    /**
     * Third courier stage: one multipart request per locally picked document, all started at once,
     * each sending its position. Only when every one of them has succeeded does the chain
     * continue. With no local documents, it skips straight to the server documents.
     */
    private void uploadLocalDocumentsPhotos(final CourierEditing courierEditing) {
        if (courierEditing.getLocalDocumentsUrls() != null && courierEditing.getLocalDocumentsUrls().size() > 0) {
            for (Map.Entry<Integer, String> entry : courierEditing.getLocalDocumentsUrls().entrySet()) {
                Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadLocalDocumentsPhotos pic map pos " + entry.getKey() + " image local url " + entry.getValue());
                File file = new File(entry.getValue());
                RequestBody filePart = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part photoPart = MultipartBody.Part.createFormData("picture", file.getName(), filePart);

                String imageType = MultipartTypes.documents.name();
                RequestBody imageTypePart = RequestBody.create(MultipartBody.FORM, imageType);

                Map<String, String> params = new HashMap<>();

                params.put("csrftoken", mUser.getToken());
                params.put("language_code", mLanguageCode);
                params.put("ImageType", MultipartTypes.documents.name());
                params.put("position", String.valueOf(entry.getKey()));

                restClient.getCourierCreationService().uploadFile(imageTypePart, photoPart, params).enqueue(new Callback<PhotoResult>() {
                    @Override
                    public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {

                        if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadLocalDocumentsPhotos onResponse " + new Gson().toJson(response.body()));
                            // Responses can arrive in any order, so the count is what decides
                            // completion. For example, with two documents the stage moves on after
                            // the second success, when the counter reaches 2.
                            localDocumentsPhotos++;
                            if (localDocumentsPhotos == courierEditing.getLocalDocumentsUrls().size()) {
                                uploadNetDocumentsPhotos(courierEditing);
                            }
                        } else {
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadLocalDocumentsPhotos onResponse  status false  or some problems");
                            if (progress != null) {
                                progress.cancel();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<PhotoResult> call, Throwable t) {
                        serverError(t);
                        if (progress != null) {
                            progress.cancel();
                        }
                    }
                });
            }
        } else {
            uploadNetDocumentsPhotos(courierEditing);
        }
    }

    /**
     * Fourth stage: re-sends each remaining server document by name only, with no file part, keyed
     * by position. It moves on to transport photos once all of them succeed, or straight away when
     * there are none.
     */
    private void uploadNetDocumentsPhotos(final CourierEditing courier) {
        if (courier.getNetDocumentsUrls() != null && courier.getNetDocumentsUrls().size() > 0) {
            for (Map.Entry<Integer, String> entry : courier.getNetDocumentsUrls().entrySet()) {

                String imageType1 = MultipartTypes.documents.name();
                RequestBody imageTypePart = RequestBody.create(MultipartBody.FORM, imageType1);

                Map<String, String> params = new HashMap<>();

                params.put("csrftoken", mUser.getToken());
                params.put("language_code", mLanguageCode);
                params.put("ImageType", MultipartTypes.documents.name());
                params.put("position", String.valueOf(entry.getKey()));
                // The existing_photo value is the text after "?img=" in the stored address, which
                // is the part name the server returned. For example, "prefix?img=part" gives
                // "part".
                params.put("existing_photo", entry.getValue().split("\\?img\\=")[1]);

                restClient.getCourierCreationService().uploadFile(imageTypePart, null, params).enqueue(new Callback<PhotoResult>() {
                    @Override
                    public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {
                        if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadNetDocumentsPhotos onResponse " + new Gson().toJson(response.body()));
                            netDocumentsPhotos++;
                            if (netDocumentsPhotos == courier.getNetDocumentsUrls().size()) {
                                uploadLocalTransportPhotos(courier);
                            }
                        } else {
                            if (progress != null) {
                                progress.cancel();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PhotoResult> call, Throwable t) {
                        Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadNetDocumentsPhotos onFailure ");
                        t.printStackTrace();
                        serverError(t);
                        if (progress != null) {
                            progress.cancel();
                        }
                    }
                });
            }

        } else {
            uploadLocalTransportPhotos(courier);
        }
    }

    /**
     * Fifth stage: uploads each locally picked transport photo as a multipart file with its grid
     * position. When all succeed, it moves on to the server transport photos; with none, it moves
     * on immediately.
     */
    private void uploadLocalTransportPhotos(final CourierEditing courier) {
        WayToTravel transportType = WayToTravel.on_foot;
        try {
            transportType = WayToTravel.valueOf(courier.getTransport().getTransportType());
        } catch (IllegalArgumentException e) {
            Logger.e(AuthFragment.class.getSimpleName() + " uploadLocalTransportPhotos  wayToTravel");
        }

        if (courier.getLocalTransportUrls() != null && courier.getLocalTransportUrls().size() > 0) {
            for (Map.Entry<Integer, String> entry : courier.getLocalTransportUrls().entrySet()) {
                File file = new File(entry.getValue());
                RequestBody filePart = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part photoPart = MultipartBody.Part.createFormData("picture", file.getName(), filePart);

                String imageType = MultipartTypes.transport.name();
                RequestBody imageTypePart = RequestBody.create(MultipartBody.FORM, imageType);

                Map<String, String> params = new HashMap<>();

                params.put("csrftoken", mUser.getToken());
                params.put("language_code", mLanguageCode);
                params.put("ImageType", MultipartTypes.transport.name());
                params.put("position", String.valueOf(entry.getKey()));
                Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadLocalTransportPhotos position " + entry.getKey());
                restClient.getCourierCreationService().uploadFile(imageTypePart, photoPart, params).enqueue(new Callback<PhotoResult>() {
                    @Override
                    public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {

                        if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadLocalTransportPhotos onResponse " + new Gson().toJson(response.body()));
                            localTransportPhotos++;
                            if (localTransportPhotos == courier.getLocalTransportUrls().size()) {

                                // The dialog is cancelled before the last stage starts its
                                // requests, so those run without a progress dialog.
                                if (progress != null) {
                                    progress.cancel();
                                }
                                uploadNetTransportPhotos(courier);
                            }

                        } else {
                            if (progress != null) {
                                progress.cancel();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<PhotoResult> call, Throwable t) {
                        Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadLocalTransportPhotos onFailure ");
                        serverError(t);
                        t.printStackTrace();
                        if (progress != null) {
                            progress.cancel();
                        }
                    }
                });
            }
        } else {
            uploadNetTransportPhotos(courier);
        }

    }

    /**
     * Last stage: re-sends each server transport photo by name and position with no file part.
     * When all succeed, or when there are none, it closes the progress dialog and shows the
     * moderation notice that leads back to the main screen.
     */
    private void uploadNetTransportPhotos(final CourierEditing courier) {
        WayToTravel transportType = WayToTravel.on_foot;
        try {
            transportType = WayToTravel.valueOf(courier.getTransport().getTransportType());
        } catch (IllegalArgumentException e) {
            Logger.e(AuthFragment.class.getSimpleName() + " uploadNetTransportPhotos  wayToTravel");
        }

        if (courier.getNetTransportUrls() != null && courier.getNetTransportUrls().size() > 0) {
            for (Map.Entry<Integer, String> entry : courier.getNetTransportUrls().entrySet()) {
                String imageType = MultipartTypes.transport.name();
                RequestBody imageTypePart = RequestBody.create(MultipartBody.FORM, imageType);

                Map<String, String> params = new HashMap<>();

                params.put("csrftoken", mUser.getToken());
                params.put("language_code", mLanguageCode);
                params.put("ImageType", MultipartTypes.transport.name());
                params.put("position", String.valueOf(entry.getKey()));
                params.put("existing_photo", entry.getValue().split("\\?img\\=")[1]);
                Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadLocalTransportPhotos position " + entry.getKey());
                restClient.getCourierCreationService().uploadFile(imageTypePart, null, params).enqueue(new Callback<PhotoResult>() {
                    @Override
                    public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {
                        if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadNetTransportPhotos onResponse " + new Gson().toJson(response.body()));
                            netTransportPhotos++;
                            if (netTransportPhotos == courier.getNetTransportUrls().size()) {
                                if (progress != null) {
                                    progress.cancel();
                                }
                                if (isAttached()) {
                                    createDialogToMainScreen(getString(R.string.courier_creation_moderation_label));
                                }
                            }
                        } else {
                            Logger.e(ProfileEditingFragment.class.getSimpleName() + " uploadNetTransportPhotos onResponse  status false  or some problems");

                            if (progress != null) {
                                progress.cancel();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PhotoResult> call, Throwable t) {
                        serverError(t);
                        if (progress != null) {
                            progress.cancel();
                        }
                    }
                });
            }

        } else {
            if (progress != null) {
                progress.cancel();
            }
            if (isAttached()) {
                createDialogToMainScreen(getString(R.string.courier_creation_moderation_label));
            }
        }
    }


    /**
     * One watcher class serves all seven editable fields. It keeps the view it was attached to and
     * picks its action by that view's id.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each change is written as text into the matching request model, and the matching
            // error is refreshed; name and email go into both models.
            switch (view.getId()) {
                case R.id.general_first_name_edit_text: {
                    manageError(editable, firstNameInputLayout);
                    courierEditing.setFirstName(String.valueOf(editable));
                    userGeneralInfo.setFirstName(String.valueOf(editable));
                    break;
                }
                case R.id.general_last_name_edit_text: {
                    manageError(editable, lastNameInputLayout);
                    courierEditing.setLastName(String.valueOf(editable));
                    userGeneralInfo.setLastName(String.valueOf(editable));
                    break;
                }
                case R.id.general_email_edit_text: {
                    courierEditing.setEmail(String.valueOf(editable));
                    manageEmailError(editable, emailInputLayout);
                    userGeneralInfo.setEmail(String.valueOf(editable));
                    break;
                }

                case R.id.courier_car_brand_edit_text: {
                    // Empty errors on car fields are skipped while clean is set, but the model
                    // still receives the cleared value.
                    if (!clean) {
                        manageError(editable, carBrandInputLayout);
                    }
                    courierEditing.getTransport().setCarBrand(String.valueOf(editable));
                    break;
                }
                case R.id.courier_model_edit_text: {
                    if (!clean) {
                        manageError(editable, modelInputLayout);
                    }
                    courierEditing.getTransport().setModel(String.valueOf(editable));
                    break;
                }
                case R.id.courier_body_type_edit_text: {
                    if (!clean) {
                        manageError(editable, bodyTypeInputLayout);
                    }
                    courierEditing.getTransport().setCarBody(String.valueOf(editable));
                    break;
                }
                case R.id.courier_license_plate_edit_text: {
                    if (!clean) {
                        manageError(editable, licensePlateInputLayout);
                    }
                    courierEditing.getTransport().setLicensePlate(String.valueOf(editable));
                    break;
                }
            }

        }
    }

    /**
     * An empty value enables and shows the general empty-field message on the layout; a non-empty
     * one disables it and clears the message.
     */
    private void manageError(Editable editable, TextInputLayout textInputLayout) {
        String errorMessage = null;
        if (TextUtils.isEmpty(String.valueOf(editable))) {
            errorMessage = getString(R.string.general_empty_error_label);
        }
        textInputLayout.setErrorEnabled(TextUtils.isEmpty(String.valueOf(editable)));
        textInputLayout.setError(errorMessage);
    }

    /**
     * The same empty-field message is shown when the email is empty or does not match Android's
     * email pattern, and cleared otherwise.
     */
    private void manageEmailError(Editable editable, TextInputLayout emailInputLayout) {
        String errorMessage = null;
        if (TextUtils.isEmpty(String.valueOf(editable)) || !isValidMail(String.valueOf(editable))) {
            errorMessage = getString(R.string.general_empty_error_label);
        }
        emailInputLayout.setError(errorMessage);
    }

    private boolean isValidMail(String email) {
        // Matches the whole string against Patterns.EMAIL_ADDRESS, so surrounding text makes it
        // fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True only while the fragment has a context, an activity and is added. Callbacks check this
     * before touching resources, dialogs or starting activities.
     */
    private boolean isAttached() {
        return getContext() != null && getActivity() != null && isAdded();
    }
}
