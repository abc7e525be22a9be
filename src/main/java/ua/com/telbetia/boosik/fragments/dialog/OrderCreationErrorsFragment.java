/*
 * Shows a non-cancelable alert listing what is missing or invalid in a form. newInstance puts the
 * warning title into the arguments but keeps the error set only in a field. manageErrorMessage
 * turns each error enum into a localized line and joins the lines into one HTML string. When that
 * string is empty, the warning is shown as the message with no title. When it is not, the warning
 * is the title and the list is the body.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.enums.OrderCreationErrors;

public class OrderCreationErrorsFragment extends DialogFragment {
    /**
     * Bundle key for the warning title. It is private, so arguments are meant to come only through
     * newInstance.
     */
    private static final String WARNING_TITLE = "WARNING";
    /**
     * Set by newInstance. It is not in the arguments Bundle, so a recreated fragment sees null
     * here, and the dialog then shows only the warning.
     */
    private Set<OrderCreationErrors> errorsSet;

    public static OrderCreationErrorsFragment newInstance(String warning, Set<OrderCreationErrors> errorsSet) {
        Bundle bundle = new Bundle();
        bundle.putString(WARNING_TITLE, warning);
        OrderCreationErrorsFragment orderCreationErrorsFragment = new OrderCreationErrorsFragment();
        orderCreationErrorsFragment.setErrorsSet(errorsSet);
        orderCreationErrorsFragment.setArguments(bundle);
        return orderCreationErrorsFragment;
    }

    public void setErrorsSet(Set<OrderCreationErrors> errorsSet) {
        this.errorsSet = errorsSet;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String warnText = bundle.getString(WARNING_TITLE);
        String bodyText = manageErrorMessage(errorsSet);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The body is empty when the set is null or empty. In that case the warning alone becomes
        // the message, so no blank body sits under a title.
        if (TextUtils.isEmpty(bodyText)) {
            builder.setMessage(warnText != null ? Html.fromHtml(warnText) : "");
        } else {
            // Html.fromHtml renders the <br> separators built by manageErrorMessage as line
            // breaks.
            builder.setTitle(warnText != null ? Html.fromHtml(warnText) : "")
                    .setMessage(bodyText != null ? Html.fromHtml(bodyText) : "");
        }
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Builds one " - message" line per error, in the set's iteration order. Every line except the
     * last ends with ";". Example: {price, email} gives " - <price text>;<br> - <email text><br>".
     * A null or empty set returns "".
     */
    private String manageErrorMessage(Set<OrderCreationErrors> errorsSet) {
        // resId carries the string resource chosen by the switch to the getString call below.
        int resId = -1;
        StringBuilder builder = new StringBuilder();
        if (errorsSet != null) {
            // The set is copied to a list so the index can tell the last entry from the others.
            List<OrderCreationErrors> errorsArray = new ArrayList<>(errorsSet);
            for (int i = 0; i < errorsArray.size(); i++) {
                switch (errorsArray.get(i)) {
                    case from_adr: {
                        resId = R.string.order_creation_from_adr_error;
                        break;
                    }
                    case to_adr: {
                        resId = R.string.order_creation_to_adr_error;
                        break;
                    }
                    case description: {
                        resId = R.string.order_creation_description_error;
                        break;
                    }
                    case price: {
                        resId = R.string.order_creation_price_error;
                        break;
                    }
                    case size: {
                        resId = R.string.order_creation_size_error;
                        break;
                    }
                    case from_person: {
                        resId = R.string.order_creation_from_person_error;
                        break;
                    }
                    case to_person: {
                        resId = R.string.order_creation_to_person_error;
                        break;
                    }
                    case time_search: {
                        resId = R.string.order_creation_time_search_error;
                        break;
                    }
                    case photos: {
                        resId = R.string.order_creation_photos_error;
                        break;
                    }
                    case avatar: {
                        resId = R.string.avatar_error;
                        break;
                    }
                    case email: {
                        resId = R.string.email_error;
                        break;
                    }
                    case first_name: {
                        resId = R.string.first_name_error;
                        break;
                    }
                    case last_name: {
                        resId = R.string.last_name_error;
                        break;
                    }
                    case salary_card: {
                        resId = R.string.salary_card_error;
                        break;
                    }
                    case documents: {
                        resId = R.string.docs_error;
                        break;
                    }
                    case accept: {
                        resId = R.string.accep_error;
                        break;
                    }
                    case transport_license_plate: {
                        resId = R.string.transport_lic_error;
                        break;
                    }
                    case transport_body: {
                        resId = R.string.transport_body_error;
                        break;
                    }
                    case transport_model: {
                        resId = R.string.transport_model_error;
                        break;
                    }
                    case transport_brand: {
                        resId = R.string.transport_brand_error;
                        break;
                    }
                    case transport_photos: {
                        resId = R.string.transport_photos_error;
                        break;
                    }
                }
                // Only the last entry omits the semicolon. A single error therefore gives " -
                // <text><br>".
                if (i < errorsArray.size() - 1) {
                    builder.append(String.format(" - %s;<br>", getString(resId)));
                } else {
                    builder.append(String.format(" - %s<br>", getString(resId)));
                }
            }
        }
        return builder.toString();
    }
}
