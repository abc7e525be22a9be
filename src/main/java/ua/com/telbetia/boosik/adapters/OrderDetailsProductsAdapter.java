/*
 * Renders each ordered product of an order as a list row with its image, count, name and total
 * price, plus a nested vertical list of its options. onCreateViewHolder captures the parent's
 * context, and onBindViewHolder later hands that context to the image loader, so binding relies on
 * a holder having been created first. Prices and counts are formatted through roundedPriceString,
 * and each row builds its own OrderDetailsOptionsAdapter from that product's options.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.ProductOptionRequest;
import ua.com.telbetia.boosik.utils.PicassoTrustAll;

public class OrderDetailsProductsAdapter extends RecyclerView.Adapter<OrderDetailsProductsAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so changes to the caller's list show up only after the
     * adapter is notified.
     */
    private final List<OrderNewModel.ParcelDescription> productList;
    private Context context;
    public OrderDetailsProductsAdapter(List<OrderNewModel.ParcelDescription> list) {
        productList = list;
    }

    @NonNull
    @Override
    public OrderDetailsProductsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View productView = LayoutInflater.from(context).inflate(R.layout.list_item_product_ordered, parent, false);
        return new ViewHolder(productView);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderDetailsProductsAdapter.ViewHolder holder, final int position) {
        OrderNewModel.ParcelDescription product = productList.get(position);
        //Option Price
        double costOptions = 0;
        for (ProductOptionRequest productOptionRequest : product.getProductOptions()) {
            costOptions += productOptionRequest.getPrice() * productOptionRequest.getCount();
        }
        PicassoTrustAll.getInstance(context)
                .load(product.getImage())
                .error(R.drawable.product_image)
                .into(holder.mImage);
        // Default count and price text; the unit check below overwrites both when the unit equals
        // the kg constant.
        holder.mCount.setText(roundedPriceString(product.getCount(), 0) + " шт");
        holder.mTitle.setText(product.getName());
        // The line total is unit cost times count plus option cost, e.g. 12.5 x 2 + 7.0 = 32.0,
        // shown as "32.00".
        holder.mPrice.setText(roundedPriceString((product.getCost() * product.getCount()) + costOptions, 2));
        // getUnit() must not be null here, or equals throws.
        if (product.getUnit().equals(OrderDetailsProductsAdapter.ViewHolder.MEASURE_KG)) {
            holder.mCount.setText(roundedPriceString(product.getCount(), 1) + " кг");
            holder.mPrice.setText(roundedPriceString((product.getCost() * (product.getCount() * 10.0)) + costOptions, 2));
        }
        RecyclerView recyclerViewOptions = holder.itemView.findViewById(R.id.product_options);
        // Only options whose product id equals this product's id go into the nested list.
        List<ProductOptionRequest> namedOptions = new ArrayList<>();
        for (ProductOptionRequest productOptionRequest : product.getProductOptions()) {
            if (productOptionRequest.getProductId() == product.getId()) {
                namedOptions.add(productOptionRequest);
            }
        }
        OrderDetailsOptionsAdapter orderDetailsOptionsAdapter = new OrderDetailsOptionsAdapter(namedOptions);
        // A new layout manager and adapter are attached on every bind, so a recycled row never
        // keeps the previous product's options.
        LinearLayoutManager llm = new LinearLayoutManager(holder.itemView.getContext(), RecyclerView.VERTICAL, false);
        recyclerViewOptions.setLayoutManager(llm);
        recyclerViewOptions.setAdapter(orderDetailsOptionsAdapter);
    }

    /**
     * Builds the BigDecimal from the exact binary value of the double, then rounds half up to the
     * given number of decimals; 2.5 at precision 0 gives "3", while 2.675 at precision 2 gives
     * "2.67" because the stored double lies slightly below 2.675.
     */
    private String roundedPriceString(double price, int precision) {
        return new BigDecimal(price).setScale(precision, RoundingMode.HALF_UP).toString();
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final TextView mCount;
        public final TextView mTitle;
        public final TextView mPrice;
        /**
         * Unit value that switches a row to weight formatting with one decimal and a different
         * unit suffix.
         */
        private static final String MEASURE_KG = "kg";

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImage = view.findViewById(R.id.product_image);
            mTitle = view.findViewById(R.id.product_title);
            mCount = view.findViewById(R.id.product_count);
            mPrice = view.findViewById(R.id.product_price_text_view);
        }
    }
}
