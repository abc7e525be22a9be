/*
 * Lists product options with plus and minus buttons and keeps a running selection. optionList
 * holds one entry per unit chosen, so an option picked three times appears there three times.
 * Binding counts these entries to restore each row's count and price. Each click updates the row
 * text, changes the selection, reports the new total through OnOptionInteractionListener and hands
 * the same list to the shared order object.
 */
package ua.com.telbetia.boosik.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.ProductOption;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

    public interface OnOptionInteractionListener {
        /**
         * Called after every count change with the row position and the summed price of all chosen
         * units.
         */
        void onPriceChange(int position, double pos);
    }

    private List<ProductOption> options;
    /**
     * Duplicates are intended: each element is one unit of an option, matched to rows by id.
     */
    private List<ProductOption> optionList = new ArrayList<>();
    private OnOptionInteractionListener mListener;


    public OptionAdapter(List<ProductOption> options, OnOptionInteractionListener listener) {
        this.options = options;
        this.mListener = listener;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_option, parent, false);
        return new OptionViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        ProductOption option = options.get(position);
        holder.bind(option);
        // Counts entries with this option's id: a unit price of 12.5 with three entries shows 3
        // and 37.5. A count of zero leaves the price text at the 0 set by bind.
        int boundCount = 0;
        for (ProductOption chosen : optionList) {
            if (chosen.getId() == option.getId()) {
                boundCount++;
            }
        }
        holder.optionCount.setText(String.valueOf(boundCount));
        if (boundCount > 0) {
            holder.optionPrice.setText(String.valueOf(option.getPrice() * boundCount));
        }

        holder.btnIncrease.setOnClickListener(v -> {
            // The count lives only in the TextView text. Each bind sets it from the chosen entries.
            int count = Integer.parseInt(holder.optionCount.getText().toString()) + 1;
            holder.optionCount.setText(String.valueOf(count));
            holder.optionPrice.setText(String.valueOf(option.getPrice() * count));

            addOption(option);
            // position is the value captured when the row was bound; the total is recomputed from
            // the whole selection, not just this row.
            mListener.onPriceChange(position, getOptionsPrice());
            OrderFromStore.ORDER.setOptionsList(optionList);
        });


        holder.btnDecrease.setOnClickListener(v -> {
            int count = Integer.parseInt(holder.optionCount.getText().toString());
            // Clicks at zero do nothing, so the count never goes negative and no entry is removed.
            if (count > 0) {
                count--;
                holder.optionCount.setText(String.valueOf(count));
                holder.optionPrice.setText(String.valueOf(option.getPrice() * count));

                removeOption(option);
                mListener.onPriceChange(position, getOptionsPrice());
                OrderFromStore.ORDER.setOptionsList(optionList);
            }
        });

    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView optionName;
        TextView optionPrice;
        TextView optionCount;
        ImageButton btnIncrease;
        ImageButton btnDecrease;


        OptionViewHolder(View itemView, OnOptionInteractionListener listener) {
            super(itemView);

            optionName = itemView.findViewById(R.id.option_title);
            optionPrice = itemView.findViewById(R.id.option_price_final);
            optionCount = itemView.findViewById(R.id.option_count);
            btnIncrease = itemView.findViewById(R.id.btn_option_count_plus);
            btnDecrease = itemView.findViewById(R.id.btn_option_count_minus);

            optionCount.setText("0");

        }

        void bind(ProductOption productOption) {
            optionName.setText(productOption.getName());
            optionPrice.setText("0");
        }

        private double getPrice(int count) {
            return count;
        }

    }

    public void addOption(ProductOption option) {
        optionList.add(option);
    }

    /**
     * Removal is attempted only once an entry with a matching id is found, and the loop stops
     * after that first attempt, so one click drops at most one unit.
     */
    public void removeOption(ProductOption option) {
        for (ProductOption productOption : optionList) {
            if (option.getId() == productOption.getId()) {
                optionList.remove(option);
                break;
            }
        }
    }

    /**
     * Sums the unit price of every entry, so two units at 10 and one at 5 give 25.
     */
    public double getOptionsPrice() {
        double optionPrice = 0;
        for (ProductOption option : optionList) {
            optionPrice += option.getPrice();
        }
        return optionPrice;
    }
}
