/*
 * Shows a non-cancelable dialog where the user picks one of four loading types with radio buttons.
 * The title, button labels and starting choice come from the arguments Bundle, and the starting
 * choice is read as an ordinal of LoadingTypes. The loadingType field tracks the current choice:
 * first from the initial index, then from each radio change through the listener. On accept, the
 * choice goes to the ValueConfirmation delegate and then to RequirementsConfirmation, but only
 * when it is not without_loading.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;

public class LoadingOptionsFragment extends DialogFragment {
    /**
     * Argument keys read in onCreateDialog. Callers must put these into a Bundle and pass it to
     * setArguments before showing, because getArguments() is used without a null check.
     */
    public static final String WARNING_TEXT = "WARNING_LOADING_OPTIONS";
    public static final String ACCEPT_TEXT = "ACCEPT_LOADING_OPTIONS";
    public static final String DENY_TEXT = "DENY_LOADING_OPTIONS";
    /**
     * The value is an ordinal into LoadingTypes.values(). When the key is absent, getInt yields -1
     * and the default without_loading is kept.
     */
    public static final String INITIAL_LOADING_INDEX = "INITIAL_LOADING_INDEX";
    /**
     * Holds the current choice and is read by the accept button. It changes on the initial index
     * and on every radio change.
     */
    private LoadingTypes loadingType = LoadingTypes.without_loading;
    /**
     * Receives the chosen type on accept. If it is null, accepting does nothing but close.
     */
    private ValueConfirmation delegate;
    private RequirementsConfirmation requirementsConfirmation;

    public void setDelegate(ValueConfirmation delegate) {
        this.delegate = delegate;
    }

    public void setRequirementsConfirmation(RequirementsConfirmation requirementsConfirmation) {
        this.requirementsConfirmation = requirementsConfirmation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String warnText = bundle.getString(WARNING_TEXT);
        String acceptText = bundle.getString(ACCEPT_TEXT);
        String denyText = bundle.getString(DENY_TEXT);
        // The index must be below LoadingTypes.values().length, or the array lookup below throws.
        int loadingIndex = bundle.getInt(INITIAL_LOADING_INDEX, -1);
        View fragmentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_loading_options, null);
        RadioGroup radioGroup = fragmentView.findViewById(R.id.loading_radio_group);
        RadioButton withoutLoading = fragmentView.findViewById(R.id.without_loading_radio_button);
        RadioButton loadingAtDispatch = fragmentView.findViewById(R.id.loading_at_dispatch_radio_button);
        final RadioButton loadingAtDelivery = fragmentView.findViewById(R.id.loading_at_delivery_radio_button);
        RadioButton bothSidesLoading = fragmentView.findViewById(R.id.both_sides_loading_radio_button);
        // The preselection is made before the listener is attached, so it does not pass through
        // the listener. loadingType already holds the matching value at that point.
        radioGroup.clearCheck();
        if (loadingIndex >= 0) {
            loadingType = LoadingTypes.values()[loadingIndex];
        }
        int checkedId;
        // Maps the type to its button. For example, delivery_loading checks loadingAtDelivery, and
        // without_loading or any other value falls to withoutLoading.
        switch (loadingType) {
            case shipment_loading: {
                checkedId = loadingAtDispatch.getId();
                break;
            }
            case delivery_loading: {
                checkedId = loadingAtDelivery.getId();
                break;
            }
            case both_sides_loading: {
                checkedId = bothSidesLoading.getId();
                break;
            }
            default: {
                checkedId = withoutLoading.getId();
                break;
            }
        }
        radioGroup.check(checkedId);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button. Any id not listed, such as -1 after
                // clearCheck, leaves loadingType unchanged.
                switch (i) {
                    case R.id.both_sides_loading_radio_button: {
                        loadingType = LoadingTypes.both_sides_loading;
                        break;
                    }
                    case R.id.loading_at_delivery_radio_button: {
                        loadingType = LoadingTypes.delivery_loading;
                        break;
                    }
                    case R.id.loading_at_dispatch_radio_button: {
                        loadingType = LoadingTypes.shipment_loading;
                        break;
                    }
                    case R.id.without_loading_radio_button: {
                        loadingType = LoadingTypes.without_loading;
                        break;
                    }
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Html.fromHtml lets the warning text carry markup, and a null text gives an empty title.
        // With setCancelable(false), back and outside taps do not close the dialog, so one of the
        // two buttons must be used.
        builder.setTitle(warnText != null ? Html.fromHtml(warnText) : "")
                .setCancelable(false)
                .setPositiveButton(acceptText == null ? "" : acceptText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The callbacks run in a fixed order: delegate.onConfirmLoadingOptions
                        // first, then onConfirmLoaders. requirementsConfirmation is used without a
                        // check and must be set whenever a delegate is set. A without_loading
                        // choice is only logged, and the dialog closes without callbacks.
                        if (delegate != null) {
                            if (!loadingType.equals(LoadingTypes.without_loading)) {
                                delegate.onConfirmLoadingOptions(loadingType);
                                requirementsConfirmation.onConfirmLoaders();
                            } else {
                                Logger.e("Without loading");
                            }
                        }
                    }
                });
        // Deny only cancels the dialog, and no callback reports it.
        builder.setNegativeButton(denyText == null ? "" : denyText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setView(fragmentView);
        return builder.create();
    }
}
