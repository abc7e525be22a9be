/*
 * Collects a support request and posts it to the server. The request carries a reason picked from
 * a spinner, a phone number typed into a masked field, an email, a comment and, for some reasons,
 * an order number. initViews wires the views, registers the phone, email and comment inputs in the
 * obligatory map and hands that map to EditTextInputValidator; refreshUI adds or removes the order
 * number entry whenever the reason changes. Each field's GenericTextWatcher copies its text into
 * the orderNum, phone, email and comment fields and asks the validator to check it, so sendEmail
 * reads only those fields and currentReason. A positive answer replaces the fragment with
 * MainMapFragment, and a negative one shows the server's errors on the order number input.
 */
package ua.com.telbetia.boosik.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.EditTextInput;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.SupportPojo;
import ua.com.telbetia.boosik.models.pojo.SupportResultPojo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.EditTextInputValidator;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.enums.SupportReasons;

public class SupportFragment extends Fragment {

    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Default language until initViews reads the app locale.
     */
    private String mLanguageCode = Languages.ru.name();

    /**
     * Holds the same object as mOrderNumErrorTil once initViews runs; it is kept as a plain View
     * only so refreshUI can toggle its visibility.
     */
    private View mOrderNumLl;
    private View mOrderNumImage;

    /**
     * Stays null when no user is stored or reading it throws; sendEmail then sends an empty token.
     */
    private User authUserData;
    /**
     * The spinner's current selection, while currentReason is the reason refreshUI last applied
     * and the one sendEmail and getToastMessage read.
     */
    private SupportReasons supportReason;

    private TextInputLayout mOrderNumErrorTil;
    private EditText mOrderNumEditText;

    private Button mSendButton;

    /**
     * Keyed by the literal strings used throughout; the same map object is handed to the
     * validator, and the order number entry is present only while the reason is pretension or
     * refusal.
     */
    private Map<String, EditTextInput> obligatory;
    private EditTextInputValidator supportValidator;

