/*
 * Lists the product options of an order, one row per ProductOptionRequest showing its name and
 * count. The list is final and read directly at bind time, so it must not be null, and rows
 * reflect changes to it only after the caller notifies the adapter.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.ProductOptionRequest;

public class OrderDetailsOptionsAdapter
        extends RecyclerView.Adapter<OrderDetailsOptionsAdapter.ViewHolder> {

    private Context context;
    private final List<ProductOptionRequest> optionList;

    public OrderDetailsOptionsAdapter(List<ProductOptionRequest> items) {
        optionList = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Keeps the context of the latest parent that created a row.
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_cart_selected_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OrderDetailsOptionsAdapter.ViewHolder holder, int position) {
        final ProductOptionRequest option = optionList.get(position);

        holder.mName.setText(option.getName());

        // Converted to a String because setText with an int would treat it as a resource id.
        holder.mCount.setText(String.valueOf(option.getCount()));
    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Keeps the row's root view alongside its two text views.
         */
        public final View mView;
        public final TextView mName;
        public final TextView mCount;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.option_title);
            mCount = view.findViewById(R.id.option_count);
        }

    }

    /**
     * Callback with no arguments for a tapped option.
     */
    public interface OnItemClickListener {

        void onItemClickListener();
    }
}
