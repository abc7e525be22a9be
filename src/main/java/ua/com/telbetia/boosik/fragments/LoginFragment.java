/*
 * Runs phone-number sign-in and registration with SMS codes, then loads the user's profile and
 * sends them to the next screen. A text watcher on each input validates the field, marks valid
 * fields with a tag, stores the partial user and advances the shared registration state machine.
 * The fragment registers itself as that machine's listener, and stateChanged turns each reported
 * status into enabled or disabled fields, buttons and messages. Button clicks start REST calls
 * whose callbacks advance the machine again, and a successful login ends in getUserInfo. Shared
 * state includes mUser, the last status, three mode flags and mCommonError, which carries a server
 * description into the next state's error label.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import androidx.appcompat.widget.Toolbar;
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
 * Plays three roles: listener for registration status changes, click handler for the get-SMS,
 * login and forward buttons, and callback target for the payment card dialog.
 */
public class LoginFragment extends Fragment implements RegistrationStateListener, View.OnClickListener, PaymentCardsFragment.CreditCardsBehaviour {
    /**
     * Process-wide singleton; initViews registers this fragment as its listener each time the view
     * is built.
     */
    private RegStateMachine mRegStateMachine;
    /**
     * Last status seen, first read from the machine in initViews and then updated in stateChanged;
     * onClick and the SMS watcher branch on it.
     */
    private RegistrationStatuses mRegStatus;
    private EditText mPhoneNumEditText, mFirstNameEditText, mSurnameEditText, mEmailEditText, mSmsEditText;
    private Button mLoginButton, mGetSmsButton, mForwardButton;
    private EditTextInputValidator mValidator;
    private Map<String, EditTextInput> mObligatory;
    /**
     * The four user values stay null until their field validates, and the request methods check
     * them for null before sending; mCommonError alone starts as an empty string and holds the
     * latest server description shown by several states.
     */
    private String mPhoneNum, mFirstName, mLastName, mEmail, mSms, mIdDevice, mCommonError = "";
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Default only; initViews replaces it with the language LocaleHelper reports, and every
     * request sends this code.
     */
    private String mLanguageCode = Languages.ru.name();
    private TextView mAuthErrorTextView;
    private User mUser;
    private BoosikSP mBoosikSP;
    /**
     * Choose which request the login button sends in sendSmsCode. Each stateChanged case that sets
     * one of them clears the other two, and initViews clears all three, so at most one is true.
     */
    private boolean registration, normalAuth, recreatePassword;

    /**
     * A field holds its tag only while its value passes validation; checkCompletedUserInfo
     * requires all four tags to be present before it reports complete info.
     */
    private static final String PHONE_NUM_EDIT_TEXT_TAG = "LoginFragment.PHONE_NUM_EDIT_TEXT_TAG";
    private static final String FIRST_NAME_EDIT_TEXT_TAG = "LoginFragment.FIRST_NAME_EDIT_TEXT_TAG";
    private static final String SURNAME_EDIT_TEXT_TAG = "LoginFragment.SURNAME_EDIT_TEXT_TAG";
    private static final String EMAIL_EDIT_TEXT_TAG = "LoginFragment.EMAIL_EDIT_TEXT_TAG";
    /**
     * Passed to requestPermissions and matched again in fromRequestPermissionsResult to recognise
     * the answer.
     */
    private static final int REQUEST_READ_PHONE_STATE_CAMERA_REQUEST_CODE = 4;
    private SingleImageView mSingleImageView;
    /**
     * Local path of the picked avatar; when non-empty after the second registration request, the
     * avatar is uploaded before registration is finished.
     */
    private String avatarLocalUrl;
    /**
     * The four profile inputs, without the SMS input, so UNDEF and SENT_INFO can unlock or lock
     * them together.
     */
    private List<EditText> mUserDataEditTextsList;
    private TextInputLayout phoneNumErrorTextView, firstNameErrorTextView,
            smsErrorTextView, surnameErrorTextView, emailErrorTextView;

    /**
     * Target chosen by the caller through the fragment arguments; startNextActivity maps it to the
     * next activity.
     */
    private String nextAct = "";

    private View creditCardAliasLayout;
    private TextView chooseCardLabelTextView;
    private ImageView cardImageView;
    private ImageView cardArrowImageView;
    private boolean openCreditCardDialog;
    private TextView creditCardAliasText;

    /**
     * App-wide holder of the current user role; registration and getUserInfo publish the new role
     * here.
     */
    private AuthStatusObservable authStatusObservable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        nextAct = b.getString("ORDER_CREATION_ACT_KEY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is assigned in initViews, so none of them is set before onCreateView
        // returns.
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        initViews(v);

        return v;
    }

