/*
 * Asks whether to start an order in another store. Yes empties the products and options of the
 * shared OrderFromStore.ORDER, resets its options total and tells the host activity through
 * OnChangeStoreListener. No returns to the product list of the store the current products belong
 * to. The host is checked when the fragment attaches, so a host that doesn't implement the
 * interface fails at once, not on a button tap.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.Product;

public class ChangeStoreFragment extends DialogFragment {

    public interface OnChangeStoreListener {
        void clearCart();
    }

    private OnChangeStoreListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message naming the host and the required interface.
            listener = (OnChangeStoreListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnChangeStoreListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(getString(R.string.start_order_in_other_store))
                .setPositiveButton(getString(R.string.dialog_yes_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The shared order is reset before the host is notified, so clearCart()
                        // already sees an empty order.
                        OrderFromStore.ORDER.setProductList(new ArrayList<Product>());
                        OrderFromStore.ORDER.setOptionsList(new ArrayList<>());
                        OrderFromStore.ORDER.updateTotalOptionsPrice(0);
                        listener.clearCart();
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_no_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With an empty product list there is no store to return to, so no
                        // activity is started.
                        if (OrderFromStore.ORDER.getProductList().size() != 0) {
                            final Intent intent = new Intent(getActivity(), ProductListActivity.class);
                            // CLEAR_TOP brings back an existing product list screen from the back
                            // stack and removes the screens above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("store_id", OrderFromStore.ORDER.getProductList().get(0).getStoreId());

                            getActivity().startActivity(intent);
                            dismiss();
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
