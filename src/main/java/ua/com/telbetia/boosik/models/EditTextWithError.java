/*
 * Pairs an Android EditText with the TextView that shows its error, so both travel as one value;
 * the pair is fixed at construction, with no setters.
 */
package ua.com.telbetia.boosik.models;

import android.widget.EditText;
import android.widget.TextView;

public class EditTextWithError {

    private EditText editText;
    private TextView errorTextView;

    public EditTextWithError(EditText editText, TextView errorTextView) {
        this.editText = editText;
        this.errorTextView = errorTextView;
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getErrorTextView() {
        return errorTextView;
    }
}
