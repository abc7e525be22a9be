package ua.com.telbetia.boosik.utils;

import android.content.Context;
import android.util.Patterns;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.EditTextInput;

/**
 * Checks the fields of an obligatory map whose keys ("EditTextValidator.*_KEY") pick the rule, and
 * shows or clears each field's error on its TextInputLayout. Phone needs 12 digits, email a valid
 * address, every other field non-blank text.
 */
public class EditTextInputValidator {
    private static final String PHONE_KEY = "EditTextValidator.PHONE_KEY";
    private static final String FIRST_NAME_KEY = "EditTextValidator.FIRST_NAME_KEY";
    private static final String SURNAME_KEY = "EditTextValidator.SURNAME_KEY";
    private static final String EMAIL_KEY = "EditTextValidator.EMAIL_KEY";
    private static final int PHONE_DIGITS = 12;

    private Context context;
    private Map<String, EditTextInput> obligatory = new HashMap<>();

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The map itself is kept, so later puts and removes by the caller are seen.
     */
    public void setObligatory(Map<String, EditTextInput> obligatory) {
        this.obligatory = obligatory;
    }

    /**
     * Validates one field of the map and shows or clears its error. A field not in the map gets the
     * non-blank rule.
     */
    public boolean isSingleError(EditTextInput input) {
        String key = null;
        for (Map.Entry<String, EditTextInput> entry : obligatory.entrySet()) {
            if (entry.getValue() == input) {
                key = entry.getKey();
                break;
            }
        }
        String text = String.valueOf(input.getEditText().getText()).trim();
        int errorRes = 0;
        if (PHONE_KEY.equals(key)) {
            if (text.replaceAll("[^0-9]", "").length() != PHONE_DIGITS) errorRes = R.string.required_error_phone;
        } else if (EMAIL_KEY.equals(key)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) errorRes = R.string.email_error;
        } else if (text.isEmpty()) {
            if (FIRST_NAME_KEY.equals(key)) errorRes = R.string.required_error_first_name;
            else if (SURNAME_KEY.equals(key)) errorRes = R.string.required_error_last_name;
            else errorRes = R.string.general_empty_error_label;
        }
        showError(input.getTextInputLayout(), errorRes);
        return errorRes != 0;
    }

    /**
     * Validates every field of the map, showing each error, and tells whether any failed.
     */
    public boolean isCommonErr() {
        boolean error = false;
        for (EditTextInput input : obligatory.values()) {
            error |= isSingleError(input);
        }
        return error;
    }

    private void showError(TextInputLayout layout, int errorRes) {
        if (layout == null) {
            return;
        }
        if (errorRes != 0) {
            layout.setError(context.getString(errorRes));
            layout.setErrorEnabled(true);
        } else {
            layout.setError(null);
            layout.setErrorEnabled(false);
        }
    }
}