    /**
     * If reading the stored user throws NullPointerException, mUser keeps the empty User that
     * initViews created just before.
     */
    private void getUserData() {
        try {
            mUser = mBoosikSP.getUserData();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Order matters here: the preferences singleton must exist before getUserData, all five inputs
     * must be in mObligatory before the validator receives the map, and the buttons start disabled
     * until states enable them.
     */
    private void initViews(View view) {
        // The application context is passed so the preferences singleton does not hold on to the
        // activity.
        mBoosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        mUser = new User();
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        // Called after the empty User is created so that a failed read still leaves a non-null
        // mUser.
        getUserData();
        mValidator = new EditTextInputValidator();
        mValidator.setContext(getActivity());
        mObligatory = new HashMap<>();

        mUserDataEditTextsList = new ArrayList<>();
        mAuthErrorTextView = view.findViewById(R.id.auth_error_text_view);

        // phone
        phoneNumErrorTextView = view.findViewById(R.id.auth_phone_num_error_text_view);
        mPhoneNumEditText = view.findViewById(R.id.auth_phone_num_edit_text);
        mPhoneNumEditText.addTextChangedListener(new GenericTextWatcher(mPhoneNumEditText));
        // These key strings must match the ones the text watcher passes to mObligatory.get, or the
        // validator would receive null for that field.
        mObligatory.put("EditTextValidator.PHONE_KEY", new EditTextInput(mPhoneNumEditText, phoneNumErrorTextView));
        mUserDataEditTextsList.add(mPhoneNumEditText);

        // firstname
        firstNameErrorTextView = view.findViewById(R.id.auth_first_name_error_text_view);
        mFirstNameEditText = view.findViewById(R.id.auth_first_name_edit_text);
        mFirstNameEditText.addTextChangedListener(new GenericTextWatcher(mFirstNameEditText));
        mObligatory.put("EditTextValidator.FIRST_NAME_KEY", new EditTextInput(mFirstNameEditText, firstNameErrorTextView));
        mUserDataEditTextsList.add(mFirstNameEditText);

        // surname
        surnameErrorTextView = view.findViewById(R.id.auth_surname_error_text_view);
        mSurnameEditText = view.findViewById(R.id.auth_surname_edit_text);
        mSurnameEditText.addTextChangedListener(new GenericTextWatcher(mSurnameEditText));
        mObligatory.put("EditTextValidator.SURNAME_KEY", new EditTextInput(mSurnameEditText, surnameErrorTextView));
        mUserDataEditTextsList.add(mSurnameEditText);

        // email
        emailErrorTextView = view.findViewById(R.id.auth_email_error_tv);
        mEmailEditText = view.findViewById(R.id.auth_email_edit_text);
        mEmailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailEditText.addTextChangedListener(new GenericTextWatcher(mEmailEditText));
        mObligatory.put("EditTextValidator.EMAIL_KEY", new EditTextInput(mEmailEditText, emailErrorTextView));
        mUserDataEditTextsList.add(mEmailEditText);

        // sms
        smsErrorTextView = view.findViewById(R.id.auth_sms_error_text_view);
        // The SMS input is validated like the others but is left out of mUserDataEditTextsList, so
        // the state cases enable and disable it separately.
        mSmsEditText = view.findViewById(R.id.auth_sms_edit_text);
        mSmsEditText.addTextChangedListener(new GenericTextWatcher(mSmsEditText));
        mObligatory.put("EditTextValidator.SMS_KEY", new EditTextInput(mSmsEditText, smsErrorTextView));

        // Given after all five entries are present, so isSingleError can find any field.
        mValidator.setObligatory(mObligatory);

        // toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation click can arrive after the fragment is detached, and getActivity
                // would then return null.
                if (getActivity() != null && isAdded()) {
                    getActivity().onBackPressed();
                }
            }
        });

        // The listener is set first, the previous status is captured before cleanState resets the
        // machine, and the mode flags are cleared so no request mode from an earlier session
        // remains.
        mRegStateMachine = RegStateMachine.getInstance();
        mRegStateMachine.setRegistrationStateListener(this);
        mRegStatus = mRegStateMachine.getRegistrationStatus();
        mRegStateMachine.cleanState();
        registration = false;
        recreatePassword = false;
        normalAuth = false;

        mGetSmsButton = view.findViewById(R.id.auth_get_sms_button);
        mGetSmsButton.setOnClickListener(this);
        // All three buttons start disabled; COMPLETED_INFO, COMPLETED_SMS, EXISTING_USER or
        // CREDIT_CARD_BOUNDED enable them later.
        disableButton(mGetSmsButton);
        mLoginButton = view.findViewById(R.id.auth_login_button);
        mLoginButton.setOnClickListener(this);
        disableButton(mLoginButton);
        mForwardButton = view.findViewById(R.id.auth_forward_button);
        mForwardButton.setOnClickListener(this);
        disableButton(mForwardButton);

        mSingleImageView = view.findViewById(R.id.avatar);

        // Requires the Application class to be BoosikApp, or this cast throws.
        authStatusObservable = ((BoosikApp) getContext().getApplicationContext()).getAuthStatusObservable();

        // Fills mIdDevice now if the permission is already granted, otherwise after the permission
        // answer; if the permission is denied, mIdDevice stays null.
        checkPermission();

