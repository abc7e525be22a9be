/*
 * Drives the last step of courier sign-up. The screen lets the user pick a salary card and accept
 * the terms, and its save button checks the shared CourierCreation before pushing it to the server
 * through a chain of asynchronous Retrofit calls. The chain runs in this order: avatar upload
 * (only when a local avatar path is set), general info, transport info, salary card (only when a
 * card id is set), transport photos (skipped for on_foot travel), then document photos, each step
 * starting from the previous step's success callback. The CourierCreation lives in the host
 * CourierCreationActivity's observable, and this fragment reads it, writes changes back and
 * re-reads it in update. One progress dialog spans the whole chain and is cancelled on any
 * failure; after the last document photo a moderation flag is stored and a moderation dialog is
 * shown.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.CourierCreationActivity;
import ua.com.telbetia.boosik.adapters.PaymentCardAdapter;
import ua.com.telbetia.boosik.fragments.dialog.DialogDismissToMainScreen;
import ua.com.telbetia.boosik.fragments.dialog.OrderCreationErrorsFragment;
import ua.com.telbetia.boosik.fragments.dialog.SalaryCardsFragment;
import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.AddTransportResult;
import ua.com.telbetia.boosik.models.pojo.Error;
import ua.com.telbetia.boosik.models.pojo.PhotoResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.assemblers.CourierAssembler;
import ua.com.telbetia.boosik.utils.enums.MultipartTypes;
import ua.com.telbetia.boosik.utils.enums.ServerResponseErrors;
import ua.com.telbetia.boosik.utils.enums.WayToTravel;
import ua.com.telbetia.boosik.utils.routing.observe.CourierCreationObservable;

/**
 * Handles three kinds of callback: view clicks for the card row and save button, card choices from
 * SalaryCardsFragment, and Observer updates from the shared creation state. initView must run
 * before any of them, since it sets courierCreation, courierCreationObservable and
 * salaryCardAliasText.
 */
public class CourierCardFragment extends Fragment implements View.OnClickListener, SalaryCardsFragment.CreditCardsBehaviour, Observer {
    /**
     * Owned by the host activity. The fragment registers itself as an observer in initView and
     * removes itself in onDestroyView.
     */
    private CourierCreationObservable courierCreationObservable;
    /**
     * Local reference to the shared model. It is replaced on every update from the observable and
     * written back after each change made here.
     */
    private CourierCreation courierCreation;
    /**
     * Shared client that supplies the auth, courier-creation and credit-card services used by the
     * upload chain.
     */
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Kept so that onPause and onStop can dismiss the moderation dialog shown after the last
     * upload or after a moderation error.
     */
    private DialogDismissToMainScreen moderationDialog;
    /**
     * Current salary card choice. It becomes null after the chosen card is deleted in the card
     * dialog.
     */
    private PaymentCardAdapter.CardItem salaryCard;
    /**
     * One progress dialog reused across the whole chain. Every failing callback cancels it.
     */
    private ProgressDialog progress;
    private TextView salaryCardAliasText;
    /**
     * Sent as language_code with every request. The default holds only until initView reads the
     * app locale.
     */
    private String mLanguageCode = "ru";
    /**
     * Count photo uploads that succeeded. The next step runs only when a count equals the number
     * of local files. Each counter is cleared when its batch of uploads starts.
     */
    private int transportPhotos = 0;
    private int documentsPhotos = 0;
    /**
     * Stored user whose token authorises every request. It is loaded in initView, and while it is
     * null each upload step only logs and sends nothing.
     */
    private User mUser;