    private SupportReasons currentReason;
    /**
     * Written only by the watchers; phone keeps digits only and is set to null while the validator
     * reports an error.
     */
    private String orderNum, phone, email, comment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(final View view) {

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Back navigation replaces the container with a fresh MainMapFragment instead of
                // popping the back stack.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container, new MainMapFragment());
                fragmentTransaction.commit();
            }
        });

        mLanguageCode = LocaleHelper.getLanguage(getContext());

        BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        // A NullPointerException from the stored data is logged, and authUserData keeps its
        // previous value, null on first creation.
        try {
            authUserData = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }

        obligatory = new HashMap<>();
        supportValidator = new EditTextInputValidator();
        // The validator gets its context before setObligatory, since it reports errors through the
        // inputs' layouts.
        supportValidator.setContext(getActivity());

        mOrderNumErrorTil = view.findViewById(R.id.support_order_num_text_input);
        mOrderNumEditText = view.findViewById(R.id.support_order_num_et);
        // The order number input gets a watcher here but is not put in obligatory; refreshUI adds
        // it only for reasons that need it.
        mOrderNumEditText.addTextChangedListener(new GenericTextWatcher(mOrderNumEditText));

        TextInputLayout phoneTil = view.findViewById(R.id.support_phone_num_til);
        EditText phoneEt = view.findViewById(R.id.support_phone_num_et);
        phoneEt.addTextChangedListener(new GenericTextWatcher(phoneEt));
        EditTextInput etiPhone = new EditTextInput(phoneEt, phoneTil);
        obligatory.put("EditTextValidator.PHONE_KEY", etiPhone);

        TextInputLayout emailTil = view.findViewById(R.id.support_email_til);
        EditText emailEt = view.findViewById(R.id.support_email_et);
        emailEt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEt.addTextChangedListener(new GenericTextWatcher(emailEt));
        EditTextInput etiEmail = new EditTextInput(emailEt, emailTil);
        obligatory.put("EditTextValidator.EMAIL_KEY", etiEmail);

        TextInputLayout commentTil = view.findViewById(R.id.support_comment_til);
        EditText commentEt = view.findViewById(R.id.support_comment_et);
        commentEt.setSingleLine(false);
        commentEt.addTextChangedListener(new GenericTextWatcher(commentEt));
        EditTextInput etiComment = new EditTextInput(commentEt, commentTil);
        obligatory.put("EditTextValidator.COMMENT_KEY", etiComment);

        mSendButton = view.findViewById(R.id.support_sent_btn);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Sends only when the validator reports no common error; otherwise a long toast
                // asks the user to fill the fields.
                if (supportValidator.isCommonErr()) {
                    String errString = getString(R.string.support_common_empty_error_label);
                    Toast.makeText(
                            getContext(),
                            errString,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    sendEmail();
                }
            }
        });

        mOrderNumLl = mOrderNumErrorTil;
        mOrderNumImage = view.findViewById(R.id.order_num_iv);
        Spinner mSpinner = view.findViewById(R.id.support_reasons_spinner);

        // The position indexes SupportReasons.values(), so the spinner entries must be in enum
        // order; position 1 picks the second constant.
        supportReason = SupportReasons.values()[mSpinner.getSelectedItemPosition()];

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                supportReason = SupportReasons.values()[position];
                // refreshUI is called once for each of the two order number views so both get the
                // same visibility; the label and map entry are simply set twice with equal values.
                refreshUI(mSendButton, supportReason, mOrderNumLl);
                refreshUI(mSendButton, supportReason, mOrderNumImage);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // With no selection the first enum constant is used.
                supportReason = SupportReasons.values()[0];
                refreshUI(mSendButton, supportReason, mOrderNumLl);
                refreshUI(mSendButton, supportReason, mOrderNumImage);
            }
        });

        // Passed after all three fixed entries are in the map; later changes reach the validator
        // through refreshUI.
        supportValidator.setObligatory(obligatory);
    }

    /**
     * Builds the body from the values the watchers last stored rather than from the views. The
     * body is serialized with Gson and sent with the language code and the token, or an empty
     * string when no user token is stored.
     */
    private void sendEmail() {
        SupportPojo seBody = new SupportPojo();
        seBody.setSupportReasons(currentReason.name());
        seBody.setComment(comment);
        seBody.setPhone(phone);
        seBody.setEmail(email);
        seBody.setOrderNumber(orderNum);
        String json = new Gson().toJson(seBody, SupportPojo.class);

        String authToken = authUserData != null && !TextUtils.isEmpty(authUserData.getToken()) ? authUserData.getToken() : "";
        restClient.getSupportService().addFeedback(mLanguageCode, authToken, json).enqueue(new Callback<SupportResultPojo>() {
            @Override
            public void onResponse(final Call<SupportResultPojo> call, final Response<SupportResultPojo> response) {
                SupportResultPojo result = response.body();
                if (result != null) {
                    // The status is compared as a string; navigation happens only while the
                    // fragment is attached, and a "true" status while detached matches neither
                    // branch, so nothing is done.
                    if (result.getStatus().equals("true") && isAdded() && getContext() != null) {
                        Toast.makeText(getContext(), getToastMessage(), Toast.LENGTH_SHORT).show();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.main_container, new MainMapFragment());
                        fragmentTransaction.commit();
                    } else if (result.getStatus().equals("false")) {
                        Logger.e(SupportFragment.class.getSimpleName() + " addFeedback result = " + result.getStatus() + " " + new Gson().toJson(result));
                        List<ua.com.telbetia.boosik.models.pojo.Error> errors = result.getErrors();
                        if (errors != null && errors.size() > 0) {
                            for (ua.com.telbetia.boosik.models.pojo.Error err : errors) {
                                // Both error types put the server's description on the order
                                // number layout, read through the ORDER_NUM_KEY entry that
                                // refreshUI adds only for pretension and refusal.
                                if (err.getErrorType().equals("order_number")) {
                                    EditTextInput eti = obligatory.get("EditTextValidator.ORDER_NUM_KEY");
                                    eti.getTextInputLayout().setError(err.getDescription());
                                    eti.getTextInputLayout().setErrorEnabled(true);
                                } else if (err.getErrorType().equals("user_to_order")) {
                                    EditTextInput eti = obligatory.get("EditTextValidator.ORDER_NUM_KEY");
                                    eti.getTextInputLayout().setError(err.getDescription());
                                    eti.getTextInputLayout().setErrorEnabled(true);
                                }
                            }
                        }
                    }
                } else {
                    Logger.e(SupportFragment.class.getSimpleName() + " addFeedback result = null ");
                }
            }

            @Override
            public void onFailure(final Call<SupportResultPojo> call, final Throwable t) {
                Logger.e(SupportFragment.class.getSimpleName() + " addFeedback onFailure ");
                t.printStackTrace();
            }
        });
    }

    /**
     * Pretension and refusal messages have orderNum formatted into them; every other reason gets
     * the generic feedback message.
     */
    private String getToastMessage() {
        String result;
        switch (currentReason) {
            case pretension:
                result = getString(R.string.support_pretension_reason_label, orderNum);
                break;
            case refusal:
                result = getString(R.string.support_refusal_reason_label, orderNum);
                break;
            default:
                result = getString(R.string.support_feedback_reason_label);
                break;
        }
        return result;
    }

    /**
     * Applies a reason: stores it as currentReason, then for pretension or refusal shows v and
     * registers a new EditTextInput wrapping the order number views, and for any other reason
     * hides v and drops that entry. It then re-passes the map to the validator and sets the button
     * text by wrapping the reason's label in support_reason_btn_label.
     */
    private void refreshUI(final Button sendButton, final SupportReasons reason,
                           final View v) {
        int label;
        currentReason = reason;
        switch (reason) {
            case pretension:
                label = R.string.support_pretension_btn_label;
                v.setVisibility(View.VISIBLE);
                if (obligatory != null) {
                    obligatory.put("EditTextValidator.ORDER_NUM_KEY", new EditTextInput(mOrderNumEditText, mOrderNumErrorTil));
                }
                break;
            case refusal:
                label = R.string.support_refusal_btn_label;
                v.setVisibility(View.VISIBLE);
                if (obligatory != null) {
                    obligatory.put("EditTextValidator.ORDER_NUM_KEY", new EditTextInput(mOrderNumEditText, mOrderNumErrorTil));
                }
                break;
            default:
                label = R.string.support_feedback_btn_label;
                v.setVisibility(View.GONE);
                if (obligatory.containsKey("EditTextValidator.ORDER_NUM_KEY")) {
                    obligatory.remove("EditTextValidator.ORDER_NUM_KEY");
                }
                break;
        }
        supportValidator.setObligatory(obligatory);
        sendButton.setText(getString(R.string.support_reason_btn_label, getString(label)));
    }

    /**
     * One watcher class serves all four inputs and dispatches on the watched view's id; only the
     * phone branch changes the text itself.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;
        /**
         * Each '#' is a slot for a typed digit; every other character is inserted by the watcher.
         */
        private final String mask = "+## (###) ###-##-##";
        /**
         * True while the watcher edits the Editable itself; that edit fires afterTextChanged
         * again, and the guard makes the nested call only validate and store the phone.
         */
        private boolean isRunning = false;
        private boolean isDeleting = false;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // True when more characters are removed than added, so a backspace (count 1, after 0)
            // never re-adds mask characters.
            isDeleting = count > after;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.support_phone_num_et:
                    // Null while the current reason does not require an order number.
                    EditTextInput etiOrder = obligatory.get("EditTextValidator.ORDER_NUM_KEY");
                    if (obligatory.containsKey("EditTextValidator.PHONE_KEY")) {
                        // Nested calls and deletions skip mask filling and only validate and store
                        // the phone.
                        if (isRunning || isDeleting) {
                            boolean ifErr = supportValidator.isSingleError(obligatory.get("EditTextValidator.PHONE_KEY"));
                            if (ifErr) {
                                if (etiOrder != null && etiOrder.getEditText() != null) {
                                    etiOrder.getEditText().setTag(null);
                                }
                                phone = null;
                            } else {
                                phone = String.valueOf(editable).replaceAll("[^0-9]", "");
                            }
                            return;
                        }
                        isRunning = true;
                        int editableLength = editable.length();

                        // Fill in the mask's fixed characters as the user types digits
                        if (editableLength < mask.length()) {
                            // When the next mask position is fixed, it is appended: "+38" has
                            // length 3, mask[3] is a space, so the text becomes "+38 ".
                            if (mask.charAt(editableLength) != '#') {
                                editable.append(mask.charAt(editableLength));
                            } else if (mask.charAt(editableLength - 1) != '#' && editable.charAt(editableLength - 1) != '+') {
                                editable.insert(editableLength - 1,
                                        mask,
                                        editableLength - 1,
                                        editableLength
                                );
                            }
                        }

                        // Reset before validating so the next user keystroke is formatted again.
                        isRunning = false;

                        boolean isError = supportValidator.isSingleError(obligatory.get("EditTextValidator.PHONE_KEY"));
                        if (isError) {
                            if (etiOrder != null && etiOrder.getEditText() != null) {
                                etiOrder.getEditText().setTag(null);
                            }
                            phone = null;
                            break;
                        }

                        // Only digits are kept, so "+38 (050" is stored as "38050".
                        phone = String.valueOf(editable).replaceAll("[^0-9]", "");
                    }
                    break;
                case R.id.support_email_et:
                    // The text is stored before validation, so an invalid email is still what
                    // sendEmail sends.
                    email = String.valueOf(editable);
                    if (obligatory.containsKey("EditTextValidator.EMAIL_KEY")) {
                        supportValidator.isSingleError(obligatory.get("EditTextValidator.EMAIL_KEY"));
                    }
                    break;
                case R.id.support_order_num_et:
                    orderNum = String.valueOf(editable);
                    if (obligatory.containsKey("EditTextValidator.ORDER_NUM_KEY")) {
                        supportValidator.isSingleError(obligatory.get("EditTextValidator.ORDER_NUM_KEY"));
                    }
                    break;
                case R.id.support_comment_et:
                    comment = String.valueOf(editable);
                    if (obligatory.containsKey("EditTextValidator.COMMENT_KEY")) {
                        supportValidator.isSingleError(obligatory.get("EditTextValidator.COMMENT_KEY"));
                    }
                    break;
            }
        }
    }


}