        creditCardAliasLayout = view.findViewById(R.id.credit_card_alias_layout);
        creditCardAliasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreditCardDialog = true;
                createCardsDialog();
            }
        });
        chooseCardLabelTextView = view.findViewById(R.id.choose_card_label_text_view);
        cardImageView = view.findViewById(R.id.card_image_view);
        cardArrowImageView = view.findViewById(R.id.card_arrow_image_view);
        creditCardAliasText = view.findViewById(R.id.credit_card_alias_text);

        // The card row stays disabled until REGISTERED, AUTHORIZED or RECREATED_PASSWORD, and
        // editing a valid phone number disables it again.
        enableCardLayout(false);
    }

    /**
     * Sets the enabled and clickable flags together with the label and icon colours, so a disabled
     * row both looks inactive and ignores taps.
     */
    private void enableCardLayout(boolean enable) {
        if (enable) {
            chooseCardLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));
            cardImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            cardArrowImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            creditCardAliasLayout.setEnabled(true);
        } else {
            chooseCardLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondaryText));
            cardImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            cardArrowImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            creditCardAliasLayout.setEnabled(false);
        }
        creditCardAliasLayout.setClickable(enable);
    }

    /**
     * Shows the payment card dialog with a warning text and this fragment as its callback, and
     * preselects the card already stored in mUser if there is one. The context must be a
     * FragmentActivity for the cast.
     */
    private void createCardsDialog() {
        PaymentCardsFragment paymentCardsFragment = new PaymentCardsFragment();
        Bundle b = new Bundle();
        b.putString(PaymentCardsFragment.WARNING_TEXT, getString(R.string.choose_credit_card_label));
        paymentCardsFragment.setArguments(b);
        paymentCardsFragment.setBehaviour(this);
        CreditCardInfo paymentCardInfo = mUser.getPaymentCardInfo();
        if (mUser.getPaymentCardInfo() != null) {
            // The preselected item is rebuilt from the stored alias and id as a NORMAL_ALIAS
            // entry.
            PaymentCardAdapter.CardItem paymentCardInfoCardItem = new PaymentCardAdapter.CardItem(paymentCardInfo.getCardAlias(), PaymentCardAdapter.CardItemType.NORMAL_ALIAS);
            paymentCardInfoCardItem.setCardId(paymentCardInfo.getId());
            paymentCardsFragment.setSelectedCard(paymentCardInfoCardItem);
        }
        // Logs the card as JSON, which is the text null when no card is stored.
        Logger.e(getClass().getSimpleName() + " createCardsDialog CardItem " + new Gson().toJson(paymentCardInfo));
        paymentCardsFragment.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    @Override
    public void onCardSelected(PaymentCardAdapter.CardItem card) {
        getUserInfo();
    }

    @Override
    public void onCardDelete() {
        getUserInfo();
    }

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

    @Override
    public void stateChanged(RegistrationStatuses regStatus) {
        mRegStatus = regStatus;
        if (getActivity() == null || !isAdded()) {
            return;
        }

        switch (mRegStatus) {
            case UNDEF:
                // UNDEF is the only case that checks its fields for null; the other cases assume
                // initViews has already run.
                if (mUserDataEditTextsList != null) {
                    for (EditText editText : mUserDataEditTextsList) {
                        editText.setEnabled(true);
                    }
                }
                if (mGetSmsButton != null) {
                    disableButton(mGetSmsButton);
                }
                if (mLoginButton != null) {
                    disableButton(mLoginButton);
                }
                break;

            case CHECK_PHONE:
                // Avatar picking stays locked during the phone search; only the UNREGISTERED case
                // enables it again.
                mSingleImageView.setEnabled(false);
                break;

            // A new user must fill in name and email, and the SMS input stays locked until the
            // first registration request reports that a code was sent.
            case UNREGISTERED:
                mSmsEditText.setEnabled(false);
                mFirstNameEditText.setEnabled(true);
                mSurnameEditText.setEnabled(true);
                mEmailEditText.setEnabled(true);
                registration = true;
                normalAuth = false;
                recreatePassword = false;
                disableButton(mGetSmsButton);
                disableButton(mLoginButton);
                // checkPhone stores the server description before calling onUnregisteredDetected,
                // so that text is shown here.
                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }
                mSingleImageView.setEnabled(true);
                break;

            // Reached once all four profile fields carry their valid tags, and unlocks the get-SMS
            // button.
            case COMPLETED_INFO:
                enableButton(mGetSmsButton);
                break;

            case SENT_INFO:
                // Locks the profile inputs while the first registration request is running.
                for (EditText editText : mUserDataEditTextsList) {
                    editText.setEnabled(false);
                }
                break;

            case FIRST_SERVER_REQUEST:
                // A code has been sent, so the get-SMS button is locked and the SMS input opens.
                disableButton(mGetSmsButton);
                mSmsEditText.setEnabled(true);
                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }
                break;

            case COMPLETED_SMS:
                // The login button opens only after a valid SMS code has been typed in one of the
                // states where a code is expected.
                enableButton(mLoginButton);
                break;

            case SECOND_SERVER_REQUEST:
                disableButton(mLoginButton);
                break;

            case REGISTERED:
                // The card row opens after registration so the user can bind a card before the
                // forward button unlocks.
                Toast.makeText(getContext(), getString(R.string.auth_registrated_success_msg)
                        , Toast.LENGTH_LONG).show();
                enableCardLayout(true);
                mSmsEditText.setEnabled(false);
                break;

            // Profile fields are locked because the account already exists. Both buttons are
            // enabled: get-SMS now starts the forgot-password flow in onClick, and login sends the
            // code with normalAuth set.
            case EXISTING_USER:
                mSingleImageView.setEnabled(false);
                mFirstNameEditText.setEnabled(false);
                mSurnameEditText.setEnabled(false);
                mEmailEditText.setEnabled(false);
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

            case AUTHORIZED:
                disableButton(mGetSmsButton);
                enableCardLayout(true);
                break;

            // Switches the login button to forgotPasswordSecond through sendSmsCode.
            case FORGOT_SMS:
                normalAuth = false;
                recreatePassword = true;
                registration = false;
                break;

            case FORGOT_SMS_FIRST_REQUEST:
                disableButton(mGetSmsButton);
                mSmsEditText.setEnabled(true);
                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }
                break;

            case RECREATED_PASSWORD:
                Toast.makeText(getContext(), "Recreated password"
                        , Toast.LENGTH_LONG).show();
                enableCardLayout(true);
                break;

            case WRONG_PASSWORD:
                // Unlocks the SMS input and both buttons again so the user can retype the code or
                // ask for a new one.
                if (mCommonError != null && mCommonError.length() > 0) {
                    mAuthErrorTextView.setText(mCommonError);
                    mAuthErrorTextView.setVisibility(View.VISIBLE);
                }
                mSmsEditText.setEnabled(true);
                enableButton(mGetSmsButton);
                enableButton(mLoginButton);
                break;

            case CREDIT_CARD_BOUNDED:
                // The forward button opens only here, after getUserInfo finds a card alias.
                enableButton(mForwardButton);
                break;

            default:
                break;
        }
    }

    /**
     * Posts the change through runOnUiThread so it can be called from any thread; getActivity must
     * be non-null when it is called.
     */
    protected void disableButton(final Button button) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                button.setEnabled(false);
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.divider_new));
            }
        });
    }

    /**
     * Counterpart of disableButton, with the same requirement that getActivity is non-null.
     */
    private void enableButton(final Button button) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                button.setEnabled(true);
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.white_background_color));
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The get-SMS button has two meanings depending on the status: it sends the profile in
        // COMPLETED_INFO and starts password recovery in EXISTING_USER; in any other status it
        // does nothing.
        switch (view.getId()) {
            case R.id.auth_forward_button:
                startNextActivity();
                break;

            case R.id.auth_get_sms_button:
                if (mRegStatus.equals(RegistrationStatuses.COMPLETED_INFO)) {
                    sendUserData();
                } else if (mRegStatus.equals(RegistrationStatuses.EXISTING_USER)) {
                    // The machine is told about recovery before the first recovery request goes
                    // out.
                    mRegStateMachine.onForgotSms();
                    forgotPasswordFirst();
                }
                break;

            case R.id.auth_login_button:
                // sendSmsCode decides from the mode flags which request this click sends.
                sendSmsCode();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the next screen from nextAct: ORDER_CREATION_ACT_KEY opens order creation with extra
     * value 2, ORDER_CREATION_ACT_KEY_PRODUCTS opens checkout, and null or any other value opens
     * the main activity. This fragment's activity is not finished here.
     */
    private void startNextActivity() {
        if (TextUtils.isEmpty(nextAct) || !nextAct.equals("ORDER_CREATION_ACT_KEY")) {

            if (!TextUtils.isEmpty(nextAct) && nextAct.equals("ORDER_CREATION_ACT_KEY_PRODUCTS")) {
                Intent intent = new Intent(getActivity(), OrderCheckoutActivity.class);
                startActivity(intent);
            } else {
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        } else {
            Intent intent = new Intent(getActivity(), OrderCreationActivity.class);
            intent.putExtra("ORDER_CREATION_ACT_KEY", 2);
            startActivity(intent);
        }
    }

    /**
     * One instance is attached to each input, and afterTextChanged switches on the id of the view
     * it was given.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        /**
         * A plus sign followed by twelve digit slots, thirteen characters in total; input at or
         * beyond that length is not masked further.
         */
        private final String mask = "+############";
        /**
         * Editing the Editable inside afterTextChanged fires the watcher again, and this flag
         * keeps that nested call out of the masking branch.
         */
        private boolean isRunning = false;
        private boolean isDeleting = false;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // True when the change removes more characters than it inserts, for example a
            // backspace replaces one character with none.
            isDeleting = count > after;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.auth_phone_num_edit_text:
                    if (!isRunning && !isDeleting) {
                        isRunning = true;
                        int editableLength = editable.length();
                        // apply the phone mask while typing
                        if (editableLength < mask.length()) {
                            if (mask.charAt(editableLength) != '#') {
                                editable.append(mask.charAt(editableLength));
                            } else if (mask.charAt(editableLength - 1) != '#' && editable.charAt(editableLength - 1) != '+') {
                                editable.insert(editableLength - 1, mask, editableLength - 1, editableLength);
                            }
                        }
                        // Released before validation so that the next keystroke is masked again.
                        isRunning = false;
                        if (mValidator.isSingleError(mObligatory.get("EditTextValidator.PHONE_KEY"))) {
                            mPhoneNumEditText.setTag(null);
                            mUser.setPhone(null);
                            mRegStateMachine.cleanState();
                        } else {
                            // Only digits are kept, so +380501234567 becomes 380501234567 for the
                            // search and for the stored user.
                            mPhoneNum = String.valueOf(editable).replaceAll("[^0-9]", "");
                            // The machine is told about the valid number before the asynchronous
                            // search starts, and the search result moves it on later.
                            mRegStateMachine.onPhoneChecked();
                            checkPhone(mPhoneNum);
                            mPhoneNumEditText.setTag(PHONE_NUM_EDIT_TEXT_TAG);
                            mUser.setPhone(mPhoneNum);
                        }
                        saveUserData();
                        checkCompletedUserInfo();
                    } else {    //is deleting
                        if (mValidator.isSingleError(mObligatory.get("EditTextValidator.PHONE_KEY"))) {
                            mPhoneNumEditText.setTag(null);
                            mUser.setPhone(null);
                            mRegStateMachine.cleanState();
                        } else {
                            mPhoneNum = String.valueOf(editable).replaceAll("[^0-9]", "");
                            mRegStateMachine.onPhoneChecked();
                            checkPhone(mPhoneNum);
                            mPhoneNumEditText.setTag(PHONE_NUM_EDIT_TEXT_TAG);
                            mUser.setPhone(mPhoneNum);
                            // Editing a number that is still valid locks the card row until the
                            // new number is authorised again.
                            enableCardLayout(false);
                        }

                        saveUserData();
                        checkCompletedUserInfo();
                    }
                    break;

                case R.id.auth_first_name_edit_text:
                    // Each profile field keeps its value and tag only while valid. It then stores
                    // the user and rechecks completeness, so the last valid field completes the
                    // info.
                    if (mValidator.isSingleError(mObligatory.get("EditTextValidator.FIRST_NAME_KEY"))) {
                        mFirstNameEditText.setTag(null);
                        mFirstName = null;
                        mUser.setFirstName(null);
                    } else {
                        mFirstNameEditText.setTag(FIRST_NAME_EDIT_TEXT_TAG);
                        mFirstName = String.valueOf(editable);
                        mUser.setFirstName(mFirstName);
                    }

                    saveUserData();
                    checkCompletedUserInfo();
                    break;

                case R.id.auth_surname_edit_text:
                    if (mValidator.isSingleError(mObligatory.get("EditTextValidator.SURNAME_KEY"))) {
                        mSurnameEditText.setTag(null);
                        mLastName = null;
                        mUser.setLastName(null);
                    } else {
                        mSurnameEditText.setTag(SURNAME_EDIT_TEXT_TAG);
                        mLastName = String.valueOf(editable);
                        mUser.setLastName(mLastName);
                    }

                    saveUserData();
                    checkCompletedUserInfo();
                    break;

                case R.id.auth_email_edit_text:
                    if (mValidator.isSingleError(mObligatory.get("EditTextValidator.EMAIL_KEY"))) {
                        mEmailEditText.setTag(null);
                        mEmail = null;
                        mUser.setEmail(null);
                    } else {
                        mEmailEditText.setTag(EMAIL_EDIT_TEXT_TAG);
                        mEmail = String.valueOf(editable);
                        mUser.setEmail(mEmail);
                    }

                    saveUserData();
                    checkCompletedUserInfo();
                    break;

                case R.id.auth_sms_edit_text:
                    // The SMS field sets no tag and skips the completeness check; it only advances
                    // to COMPLETED_SMS from the three states where a code is expected. In
                    // WRONG_PASSWORD, for example, typing does not call onCompletedSms, because
                    // the login button is already enabled there.
                    if (mValidator.isSingleError(mObligatory.get("EditTextValidator.SMS_KEY"))) {
                        mSms = null;
                    } else {
                        mSms = String.valueOf(editable);

                        if (mRegStatus.equals(RegistrationStatuses.FIRST_SERVER_REQUEST) || mRegStatus.equals(RegistrationStatuses.EXISTING_USER)
                                || mRegStatus.equals(RegistrationStatuses.FORGOT_SMS_FIRST_REQUEST)) {
                            mRegStateMachine.onCompletedSms();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Searches for the number asynchronously. A status of true means a registered user and sends
     * the machine to the existing-user path, while false or error means an unregistered user. The
     * description is stored before the machine is called so the next state can show it. A missing
     * body, a null status or an unknown status changes nothing.
     */
    private void checkPhone(String mPhoneNum) {
        restClient.getAuthService().searchUserByPhone(mLanguageCode, mPhoneNum).enqueue(new Callback<SearchPhone>() {
            @Override
            public void onResponse(Call<SearchPhone> call, Response<SearchPhone> response) {
                if (response.body() == null) {
                    return;
                }
                String status = response.body().getStatus();
                if (status == null) {
                    return;
                }
                switch (status) {
                    case "false":
                        mCommonError = response.body().getDescription();

                        mRegStateMachine.onUnregisteredDetected();

                        Logger.e(response.body().getDescription());
                        break;
                    case "true":
                        mCommonError = response.body().getDescription();

                        mRegStateMachine.onRegisteredDetected();
                        break;

                    case "error":
                        mCommonError = response.body().getDescription();

                        mRegStateMachine.onUnregisteredDetected();

                        Logger.e(response.body().getDescription());
                        break;
                }
            }

            @Override
            public void onFailure(Call<SearchPhone> call, Throwable t) {
                serverError(t);
            }
        });
    }

    /**
     * The toast and the crash report are both skipped when the fragment is no longer attached.
     */
    private void serverError(Throwable caused) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(caused);
        }
    }

    /**
     * Writes the whole User to preferences after each change, so partial input and tokens are kept
     * as soon as they are known.
     */
    private void saveUserData() {
        if (mUser != null) {
            mBoosikSP.putUser(mUser);
        } else {
            Logger.e("mUser = null");
        }
    }

    /**
     * Only moves the machine forward: a field that becomes invalid clears its tag, but this method
     * does not report anything back to the machine.
     */
    private void checkCompletedUserInfo() {
        String phoneTag = (String) mPhoneNumEditText.getTag();
        String nameTag = (String) mFirstNameEditText.getTag();
        String surnameTag = (String) mSurnameEditText.getTag();
        String emailTag = (String) mEmailEditText.getTag();

        boolean isComplete = (
                phoneTag != null && nameTag != null &&
                        surnameTag != null && emailTag != null &&
                        phoneTag.equals(PHONE_NUM_EDIT_TEXT_TAG) &&
                        nameTag.equals(FIRST_NAME_EDIT_TEXT_TAG) &&
                        surnameTag.equals(SURNAME_EDIT_TEXT_TAG) &&
                        emailTag.equals(EMAIL_EDIT_TEXT_TAG)
        );
        if (isComplete) {
            mRegStateMachine.onCompletedInfo();
        }
    }

    private void sendUserData() {
        // onSendInfo comes first so SENT_INFO locks the profile fields before the request starts.
        mRegStateMachine.onSendInfo();
        firstRegRequest();
    }

    /**
     * Serialises a request body to UTF-8 text; a null body gives an empty string and a write
     * failure gives the fixed text did not work.
     */
    private String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null) {
                request.writeTo(buffer);
                return buffer.readUtf8();
            } else return "";
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Sends the profile and device info once all four values are known. The server reports a sent
     * code as an error of type sms, and the first such entry advances the machine to
     * FIRST_SERVER_REQUEST and stores its description.
     */
    private void firstRegRequest() {
        if (mPhoneNum != null && mFirstName != null
                && mLastName != null && mEmail != null) {
            mAuthErrorTextView.setText(" ");

            String deviceInfoJson = new Gson().toJson(getDeviceInfo());
            Logger.e(LoginFragment.class.getSimpleName() + " deviceInfo " + deviceInfoJson);
            restClient.getAuthService().firstRegister(mLanguageCode, mPhoneNum, mEmail, mFirstName, mLastName, deviceInfoJson).enqueue(new Callback<Register>() {
                @Override
                public void onResponse(Call<Register> call, Response<Register> response) {
                    // With no body or no errors list the response is ignored, so the status stays
                    // where onSendInfo left it.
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
                public void onFailure(Call<Register> call, Throwable t) {
                    serverError(t);
                }
            });
        } else {
            Logger.e("null");
        }
    }

    private void sendSmsCode() {
        // Each branch tells the machine the code was sent before its request starts; when no flag
        // is set, the click does nothing.
        if (normalAuth) {
            mRegStateMachine.onSentSmsCode();
            authWithPush();
        } else if (registration) {
            mRegStateMachine.onSentSmsCode();
            secondRegRequest();
        } else if (recreatePassword) {
            mRegStateMachine.onSentSmsCode();
            forgotPasswordSecond();
        }
    }

    /**
     * Second step of password recovery: it sends the phone and code, and on status true it stores
     * the csrftoken response header as the user token and loads the profile. On status false,
     * password errors are shown. A successful HTTP response is assumed to carry a body with a
     * status.
     */
    private void forgotPasswordSecond() {
        if (mPhoneNum != null && mSms != null) {
            mAuthErrorTextView.setText(" ");

            String deviceInfoJson = new Gson().toJson(getDeviceInfo());
            Logger.e(LoginFragment.class.getSimpleName() + " deviceInfo " + deviceInfoJson);

            restClient.getAuthService().forgotPasswordSecond(mLanguageCode, mPhoneNum, mSms, true, deviceInfoJson).enqueue(new Callback<Register>() {
                @Override
                public void onResponse(Call<Register> call, Response<Register> response) {
                    if (response.isSuccessful() && response.body().getStatus().equals("true")) {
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
                public void onFailure(Call<Register> call, Throwable t) {
                    serverError(t);
                }
            });
        }
    }

    /**
     * First step of password recovery: every returned error is shown first, and showServerErrors
     * also calls wrongPassword for an sms entry. The first sms entry then moves the machine to
     * FORGOT_SMS_FIRST_REQUEST. A network failure sends the machine back to the existing-user
     * path.
     */
    private void forgotPasswordFirst() {
        if (mPhoneNum != null) {
            mAuthErrorTextView.setText(" ");

            String deviceInfoJson = new Gson().toJson(getDeviceInfo());
            Logger.e(LoginFragment.class.getSimpleName() + " deviceInfo " + deviceInfoJson);

            restClient.getAuthService().forgotPasswordFirst(mLanguageCode, mPhoneNum, true, deviceInfoJson).enqueue(new Callback<Register>() {
                @Override
                public void onResponse(Call<Register> call, Response<Register> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        showServerErrors(response.body().getErrors());
                        List<ua.com.telbetia.boosik.models.pojo.Error> errors = response.body().getErrors();
                        if (response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            for (ua.com.telbetia.boosik.models.pojo.Error error : errors) {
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
                public void onFailure(Call<Register> call, Throwable t) {
                    serverError(t);
                    mRegStateMachine.onRegisteredDetected();
                }
            });
        }
    }

    /**
     * Only errors of type password are handled: each one sets mCommonError and calls
     * wrongPassword, so with several such entries the last description is the one shown.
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
     * Completes registration with the SMS code. On status true it stores the token and either
     * uploads the avatar, which finishes through getUserInfo, or finishes at once with REGISTERED
     * and the average role. Field errors from any response with a body are shown afterwards,
     * including a successful one.
     */
    private void secondRegRequest() {
        if (mPhoneNum != null && mFirstName != null
                && mLastName != null && mEmail != null && mSms != null) {
            String deviceInfoJson = new Gson().toJson(getDeviceInfo());
            Logger.e(LoginFragment.class.getSimpleName() + " deviceInfo " + deviceInfoJson);

            mAuthErrorTextView.setText(" ");

            restClient.getAuthService().secondRegister(mLanguageCode, mPhoneNum, mEmail, mFirstName, mLastName, mSms, deviceInfoJson).enqueue(new Callback<Register>() {
                @Override
                public void onResponse(Call<Register> call, Response<Register> response) {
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
                    if (response.body() != null) {
                        showServerErrors(response.body().getErrors());
                    }
                }

                @Override
                public void onFailure(Call<Register> call, Throwable t) {
                    serverError(t);
                }
            });
        } else {
            Logger.e("null");
        }
    }

    private void authWithPush() {
        // Only called while normalAuth is set, and every state that sets normalAuth clears
        // recreatePassword, so the recovery flag sent here is false.
        if (mPhoneNum != null && mSms != null) {
            mAuthErrorTextView.setText(" ");

            String deviceInfoJson = new Gson().toJson(getDeviceInfo());

            restClient.getAuthService().auth(mLanguageCode, mPhoneNum, mSms, recreatePassword, deviceInfoJson).enqueue(new Callback<Register>() {
                @Override
                public void onResponse(Call<Register> call, Response<Register> response) {
                    // Any successful HTTP response moves to SECOND_SERVER_REQUEST before the body
                    // status is examined.
                    if (response.isSuccessful()) {  //onSuccess
                        mRegStateMachine.onSecondServerRequest();
                    }
                    for (Map.Entry<String, List<String>> entry : response.headers().toMultimap().entrySet()) {
                    }
                    if (response.body() != null) {
                        showServerErrors(response.body().getErrors());
                    }
                    if (response.body() != null) {
                        // The status must be non-null whenever a body exists; status true stores
                        // the csrftoken header and loads the profile.
                        if (response.body().getStatus().equals("true")) {
                            String token = response.headers().get("csrftoken");
                            mUser.setToken(token);
                            saveUserData();
                            Logger.e("token received");
                            getUserInfo();
                        } else if (response.isSuccessful() && response.body().getStatus().equals("false")) {
                            managePasswordError(response.body().getErrors());
                        } else {
                            // Reached when the status is not true and the response was not a
                            // success, or the status is some other value; the body is only logged.
                            Logger.e("Err " + response.body().toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<Register> call, Throwable t) {
                    serverError(t);
                }
            });
        }
    }

    /**
     * Builds the device info sent with each auth request. The app version falls back to 0.0.0 when
     * the package lookup fails, and the manufacturer and model are joined with no separator, so
     * Acme and X1 give AcmeX1. It is cached in preferences only when a device id is known.
     */
    private MobileDevice getDeviceInfo() {
        MobileDevice mobileDevice = new MobileDevice();
        mobileDevice.setLang(mLanguageCode);
        mobileDevice.setSystem(getString(R.string.os_name));
        String phoneUUID = mIdDevice;
        mobileDevice.setIdPhone(phoneUUID);
        String appVersion = "0.0.0";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mobileDevice.setAppVersion(appVersion);
        mobileDevice.setDeviceName(Build.MANUFACTURER + Build.MODEL);
        // The push token is read from preferences under the fb_token key.
        mobileDevice.setToken(mBoosikSP.getString("fb_token"));

        if (!TextUtils.isEmpty(phoneUUID)) {
            mBoosikSP.putMobileDevice(mobileDevice);
        }

        return mobileDevice;
    }

    private void checkPermission() {
        // With the permission already granted the id is read at once; otherwise the request goes
        // out and the answer arrives in onRequestPermissionsResult.
        if (!PermissionUtils.hasSelfPermissions(getActivity(), NavigatorImage.PERMISSION_READ_PHONE_STATE_STARTREQUEST)) {
            Logger.e(MainMapFragment.class.getSimpleName() + " !PermissionUtils.hasSelfPermissions ");
            requestPermissions(NavigatorImage.PERMISSION_READ_PHONE_STATE_STARTREQUEST, REQUEST_READ_PHONE_STATE_CAMERA_REQUEST_CODE);
        } else {
            getPhoneId();
        }
    }

    /**
     * Public so a host can forward permission results here. Granted permissions read the id; if
     * they are denied and the system will not show a rationale again, a toast points the user to
     * the settings.
     */
    public void fromRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_READ_PHONE_STATE_CAMERA_REQUEST_CODE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                getPhoneId();
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, NavigatorImage.PERMISSION_READ_PHONE_STATE_STARTREQUEST)) {
                    Toast.makeText(getContext(),
                            R.string.camera_permission_setting_reject, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fromRequestPermissionsResult(getActivity(), requestCode, grantResults);
    }

    private void getPhoneId() {
        // From Android 8.0 the id is the settings ANDROID_ID; older versions read the telephony
        // device id, which needs the phone state permission requested earlier.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mIdDevice = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            mIdDevice = telephonyManager.getDeviceId();
        }
    }

    /**
     * Needs a stored token, or no request is made. On status true it copies the profile into
     * mUser, using empty strings for missing names, avatar and email. It then updates the card
     * label and card state, publishes the role, saves the user, reports AUTHORIZED and opens the
     * next screen.
     */
    private void getUserInfo() {
        if (mUser.getToken() != null && mUser.getToken().length() > 0) {
            restClient.getAuthService().userInfo(mLanguageCode, mUser.getToken()).enqueue(new Callback<UserInfo>() {
                @Override
                public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                    Logger.e("Response body: " + new Gson().toJson(response.body()));
                    if (response.isSuccessful()) {
                        if (response.body().getStatus().equals("true")) {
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

                            String avatar = response.body().getUser().getAvatar();
                            if (!TextUtils.isEmpty(avatar)) {
                                mUser.setLink(avatar);
                            } else {
                                mUser.setLink("");
                            }

                            String email = response.body().getUser().getEmail();
                            if (!TextUtils.isEmpty(email)) {
                                mUser.setEmail(email);
                            } else {
                                mUser.setEmail("");
                            }

                            String userId = response.body().getUser().getUserId();
                            // Unlike the names, an empty user id keeps the previously stored
                            // value.
                            if (!TextUtils.isEmpty(userId)) {
                                mUser.setUserId(userId);
                            }

                            if (response.body().getUser().getPaymentCardInfo() != null) {
                                // A non-empty payment card alias binds the card and reports
                                // CREDIT_CARD_BOUNDED, which unlocks the forward button; otherwise
                                // the card is cleared and the no-card label shown.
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

                            // The salary card follows the same rule as the payment card but has no
                            // effect on the UI.
                            if (response.body().getUser().getSalaryCardInfo() != null) {
                                if (!TextUtils.isEmpty(response.body().getUser().getSalaryCardInfo().getCardAlias())) {
                                    mUser.setSalaryCardInfo(response.body().getUser().getSalaryCardInfo());
                                } else {
                                    mUser.setSalaryCardInfo(null);
                                }
                            } else {
                                mUser.setSalaryCardInfo(null);
                            }

                            // The role text must match a UserRole constant exactly: average gives
                            // UserRole.average, while an unknown or empty text keeps unauthorized
                            // and logs the mismatch.
                            UserRole userRole = UserRole.unauthorized;
                            if (!TextUtils.isEmpty(response.body().getUser().getRole())) {
                                try {
                                    userRole = UserRole.valueOf(response.body().getUser().getRole());
                                } catch (IllegalArgumentException e) {
                                    Logger.e(LoginFragment.class.getSimpleName() + "  unknown user role");
                                }
                            }
                            authStatusObservable.setAuthStatus(userRole);
                            mUser.setUserRole(userRole);


                            if (response.body().getUser().getDocumentUrl() != null && response.body().getUser().getDocumentUrl().size() > 0) {
                                mUser.setDocumentsUrl(response.body().getUser().getDocumentUrl());
                            }

                            if (response.body().getUser().getTransport() != null) {
                                mUser.setTransport(response.body().getUser().getTransport());
                            }

                            if (response.body().getUser().getDocumentUrl() != null && response.body().getUser().getDocumentUrl().size() > 0) {
                                mUser.setDocumentsUrl(response.body().getUser().getDocumentUrl());
                            }

                            saveUserData();

                            mRegStateMachine.onAuthorized();

                            startNextActivity();
                        } else {
                            // When the status is not true, every returned error is only logged,
                            // and the errors list is assumed to be non-null.
                            for (ua.com.telbetia.boosik.models.pojo.Error error : response.body().getErrors()) {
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
     * Puts each server error on its input layout by type. An sms error also calls wrongPassword so
     * a retry is possible, and unknown types are ignored. This method never clears an error that
     * was shown earlier.
     */
    private void showServerErrors(List<ua.com.telbetia.boosik.models.pojo.Error> errors) {
        if (errors != null && errors.size() > 0) {
            for (ua.com.telbetia.boosik.models.pojo.Error error : errors) {
                switch (error.getErrorType()) {
                    case "sms":
                        smsErrorTextView.setErrorEnabled(true);
                        smsErrorTextView.setError(error.getDescription());
                        mRegStateMachine.wrongPassword();
                        break;

                    case "email":
                        emailErrorTextView.setErrorEnabled(true);
                        emailErrorTextView.setError(error.getDescription());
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
     * Needs the token saved by the second registration step. It sends the file as a multipart part
     * named picture, together with the token, language and image type. Only status true continues,
     * through getUserInfo, and with any other status neither REGISTERED nor the profile load
     * happens here.
     */
    private void uploadAvatar(String imageURL) {
        if (mUser == null || mUser.getToken() == null || mUser.getToken().length() <= 0) {
            Logger.e("Null user token");
            return;
        }

        File file = new File(imageURL);

        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), requestBody);
        RequestBody description =
                RequestBody.create(MultipartBody.FORM, "avatar");

        HashMap<String, String> params = new HashMap<>();
        params.put("csrftoken", mUser.getToken());
        params.put("language_code", mLanguageCode);
        params.put("ImageType", "avatar");

        restClient.getAuthService().uploadAvatar(description, body, params).enqueue(new Callback<PhotoResult>() {
            @Override
            public void onResponse(Call<PhotoResult> call, Response<PhotoResult> response) {
                String status = null;
                if (response.body() != null) {
                    status = response.body().getStatus();
                }
                if (status != null && status.equals("true")) {
                    new Gson().toJson(response.body());
                    getUserInfo();
                }
            }

            @Override
            public void onFailure(Call<PhotoResult> call, Throwable t) {
                serverError(t);
            }
        });
    }
}
