/*
 * Tells the user an order was created, naming its id taken from the arguments. On dismiss it
 * clears the shared OrderFromStore.ORDER cart, opens OrdersActivity with the id, and finishes the
 * current activity.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.OrdersActivity;
import ua.com.telbetia.boosik.models.OrderFromStore;

public class OrderCreationSuccessfulDialog extends DialogFragment {
    /**
     * The key is prefixed with the class's simple name. The extra sent to OrdersActivity uses the
     * plain literal "ORDER_ID_KEY" instead.
     */
    public static final String ORDER_ID_KEY = OrderCreationSuccessfulDialog.class.getSimpleName() + "ORDER_ID_KEY";
    private String orderId;

    public static OrderCreationSuccessfulDialog newInstance(String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString(ORDER_ID_KEY, orderId);
        OrderCreationSuccessfulDialog orderCreationErrorsFragment = new OrderCreationSuccessfulDialog();
        orderCreationErrorsFragment.setArguments(bundle);
        return orderCreationErrorsFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Kept in a field because onDismiss needs the id to build the Intent.
        orderId = bundle.getString(ORDER_ID_KEY);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The id is formatted into an HTML string resource. A null id gives an empty message.
        builder.setMessage(orderId != null ? Html.fromHtml(getString(R.string.order_creation_successful_dialog, orderId)) : "");
        builder.setCancelable(false);
        // A null listener makes the button only dismiss the dialog. Dismissal then runs onDismiss,
        // which navigates away.
        builder.setPositiveButton(R.string.dialog_ok_label, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss can run after the fragment is detached, so navigation happens only while an
        // activity is present.
        if (getActivity() != null) {
            // Empties the products, options and options total of the shared order, so the next
            // order starts blank.
            OrderFromStore.ORDER.setProductList(new ArrayList<>());
            OrderFromStore.ORDER.setOptionsList(new ArrayList<>());
            OrderFromStore.ORDER.updateTotalOptionsPrice(0);
            Intent orderDetailsIntent = new Intent(getActivity(), OrdersActivity.class);
            orderDetailsIntent.putExtra("ORDER_ID_KEY", orderId);
            startActivity(orderDetailsIntent);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
