/*
 * Runs the phone-number sign-in screen. The entered number is looked up on the server, and the
 * screen then branches into one of three paths: registration (first name, surname, email and an
 * optional avatar), login for a known number, or password recreation. Each path is finished with a
 * code sent to the phone. Text watchers validate the fields and feed events into the shared
 * RegStateMachine; this fragment is registered as its listener and, in stateChanged, unlocks
 * fields and buttons for the reported status. Retrofit callbacks store the returned csrftoken and
 * user through BoosikSP, then getUserInfo loads the profile and startNextActivity leaves the
 * screen.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.activities.OrderCheckoutActivity;
import ua.com.telbetia.boosik.activities.OrderCreationActivity;
import ua.com.telbetia.boosik.adapters.PaymentCardAdapter;
import ua.com.telbetia.boosik.fragments.dialog.PaymentCardsFragment;
import ua.com.telbetia.boosik.models.EditTextInput;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CreditCardInfo;
import ua.com.telbetia.boosik.models.pojo.MobileDevice;
import ua.com.telbetia.boosik.models.pojo.PhotoResult;
import ua.com.telbetia.boosik.models.pojo.Register;
import ua.com.telbetia.boosik.models.pojo.SearchPhone;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.imagepicker.NavigatorImage;
import ua.com.telbetia.boosik.ui.imagepicker.utils.PermissionUtils;
import ua.com.telbetia.boosik.ui.imagepicker.view.SingleImageView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.EditTextInputValidator;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.enums.RegistrationStatuses;
import ua.com.telbetia.boosik.utils.enums.UserRole;
import ua.com.telbetia.boosik.utils.fsm.RegStateMachine;
import ua.com.telbetia.boosik.utils.fsm.RegistrationStateListener;
import ua.com.telbetia.boosik.utils.routing.observe.AuthStatusObservable;

/**
 * Besides the state listener, it handles clicks for the get-SMS, login and forward buttons, and
 * acts as the behaviour of the payment-card dialog so that card choices and deletions are reported
 * back here.
 */