    /**
     * The arguments bundle is empty; the fragment takes all its data from the host activity
     * instead.
     */
    public static CourierCardFragment newInstance() {
        CourierCardFragment fragment = new CourierCardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_courier_card, container, false);
        initView(view);
        return view;
    }

    /**
     * Binds the views, links the fragment to the activity's observable and loads the user. The
     * cast on getActivity means the host must be a CourierCreationActivity, otherwise a
     * ClassCastException is thrown here.
     */
    private void initView(View view) {
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        salaryCardAliasText = view.findViewById(R.id.courier_salary_card_alias_text);
        // All five views of the card row open the same card dialog, so a tap anywhere on the row
        // works.
        LinearLayout layout = view.findViewById(R.id.courier_salary_card_layout);
        layout.setOnClickListener(this);
        View cardImage = view.findViewById(R.id.courier_salary_card_layout_image);
        cardImage.setOnClickListener(this);
        View cardAliasLayout = view.findViewById(R.id.courier_salary_card_alias_layout);
        cardAliasLayout.setOnClickListener(this);
        TextView cardAliasText = view.findViewById(R.id.courier_salary_card_alias_text);
        cardAliasText.setOnClickListener(this);
        View cardAliasImage = view.findViewById(R.id.courier_salary_card_arrow_image);
        cardAliasImage.setOnClickListener(this);
        courierCreationObservable = ((CourierCreationActivity) getActivity()).getCourierCreationObservable();
        courierCreationObservable.addObserver(this);
        // Takes the current model from the observable; update refreshes this reference later.
        courierCreation = courierCreationObservable.getCourierCreation();
        salaryCard = courierCreation.getSalaryCard();
        // With no card chosen yet, a MOCK_EMPTY card item is used so the model does not hold a
        // null card when the screen opens.
        if (salaryCard == null) {
            salaryCard = new PaymentCardAdapter.CardItem("", PaymentCardAdapter.CardItemType.MOCK_EMPTY);
        }
        // Writes the card back so that the model and the salaryCard field refer to the same
        // object.
        courierCreation.setSalaryCard(salaryCard);
        Button saveButton = view.findViewById(R.id.courier_card_save_button);
        saveButton.setOnClickListener(this);
        TextView offerText = view.findViewById(R.id.offer_text);
        // Link movement lets links inside the offer text be tapped.
        offerText.setMovementMethod(LinkMovementMethod.getInstance());
        final CheckBox acceptCheckBox = view.findViewById(R.id.accept_check_box);
        // Each toggle copies the checkbox state into the model and hands the model back to the
        // observable, so the shared copy holds the new value.
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.e(CourierCardFragment.class.getSimpleName() + " is checked " + isChecked);
                courierCreation.setAcceptInfoAssembling(acceptCheckBox.isChecked());
                courierCreationObservable.setCourierCreation(courierCreation);
            }
        });
        // The user must be loaded here, before any save, because every upload step checks mUser.
        getUserData();
    }

    /**
     * Reads the stored user from shared preferences. A NullPointerException there is printed and
     * ignored, which leaves mUser null, and later save attempts then only log a missing token.
     */
    private void getUserData() {
        try {
            mUser = BoosikSP.getInstance(getContext()).getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // CourierAssembler checks the save first. If it finds errors, the error dialog lists them
        // and nothing is sent; otherwise the upload chain starts.
        switch (view.getId()) {
            case R.id.courier_salary_card_layout:
            case R.id.courier_salary_card_layout_image:
            case R.id.courier_salary_card_alias_layout:
            case R.id.courier_salary_card_alias_text:
            case R.id.courier_salary_card_arrow_image:
                createSalaryCardsDialog();
                break;
            case R.id.courier_card_save_button:
                if (CourierAssembler.hasError(courierCreation)) {
                    // The dialog shows CourierAssembler.getCourierErrors under the creation error
                    // title.
                    OrderCreationErrorsFragment.newInstance(getString(R.string.order_creation_error_label),
                            CourierAssembler.getCourierErrors())
                            .show(((FragmentActivity) getContext()).getFragmentManager(),
                                    "OrderCreationErrorsFragment");
                } else {
                    manageServerRequests(courierCreation);
                }

                break;
        }
    }

    /**
     * Picks the first step of the chain. An empty avatar path skips the avatar upload and starts
     * at general info, so the progress dialog is made here; otherwise uploadAvatar makes it.
     * Example: a path of null or "" gives general info, transport, card, photos; a set path adds
     * the avatar upload in front.
     */
    private void manageServerRequests(CourierCreation courierCreation) {
        if (TextUtils.isEmpty(courierCreation.getGeneralInfo().getAvatarLocalUri())) {
            createProgressDialog();
            uploadGeneralInfo(courierCreation);
        } else {
            uploadAvatar(courierCreation);
        }
    }

    /**
     * Last step of the chain. Sends each document file as its own multipart request, all enqueued
     * at once and tagged with their list index in position, and counts successes in
     * documentsPhotos. Only the response that brings the count up to the list size ends the chain.
     * Example: 2 documents send positions 0 and 1; the first success gives 1, the second gives 2,
     * which equals the size, so the moderation step runs.
     */
    private void uploadDocumentsPhotos(final CourierCreation courier) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            // Reset before the loop so that a repeated save starts counting from zero.
            documentsPhotos = 0;

            for (int i = 0; i < courier.getDocumentsUris().size(); i++) {
                final File file = new File(courier.getDocumentsUris().get(i));
                // The whole file becomes the body of the part named picture, with the file name as
                // its filename.
                RequestBody requestFile =
                        RequestBody.create(
                                MediaType.parse("multipart/form-data"),
                                file
                        );
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("picture", file.getName(), requestFile);
                String param = MultipartTypes.documents.name();
                // This part named description holds the image type name. The user token travels in
                // the map under "csrftoken".
                RequestBody description = RequestBody.create(MultipartBody.FORM, param);
                // ImageType repeats the description part's value, and position carries the file's
                // index in the documents list.
                Map<String, String> headers = new HashMap<>();
                headers.put("csrftoken", mUser.getToken());
                headers.put("language_code", mLanguageCode);
                headers.put("ImageType", MultipartTypes.documents.name());
                headers.put("position", String.valueOf(i));
                // Documents use the same auth upload call as the avatar; only the map entries and
                // the description part differ.
                restClient
                        .getAuthService()
                        .uploadAvatar(description, body, headers)
                        .enqueue(new Callback<PhotoResult>() {
                            @Override
                            public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {
                                // Success means a body whose status string equals "true". A
                                // missing body, a null status or any other value counts as
                                // failure.
                                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadDocumentsPhotos onResponse " + new Gson().toJson(response.body()));
                                    documentsPhotos++;
                                    // Compared against the list size at reply time. Each reply
                                    // adds at most one, so equality is reached at most once per
                                    // batch.
                                    if (documentsPhotos == courier.getDocumentsUris().size()) {
                                        if (progress != null) {
                                            progress.cancel();
                                        }
                                        // The moderation flag and dialog need a context, so both
                                        // are skipped once the fragment is detached; the progress
                                        // dialog is still cancelled just above.
                                        if (isAdded()) {
                                            // Records in preferences that the courier is now under
                                            // moderation, before telling the user.
                                            BoosikSP.getInstance(getContext()).putCourierModeration(true);
                                            creationModerationErrorDialog(getString(R.string.courier_creation_moderation_label));
                                        }
                                    }
                                } else {
                                    // A failed reply stops the chain: the counter can no longer
                                    // reach the size, so the remaining successes only increment
                                    // it.
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadDocumentsPhotos onResponse  status false  or some problems");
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
            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportPhotos Null user token");
        }
    }

    /**
     * Shows the network error toast and reports the throwable to Crashlytics, but only while the
     * fragment is attached with a context; a detached fragment drops the error without notice.
     */
    private void serverError(Throwable t) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * Sends every transport photo the same way as uploadDocumentsPhotos, under ImageType
     * transport. When the success count reaches the number of local URIs, the documents step
     * starts. Example: 3 photos send positions 0, 1 and 2; the third success makes transportPhotos
     * 3, equal to the size, and uploadDocumentsPhotos runs once.
     */
    private void uploadTransportPhotos(final CourierCreation courier) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            // Cleared for each batch so that a second save does not start from an old total.
            transportPhotos = 0;
            for (int i = 0; i < courier.getTransport().getLocalUris().size(); i++) {
                final File file = new File(courier.getTransport().getLocalUris().get(i));
                RequestBody requestFile =
                        RequestBody.create(
                                MediaType.parse("multipart/form-data"),
                                file
                        );
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("picture", file.getName(), requestFile);
                String param = MultipartTypes.transport.name();
                RequestBody description = RequestBody.create(MultipartBody.FORM, param);
                Map<String, String> headers = new HashMap<>();
                headers.put("csrftoken", mUser.getToken());
                headers.put("language_code", mLanguageCode);
                headers.put("ImageType", MultipartTypes.transport.name());
                headers.put("position", String.valueOf(i));

                // Transport photos go to the same upload call as documents, differing only in
                // ImageType and the description part.
                restClient
                        .getAuthService()
                        .uploadAvatar(description, body, headers)
                        .enqueue(new Callback<PhotoResult>() {
                            @Override
                            public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {
                                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportPhotos onResponse " + new Gson().toJson(response.body()));
                                    transportPhotos++;
                                    // The progress dialog stays open here, since the documents
                                    // step keeps using it.
                                    if (transportPhotos == courier.getTransport().getLocalUris().size()) {
                                        uploadDocumentsPhotos(courier);
                                    }
                                } else {
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportPhotos onResponse  status false  or some problems");
                                    if (progress != null) {
                                        progress.cancel();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<PhotoResult> call, Throwable t) {
                                Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportPhotos onFailure ");
                                t.printStackTrace();
                                serverError(t);
                                if (progress != null) {
                                    progress.cancel();
                                }
                            }
                        });
            }
        } else {
            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportPhotos Null user token");
        }
    }

    /**
     * Sends the transport model as one request. Success leads to the salary card step; any other
     * reply or a failure cancels the progress dialog and ends the chain.
     */
    private void uploadTransportInfo(final CourierCreation courier) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            // The progress dialog is normally showing already, so this call reuses it.
            createProgressDialog();
            // Token and language travel here as plain arguments, not in a map as with the photo
            // uploads.
            restClient
                    .getCourierCreationService()
                    .addCourierTransport(mUser.getToken(), mLanguageCode, courier.getTransport())
                    .enqueue(new Callback<AddTransportResult>() {
                        @Override
                        public void onResponse(Call<AddTransportResult> call, Response<AddTransportResult> response) {
                            if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                                Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportInfo onResponse " + new Gson().toJson(response.body()));
                                uploadSalaryCard(courier);
                            } else {
                                Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportInfo onResponse  status false  or some problems");
                                if (progress != null) {
                                    progress.cancel();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<AddTransportResult> call, Throwable t) {
                            serverError(t);
                            if (progress != null) {
                                progress.cancel();
                            }
                        }
                    });
        } else {
            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadTransportInfo Null user token");
        }
    }

    /**
     * Registers the chosen card as the salary card when it has an id, then picks the photo step by
     * travel mode. A null card or null id skips the request and goes straight to the photos.
     * Example: transport type on_foot uploads document photos only; any other type uploads
     * transport photos first.
     */
    private void uploadSalaryCard(final CourierCreation courier) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            // Only a non-null card id sends the request; the photo step runs either way.
            if (courier.getSalaryCard() != null && courier.getSalaryCard().getCardId() != null) {
                restClient
                        .getCreditCardService()
                        .setSalaryCard(mUser.getToken(), mLanguageCode, courier.getSalaryCard().getCardId())
                        .enqueue(new Callback<StatusResult>() {
                            @Override
                            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadSalaryCard onResponse " + new Gson().toJson(response.body()));
                                    // The transport type is compared as a string with the name of
                                    // the on_foot enum constant.
                                    if (courier.getTransport().getTransportType().equals(WayToTravel.on_foot.name())) {
                                        uploadDocumentsPhotos(courier);
                                    } else {
                                        uploadTransportPhotos(courier);
                                    }
                                } else {
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadSalaryCard onResponse  status false  or some problems");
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
                // Same branch as on success above, so skipping the card does not skip the photos.
                if (courier.getTransport().getTransportType().equals(WayToTravel.on_foot.name())) {
                    uploadDocumentsPhotos(courier);
                } else {
                    uploadTransportPhotos(courier);
                }
            }
        } else {
            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadSalaryCard Null user token");
        }
    }

    /**
     * Finds the first error whose type equals the moderation enum name and shows its description
     * in the moderation dialog. Other error types, and empty or null lists, show nothing.
     */
    private void manageServerError(List<Error> errors) {
        if (errors != null && errors.size() > 0) {
            for (Error error : errors) {
                if (error.getErrorType().equals(ServerResponseErrors.moderation.name())) {
                    creationModerationErrorDialog(error.getDescription());
                    // break keeps this to one dialog even when several moderation errors arrive.
                    break;
                }
            }
        }
    }

    /**
     * Builds a dialog from the message and keeps it in moderationDialog so the lifecycle callbacks
     * can dismiss it. The tag joins both simple class names, giving
     * CourierCardFragmentDialogDismissToMainScreen.
     */
    private void creationModerationErrorDialog(String message) {
        moderationDialog = DialogDismissToMainScreen.newInstance(message);
        moderationDialog
                .show(getActivity().getFragmentManager(),
                        CourierCardFragment.class.getSimpleName()
                                + DialogDismissToMainScreen.class.getSimpleName());
    }

    /**
     * Sends the general info. On status "true" the transport step follows. On another status the
     * dialog closes and any moderation error in the body is shown. With no body or no status the
     * dialog just closes.
     */
    private void uploadGeneralInfo(final CourierCreation courier) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            restClient
                    .getCourierCreationService()
                    .addCourierGeneralInfo(mUser.getToken(), mLanguageCode, courier.getGeneralInfo())
                    .enqueue(new Callback<StatusResult>() {
                        @Override
                        public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                            // Body and status are checked separately here, unlike the other steps,
                            // because a present status other than "true" comes with an error list
                            // that is then examined.
                            if (response.body() != null && response.body().getStatus() != null) {
                                if (response.body().getStatus().equals(String.valueOf(true))) {
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadGeneralInfo onResponse " + new Gson().toJson(response.body()));
                                    uploadTransportInfo(courier);
                                } else {
                                    if (progress != null) {
                                        progress.cancel();
                                    }
                                    Logger.e(CourierCardFragment.class.getSimpleName() + " uploadGeneralInfo onResponse  status false  or some problems " + new Gson().toJson(response.body()));
                                    // The moderation dialog needs the activity, so errors are
                                    // shown only while the fragment is attached.
                                    if (isAdded()) {
                                        manageServerError(response.body().getErrors());
                                    }
                                }
                            } else {
                                Logger.e(CourierCardFragment.class.getSimpleName() + " uploadGeneralInfo onResponse  status false  or some problems");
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
            Logger.e(CourierCardFragment.class.getSimpleName() + " uploadGeneralInfo Null user token");
        }
    }

    /**
     * First step when an avatar path is set. Uploads the file under ImageType avatar with no
     * position entry, since there is only one image, then continues with the general info on
     * success.
     */
    private void uploadAvatar(final CourierCreation courier) {
        if (mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            // Created before the request so that the dialog covers the whole chain from its first
            // call.
            createProgressDialog();
            // The stored path is opened as a plain file; OkHttp reads it when the request body is
            // written.
            File file = new File(courier.getGeneralInfo().getAvatarLocalUri());
            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                            file
                    );
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("picture", file.getName(), requestFile);
            String param = MultipartTypes.avatar.name();
            RequestBody description = RequestBody.create(MultipartBody.FORM, param);
            Map<String, String> headers = new HashMap<>();
            headers.put("csrftoken", mUser.getToken());
            headers.put("language_code", mLanguageCode);
            headers.put("ImageType", MultipartTypes.avatar.name());

            restClient
                    .getAuthService()
                    .uploadAvatar(description, body, headers)
                    .enqueue(new Callback<PhotoResult>() {
                        @Override
                        public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {
                            if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                                Logger.e(CourierCardFragment.class.getSimpleName() + " uploadAvatar onResponse " + new Gson().toJson(response.body()));
                                uploadGeneralInfo(courier);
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
     * A dialog is created and shown only when none is showing yet. Later calls reuse a dialog that
     * is still showing.
     */
    private void createProgressDialog() {
        // isAdded guards getContext and getString, which need an attached fragment.
        if ((progress == null || !progress.isShowing()) && isAdded()) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            // Back presses and outside taps cannot close it, so only the callbacks here or
            // onDestroyView remove it.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }
    }

    /**
     * Both onPause and onStop dismiss the moderation dialog, so it goes away whenever the fragment
     * leaves the foreground.
     */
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
     * Pairs with addObserver in initView so the observable no longer calls a fragment whose views
     * are gone. It also removes a progress dialog that is still showing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        courierCreationObservable.deleteObserver(this);
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Opens the card picker with this fragment as its behaviour, so choices and deletions come
     * back through onSalaryCardSelected and onSalaryCardDelete.
     */
    private void createSalaryCardsDialog() {
        SalaryCardsFragment salaryCardsFragment = new SalaryCardsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SalaryCardsFragment.WARNING_TEXT, getString(R.string.choose_credit_card_label));
        salaryCardsFragment.setArguments(bundle);
        salaryCardsFragment.setBehaviour(this);
        salaryCardsFragment.setCourierCreation(true);
        salaryCardsFragment.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    /**
     * Stores the chosen card in the field and in the model, shows its alias, and pushes the model
     * back to the observable.
     */
    @Override
    public void onSalaryCardSelected(PaymentCardAdapter.CardItem cardItem) {
        salaryCard = cardItem;
        salaryCardAliasText.setText(cardItem.getAlias());
        courierCreation.setSalaryCard(salaryCard);
        courierCreationObservable.setCourierCreation(courierCreation);
    }

    /**
     * Clears the salary card only when the deleted card has the same non-empty id as the current
     * one. Example: a current id of "12" and a deleted id of "12" show the absent-card label and
     * null the card; a deleted id of "7" leaves everything unchanged.
     */
    @Override
    public void onSalaryCardDelete(PaymentCardAdapter.CardItem cardItem) {
        // A current card with a null or empty id never matches, so deleting any card leaves it in
        // place.
        if (salaryCard != null && !TextUtils.isEmpty(salaryCard.getCardId()) && cardItem.getCardId().equals(salaryCard.getCardId())) {
            salaryCardAliasText.setText(getString(R.string.absent_credit_card_label));
            salaryCard = null;
            courierCreation.setSalaryCard(null);
            courierCreationObservable.setCourierCreation(courierCreation);
        }
    }

    /**
     * Re-reads the model only when the source's class is exactly CourierCreationObservable. A
     * subclass would not match, because equals compares the classes themselves rather than using
     * instanceof.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o.getClass().equals(CourierCreationObservable.class)) {
            courierCreation = courierCreationObservable.getCourierCreation();
        }
    }
}
