/*
 * Lists the options chosen for one cart product, showing each option's name and how many times it
 * was added. Each count is worked out at bind time by scanning the shared OrderFromStore.ORDER
 * options list for entries with the same id. Because of this, a row only shows the current order
 * if it is rebound after the order changes.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.ProductOption;

public class CartOptionsAdapter extends RecyclerView.Adapter<CartOptionsAdapter.ViewHolder> {

    private final List<ProductOption> optionList;
    /**
     * Taken from the parent view the first time a holder is created.
     */
    private Context context;

    public CartOptionsAdapter(List<ProductOption> options) {
        optionList = options;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_cart_selected_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ProductOption option = optionList.get(position);
        holder.mName.setText(option.getName());
        holder.mCount.setText(getOptionCount(option));
    }

    private String getOptionCount(ProductOption option) {
        List<ProductOption> orderOptionsList = OrderFromStore.ORDER.getOptionsList();
        // A null options list is treated like an empty one.
        if (orderOptionsList == null) {
            return "0";
        }
        int count = 0;
        for (ProductOption orderOption : orderOptionsList) {
            // Options are matched by id alone. For example, three order entries with the id of
            // this option give "3 шт"; no match gives the bare "0".
            if (orderOption.getId() == option.getId()) {
                count += 1;
            }
        }
        if (orderOptionsList.isEmpty() || count == 0) {
            return "0";
        } else {
            return count + " шт";
        }
    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }

    public interface OnItemClickListener {
        void onItemClickListener();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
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
}
