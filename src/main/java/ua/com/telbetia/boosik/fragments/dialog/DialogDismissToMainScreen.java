/*
 * Shows a message with no buttons and opens MainActivity whenever the dialog is dismissed. The
 * message travels in the arguments through newInstance; onDismiss runs the superclass handling
 * first and starts the activity only while the fragment still has an activity.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ua.com.telbetia.boosik.activities.MainActivity;

public class DialogDismissToMainScreen extends DialogFragment {

    public static final String MESSAGE = DialogDismissToMainScreen.class.getSimpleName() + "ORDER_ID_KEY";

    public static DialogDismissToMainScreen newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE, message);

        DialogDismissToMainScreen dialogFragment = new DialogDismissToMainScreen();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        String message = bundle.getString(MESSAGE);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // TextUtils.isEmpty covers both null and empty strings, so either shows an empty message.
        builder
                .setMessage( TextUtils.isEmpty(message) ? "" : message )
                .setCancelable(false);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skips the launch once the fragment has left its activity, since there is then no
        // activity to start from.
        if( getActivity() != null ) {
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity( intent );
        }
    }
}
