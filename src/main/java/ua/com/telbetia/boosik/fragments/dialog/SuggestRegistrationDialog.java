/*
 * Builds an AppCompat AlertDialog for a framework DialogFragment, using the hosting activity as
 * context. The accept button starts AuthorizationActivity, and the later button only dismisses the
 * dialog.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.AuthorizationActivity;

/**
 * Invites a guest to sign up: one button opens AuthorizationActivity, the other closes the dialog.
 */
public class SuggestRegistrationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(R.string.suggest_registration_message)
                .setPositiveButton(R.string.suggest_registration_accept_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // No next-screen extra is sent, so AuthorizationActivity passes null for
                        // it to its fragment.
                        startActivity(new Intent(getActivity(), AuthorizationActivity.class));
                    }
                })
                .setNegativeButton(R.string.suggest_registration_later_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the dialog closes; the user stays on the current screen.
                        dialogInterface.dismiss();
                    }
                });
        return builder.create();
    }
}
