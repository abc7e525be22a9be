/*
 * Shows transactions in a RecyclerView, one row per item with its time, date, card alias, order
 * number and price. setData swaps the whole list and redraws every row. onBindViewHolder fills the
 * five text views of a TransactionItemHolder, clearing and logging each field whose value is
 * missing. A null or empty list gives a count of zero, so no rows are bound.
 */
package ua.com.telbetia.boosik.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.TransactionItem;
import ua.com.telbetia.boosik.utils.Logger;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionItemHolder> {

    /**
     * May be null; getItemCount and onBindViewHolder both check for that.
     */
    private List<TransactionItem> transactionsList;

    public TransactionsAdapter(List<TransactionItem> transactionsList) {
        this.transactionsList = transactionsList;
    }

    @Override
    public TransactionItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_transaction, viewGroup, false);
        return new TransactionItemHolder(view);
    }

    /**
     * The list is stored by reference, not copied. notifyDataSetChanged rebinds all rows, since no
     * finer change is reported.
     */
    public void setData(List<TransactionItem> data) {
        this.transactionsList = data;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransactionItemHolder holder, int position) {
        // A null entry at this position is only logged. Because holders are reused, its views keep
        // the text of the row last bound to them.
        if (transactionsList != null && transactionsList.size() > 0 && transactionsList.get(position) != null) {
            Context context = holder.itemView.getContext();
            TransactionItem item = transactionsList.get(position);
            Locale locale = Locale.getDefault();

            if (item.getTimestamp() > 0) {
                // The timestamp is in seconds, and multiplying by 1000 gives the milliseconds Date
                // expects, so 90 becomes 90000. A zero or negative value clears the time and date
                // views.
                Date date = new Date(item.getTimestamp() * 1000L);
                // HH gives a 24-hour clock, so a quarter past two in the afternoon shows as 14:15.
                // The time is taken in the device's default time zone.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", locale);
                String formattedDate = sdf.format(date);
                holder.transactionTimeTextView.setText(formattedDate);
            } else {
                Logger.e(getClass().getSimpleName() + " onBindViewHolder  empty time stamp on pos " + position);
                holder.transactionTimeTextView.setText("");
            }

            if (item.getTimestamp() > 0) {
                Date date = new Date(item.getTimestamp() * 1000L);
                // Day, month and four-digit year, separated by dots. This block repeats the
                // timestamp check on its own, so the time and date views clear together.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", locale);
                String formattedDate = sdf.format(date);
                holder.transactionDateTextView.setText(formattedDate);
            } else {
                Logger.e(getClass().getSimpleName() + " onBindViewHolder  empty time stamp on pos " + position);
                holder.transactionDateTextView.setText("");
            }

            // TextUtils.isEmpty treats both a null and an empty alias as missing.
            if (!TextUtils.isEmpty(item.getCardAlias())) {
                holder.transactionCardAliasTextView.setText(item.getCardAlias());
            } else {
                Logger.e(getClass().getSimpleName() + " onBindViewHolder getCardAlias empty  on pos " + position);
                holder.transactionCardAliasTextView.setText("");
            }

            if (item.getOrderId() > 0) {
                // The order id fills the string resource's format argument. Ids of zero or less
                // clear the view and are logged.
                holder.transactionOrderNumberTextView.setText(context.getString(R.string.order_number_general, item.getOrderId()));
            } else {
                Logger.e(getClass().getSimpleName() + " onBindViewHolder getOrderId empty title on pos " + position);
                holder.transactionOrderNumberTextView.setText("");
            }

            // The price always shows two decimals in the default locale, so 12.5 becomes 12.50, or
            // 12,50 where the locale uses a decimal comma. Unlike the other fields, it has no
            // missing case.
            String priceText = String.format(Locale.getDefault(), "%.2f", item.getPrice());
            holder.transactionPriceTextView.setText(priceText);

        } else {
            Logger.e(getClass().getSimpleName() + " onBindViewHolder empty data list");
        }
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both count as zero rows, which keeps onBindViewHolder from being
        // called for them.
        return transactionsList != null && transactionsList.size() > 0 ? transactionsList.size() : 0;
    }

    /**
     * Looks up the row's five text views once, when the holder is created, so binding only sets
     * text.
     */
    static class TransactionItemHolder extends RecyclerView.ViewHolder{
        TextView transactionDateTextView;
        TextView transactionTimeTextView;
        TextView transactionCardAliasTextView;
        TextView transactionOrderNumberTextView;
        TextView transactionPriceTextView;

        TransactionItemHolder(View itemView) {
            super(itemView);

            transactionDateTextView = itemView.findViewById(R.id.transaction_date_text_view);
            transactionTimeTextView = itemView.findViewById(R.id.transaction_time_text_view);
            transactionCardAliasTextView = itemView.findViewById(R.id.transaction_card_alias_text_view);
            transactionOrderNumberTextView = itemView.findViewById(R.id.transaction_order_number_text_view);
            transactionPriceTextView = itemView.findViewById(R.id.transaction_price_text_view);
        }
    }
}
