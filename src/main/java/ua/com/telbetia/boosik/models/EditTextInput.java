/*
 * Binds an EditText to the TextInputLayout that shows its error; both references are set once in
 * the constructor and no setter replaces them, so the pair stays fixed.
 */
package ua.com.telbetia.boosik.models;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Pairs an input field with the TextInputLayout that shows its error.
 */
public class EditTextInput {

    private EditText editText;
    private TextInputLayout textInputLayout;

    public EditTextInput(EditText editText, TextInputLayout textInputLayout) {
        this.editText = editText;
        this.textInputLayout = textInputLayout;
    }

    public EditText getEditText() {
        return editText;
    }

    public TextInputLayout getTextInputLayout() {
        return textInputLayout;
    }
}
