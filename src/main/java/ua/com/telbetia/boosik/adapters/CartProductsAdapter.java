/*
 * Shows the products in the cart. Each row has a price, a quantity, plus and minus buttons, and a
 * nested list of the product's chosen options. Quantities are not stored per row: each bind and
 * each click counts the matching entries in the shared OrderFromStore.ORDER product list, so
 * adding or removing one unit means adding or removing one entry. The hosting context must
 * implement OnItemClickListener, which is called after every plus or minus click. A row is removed
 * from this adapter once its count reaches zero.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.Product;
import ua.com.telbetia.boosik.models.pojo.ProductOption;

public class CartProductsAdapter extends RecyclerView.Adapter<CartProductsAdapter.ViewHolder> {

    private OnItemClickListener listener;
    private final List<Product> productList;
    private Context context;

    public CartProductsAdapter(List<Product> products) {
        productList = products;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        // The parent's context is cast directly, so an activity that doesn't implement
        // OnItemClickListener fails here with a ClassCastException.
        listener = (OnItemClickListener) context;
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_product_simple, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Product product = productList.get(position);
        holder.mTitle.setText(product.getName());
        holder.mFinalPrice.setText(roundedPriceString(product.getFinalCost(), 2));

        // A share flag of 1 replaces the final cost with the share cost.
        if (product.getIsShare() == 1 || product.getIsShareOpen() == 1) {
            holder.mFinalPrice.setText(roundedPriceString(product.getShareCost(), 2));
        }

        holder.mCount.setText(getProductCount(product));

        holder.mBtnPlus.setOnClickListener(v -> {
            OrderFromStore.ORDER.addProduct(product);
            holder.mCount.setText(getProductCount(product));
            listener.onItemClickListener();
        });

        holder.mBtnMinus.setOnClickListener(v -> {
            // The row is removed only when the recount gives exactly "0", the string
            // getProductCount returns for no entries. Removing by object and then notifying at its
            // former index keeps the RecyclerView in step with productList.
            OrderFromStore.ORDER.removeProduct(product);
            holder.mCount.setText(getProductCount(product));
            if (getProductCount(product).equals("0")) {
                int removableProductPosition = productList.indexOf(product);
                productList.remove(product);
                notifyItemRemoved(removableProductPosition);
            }
            listener.onItemClickListener();
        });


        RecyclerView optionListRecyclerView = holder.itemView.findViewById(R.id.cart_selected_options);

        List<ProductOption> filteredOptions = new ArrayList<>();
        // Duplicate entries are reduced to one per option id first, so each option appears once in
        // the nested list. That nested list then counts the duplicates itself.
        List<ProductOption> optionItemsList = getUniqueOrderOptionItemsList();

        for (ProductOption option : optionItemsList) {
            if (option.getProductId() == product.getId()) {
                filteredOptions.add(option);
            }
        }

        // A new nested adapter is built on every bind, reflecting the order's options at that
        // moment.
        CartOptionsAdapter optionsAdapter = new CartOptionsAdapter(filteredOptions);
        optionListRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext(),
                LinearLayoutManager.VERTICAL, false));
        optionListRecyclerView.setAdapter(optionsAdapter);
    }

    private String roundedPriceString(double price, int scale) {
        // Rounds half up to the given number of decimals; for example, 19.999 with scale 2 gives
        // "20.00".
        return new BigDecimal(price).setScale(scale, RoundingMode.HALF_UP).toString();
    }

    private String getProductCount(Product product) {
        // Unlike the toolbar badge check, this assumes the product list is non-null, and that
        // getUnit is non-null once a match is found.
        List<Product> orderProductList = OrderFromStore.ORDER.getProductList();
        int count = 0;
        for (Product orderProduct : orderProductList) {
            // A match needs the same product id and the same store id, so the same product from
            // two stores is counted separately.
            if (orderProduct.getId() == product.getId() && orderProduct.getStoreId() == product.getStoreId()) {
                count += 1;
            }
        }
        if (orderProductList.isEmpty() || count == 0) {
            return "0";
        } else {
            if (product.getUnit().equals("kg")) {
                // Each entry of a "kg" product stands for 0.1 kg; for example, 7 entries give "0.7
                // кг". Other units give a piece count, such as "7 шт".
                return roundedPriceString(count * 0.1, 1) + " кг";
            } else {
                return count + " шт";
            }
        }
    }

    private List<ProductOption> getUniqueOrderOptionItemsList() {
        List<ProductOption> uniqueOrderOptions = new ArrayList<>();
        List<ProductOption> orderOptionItemsList = OrderFromStore.ORDER.getOptionsList();
        for (ProductOption option : orderOptionItemsList) {
            boolean isUnique = true;
            for (ProductOption uniqueOption : uniqueOrderOptions) {
                if (uniqueOption.getId() == option.getId()) {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                uniqueOrderOptions.add(option);
            }
        }
        return uniqueOrderOptions;
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    public interface OnItemClickListener {
        void onItemClickListener();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitle;
        public final TextView mCount;
        public final ImageButton mBtnPlus;
        public final ImageButton mBtnMinus;
        public final TextView mFinalPrice;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.product_title);
            mCount = view.findViewById(R.id.product_count);
            mBtnMinus = view.findViewById(R.id.btn_count_minus);
            mBtnPlus = view.findViewById(R.id.btn_count_plus);
            mFinalPrice = view.findViewById(R.id.product_price_text_view);
        }

    }
}
