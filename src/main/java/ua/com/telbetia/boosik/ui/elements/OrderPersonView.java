/*
 * A form for the person an order is for: three fields (phone, first name, surname) and a switch,
 * with a validator that checks each field on every edit. Valid values are copied into the held
 * OrderPerson, and each edit is reported to the PersonListener. With the switch on, the fields are
 * filled from the stored auth person and disabled; turning it off clears and re-enables them. The
 * public setters write straight into widgets, which each constructor has already inflated through
 * initView. Tags on the edit texts record which fields passed their last check.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.EditTextInput;
import ua.com.telbetia.boosik.models.OrderPerson;
import ua.com.telbetia.boosik.utils.EditTextInputValidator;
import ua.com.telbetia.boosik.utils.Logger;

public class OrderPersonView extends LinearLayout {

/**
 * Tag values that mark a field as valid; a null tag means the field failed its last check.
 */
private static final String FIRST_NAME_EDIT_TEXT_TAG = "AuthFragment.FIRST_NAME_EDIT_TEXT_TAG";
private static final String SURNAME_EDIT_TEXT_TAG = "AuthFragment.SURNAME_EDIT_TEXT_TAG";
private static final String PHONE_NUM_EDIT_TEXT_TAG = "AuthFragment.PHONE_NUM_EDIT_TEXT_TAG";
private  String authPhone;

    private  String orderFirsName;
    private  String orderLastName;
    private  String orderPhone;
    private  String authFirsName;
    private  String authLastName;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mPhoneNumEditText;
    private View view;
    private Context context;
    private AttributeSet attrs;
    private int styleAttr;
    private EditTextInputValidator mValidator;
    /**
     * Validator inputs keyed by the same strings the watcher later passes to get, so the keys must
     * match on both sides.
     */
    private Map<String, EditTextInput> mObligatory;
    private Switch meSwitch;
    private boolean isMe;
    private String switchText;
    private PersonListener personListener;
    /**
     * Starts empty and is replaced by setInitPerson; the watchers always write into whichever
     * instance is current.
     */
    private OrderPerson orderPerson = new OrderPerson();
    private OrderPerson authPerson;

    public OrderPersonView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public OrderPersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public OrderPersonView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = styleAttr;
        initView();
    }

    /**
     * Each setText below fires the watchers, which re-validate and may overwrite values on the new
     * person, for example setting its phone to null when the formatted text fails validation.
     */
    public void setInitPerson(OrderPerson order){
        orderPerson = order;
      recreateInitPerson();
    }

    public void setSwitchText(String text){
        switchText = text;
        meSwitch.setText(text);
    }

    /**
     * setChecked does not fire the click listener, so this neither notifies the listener nor fills
     * or clears the fields; it only syncs the switch and enabled state.
     */
    public void setIsMe(boolean checked){
        isMe = checked;
      recreateSwitchState();
    }

    /**
     * person must not be null. Fields already on screen are not refreshed; setMyInfo reads
     * authPerson on its next call.
     */
    public void setAuthPerson(OrderPerson person){

        authPerson = person;
        authPhone = person.getPhone();
        authFirsName = person.getFirstName();
        authLastName = person.getLastName();


    }

    public void setPersonListener(PersonListener listener){
        personListener = listener;
    }

    private void initView() {
        this.view = this;
        // Inflation must come first, because every findViewById below looks inside the inflated
        // layout.
        inflate(context, R.layout.view_order_person, this);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.OrderPersonView, styleAttr, 0);

        switchText = arr.getString(R.styleable.OrderPersonView_switchText);
        authFirsName = arr.getString(R.styleable.OrderPersonView_authFirstName);
        authLastName = arr.getString(R.styleable.OrderPersonView_authFirstName);
        authPhone = arr.getString(R.styleable.OrderPersonView_authPhone);
        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        arr.recycle();


        mValidator = new EditTextInputValidator();
        mValidator.setContext(getContext());
        mObligatory = new HashMap<>();
        List<EditText> mEditTextInputsObj = new ArrayList<>();
        // Until setAuthPerson is called, setMyInfo finds only nulls here and so clears the fields.
        authPerson = new OrderPerson();


        TextInputLayout errorLayout = view.findViewById(R.id.person_phone_num_error_text_view);
        mPhoneNumEditText = view.findViewById(R.id.person_phone_num_edit_text);
        mPhoneNumEditText.addTextChangedListener(new GenericTextWatcher(mPhoneNumEditText));
        mObligatory.put("EditTextValidator.PHONE_KEY", new EditTextInput(mPhoneNumEditText, errorLayout));
        mEditTextInputsObj.add(mPhoneNumEditText);

        errorLayout = view.findViewById(R.id.person_first_name_error_text_view);
        mFirstNameEditText = view.findViewById(R.id.person_first_name_edit_text);
        mFirstNameEditText.addTextChangedListener(new GenericTextWatcher(mFirstNameEditText));
        mObligatory.put("EditTextValidator.FIRST_NAME_KEY", new EditTextInput(mFirstNameEditText, errorLayout));
        mEditTextInputsObj.add(mFirstNameEditText);

        errorLayout = view.findViewById(R.id.person_surname_error_text_view);
        mLastNameEditText = view.findViewById(R.id.person_surname_edit_text);
        mLastNameEditText.addTextChangedListener(new GenericTextWatcher(mLastNameEditText));
        mObligatory.put("EditTextValidator.SURNAME_KEY", new EditTextInput(mLastNameEditText, errorLayout));
        mEditTextInputsObj.add(mLastNameEditText);

        mValidator.setObligatory(mObligatory);
        meSwitch = view.findViewById(R.id.me_switch);


        // The label is applied here; setSwitchText afterwards updates it.
        meSwitch.setText(switchText);

        // Only true if the layout starts the switch checked; the fields are then locked with
        // whatever authPerson holds at this point.
        if (meSwitch.isChecked()) {
            setMyInfo();
        }

        // A click listener, unlike a checked-change listener, runs only on user clicks, so the
        // setChecked call in recreateSwitchState stays silent.
        meSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches report the current state and store it, so the listener hears about
                // every click.
                if(isMe!=meSwitch.isChecked()){
                    if(personListener!=null){
                        personListener.isMe(meSwitch.isChecked());
                    }
                    isMe = meSwitch.isChecked();
                }else {
                    if(personListener!=null){
                        personListener.isMe(meSwitch.isChecked());
                    }
                    isMe = meSwitch.isChecked();
                }

                Logger.e("isMe " + isMe);

                if (meSwitch.isChecked()) {
                    setMyInfo();
                } else {
                    enableEditTexts();
                }
            }
        });
    }

    /**
     * Expects 12 digits: "380501234567" becomes "+38 (050) 123-45-67"; any other length gives "".
     * A null s would throw, so callers check for null first.
     */
    private String formatInitPhone(final String s){
        if(s.length() == 12){
            return  String.format("+%1$s (%2$s) %3$s-%4$s-%5$s", s.substring(0,2), s.substring(2,5), s.substring(5,8), s.substring(8,10), s.substring(10));
        }else{
            return "";
        }
    }
    /**
     * One instance per field; afterTextChanged picks its branch by the watched view's id.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;
        /**
         * Guards re-entry: append and insert on the Editable call afterTextChanged again before
         * the outer call returns.
         */
        private boolean isRunning = false;
        private boolean isDeleting = false;
        /**
         * '+' followed by twelve '#', so mask.charAt(len) is valid only for len < 13.
         */
        private final String mask = "+############";

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Text is being removed when count old characters are replaced by fewer new ones.
            isDeleting = count > after;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }


        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.person_phone_num_edit_text: {

                    // skip masking while deleting or while the mask itself edits the text
                    if(isRunning || isDeleting){

                        if (mValidator.isSingleError(mObligatory.get("EditTextValidator.PHONE_KEY"))) {
                            mPhoneNumEditText.setTag(null);
                            orderPerson.setPhone(null);
                        } else {
                            mPhoneNumEditText.setTag(PHONE_NUM_EDIT_TEXT_TAG);
                            orderPerson.setPhone(String.valueOf(editable).replaceAll("[^0-9]", ""));
                        }
                        notifyPersonChanged();
                        checkCompletedUserInfo();
                        return;
                    }
                    isRunning = true;
                    final int len = editable.length();
                    // Typing "3" into an empty field gives len 1: mask.charAt(1) is '#',
                    // mask.charAt(0) is '+', and the text does not start with '+', so "+" is
                    // inserted at 0, giving "+3". At len 0 a '+' is appended. From len 2 to 12
                    // both mask characters checked are '#', so nothing changes.
                    if(len < 13){
                        if(mask.charAt(len) != '#'){
                            editable.append(mask.charAt(len));
                        }else if(mask.charAt(len - 1) != '#' && editable.charAt((len-1)) != '+'){
                            editable.insert(len - 1, mask, len-1, len);
                        }
                    }

                    // Reset before validation so the next user edit is masked again.
                    isRunning = false;

                    if (mValidator.isSingleError(mObligatory.get("EditTextValidator.PHONE_KEY"))) {
                        mPhoneNumEditText.setTag(null);
                        orderPerson.setPhone(null);
                    } else {
                        mPhoneNumEditText.setTag(PHONE_NUM_EDIT_TEXT_TAG);
                        // The stored phone keeps digits only, so "+38 (050) 123-45-67" becomes
                        // "380501234567".
                        orderPerson.setPhone(String.valueOf(editable).replaceAll("[^0-9]", ""));
                    }
                    notifyPersonChanged();
                    checkCompletedUserInfo();
                    break;
                }
                case R.id.person_first_name_edit_text: {

                    // Name fields are not masked; only validity decides whether the text or null
                    // goes into orderPerson.
                    if (mValidator.isSingleError(mObligatory.get("EditTextValidator.FIRST_NAME_KEY"))) {
                        mFirstNameEditText.setTag(null);
                        authFirsName = null;
                        orderPerson.setFirstName(null);

                    } else {
                        mFirstNameEditText.setTag(FIRST_NAME_EDIT_TEXT_TAG);
                        orderPerson.setFirstName(String.valueOf(editable));

                    }
                    notifyPersonChanged();
                    checkCompletedUserInfo();
                    break;
                }
                case R.id.person_surname_edit_text: {

                    if (mValidator.isSingleError(mObligatory.get("EditTextValidator.SURNAME_KEY"))) {
                        mLastNameEditText.setTag(null);
                        authFirsName = null;
                        orderPerson.setLastName(null);
                    } else {
                        mLastNameEditText.setTag(SURNAME_EDIT_TEXT_TAG);

                        orderPerson.setLastName(String.valueOf(editable));

                    }
                    notifyPersonChanged();
                    checkCompletedUserInfo();
                    break;
                }
            }
        }
    }

    /**
     * Every setText here runs the watchers, so orderPerson takes the auth values (or nulls) and
     * the listener is notified once per field.
     */
    private void setMyInfo() {

        Logger.e("Auth person "+ authPerson.getStringVal());
        if(authPerson.getPhone()!= null){
        // The formatted text is longer than 12 characters, so the watcher skips masking and only
        // validates and strips it back to digits.
        mPhoneNumEditText.setText(formatInitPhone(authPerson.getPhone()));
        }else{
            mPhoneNumEditText.setText("");
        }
        mPhoneNumEditText.setEnabled(false);
        if (authPerson.getFirstName()!= null) {
            mFirstNameEditText.setText(authPerson.getFirstName());
        } else {
            mFirstNameEditText.setText("");
        }
        mFirstNameEditText.setEnabled(false);
        if (authPerson.getLastName()!= null) {
            mLastNameEditText.setText(authPerson.getLastName());
        } else {
            mLastNameEditText.setText("");
        }
        mLastNameEditText.setEnabled(false);
    }

    /**
     * Unlike the names, a null phone leaves the phone field untouched rather than clearing it.
     */
    private void recreateInitPerson(){
        if (orderPerson.getPhone() != null) {
            mPhoneNumEditText.setText(formatInitPhone(orderPerson.getPhone()));
        }

        if (orderPerson.getFirstName() != null) {
            mFirstNameEditText.setText(orderPerson.getFirstName());
        } else {
            mFirstNameEditText.setText("");
        }

        if (orderPerson.getLastName() != null) {
            mLastNameEditText.setText(orderPerson.getLastName());
        } else {
            mLastNameEditText.setText("");
        }
    }

    /**
     * The fields are editable exactly when the switch is off.
     */
    private void recreateSwitchState(){

        meSwitch.setChecked(isMe);
        mPhoneNumEditText.setEnabled(!isMe);
        mFirstNameEditText.setEnabled(!isMe);
        mLastNameEditText.setEnabled(!isMe);
    }

    /**
     * Each clear runs the watchers, which re-validate the empty text and update orderPerson and
     * its tags to match.
     */
    private void enableEditTexts() {
        mPhoneNumEditText.setText("");
        mLastNameEditText.setText("");
        mFirstNameEditText.setText("");

        mPhoneNumEditText.setEnabled(true);
        mLastNameEditText.setEnabled(true);
        mFirstNameEditText.setEnabled(true);
    }

    /**
     * The listener receives the same mutable instance every time, not a snapshot.
     */
    private void notifyPersonChanged(){
        if(orderPerson != null) {
            if (personListener != null) {
                personListener.onPersonChanged(orderPerson);
            }

            Logger.e("mUserSP.putUser");
        }else{
            Logger.e("orderPerson = null");
        }
    }

    private void checkCompletedUserInfo() {
        // Within this class these tags are only ever set to the String constants or to null.
        String phone = (String) mPhoneNumEditText.getTag();
        String firstName = (String) mFirstNameEditText.getTag();
        String lastName = (String) mLastNameEditText.getTag();

        if (phone == null || firstName == null || lastName == null) {
            return;
        }

        if (phone.equals(PHONE_NUM_EDIT_TEXT_TAG)
                && firstName.equals(FIRST_NAME_EDIT_TEXT_TAG)
                && lastName.equals(SURNAME_EDIT_TEXT_TAG)) {
        }
    }

    /**
     * Returns the live instance that the watchers keep writing to.
     */
    public OrderPerson getOrderPerson(){
        return orderPerson;
    }

    /**
     * isMe fires on every switch click; onPersonChanged fires after each field edit and after each
     * setText this view makes.
     */
    public interface PersonListener{
        void isMe(boolean isMe);
        void onPersonChanged(OrderPerson orderPerson);
    }

    /**
     * Only stops the user from toggling; setIsMe can still change the switch.
     */
    public void blockSwitch (){
        meSwitch.setEnabled(false);
    }

    public void enableSwitch(){
        meSwitch.setEnabled(true);
    }
}
