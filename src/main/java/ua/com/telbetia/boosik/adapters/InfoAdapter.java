/*
 * Shows InfoItem texts in a RecyclerView, each in a customer or courier layout picked by its
 * TextItemType. getItemViewType turns the type into the enum ordinal, onCreateViewHolder turns
 * that ordinal back into a layout and holder, and onBindViewHolder casts the holder by the item's
 * type to set the text. All three depend on the same enum order, and items with no type get
 * DUMMY_TYPE_INDEX as their view type.
 */
package ua.com.telbetia.boosik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.com.telbetia.boosik.R;

public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type returned when the list, the item or its type is null; it is neither ordinal of
     * TextItemType.
     */
    private static final int DUMMY_TYPE_INDEX = 78;

    private List<InfoItem> infoItems;

    public InfoAdapter(List<InfoItem> infoItems) {
        this.infoItems = infoItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Only a non-null item with a non-null type is mapped to an ordinal.
        if (infoItems != null) {
            InfoItem item = infoItems.get(position);
            if (item != null && item.getType() != null) {
                switch (item.getType()) {
                    case CUSTOMER:
                        return TextItemType.CUSTOMER.ordinal();

                    case COURIER:
                        return TextItemType.COURIER.ordinal();
                }
            }
        }
        return DUMMY_TYPE_INDEX;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is used as an index into values(); COURIER gives ordinal 1 here and values()[1]
        // brings back COURIER.
        TextItemType itemType = TextItemType.values()[viewType];
        switch (itemType) {
            case CUSTOMER:
                // attachToRoot is false because RecyclerView attaches the row itself.
                View customerInfoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info_customer, parent, false);
                return new CustomerInfoHolder(customerInfoView);

            case COURIER:
                View courierInfoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info_courier, parent, false);
                return new CourierInfoHolder(courierInfoView);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts below hold because this item's type chose the view type, and so the holder
        // class.
        if (infoItems != null && infoItems.size() > 0) {
            if (infoItems.get(position) != null) {
                InfoItem item = infoItems.get(position);
                switch (item.getType()) {
                    case CUSTOMER:
                        ((CustomerInfoHolder) holder).customerInfoTextView.setText(item.getText());
                        break;

                    case COURIER:
                        ((CourierInfoHolder) holder).courierInfoTextView.setText(item.getText());
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Zero for a null or empty list.
        return infoItems != null && infoItems.size() > 0 ? infoItems.size() : 0;
    }

    static class CustomerInfoHolder extends RecyclerView.ViewHolder {

        private TextView customerInfoTextView;

        CustomerInfoHolder(@NonNull View itemView) {
            super(itemView);
            customerInfoTextView = itemView.findViewById(R.id.customer_info_text_view);
        }
    }

    public static class CourierInfoHolder extends RecyclerView.ViewHolder {

        private TextView courierInfoTextView;

        CourierInfoHolder(@NonNull View itemView) {
            super(itemView);
            courierInfoTextView = itemView.findViewById(R.id.courier_info_text_view);
        }
    }

    /**
     * Ordinals double as view types, so reordering constants changes which layout each saved view
     * type means.
     */
    public enum TextItemType {
        CUSTOMER,
        COURIER
    }

    /**
     * Pairs a text with the layout type used to show it.
     */
    public static class InfoItem {

        private String text;
        private TextItemType type;

        public InfoItem(String text, TextItemType type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public TextItemType getType() {
            return type;
        }
    }
}
