/*
 * Shows a non-cancelable alert whose message is an HTML warning and whose single button closes it.
 * The factory stores the title and button text in the fragment arguments, and onCreateDialog reads
 * them back when the dialog is built, so the text survives the fragment being recreated by the
 * system.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

public class AddCreditCardWarningFragment extends DialogFragment {

    /**
     * Keys are prefixed with the class's simple name so they can't clash with other argument keys
     * in the same bundle.
     */
    private static final String WARNING_TITLE = AddCreditCardWarningFragment.class.getSimpleName() + "WARNING_TITLE";
    private static final String ACCEPT_TEXT = AddCreditCardWarningFragment.class.getSimpleName() + "ACCEPT_TEXT";

    public static AddCreditCardWarningFragment newInstance(String warningTitle, String acceptText) {
        final Bundle bundle = new Bundle();
        bundle.putString(WARNING_TITLE, warningTitle);
        bundle.putString(ACCEPT_TEXT, acceptText);
        final AddCreditCardWarningFragment addCreditCardWarningFragment = new AddCreditCardWarningFragment();
        addCreditCardWarningFragment.setArguments(bundle);

        return addCreditCardWarningFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final String warningTitle = bundle.getString(WARNING_TITLE);
        final String acceptText = bundle.getString(ACCEPT_TEXT);

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Together with the builder flag below, back presses and outside taps don't close the
        // dialog; the button's cancel() still closes it, since a programmatic cancel ignores this
        // flag.
        setCancelable(false);
        builder
                .setMessage(warningTitle != null ? Html.fromHtml(warningTitle) : "")
                .setCancelable(false)
                // Add action buttons
                .setPositiveButton(acceptText != null ? acceptText : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
