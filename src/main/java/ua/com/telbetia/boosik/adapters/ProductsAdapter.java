/*
 * Shows a store's products in a RecyclerView and lets the user change how many of each are in the
 * shared cart, OrderFromStore.ORDER. Callers fill the list through addProducts, which puts a bonus
 * placeholder row with id -99 at the top once, and empty it through clear. Binding either shows
 * the bonus banner or fills the price, share or cashback labels, then wires the plus and minus
 * buttons and a left swipe that add or remove one unit in the cart. Every cart change refreshes
 * the row's count text and calls the fragment listener so the host can update. While the cart
 * holds products from another store, adding opens a store-change dialog instead of adding.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.GetBonusActivity;
import ua.com.telbetia.boosik.activities.ProductInfoActivity;
import ua.com.telbetia.boosik.fragments.ProductFragment;
import ua.com.telbetia.boosik.fragments.dialog.ChangeStoreFragment;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.pojo.Product;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.utils.PicassoTrustAll;
import ua.com.telbetia.boosik.utils.SwipeLayoutExtended;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {
    private final ProductFragment.OnListFragmentInteractionListener mListener;
    /**
     * Id given to the placeholder row added by addProducts; onBindViewHolder tests for it to show
     * the bonus banner instead of product data.
     */
    private final int bonusId = -99;
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind; the listeners use
     * it to start activities, show toasts and cast to FragmentActivity for the dialog.
     */
    private Context context;
    /**
     * The caller's list itself, not a copy, so addProducts and clear change the caller's list too,
     * and getProductList hands it back with the placeholder included.
     */
    private final List<Product> mProducts;
    private final Store mStore;
    /**
     * Set once the placeholder is at index 0 and cleared only by clear, so each fill after a clear
     * gets exactly one bonus row.
     */
    private boolean isBonusInserted;

    public ProductsAdapter(List<Product> products, Store store, ProductFragment.OnListFragmentInteractionListener listener) {
        mProducts = products;
        mStore = store;
        mListener = listener;
    }

    @NonNull
    @Override
    public ProductsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_product, parent, false);
        return new ProductsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mProduct = mProducts.get(position);
        // Views are recycled, so the banner is hidden on every bind and shown again only for the
        // placeholder row.
        holder.mBonusLayout.setVisibility(View.GONE);
        if (holder.mProduct.getId() == bonusId) {
            holder.mBonusLayout.setVisibility(View.VISIBLE);
            holder.mBonusLayout.setOnClickListener(v -> {
                Intent intent = new Intent(context, GetBonusActivity.class);
                context.startActivity(intent);
            });
        } else {
            PicassoTrustAll.getInstance(context)
                    .load(holder.mProduct.getImageURL())
                    .error(R.drawable.product_image)
                    .into(holder.mImageView);

            holder.mTitle.setText(holder.mProduct.getName());
            holder.mDescription.setText(holder.mProduct.getCategories());

            // Default price text; the share branch below overrides it with the share cost.
            holder.mFinalPrice.setText(roundedPriceString(holder.mProduct.getFinalCost(), 2));

            holder.mShare.setVisibility(View.GONE);
            holder.mPrice.setVisibility(View.VISIBLE);
            if (holder.mProduct.getIsShareOpen() == 1) {
                holder.mFinalPrice.setText(roundedPriceString(holder.mProduct.getShareCost(), 2));
                holder.mShare.setVisibility(View.VISIBLE);
                holder.mPrice.setVisibility(View.VISIBLE);
            }

            // INVISIBLE rather than GONE keeps the old-price slot's space when there is no
            // discount to show.
            if (holder.mProduct.getCost() == holder.mProduct.getFinalCost()) holder.mPrice.setVisibility(View.INVISIBLE);
            // The label text is reset on every bind; only its visibility was decided above, and
            // the cashback case below may replace the text.
            holder.mShare.setText(context.getString(R.string.product_share));
            // Cashback label only for a discounted product with neither share flag set, e.g. cost
            // 90 and final cost 75 give cashbackPerc 16 and the cashback string in place of the
            // share text.
            if (holder.mProduct.getCost() != holder.mProduct.getFinalCost()
                    && holder.mProduct.getIsShare() == 0
                    && holder.mProduct.getIsShareOpen() == 0) {
                int cashback = cashbackPerc(holder.mProduct.getFinalCost(), holder.mProduct.getCost());
                holder.mShare.setText(context.getString(R.string.cashback, cashback));
                holder.mFinalPrice.setText(roundedPriceString(holder.mProduct.getFinalCost(), 2));
                holder.mShare.setVisibility(View.VISIBLE);
            }

            holder.mPrice.setText(roundedPriceString(holder.mProduct.getCost(), 2));

            // Must run after the description's setText above, since it rebuilds the text from the
            // view's current contents.
            changeFirsWordColor(holder.mDescription);

            holder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // A drag from the left edge reveals add_swipe_layout beneath the sliding surface.
            holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.mView.findViewById(R.id.add_swipe_layout));
            // A recycled holder keeps its old listener, so it is removed before adding a new one;
            // otherwise one swipe would act once per earlier bind.
            holder.mSwipeLayout.removeAllSwipeListener();
            holder.mSwipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {

                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
                    // Acts only when the row is released fully open over an open store; the 20 ms
                    // delay runs the cart change after release handling and then closes the row.
                    // Any other release just closes the row after 5 ms.
                    if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Open && mStore.getIsOpen() == 1) {
                        new Handler().postDelayed(() -> {
                            // Left-edge swipes add one unit under the single-store rule; any other
                            // edge removes one.
                            if (swipeLayout.getDragEdge() == SwipeLayout.DragEdge.Left) {

                                // The first cart entry's store id stands for the whole cart: a
                                // product from another store opens ChangeStoreFragment and is not
                                // added.
                                if (OrderFromStore.ORDER.getProductList().size() != 0 && OrderFromStore.ORDER.getProductList().get(0).getStoreId() != holder.mProduct.getStoreId()) {
                                    ChangeStoreFragment changeDialog = new ChangeStoreFragment();
                                    changeDialog.show(((FragmentActivity) context).getFragmentManager(), "atr");
                                } else {
                                    OrderFromStore.ORDER.addProduct(holder.mProduct);
                                    OrderFromStore.ORDER.setStore(mStore);

                                }
                            } else {
                                OrderFromStore.ORDER.removeProduct(holder.mProduct);
                            }
                            // holder.mProduct is read when the delayed task runs, so it is
                            // whatever product the holder shows at that moment.
                            holder.mCount.setText(ProductsAdapter.this.getProductCount(holder.mProduct));
                            updateCartCount();
                            swipeLayout.close();
                        }, 20);
                    } else {
                        new Handler().postDelayed(swipeLayout::close, 5);
                    }

                    // Checked apart from the branch above so a closed store gives a toast while
                    // the row still closes.
                    if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Open && mStore.getIsOpen() == 0) {
                        Toast.makeText(context, "Магазин закрыт", Toast.LENGTH_SHORT).show();

                    }
                }
            });

            holder.mBtnPlus.setOnClickListener(v -> {
                if (mStore.getIsOpen() == 1) {
                    if (OrderFromStore.ORDER.getProductList().size() != 0 && OrderFromStore.ORDER.getProductList().get(0).getStoreId() != holder.mProduct.getStoreId()) {
                        ChangeStoreFragment changeDialog = new ChangeStoreFragment();
                        changeDialog.show(((FragmentActivity) context).getFragmentManager(), "atr");

                        // The dialog path adds nothing, and the minus icon is set gray.
                        holder.mBtnMinus.setImageDrawable(context.getDrawable(R.drawable.ic_minus_gray));
                    } else {
                        OrderFromStore.ORDER.addProduct(holder.mProduct);
                        OrderFromStore.ORDER.setStore(mStore);
                        // At least one unit is now in the cart, so minus shows as active.
                        holder.mBtnMinus.setImageDrawable(context.getDrawable(R.drawable.ic_minus_colored));
                    }
                    holder.mCount.setText(ProductsAdapter.this.getProductCount(holder.mProduct));
                    updateCartCount();

                } else {
                    Toast.makeText(context, "Магазин закрыт", Toast.LENGTH_SHORT).show();
                }
            });
            holder.mBtnMinus.setOnClickListener(v -> {
                OrderFromStore.ORDER.removeProduct(holder.mProduct);
                holder.mCount.setText(ProductsAdapter.this.getProductCount(holder.mProduct));
                updateCartCount();
                // Relies on getProductCount returning exactly "0" when no units remain.
                if (getProductCount(holder.mProduct).equals("0")) {
                    holder.mBtnMinus.setImageDrawable(context.getDrawable(R.drawable.ic_minus_gray));
                }
            });

            holder.mProductCard.setOnClickListener(v -> {
                Intent intent = new Intent(context, ProductInfoActivity.class);
                // Product and store go to ProductInfoActivity as extras under "product" and
                // "store".
                intent.putExtra("product", holder.mProduct);
                intent.putExtra("store", mStore);
                context.startActivity(intent);
            });

            // Count and minus icon are read from the cart on every bind, so a row scrolled back
            // into view matches cart changes made elsewhere.
            holder.mCount.setText(getProductCount(holder.mProduct));
            if (getProductCount(holder.mProduct).equals("0")) {
                holder.mBtnMinus.setImageDrawable(context.getDrawable(R.drawable.ic_minus_gray));
            } else {
                holder.mBtnMinus.setImageDrawable(context.getDrawable(R.drawable.ic_minus_colored));
            }
        }
    }

    /**
     * Called after each cart change; the listener is optional and skipped when null.
     */
    private void updateCartCount() {
        if (mListener != null) {
            mListener.onListFragmentInteraction();
        }
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before HALF_UP rounding, so 0.125 gives
     * "0.13" but 2.675, stored slightly below, gives "2.67"; round sets the digits kept, e.g. 5.0
     * with 2 gives "5.00".
     */
    private String roundedPriceString(double value, int round) {
        return new BigDecimal(value).setScale(round, RoundingMode.HALF_UP).toString();
    }

    private void changeFirsWordColor(TextView textView) {
        // BufferType.SPANNABLE makes getText return a Spannable, which the cast below needs.
        textView.setText("Состав: " + textView.getText(), TextView.BufferType.SPANNABLE);
        Spannable spans = (Spannable) textView.getText();
        int finishIndex = spans.length();
        // Index 7 is the space after the 8-character prefix, so the prefix word and colon keep the
        // view's color and everything from the space on turns opaque black.
        spans.setSpan(new ForegroundColorSpan(0xFF000000), 7, finishIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @NonNull
    private String getProductCount(Product product) {
        // Units are counted as repeated entries in the shared cart list that match both product id
        // and store id.
        List<Product> products = OrderFromStore.ORDER.getProductList();
        int res = 0;

        for (Product product1 : products) {
            if (product1.getId() == product.getId() && product1.getStoreId() == product.getStoreId()) {
                res++;
            }
        }
        if (!products.isEmpty() && res != 0) {
            // Weighed goods count each entry as 0.1 kg: 3 entries give 0.30000000000000004,
            // rounded to "0.3 кг"; other units give "3 шт".
            if (product.getUnit().equals("kg")) {
                return roundedPriceString(res * 0.1, 1) + " кг";
            } else {
                return res + " шт";
            }
        } else {
            // The bare "0" with no unit is the value callers compare against to gray the minus
            // icon.
            return "0";
        }
    }

    private int cashbackPerc(double finalCost, double totalCost) {
        // Percent off, truncated toward zero: final 75 and cost 90 give 100 - 83.33, so 16.
        return (int) (100 - (finalCost * 100 / totalCost));
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    /**
     * The placeholder goes in at index 0 only on the first call since construction or clear;
     * products are then appended with one insert notification each.
     */
    public void addProducts(List<Product> products) {
        if (!isBonusInserted) {
            isBonusInserted = true;
            mProducts.add(0, new Product(bonusId));
            notifyItemInserted(0);
        }
        for (Product product : products) {
            mProducts.add(product);
            notifyItemInserted(mProducts.size() - 1);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitle;
        public final TextView mDescription;
        public final TextView mShare;
        public final TextView mPrice;
        public final SwipeLayoutExtended mSwipeLayout;
        public final TextView mFinalPrice;
        public final TextView mCount;
        public final ImageButton mBtnMinus;
        public final ImageButton mBtnPlus;
        public final LinearLayout mProductCard;
        public final ConstraintLayout mBonusLayout;
        /**
         * Replaced on each bind; listeners read it through the holder, so they act on the product
         * shown now rather than the one bound when they were created.
         */
        public Product mProduct;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSwipeLayout = view.findViewById(R.id.swipe);
            mImageView = view.findViewById(R.id.product_image);
            mTitle = view.findViewById(R.id.product_title);
            mDescription = view.findViewById(R.id.product_description);
            mShare = view.findViewById(R.id.product_share);
            mPrice = view.findViewById(R.id.product_price);
            mFinalPrice = view.findViewById(R.id.product_price_final);
            mCount = view.findViewById(R.id.product_count);
            mBtnMinus = view.findViewById(R.id.btn_count_minus);
            mBtnPlus = view.findViewById(R.id.btn_count_plus);
            mProductCard = view.findViewById(R.id.product_card);
            mBonusLayout = view.findViewById(R.id.bonus_layout);
        }
    }

    public void clear() {
        isBonusInserted = false;
        final int size = mProducts.size();
        mProducts.clear();
        // size is taken before clearing so the removal range covers every row, placeholder
        // included.
        notifyItemRangeRemoved(0, size);
    }

    public List<Product> getProductList() {
        return mProducts;
    }
}