public class AuthFragment extends Fragment implements RegistrationStateListener, View.OnClickListener,
        PaymentCardsFragment.CreditCardsBehaviour {

    /**
     * Tags are set on a field only while its content passes the validator and are cleared
     * otherwise. checkCompletedUserInfo compares the four user-data fields against these exact
     * strings to decide that the form is complete.
     */
    private static final String EMAIL_EDIT_TEXT_TAG = "AuthFragment.EMAIL_EDIT_TEXT_TAG";
    private static final String PHONE_NUM_EDIT_TEXT_TAG = "AuthFragment.PHONE_NUM_EDIT_TEXT_TAG";
    private static final String SURNAME_EDIT_TEXT_TAG = "AuthFragment.SURNAME_EDIT_TEXT_TAG";
    private static final String FIRST_NAME_EDIT_TEXT_TAG = "AuthFragment.FIRST_NAME_EDIT_TEXT_TAG";

    private View creditCardAliasLayout;
    private TextView chooseCardLabelTextView;
    private AuthStatusObservable authStatusObservable;
    private ImageView cardImageView;
    /**
     * Local path of the chosen avatar, set in onActivityResult. When non-empty, a successful
     * secondRegRequest uploads it instead of calling onRegistered directly.
     */
    private String avatarLocalUrl;
    private EditText mEmailEditText;
    private EditText mFirstNameEditText;
    private ImageView cardArrowImageView;
    private TextView creditCardAliasText;
    private TextView mAuthErrorTextView;
    private EditText mPhoneNumEditText;
    private EditText mSurnameEditText;
    private EditText mSmsEditText;
    private TextInputLayout firstNameErrorTextView;
    private TextInputLayout phoneNumErrorTextView;
    private TextInputLayout surnameErrorTextView;
    private TextInputLayout smsErrorTextView;
    private Button mForwardButton;
    private Button mGetSmsButton;
    private Button mLoginButton;
    /**
     * Stays null until getPhoneId runs. That only happens once the phone-state permission
     * requested in checkPermission is held, so earlier requests send device info without an id.
     */
    private String mIdDevice;
    /**
     * These four values are null while their field is invalid; the request methods check them for
     * null before sending. mPhoneNum holds digits only, e.g. "+12 3" becomes "123".
     */
    private String mPhoneNum;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    /**
     * Last status delivered to stateChanged, or read from the machine during setup. onClick and
     * the SMS watcher branch on it.
     */
    private RegistrationStatuses mRegStatus;

    /**
     * Fields locked together in SENT_INFO and unlocked in UNDEF. The SMS field is deliberately
     * left out so its enabled state can follow the code steps separately.
     */
    private List<EditText> mUserDataEditTextsList;
    private EditTextInputValidator mValidator;
    /**
     * Maps validator keys to input and layout pairs. The same map is handed to mValidator and read
     * by the watchers and showServerErrors, so the key strings must match in all three places.
     */
    private Map<String, EditTextInput> mObligatory;

    /**
     * Server description shown in mAuthErrorTextView by several stateChanged cases. It starts
     * empty, so nothing is shown until a server response stores a message.
     */
    private String mCommonError = "";
    private String mSms;
    private RegStateMachine mRegStateMachine;
    /**
     * Choose which request sendSmsCode makes. stateChanged sets exactly one of them true on
     * UNREGISTERED, EXISTING_USER or FORGOT_SMS, and initViews clears all three.
     */
    private boolean registration, recreatePassword, normalAuth;
    private ConstraintLayout auth_form;
    private BoosikSP mBoosikSP;
    private User mUser;
    private SingleImageView mSingleImageView;

    private final RESTClient restClient = RESTClient.getInstance();

    /**
     * Default only; initViews replaces it with LocaleHelper's language, which is sent with every
     * request and in the device info.
     */
    private String mLanguageCode = Languages.ru.name();
    /**
     * Selects the screen startNextActivity opens; it comes from the fragment arguments.
     */
    private String nextAct = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, or onCreate throws. An absent key yields null, which
        // startNextActivity treats as "open the main screen".
        nextAct = getArguments().getString("ORDER_CREATION_ACT_KEY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_scroll, container, false);

        initViews(view);

        return view;
    }

    /**
     * Swaps the empty User made in initViews for the stored one. If the read throws
     * NullPointerException, the empty User stays in place.
     */
    private void getUserData() {
        try {
            mUser = mBoosikSP.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        // Storage and the user object are prepared first because every watcher calls saveUserData,
        // and any text change could fire one.
        mBoosikSP = BoosikSP.getInstance(Objects.requireNonNull(getContext()).getApplicationContext());
        mUser = new User();
        mLanguageCode = LocaleHelper.getLanguage(getContext());

        getUserData();

        mValidator = new EditTextInputValidator();
        mValidator.setContext(getActivity());
        mObligatory = new HashMap<>();
        mUserDataEditTextsList = new ArrayList<>();

        mAuthErrorTextView = view.findViewById(R.id.auth_error_text_view);
        phoneNumErrorTextView = view.findViewById(R.id.auth_phone_num_error_text_view);
        mPhoneNumEditText = view.findViewById(R.id.auth_phone_num_edit_text);
        // Each editable field gets its own watcher and its own validator entry keyed in
        // mObligatory. The user-data fields are also added to mUserDataEditTextsList.
        mPhoneNumEditText.addTextChangedListener(new GenericTextWatcher(mPhoneNumEditText));
        mObligatory.put("EditTextValidator.PHONE_KEY", new EditTextInput(mPhoneNumEditText, phoneNumErrorTextView));
        mUserDataEditTextsList.add(mPhoneNumEditText);

        firstNameErrorTextView = view.findViewById(R.id.auth_first_name_error_text_view);
        mFirstNameEditText = view.findViewById(R.id.auth_first_name_edit_text);
        mFirstNameEditText.addTextChangedListener(new GenericTextWatcher(mFirstNameEditText));
        mObligatory.put("EditTextValidator.FIRST_NAME_KEY", new EditTextInput(mFirstNameEditText,
                firstNameErrorTextView));
        mUserDataEditTextsList.add(mFirstNameEditText);

        surnameErrorTextView = view.findViewById(R.id.auth_surname_error_text_view);
        mSurnameEditText = view.findViewById(R.id.auth_surname_edit_text);
        mSurnameEditText.addTextChangedListener(new GenericTextWatcher(mSurnameEditText));
        mObligatory.put("EditTextValidator.SURNAME_KEY", new EditTextInput(mSurnameEditText, surnameErrorTextView));
        mUserDataEditTextsList.add(mSurnameEditText);

        // The email layout is only reachable through mObligatory afterwards; showServerErrors
        // looks it up there.
        TextInputLayout emailErrorTextView = view.findViewById(R.id.auth_email_error_tv);
        mEmailEditText = view.findViewById(R.id.auth_email_edit_text);
        mEmailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailEditText.addTextChangedListener(new GenericTextWatcher(mEmailEditText));
        mObligatory.put("EditTextValidator.EMAIL_KEY", new EditTextInput(mEmailEditText, emailErrorTextView));
        mUserDataEditTextsList.add(mEmailEditText);

        smsErrorTextView = view.findViewById(R.id.auth_sms_error_text_view);
        mSmsEditText = view.findViewById(R.id.auth_sms_edit_text);
        mSmsEditText.addTextChangedListener(new GenericTextWatcher(mSmsEditText));
        // The SMS field is validated like the others but is not added to mUserDataEditTextsList.
        mObligatory.put("EditTextValidator.SMS_KEY", new EditTextInput(mSmsEditText, smsErrorTextView));

        auth_form = view.findViewById(R.id.auth_form_constraint);

        // isSingleError in the watchers relies on this map, so it is set before any text change
        // can reach them.
        mValidator.setObligatory(mObligatory);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null && isAdded()) {
                getActivity().onBackPressed();
            }
        });

        // Registers this fragment on the shared machine, captures its current status, then resets
        // it, so the screen starts clean whatever status an earlier use left. A status reported
        // during cleanState updates mRegStatus through stateChanged.
        mRegStateMachine = RegStateMachine.getInstance();
        mRegStateMachine.setRegistrationStateListener(this);
        mRegStatus = mRegStateMachine.getRegistrationStatus();
        mRegStateMachine.cleanState();

        // With all flags false, pressing the login button sends nothing until a branch status has
        // arrived.
        registration = false;
        recreatePassword = false;
        normalAuth = false;

        mGetSmsButton = view.findViewById(R.id.auth_get_sms_button);
        mGetSmsButton.setOnClickListener(this);
        // All three buttons start locked; stateChanged unlocks them as the flow advances.
        disableButton(mGetSmsButton);

        mLoginButton = view.findViewById(R.id.auth_login_button);
        mLoginButton.setOnClickListener(this);
        disableButton(mLoginButton);

        mForwardButton = view.findViewById(R.id.auth_forward_button);
        mForwardButton.setOnClickListener(this);
        disableButton(mForwardButton);

        mSingleImageView = view.findViewById(R.id.avatar);

        // Application-wide observable that receives the user's role, from getUserInfo and from a
        // registration completed without an avatar.
        authStatusObservable = ((BoosikApp) getContext().getApplicationContext()).getAuthStatusObservable();

        // Reads the device id immediately if the permission is already held; otherwise it asks for
        // it and reads the id in the permission callback.
        checkPermission();

        creditCardAliasLayout = view.findViewById(R.id.credit_card_alias_layout);
        creditCardAliasLayout.setOnClickListener(v -> createCardsDialog());

        chooseCardLabelTextView = view.findViewById(R.id.choose_card_label_text_view);
        cardImageView = view.findViewById(R.id.card_image_view);
        cardArrowImageView = view.findViewById(R.id.card_arrow_image_view);
        creditCardAliasText = view.findViewById(R.id.credit_card_alias_text);

        // The card row stays inactive until REGISTERED or RECREATED_PASSWORD enables it.
        enableCardLayout(false);
    }

    /**
     * Switches the card row between active and inactive colours. It sets enabled and clickable
     * together, so the click listener from initViews opens the dialog only while the row is
     * active.
     */
    private void enableCardLayout(boolean enable) {
        if (enable) {
            chooseCardLabelTextView.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.primaryText));
            cardImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            cardArrowImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            creditCardAliasLayout.setEnabled(true);
        } else {
            chooseCardLabelTextView.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.secondaryText));
            cardImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            cardArrowImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            creditCardAliasLayout.setEnabled(false);
        }

        creditCardAliasLayout.setClickable(enable);
    }

    private void activeImage(boolean active, ImageView imageView) {
        if (active) {
            imageView.setColorFilter(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.colorAccent));
        } else {
            imageView.setColorFilter(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.icons_new));
        }
    }

    /**
     * Builds the card dialog with a prompt and this fragment as its behaviour. When mUser already
     * has a payment card, its alias and id are preselected as a NORMAL_ALIAS item. The context
     * must be a FragmentActivity, or the cast when showing fails.
     */
    private void createCardsDialog() {
        PaymentCardsFragment cardsFragment = new PaymentCardsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PaymentCardsFragment.WARNING_TEXT, getString(R.string.choose_credit_card_label));
        cardsFragment.setArguments(bundle);
        cardsFragment.setBehaviour(this);
        CreditCardInfo creditCardInfo = mUser.getPaymentCardInfo();
        if (mUser.getPaymentCardInfo() != null) {
            PaymentCardAdapter.CardItem cardItem = new PaymentCardAdapter.CardItem(creditCardInfo.getCardAlias(),
                    PaymentCardAdapter.CardItemType.NORMAL_ALIAS);
            cardItem.setCardId(creditCardInfo.getId());
            cardsFragment.setSelectedCard(cardItem);
        }
        Logger.e(getClass().getSimpleName() + " createCardsDialog CardItem " + new Gson().toJson(creditCardInfo));
        cardsFragment.show(((FragmentActivity) Objects.requireNonNull(getContext())).getFragmentManager(), "atr");
    }

    /**
     * Reloads the profile after a choice. This refreshes the alias text and mUser's card and can
     * report CREDIT_CARD_BOUNDED.
     */
    @Override
    public void onCardSelected(PaymentCardAdapter.CardItem selectedCard) {
        getUserInfo();
    }

    /**
     * After a deletion, the same reload sets the card to null and shows the absent-card label if
     * no alias remains.
     */
    @Override
    public void onCardDelete() {
        getUserInfo();
    }

    /**
     * Only RESULT_OK results reach the avatar view, which interprets the request code itself. The
     * local path it then reports is kept for uploadAvatar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            mSingleImageView.onParentResult(requestCode, data);
            avatarLocalUrl = mSingleImageView.getLocalUrl();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The status is recorded even while the fragment is detached, so later clicks and watchers see
     * it, but all view work is skipped then. Statuses with no case change nothing on screen.
     */
    @Override
    public void stateChanged(RegistrationStatuses regStatus) {
        Logger.e(getClass().getName() + " " + regStatus + " travorpirog");
        mRegStatus = regStatus;
        if (getActivity() == null || !isAdded()) {
            return;
        }

        switch (mRegStatus) {
            case UNDEF:
                // UNDEF resets the screen: user-data fields become editable, both step buttons are
                // locked and the registration form is hidden. The null checks allow this to run
                // before the views are bound.
                if (mUserDataEditTextsList != null) {
                    for (EditText et : mUserDataEditTextsList) {
                        et.setEnabled(true);
                    }
                }

                if (mGetSmsButton != null) {
                    disableButton(mGetSmsButton);
                }
                if (mLoginButton != null) {
                    disableButton(mLoginButton);
                }
                if (auth_form != null) {
                    auth_form.setVisibility(View.GONE);
                }
                break;

            // Avatar picking is locked while the phone lookup from checkPhone is pending.
            case CHECK_PHONE:
                mSingleImageView.setEnabled(false);
                break;

            // An unknown number opens the form for name, surname and email and selects the
            // registration branch. Get-SMS stays locked until COMPLETED_INFO.
            case UNREGISTERED:
                mFirstNameEditText.setEnabled(true);
                mSurnameEditText.setEnabled(true);
                mEmailEditText.setEnabled(true);

                auth_form.setVisibility(View.VISIBLE);
                registration = true;
                normalAuth = false;
                recreatePassword = false;
                disableButton(mGetSmsButton);

                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }

                mSingleImageView.setEnabled(true);

                break;

            // COMPLETED_INFO is reached through checkCompletedUserInfo once all four tagged fields
            // are valid.
            case COMPLETED_INFO:
                enableButton(mGetSmsButton);
                break;

            // Freezes the user data so the fields match what firstRegRequest sends, then advances
            // the machine without waiting for the code.
            case SENT_INFO:
                for (EditText et : mUserDataEditTextsList) {
                    et.setEnabled(false);
                }
                mRegStateMachine.onCompletedSms();
                break;

            // Both first-step replies unlock code entry and show any server message stored in
            // mCommonError.
            case FIRST_SERVER_REQUEST:
            case FORGOT_SMS_FIRST_REQUEST:
                disableButton(mGetSmsButton);
                mSmsEditText.setEnabled(true);
                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }

                break;
            case COMPLETED_SMS:
                enableButton(mLoginButton);
                break;

            case SECOND_SERVER_REQUEST:
                disableButton(mLoginButton);
                break;

            // Registration finished. The card row becomes active, code entry is locked and the
            // next screen opens.
            case REGISTERED:
                Toast.makeText(getContext(), getString(R.string.auth_registrated_success_msg), Toast.LENGTH_LONG).show();
                enableCardLayout(true);
                mSmsEditText.setEnabled(false);
                startNextActivity();
                break;

            // A known number selects the login branch. The form is hidden and code entry is open,
            // and the get-SMS button now starts the forgot-code flow in onClick.
            case EXISTING_USER:
                mSingleImageView.setEnabled(false);
                mFirstNameEditText.setEnabled(false);
                mSurnameEditText.setEnabled(false);
                mEmailEditText.setEnabled(false);

                auth_form.setVisibility(View.GONE);
                mSmsEditText.setEnabled(true);

                enableButton(mLoginButton);
                enableButton(mGetSmsButton);

                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }

                registration = false;
                recreatePassword = false;
                normalAuth = true;
                break;

            // Reached after getUserInfo has stored the profile.
            case AUTHORIZED:
                disableButton(mGetSmsButton);
                startNextActivity();
                break;

            // Only the branch changes here, so the next login press runs forgotPasswordSecond.
            case FORGOT_SMS:
                normalAuth = false;
                recreatePassword = true;
                registration = false;
                break;

            case RECREATED_PASSWORD:
                Toast.makeText(getContext(), "Recreated password", Toast.LENGTH_LONG).show();
                enableCardLayout(true);
                break;

            // A rejected code shows the server message and reopens code entry and both buttons,
            // allowing a retry or a new code.
            case WRONG_PASSWORD:
                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }

                mSmsEditText.setEnabled(true);

                enableButton(mGetSmsButton);
                enableButton(mLoginButton);
                break;

            // A bound card, reported from getUserInfo, unlocks the forward button.
            case CREDIT_CARD_BOUNDED:
                enableButton(mForwardButton);
                break;
        }
    }

    /**
     * Both helpers post to the UI thread so that the cooldown task in onClick, which runs on
     * another thread, can use them. getActivity must be non-null at call time or requireNonNull
     * throws.
     */
    protected void disableButton(Button button) {
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            button.setEnabled(false);
            button.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.divider_new));
        });
    }

    private void enableButton(Button button) {
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            button.setEnabled(true);
            button.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.white_background_color));
        });
    }

    /**
     * Get-SMS sends the registration data in COMPLETED_INFO or starts the forgot-code flow in
     * EXISTING_USER. In any status the button is then locked for 30 seconds.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auth_get_sms_button:
                if (mRegStatus.equals(RegistrationStatuses.COMPLETED_INFO)) {
                    sendUserData();
                } else if (mRegStatus.equals(RegistrationStatuses.EXISTING_USER)) {
                    mRegStateMachine.onForgotSms();
                    forgotPasswordFirst();
                }
                disableButton(mGetSmsButton);
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.text_we_calling_you), Toast.LENGTH_SHORT).show();
                }
                // A one-off scheduler per click. shutdown stops new tasks but, by
                // ScheduledThreadPoolExecutor's default policy, still runs the delayed re-enable,
                // which is skipped if the fragment has been detached by then.
                ScheduledExecutorService smsCooldown = Executors.newSingleThreadScheduledExecutor();
                smsCooldown.schedule(() -> {
                    if (isAdded() && getContext() != null) {
                        getActivity().runOnUiThread(() -> enableButton(mGetSmsButton));
                    }
                }, 30, TimeUnit.SECONDS);
                smsCooldown.shutdown();

                break;

            case R.id.auth_login_button:
                // Finishes whichever branch the flags select.
                sendSmsCode();
                break;

            case R.id.auth_forward_button:
                // The forward button is unlocked only by CREDIT_CARD_BOUNDED.
                startNextActivity();
                break;
        }
    }

    /**
     * Routing: "ORDER_CREATION_ACT_KEY" opens OrderCreationActivity with extra value 2, and
     * "ORDER_CREATION_ACT_KEY_PRODUCTS" opens OrderCheckoutActivity. Null, empty or any other
     * value opens MainActivity; TextUtils.isEmpty handles the null case.
     */
    private void startNextActivity() {
        if (!TextUtils.isEmpty(nextAct) && nextAct.equals("ORDER_CREATION_ACT_KEY")) {
            Intent intentLogistics = new Intent(getActivity(), OrderCreationActivity.class);
            intentLogistics.putExtra("ORDER_CREATION_ACT_KEY", 2);
            startActivity(intentLogistics);
        } else if (!TextUtils.isEmpty(nextAct) && nextAct.equals("ORDER_CREATION_ACT_KEY_PRODUCTS")) {
            startActivity(new Intent(getActivity(), OrderCheckoutActivity.class));
        } else {
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
    }

    /**
     * Asks the server whether the number is registered. The reply's status string picks the
     * branch, and its description is kept for display.
     */
    private void checkPhone(String phoneNum) {
        restClient.getAuthService().searchUserByPhone(mLanguageCode, phoneNum).
                enqueue(new Callback<SearchPhone>() {
                    @Override
                    public void onResponse(@NonNull Call<SearchPhone> call, @NonNull Response<SearchPhone> response) {
                        // A missing body or status leaves the state unchanged.
                        if (response.body() == null || response.body().getStatus() == null) {
                            return;
                        }
                        // "false" and "error" are both treated as unregistered; "true" means a
                        // known number. Any other string is ignored.
                        switch (response.body().getStatus()) {
                            case "false":
                            case "error":
                                mCommonError = response.body().getDescription();
                                mRegStateMachine.onUnregisteredDetected();
                                Logger.e(response.body().getDescription());
                                break;

                            case "true":
                                mCommonError = response.body().getDescription();
                                mRegStateMachine.onRegisteredDetected();
                                break;

                            default:
                                break;
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<SearchPhone> call, @NonNull Throwable t) {
                        serverError(t);
                    }
                });
    }

    /**
     * Failures are only reported to Crashlytics, and only while attached. No state change or
     * message follows, so the screen stays where it was.
     */
    private void serverError(Throwable t) {
        if (isAdded() && getContext() != null) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * Writes the whole mUser to storage; the watchers call it after every field change.
     */
    private void saveUserData() {
        if (mUser != null) {
            mBoosikSP.putUser(mUser);
        } else {
            Logger.e("mUser = null");
        }
    }

    /**
     * Complete means every user-data field carries its exact tag, which the watchers set only for
     * valid input. For example, an invalid email clears its tag, so onCompletedInfo is not called.
     */
    private void checkCompletedUserInfo() {
        String phoneTag = (String) mPhoneNumEditText.getTag();
        String firstNameTag = (String) mFirstNameEditText.getTag();
        String surnameTag = (String) mSurnameEditText.getTag();
        String emailTag = (String) mEmailEditText.getTag();

        boolean tags =
                phoneTag != null && !phoneTag.isEmpty() &&
                        firstNameTag != null && !firstNameTag.isEmpty() &&
                        surnameTag != null && !surnameTag.isEmpty() &&
                        emailTag != null && !emailTag.isEmpty();

        boolean checkTags = tags &&
                phoneTag.equals(PHONE_NUM_EDIT_TEXT_TAG) &&
                        firstNameTag.equals(FIRST_NAME_EDIT_TEXT_TAG) &&
                        surnameTag.equals(SURNAME_EDIT_TEXT_TAG) &&
                        emailTag.equals(EMAIL_EDIT_TEXT_TAG);

        if (tags && checkTags) {
            mRegStateMachine.onCompletedInfo();
        }
    }

    /**
     * The machine is told first, so SENT_INFO locks the fields before the request is built.
     */
    private void sendUserData() {
        mRegStateMachine.onSendInfo();
        firstRegRequest();
    }

    private String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null) {
                request.writeTo(buffer);
            } else {
                return "";
            }
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Sends the user data to request a code; all four values must be non-null or only a log entry
     * is made. Device info travels as a JSON string.
     */
    private void firstRegRequest() {
        if (mPhoneNum != null && mFirstName != null && mLastName != null && mEmail != null) {
            mAuthErrorTextView.setText(" ");
            final MobileDevice deviceInfo = getDeviceInfo();
            Gson gson = new Gson();
            String jsonDeviceInfo = gson.toJson(deviceInfo);
            Logger.e(AuthFragment.class.getSimpleName() + " deviceInfo " + jsonDeviceInfo);
            restClient.getAuthService().
                    firstRegister(mLanguageCode, mPhoneNum, mEmail, mFirstName, mLastName, jsonDeviceInfo).
                    enqueue(new Callback<Register>() {
                        @Override
                        public void onResponse(@NonNull Call<Register> call, @NonNull Response<Register> response) {
                            // A null body or null error list does nothing. Otherwise the reply to
                            // the code step comes as an error entry of type "sms": the first such
                            // entry advances the machine and its description becomes mCommonError.
                            if (response.body() == null || response.body().getErrors() == null) {
                                return;
                            }
                            for (ua.com.telbetia.boosik.models.pojo.Error error : response.body().getErrors()) {
                                if (error.getErrorType().equals("sms")) {
                                    mRegStateMachine.onFirstServerRequest();
                                    mCommonError = error.getDescription();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Register> call, @NonNull Throwable t) {
                            // A network failure still advances the machine, with the same call as
                            // the success path.
                            serverError(t);
                            mRegStateMachine.onFirstServerRequest();
                        }
                    });
        } else {
            Logger.e("null");
        }
    }

    /**
     * The checks run in this order, with login first, and at most one request is made. If no flag
     * is set, the press does nothing.
     */
    private void sendSmsCode() {
        if (normalAuth) {
            Logger.e("Start auth ");
            mRegStateMachine.onSentSmsCode();
            authWithPush();
        } else if (registration) {
            Logger.e("Start reg ");
            mRegStateMachine.onSentSmsCode();
            secondRegRequest();
        } else if (recreatePassword) {
            Logger.e("Start recreate Password ");
            mRegStateMachine.onSentSmsCode();
            forgotPasswordSecond();
        }
    }

    /**
     * Second step of password recreation: the phone and code must both be present. A "true" reply
     * stores the csrftoken header as the user's token, saves it and reloads the profile.
     */
    private void forgotPasswordSecond() {
        if (mPhoneNum != null && mSms != null) {
            mAuthErrorTextView.setText(" ");
            final MobileDevice deviceInfo = getDeviceInfo();
            Gson gson = new Gson();
            String jsonDeviceInfo = gson.toJson(deviceInfo);
            Logger.e(AuthFragment.class.getSimpleName() + " deviceInfo " + jsonDeviceInfo);
            restClient.getAuthService().
                    forgotPasswordSecond(mLanguageCode, mPhoneNum, mSms, true, jsonDeviceInfo).
                    enqueue(new Callback<Register>() {
                        @Override
                        public void onResponse(@NonNull Call<Register> call, @NonNull Response<Register> response) {
                            // requireNonNull throws if a successful response has no body. A
                            // "false" status routes its "password" errors to managePasswordError.
                            if (response.isSuccessful() && Objects.requireNonNull(response.body()).getStatus().equals("true")) {
                                mRegStateMachine.onSecondServerRequest();
                                String token = response.headers().get("csrftoken");
                                mUser.setToken(token);
                                saveUserData();
                                getUserInfo();
                            } else if (response.isSuccessful() && response.body().getStatus().equals("false")) {
                                managePasswordError(response.body().getErrors());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Register> call, @NonNull Throwable t) {
                            serverError(t);
                        }
                    });
        }
    }

    /**
     * First step of password recreation: asks for a new code for the stored phone. Field errors
     * are shown first, and then the first "sms" entry moves the machine on.
     */
    private void forgotPasswordFirst() {

        if (mPhoneNum != null) {
            mAuthErrorTextView.setText(" ");
            final MobileDevice deviceInfo = getDeviceInfo();
            Gson gson = new Gson();
            String jsonDeviceInfo = gson.toJson(deviceInfo);
            Logger.e(AuthFragment.class.getSimpleName() + " deviceInfo " + jsonDeviceInfo);
            restClient.getAuthService().
                    forgotPasswordFirst(mLanguageCode, mPhoneNum, true, jsonDeviceInfo).
                    enqueue(new Callback<Register>() {
                        @Override
                        public void onResponse(@NonNull Call<Register> call, @NonNull Response<Register> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // Because showServerErrors reacts to "sms" entries with
                                // wrongPassword, the machine receives wrongPassword before
                                // onForgotSmsFirstRequest for the same entry.
                                showServerErrors(response.body().getErrors());

                                List<ua.com.telbetia.boosik.models.pojo.Error> errorsList = response.body().getErrors();

                                if (response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    for (ua.com.telbetia.boosik.models.pojo.Error error : errorsList) {
                                        if (error.getErrorType().equals("sms")) {
                                            mRegStateMachine.onForgotSmsFirstRequest();
                                            mCommonError = error.getDescription();
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Register> call, @NonNull Throwable t) {
                            serverError(t);
                            // On failure the machine receives the same known-number call that
                            // checkPhone makes.
                            mRegStateMachine.onRegisteredDetected();
                        }
                    });
        }
    }

    /**
     * Each "password" entry stores its description and calls wrongPassword, so with several
     * entries the last description is shown. Other types, and a null or empty list, are ignored.
     */
    private void managePasswordError(List<ua.com.telbetia.boosik.models.pojo.Error> errors) {
        if (errors != null && errors.size() > 0) {
            for (ua.com.telbetia.boosik.models.pojo.Error error : errors) {
                switch (error.getErrorType()) {
                    case "password":
                        mCommonError = error.getDescription();
                        mRegStateMachine.wrongPassword();
                        break;
                }
            }
        }
    }

    /**
     * Final registration request; it needs all four user values plus the code, or only a log entry
     * is made.
     */
    private void secondRegRequest() {
        if (mPhoneNum != null && mFirstName != null && mLastName != null && mEmail != null && mSms != null) {
            final MobileDevice deviceInfo = getDeviceInfo();
            Gson gson = new Gson();
            String jsonDeviceInfo = gson.toJson(deviceInfo);
            Logger.e(AuthFragment.class.getSimpleName() + " deviceInfo " + jsonDeviceInfo);
            mAuthErrorTextView.setText(" ");
            restClient.getAuthService().
                    secondRegister(mLanguageCode, mPhoneNum, mEmail, mFirstName, mLastName, mSms, jsonDeviceInfo).
                    enqueue(new Callback<Register>() {
                        @Override
                        public void onResponse(@NonNull Call<Register> call, @NonNull Response<Register> response) {
                            // On "true", the csrftoken header becomes the user's token and is
                            // saved before any follow-up call, which needs it. With an avatar
                            // chosen, the upload's success leads on to getUserInfo; without one,
                            // the fragment reports registration and sets the role to average.
                            if (response.isSuccessful() && response.body().getStatus().equals("true")) {
                                mRegStateMachine.onSecondServerRequest();
                                String token = response.headers().get("csrftoken");
                                mUser.setToken(token);
                                saveUserData();
                                if (avatarLocalUrl != null && avatarLocalUrl.length() > 0) {
                                    uploadAvatar(avatarLocalUrl);
                                } else {
                                    mRegStateMachine.onRegistered();
                                    authStatusObservable.setAuthStatus(UserRole.average);
                                }

                            } else if (response.isSuccessful() && response.body().getStatus().equals("false")) {
                                managePasswordError(response.body().getErrors());
                            }
                            // Field errors are shown whenever a body exists, whatever the status.
                            if (response.body() != null) {
                                showServerErrors(response.body().getErrors());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Register> call, @NonNull Throwable t) {
                            serverError(t);
                        }
                    });
        } else {
            Logger.e("null");
        }
    }

    /**
     * Login with the code. recreatePassword is sent as a flag and is false here, because the login
     * branch is chosen only when normalAuth is set.
     */
    private void authWithPush() {
        if (mPhoneNum != null && mSms != null) {

            mAuthErrorTextView.setText(" ");

            final MobileDevice deviceInfo = getDeviceInfo();
            Gson gson = new Gson();
            String jsonDeviceInfo = gson.toJson(deviceInfo);
            restClient.getAuthService().
                    auth(mLanguageCode, mPhoneNum, mSms, recreatePassword, jsonDeviceInfo).
                    enqueue(new Callback<Register>() {
                        @Override
                        public void onResponse(@NonNull Call<Register> call, @NonNull Response<Register> response) {
                            // Any successful HTTP response advances the machine before the body is
                            // inspected.
                            if (response.isSuccessful())
                                mRegStateMachine.onSecondServerRequest();
                            for (Map.Entry<String, List<String>> item : response.headers().toMultimap().entrySet()) {
                            }

                            if (response.body() != null) {
                                showServerErrors(response.body().getErrors());
                            }

                            if (response.body() != null) {
                                // A "true" status stores the token and loads the profile. On a
                                // successful response, "false" goes to the password handler;
                                // anything else is only logged.
                                if (response.body().getStatus().equals("true")) {
                                    String token = response.headers().get("csrftoken");
                                    mUser.setToken(token);
                                    saveUserData();
                                    getUserInfo();
                                } else if (response.isSuccessful() && response.body().getStatus().equals("false")) {
                                    managePasswordError(response.body().getErrors());
                                } else Logger.e("Err " + response.body().toString());
                            }

                        }

                        @Override
                        public void onFailure(@NonNull Call<Register> call, @NonNull Throwable t) {
                            serverError(t);
                        }
                    });
        }
    }

    /**
     * Builds the device description sent as JSON with each auth request. The id is null until
     * getPhoneId has run, and the FCM-style token is read from storage under "fb_token".
     */
    private MobileDevice getDeviceInfo() {
        MobileDevice deviceInfo = new MobileDevice();
        deviceInfo.setLang(mLanguageCode);
        deviceInfo.setSystem(getString(R.string.os_name));
        deviceInfo.setIdPhone(mIdDevice);
        // If the package lookup fails, "0.0.0" is sent as the version.
        String appVersion = "0.0.0";
        try {
            appVersion = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceInfo.setAppVersion(appVersion);
        // Manufacturer and model are joined with no separator: a maker "A" and a model "B1" give
        // "AB1".
        deviceInfo.setDeviceName(Build.MANUFACTURER + Build.MODEL);
        deviceInfo.setToken(mBoosikSP.getString("fb_token"));
        // Device info is saved only once an id is known.
        if (!TextUtils.isEmpty(mIdDevice)) mBoosikSP.putMobileDevice(deviceInfo);
        return deviceInfo;
    }

    /**
     * Request code 4 ties this request to fromRequestPermissionsResult.
     */
    private void checkPermission() {
        if (!PermissionUtils.hasSelfPermissions(getActivity(), NavigatorImage.PERMISSION_READ_PHONE_STATE_STARTREQUEST)) {
            Logger.e(MainMapFragment.class.getSimpleName() + " !PermissionUtils.hasSelfPermissions ");
            requestPermissions(NavigatorImage.PERMISSION_READ_PHONE_STATE_STARTREQUEST, 4);
        } else {
            getPhoneId();
        }
    }

    /**
     * Public, with the activity passed in. On grant it reads the device id; on refusal with no
     * rationale to show, it shows a short notice and mIdDevice stays null.
     */
    public void fromRequestPermissionsResult(Activity activity, int requestCode, @NonNull int[] grantResults) {
        if (requestCode == 4) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                getPhoneId();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, NavigatorImage.PERMISSION_READ_PHONE_STATE_STARTREQUEST)) {
                Toast.makeText(getContext(), R.string.camera_permission_setting_reject, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Routes the fragment's own permission result into the shared handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fromRequestPermissionsResult(getActivity(), requestCode, grantResults);
    }

    /**
     * From Android 8.0 the settings ANDROID_ID is used; older versions read TelephonyManager's
     * device id, which needs the phone-state permission.
     */
    private void getPhoneId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mIdDevice = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            mIdDevice = ((TelephonyManager) getContext().getSystemService(
                    Context.TELEPHONY_SERVICE)).getDeviceId();
        }
    }

    /**
     * Loads the profile with the stored token and copies it into mUser; without a token nothing is
     * sent. On success it saves the user and reports onAuthorized, which is how the flow reaches
     * the next screen.
     */
    private void getUserInfo() {

        if (mUser.getToken() != null && mUser.getToken().length() > 0) {
            restClient.getAuthService().
                    userInfo(mLanguageCode, mUser.getToken()).
                    enqueue(new Callback<UserInfo>() {
                        @Override
                        public void onResponse(@NonNull Call<UserInfo> call, @NonNull Response<UserInfo> response) {

                            Logger.e("Response body: " + new Gson().toJson(response.body()));
                            // Non-successful HTTP responses are ignored. A successful one must
                            // have a body, or the status check throws.
                            if (response.isSuccessful()) {
                                if (response.body().getStatus().equals("true")) {

                                    // Missing names, avatar and email are stored as empty strings
                                    // rather than null. The user id, documents and transport are
                                    // only overwritten when present, so earlier values survive.
                                    if (!TextUtils.isEmpty(response.body().getUser().getFirstName())) {
                                        mUser.setFirstName(response.body().getUser().getFirstName());
                                    } else {
                                        mUser.setFirstName("");
                                    }

                                    if (!TextUtils.isEmpty(response.body().getUser().getLastName())) {
                                        mUser.setLastName(response.body().getUser().getLastName());
                                    } else {
                                        mUser.setLastName("");
                                    }

                                    final String avatar = response.body().getUser().getAvatar();
                                    if (!TextUtils.isEmpty(avatar)) {
                                        mUser.setLink(avatar);
                                    } else {
                                        mUser.setLink("");
                                    }

                                    final String email = response.body().getUser().getEmail();
                                    if (!TextUtils.isEmpty(email)) {
                                        mUser.setEmail(email);
                                    } else {
                                        mUser.setEmail("");
                                    }

                                    final String userId = response.body().getUser().getUserId();
                                    if (!TextUtils.isEmpty(userId)) {
                                        mUser.setUserId(userId);
                                    }

                                    // A card counts only when its alias is non-empty; then the
                                    // alias is shown and CREDIT_CARD_BOUNDED is reported.
                                    // Otherwise the card is cleared and the absent-card label is
                                    // shown.
                                    if (response.body().getUser().getPaymentCardInfo() != null) {
                                        if (!TextUtils.isEmpty(response.body().getUser().getPaymentCardInfo().getCardAlias())) {
                                            creditCardAliasText.setText(response.body().getUser().getPaymentCardInfo().getCardAlias());
                                            mUser.setPaymentCardInfo(response.body().getUser().getPaymentCardInfo());
                                            mRegStateMachine.onCreditCardBounded();
                                        } else {
                                            mUser.setPaymentCardInfo(null);
                                            creditCardAliasText.setText(getString(R.string.absent_credit_card_label));
                                        }
                                    } else {
                                        mUser.setPaymentCardInfo(null);
                                        creditCardAliasText.setText(getString(R.string.absent_credit_card_label));
                                    }

                                    // The salary card follows the same non-empty alias rule,
                                    // without any screen change.
                                    if (response.body().getUser().getSalaryCardInfo() != null
                                            && !TextUtils.isEmpty(response.body().getUser().getSalaryCardInfo().getCardAlias())) {
                                        mUser.setSalaryCardInfo(response.body().getUser().getSalaryCardInfo());
                                    } else {
                                        mUser.setSalaryCardInfo(null);
                                    }

                                    // The role falls back to unauthorized when it is empty or is
                                    // not a UserRole constant name; valueOf is case-sensitive. The
                                    // role is published before being stored on mUser.
                                    UserRole userRole = UserRole.unauthorized;
                                    if (!TextUtils.isEmpty(response.body().getUser().getRole())) {
                                        try {
                                            userRole = UserRole.valueOf(response.body().getUser().getRole());
                                        } catch (IllegalArgumentException e) {
                                            Logger.e(AuthFragment.class.getSimpleName() + "  unknown user role");
                                        }
                                    }

                                    authStatusObservable.setAuthStatus(userRole);
                                    mUser.setUserRole(userRole);

                                    if (response.body().getUser().getDocumentUrl() != null
                                            && response.body().getUser().getDocumentUrl().size() > 0) {
                                        mUser.setDocumentsUrl(response.body().getUser().getDocumentUrl());
                                    }

                                    if (response.body().getUser().getTransport() != null) {
                                        mUser.setTransport(response.body().getUser().getTransport());
                                    }

                                    if (response.body().getUser().getDocumentUrl() != null
                                            && response.body().getUser().getDocumentUrl().size() > 0) {
                                        mUser.setDocumentsUrl(response.body().getUser().getDocumentUrl());
                                    }

                                    // Saving before onAuthorized ensures the next screen finds the
                                    // profile stored.
                                    saveUserData();

                                    mRegStateMachine.onAuthorized();
                                } else {
                                    for (ua.com.telbetia.boosik.models.pojo.Error error : response.body().getErrors()) {
                                        Logger.e(error.getErrorType() + " " + error.getDescription());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<UserInfo> call, @NonNull Throwable t) {
                            serverError(t);
                        }
                    });
        }
    }

    /**
     * Maps each error type to its field's error display, and an unknown type is skipped. An "sms"
     * entry also reports wrongPassword to the machine.
     */
    private void showServerErrors(List<ua.com.telbetia.boosik.models.pojo.Error> list) {
        if (list != null && list.size() > 0) {
            for (ua.com.telbetia.boosik.models.pojo.Error error : list) {

                switch (error.getErrorType()) {
                    case "sms":
                        smsErrorTextView.setErrorEnabled(true);
                        smsErrorTextView.setError(error.getDescription());
                        mRegStateMachine.wrongPassword();
                        break;

                    case "email":
                        mObligatory.get("EditTextValidator.EMAIL_KEY").getTextInputLayout().setErrorEnabled(true);
                        mObligatory.get("EditTextValidator.EMAIL_KEY").getTextInputLayout().setError(error.getDescription());
                        break;

                    case "phone":
                        phoneNumErrorTextView.setErrorEnabled(true);
                        phoneNumErrorTextView.setError(error.getDescription());
                        break;

                    case "first_name":
                        firstNameErrorTextView.setErrorEnabled(true);
                        firstNameErrorTextView.setError(error.getDescription());
                        break;

                    case "surname":
                        surnameErrorTextView.setErrorEnabled(true);
                        surnameErrorTextView.setError(error.getDescription());
                        break;
                }
            }
        }
    }

    /**
     * Uploads the avatar file as the multipart part "picture" under the file's own name, plus an
     * "avatar" form field. It needs a non-empty token and logs otherwise.
     */
    private void uploadAvatar(final String localUrl) {
        if (mUser != null && mUser.getToken() != null && mUser.getToken().length() > 0) {
            File mFile = new File(localUrl);
            final RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mFile);
            final MultipartBody.Part body = MultipartBody.Part.createFormData("picture", mFile.getName(), requestFile);
            final RequestBody description = RequestBody.create(MultipartBody.FORM, "avatar");

            // Token, language and image type are passed as a separate string map alongside the
            // multipart body.
            Map<String, String> options = new HashMap<>();
            options.put("csrftoken", mUser.getToken());
            options.put("language_code", mLanguageCode);
            options.put("ImageType", "avatar");

            restClient.getAuthService().
                    uploadAvatar(description, body, options).enqueue(new Callback<PhotoResult>() {
                @Override
                public void onResponse(@NonNull Call<PhotoResult> call, @NonNull Response<PhotoResult> response) {
                    final String status = response.body() != null? response.body().getStatus() : null;

                    // A missing body or a non-"true" status ends the flow here. On success the
                    // profile reload sets the new avatar link and continues to onAuthorized.
                    if (status !=null && status.equals("true")) {

                        new Gson().toJson(response.body());

                        getUserInfo();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<PhotoResult> call, @NonNull Throwable t) {
                    serverError(t);
                }
            });
        } else {
            Logger.e("Null user token");
        }
    }

    /**
     * One instance per field; afterTextChanged branches on the field's view id. For each field it
     * updates the tag, the stored value and mUser, saves, and rechecks whether the form is
     * complete.
     */
    private class GenericTextWatcher implements TextWatcher {

        /**
         * The phone mask: a fixed '+' then twelve digit slots, giving thirteen characters at most.
         */
        private final String mask = "+############";
        private View view;
        /**
         * isRunning blocks re-entry while this watcher edits the text. isDeleting makes deletions
         * skip mask filling.
         */
        private boolean isRunning = false;
        private boolean isDeleting = false;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Deletion means more characters are replaced than inserted; for example, a backspace
            // gives count 1 and after 0.
            isDeleting = count > after;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.auth_phone_num_edit_text:
                    // Mask filling runs only for typed input outside a nested call. The insert or
                    // append triggers afterTextChanged again, and that nested call takes the else
                    // branch.
                    if (!isRunning && !isDeleting) {
                        isRunning = true;
                        // Fills in the mask's fixed characters (the leading '+') while typing
                        int curPos = s.length();
                        // Example: typing "5" into an empty field gives length 1, and mask slot 1
                        // is a digit slot. Slot 0 is not a digit slot and s[0] is not '+', so the
                        // '+' from the mask is inserted at position 0, giving "+5". From length 13
                        // on, nothing is added.
                        if (curPos < 12 + 1) {
                            if (mask.charAt(curPos) == '#') {
                                if (mask.charAt(curPos - 1) != '#' && s.charAt(curPos - 1) != '+') {
                                    s.insert(curPos - 1, mask, curPos - 1, curPos);
                                }
                            } else {
                                s.append(mask.charAt(curPos));
                            }
                        }
                        isRunning = false;

                        // Invalid input clears the tag and phone and resets the machine. Valid
                        // input strips everything but digits, reports the check and starts a
                        // server lookup, so each valid edit sends a new lookup.
                        if (mValidator.isSingleError(Objects.requireNonNull(mObligatory.get("EditTextValidator.PHONE_KEY")))) {
                            mPhoneNumEditText.setTag(null);
                            mUser.setPhone(null);
                            mRegStateMachine.cleanState();
                        } else {
                            mPhoneNum = String.valueOf(s).replaceAll("[^0-9]", "");
                            mRegStateMachine.onPhoneChecked();
                            checkPhone(mPhoneNum);
                            mPhoneNumEditText.setTag(PHONE_NUM_EDIT_TEXT_TAG);
                            mUser.setPhone(mPhoneNum);
                        }
                    } else {
                        // Same validation for deletions and nested calls. Here a valid number also
                        // deactivates the card row.
                        if (mValidator.isSingleError(Objects.requireNonNull(mObligatory.get("EditTextValidator.PHONE_KEY")))) {
                            mPhoneNumEditText.setTag(null);
                            mUser.setPhone(null);
                            mRegStateMachine.cleanState();
                        } else {
                            mPhoneNum = String.valueOf(s).replaceAll("[^0-9]", "");
                            mRegStateMachine.onPhoneChecked();
                            checkPhone(mPhoneNum);
                            mPhoneNumEditText.setTag(PHONE_NUM_EDIT_TEXT_TAG);
                            mUser.setPhone(mPhoneNum);

                            enableCardLayout(false);
                        }
                    }

                    // Saving and the completeness check run after every phone edit, valid or not.
                    saveUserData();
                    checkCompletedUserInfo();
                    break;
                // Names and email follow one pattern: a valid entry sets the tag and value, an
                // invalid one clears both to null.
                case R.id.auth_first_name_edit_text:
                    if (mValidator.isSingleError(Objects.requireNonNull
                            (mObligatory.get("EditTextValidator.FIRST_NAME_KEY")))) {
                        mFirstNameEditText.setTag(null);
                        mFirstName = null;
                        mUser.setFirstName(null);
                    } else {
                        mFirstNameEditText.setTag(FIRST_NAME_EDIT_TEXT_TAG);
                        mFirstName = String.valueOf(s);
                        mUser.setFirstName(mFirstName);
                    }
                    saveUserData();
                    checkCompletedUserInfo();
                    break;
                case R.id.auth_surname_edit_text:
                    if (mValidator.isSingleError(Objects.requireNonNull
                            (mObligatory.get("EditTextValidator.SURNAME_KEY")))) {
                        mSurnameEditText.setTag(null);
                        mLastName = null;
                        mUser.setLastName(null);
                    } else {
                        mSurnameEditText.setTag(SURNAME_EDIT_TEXT_TAG);
                        mLastName = String.valueOf(s);
                        mUser.setLastName(mLastName);
                    }
                    saveUserData();
                    checkCompletedUserInfo();
                    break;
                case R.id.auth_email_edit_text:
                    if (mValidator.isSingleError(Objects.requireNonNull
                            (mObligatory.get("EditTextValidator.EMAIL_KEY")))) {
                        mEmailEditText.setTag(null);
                        mEmail = null;
                        mUser.setEmail(null);

                    } else {
                        mEmailEditText.setTag(EMAIL_EDIT_TEXT_TAG);
                        mEmail = String.valueOf(s);
                        mUser.setEmail(mEmail);
                    }
                    saveUserData();
                    checkCompletedUserInfo();
                    break;
                // An invalid code clears mSms. A valid code is stored, and the machine is advanced
                // only in a status where code entry is expected.
                case R.id.auth_sms_edit_text:
                    if (mValidator.isSingleError(Objects.requireNonNull
                            (mObligatory.get("EditTextValidator.SMS_KEY")))) {
                        mSms = null;
                    } else {
                        mSms = String.valueOf(s);
                        Logger.e(mRegStatus.name());
                        Logger.e("mRegStatus.equals(RegistrationStatuses.FIRST_SERVER_REQUEST)): " +
                                mRegStatus.equals(RegistrationStatuses.FIRST_SERVER_REQUEST));

                        Logger.e("mRegStatus.equals(RegistrationStatuses.EXISTING_USER)): " +
                                mRegStatus.equals(RegistrationStatuses.EXISTING_USER));

                        Logger.e("mRegStatus.equals(RegistrationStatuses.FORGOT_SMS_FIRST_REQUEST)): " +
                                mRegStatus.equals(RegistrationStatuses.FORGOT_SMS_FIRST_REQUEST));

                        // In these three statuses a valid code reports onCompletedSms. In other
                        // statuses the code is stored without changing the state.
                        if (mRegStatus.equals(RegistrationStatuses.FIRST_SERVER_REQUEST)
                                || mRegStatus.equals(RegistrationStatuses.EXISTING_USER)
                                || mRegStatus.equals(RegistrationStatuses.FORGOT_SMS_FIRST_REQUEST)) {
                            mRegStateMachine.onCompletedSms();
                        }
                    }
                    break;
            }
        }
    }
}
