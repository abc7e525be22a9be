/*
 * Binds a list of products to swipeable rows that show an image, name, categories and prices, and
 * reports row taps to the fragment's listener. The adapter keeps the list passed to its
 * constructor, not a copy, so the item count and the rows follow that list. Each view holder looks
 * up its child views once, and onBindViewHolder fills them for the product at the given position.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.Product;

public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ViewHolder> {

    private final List<Product> mProducts;
    private final ProductFragment.OnListFragmentInteractionListener mListener;
    private Context context;

    public ProductRecyclerViewAdapter(List<Product> productList, ProductFragment.OnListFragmentInteractionListener listener) {
        mProducts = productList;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The bound product is kept on the holder so it matches the row currently on screen.
        holder.mProduct = mProducts.get(position);

        Picasso.get()
                .load(holder.mProduct.getImageURL())
                .into(holder.mImageView);

        holder.mTitle.setText(holder.mProduct.getName());
        holder.mDescription.setText(holder.mProduct.getCategories());
        // The shown final price defaults to the final cost; it is overwritten with the share cost
        // when either share flag equals 1.
        holder.mFinalPrice.setText(String.valueOf(holder.mProduct.getFinalCost()));

        if (holder.mProduct.getIsShare() == 1 || holder.mProduct.getIsShareOpen() == 1) {
            holder.mShare.setVisibility(View.VISIBLE);
            holder.mFinalPrice.setText(String.valueOf(holder.mProduct.getShareCost()));
        } else {
            // The share label is hidden explicitly, because a recycled holder may still show it
            // from an earlier shared product.
            holder.mShare.setVisibility(View.GONE);
        }

        holder.mPrice.setText(String.valueOf(holder.mProduct.getCost()));

        // This must run after the categories text is set, because it prefixes that text rather
        // than replacing it.
        changeFirsWordColor(holder.mDescription);

        holder.mSwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Rows are dragged from the left edge, and in LayDown mode the hidden layer lies under the
        // row.
        holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.mView);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored when the adapter was built without a listener.
                if (null != mListener) {
                    mListener.onListFragmentInteraction();
                }
            }
        });
    }

    /**
     * Prefixes the view's text with a fixed label and colours from index 7 to the end black. Index
     * 7 is the trailing space of the eight-character label, so the label's word and colon keep the
     * view's own colour while the appended text turns black.
     */
    private void changeFirsWordColor(TextView txt) {

        String srcString = "Состав: ";

        txt.setText(srcString + txt.getText(), TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) txt.getText();
        int length = spannable.length();
        ForegroundColorSpan fcg = new ForegroundColorSpan(Color.BLACK);
        spannable.setSpan(fcg, 7, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    /**
     * Each child view is looked up once, when the holder is created, so binding does not search
     * the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final SwipeLayout mSwipeLayout;

        public final ImageView mImageView;
        public final TextView mTitle;
        public final TextView mDescription;
        public final TextView mPrice;
        public final TextView mFinalPrice;
        public final TextView mShare;
        public final TextView mCount;
        public final ImageButton mBtnMinus;
        public final ImageButton mBtnPlus;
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
        }
    }
}
