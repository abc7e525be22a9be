/*
 * Lets the user pick an amount with an IncrementPriceButton bounded to 500..1000 and confirm it
 * through ValueConfirmation. The starting amount comes from INIT_ACCESS_VALUE; the button reports
 * each change to onValueChange, which keeps val current and refreshes the warning text; the accept
 * button passes val to the delegate. The warning view must be looked up before the first
 * setWarningText call, which happens while the dialog is built.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.ui.elements.IncrementPriceButton;

public class DeliveryProtectionFragment extends DialogFragment implements IncrementPriceButton.OnValueChangeListener {

    public static final String WARNING_TEXT = "WARNING_DELIVERY_PROTECTION";
    public static final String ACCEPT_TEXT = "ACCEPT_DELIVERY_PROTECTION";
    public static final String DENY_TEXT = "DENY_DELIVERY_PROTECTION";
    public static final String INIT_ACCESS_VALUE = "INIT_ACCESS_VALUE";

    private ValueConfirmation delegate;
    private RequirementsConfirmation confirmationListener;

    /**
     * Last amount seen from the button; the accept button reads it.
     */
    private int val = 0;

    private TextView mInsuranceWarningTextView;

    public void setDelegate(ValueConfirmation confirmationDialogFragment) {
        delegate = confirmationDialogFragment;
    }

    public void setConfirmationListener(RequirementsConfirmation confirmationListener) {
        this.confirmationListener = confirmationListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final String warningText = bundle.getString(WARNING_TEXT);
        final String acceptText = bundle.getString(ACCEPT_TEXT);
        final String denyText = bundle.getString(DENY_TEXT);
        // -1 when absent; the check below then falls back to 500.
        final int initValue = bundle.getInt(INIT_ACCESS_VALUE, -1);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_delivery_protection_incr, null);
        mInsuranceWarningTextView = view.findViewById(R.id.order_insurance_warning_text_view);
        final IncrementPriceButton incrementPriceButton = view.findViewById(R.id.order_increment_insurance_button);

        incrementPriceButton.setDimenLabel(getString(R.string.order_grn_label));
        incrementPriceButton.setOnValueChangeListener(this);
        incrementPriceButton.setUpLimit(1000);
        incrementPriceButton.setDownLimit(500);

        // Values at or below the lower limit, and a missing one, start at 500; for example 300
        // starts at 500, while 750 starts at 750.
        if (initValue > 500) {
            incrementPriceButton.setCurrentNumber(initValue);
            setWarningText(initValue);
        } else {
            incrementPriceButton.setCurrentNumber(500);
            setWarningText(500);
        }

        // Read back from the button rather than copied from initValue, so val holds the value the
        // button reports as current.
        val = incrementPriceButton.getCurrentNumber();

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(warningText != null ? Html.fromHtml(warningText) : "")
                .setCancelable(false)
                // Add action buttons
                .setPositiveButton(acceptText != null ? acceptText : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // val starts at 500 or above, so this check passes unless onValueChange
                        // later reports 0 or less.
                        if (delegate != null && val > 0) {
                            delegate.onConfirmAccessValue(val);
                        }
                    }
                });
        builder
                .setNegativeButton(denyText != null ? denyText : "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The delegate is told of the refusal before the dialog is cancelled.
                        if (delegate != null) {
                            delegate.onDenyAccessValue();
                        }
                        dialogInterface.cancel();
                    }
                });
        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onValueChange(View view, int i) {
        val = i;
        setWarningText(val);
    }

    /**
     * Shows the text for any value of 500 or more, passing the amount divided by 100 in integer
     * arithmetic, so 750 gives 7 and 1000 gives 10; lower values hide it, and INVISIBLE keeps its
     * space in the layout.
     */
    private void setWarningText(int val) {
        if (val >= 500) {
            final String currency = getString(R.string.order_grn_label);
            mInsuranceWarningTextView.setText(getString(R.string.order_increase_insurance_warning, val / 100, currency));
            mInsuranceWarningTextView.setVisibility(View.VISIBLE);
        } else {
            mInsuranceWarningTextView.setVisibility(View.INVISIBLE);
        }
    }
}
