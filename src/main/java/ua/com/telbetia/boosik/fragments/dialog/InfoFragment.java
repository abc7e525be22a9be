package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

/**
 * Cancelable dialog showing an HTML message with no buttons. The back key closes it.
 */
public class InfoFragment extends DialogFragment {

    private static final String INFO_MESSAGE = InfoFragment.class.getSimpleName() + "INFO_MESSAGE";
    private static final String ACCEPT_TEXT = InfoFragment.class.getSimpleName() + "ACCEPT_TEXT";

    /**
     * The argument becomes the HTML message. Null shows an empty
     * message.
     */
    public static InfoFragment newInstance(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(INFO_MESSAGE, message);

        InfoFragment dialogFragment = new InfoFragment();
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        String infoMessage = bundle.getString(INFO_MESSAGE);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(infoMessage != null ? Html.fromHtml(infoMessage) : "")
                .setCancelable(true);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
