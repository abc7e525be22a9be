/*
 * Shows an HTML message with accept and deny buttons and reports the choice to an optional
 * ConfirmationListener. Callers fill the arguments bundle with the public keys before showing it,
 * since onCreateDialog reads the bundle without a null check; a missing key leaves that text
 * empty.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

public class ConfirmationFragment extends DialogFragment {

    public static final String WARNING_TEXT = "WARNING";
    public static final String ACCEPT_TEXT = "ACCEPT";
    public static final String DENY_TEXT = "DENY";

    /**
     * May stay null; both buttons then just close the dialog.
     */
    private ConfirmationListener delegate;

    public void setDelegate(ConfirmationListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final String warningText = bundle.getString(WARNING_TEXT);
        final String acceptText = bundle.getString(ACCEPT_TEXT);
        final String denyText = bundle.getString(DENY_TEXT);

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(warningText != null ? Html.fromHtml(warningText) : "")
                .setCancelable(false)
                // Add action buttons
                .setPositiveButton(acceptText != null ? acceptText : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The accept button closes the dialog through AlertDialog's default button
                        // handling, so no explicit cancel is needed here.
                        if (delegate != null) {
                            delegate.onConfirm();
                        }
                    }
                });
        // The deny callback runs before cancel(), so the listener is told before the dialog
        // closes.
        builder.setNegativeButton(denyText != null ? denyText : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (delegate != null) {
                            delegate.onDeny();
                        }
                        dialogInterface.cancel();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
