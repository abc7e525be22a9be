/*
 * Lists stores in a RecyclerView, with a bonus banner row at the top that opens GetBonusActivity.
 * addStoreList inserts that banner once, as a Store with id -99, before appending stores, and
 * clear removes everything so the next fill inserts it again. Binding resets row height and every
 * view and listener, because holders are recycled between banner and store rows. Tapping a store
 * row opens its product list by store id, and the info button opens its details.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.GetBonusActivity;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.activities.StoreInfoActivity;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.utils.PicassoTrustAll;

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {


    private final List<Store> mStoreList;
    private Context context;
    private boolean isBonusInserted;
    /**
     * Marks the placeholder store; onBindViewHolder shows the banner for it.
     */
    private int bonusId = -99;

    public StoreAdapter(List<Store> products) {
        mStoreList = products;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_store, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Store store = mStoreList.get(position);
        // Height is set in dp times system density on every bind, e.g. 239 dp at density 2.0 is
        // 478 px, so a holder reused from a 160 dp banner row grows back.
        holder.mView.getLayoutParams().height = (int) (239 * Resources.getSystem().getDisplayMetrics().density);
        holder.mBonusLayout.setVisibility(View.GONE);
        if (store.getId() == bonusId) {
            holder.mView.getLayoutParams().height = (int) (160 * Resources.getSystem().getDisplayMetrics().density);
            holder.mBonusLayout.setVisibility(View.VISIBLE);
            // Listeners, image and texts are cleared so a holder that last showed a store keeps
            // none of its data or actions.
            holder.mView.setOnClickListener(null);
            holder.mInfoButton.setOnClickListener(null);
            holder.mImageView.setImageDrawable(null);
            holder.mTitleClosed.setVisibility(View.GONE);
            holder.mTitle.setText(null);
            holder.mLocation.setText(null);
            holder.mDistance.setText(null);
            holder.mBonusLayout.setOnClickListener(v -> {
                Intent intent = new Intent(context, GetBonusActivity.class);
                context.startActivity(intent);
            });

        } else {
            PicassoTrustAll.getInstance(context)
                    .load(store.getImage())
                    .error(R.drawable.store_image)
                    .into(holder.mImageView);
            // Hidden first and shown, with the closed text, only when the store's open flag is 0.
            holder.mTitleClosed.setVisibility(View.GONE);
            holder.mTitleClosed.setText(store.getName());
            holder.mTitle.setText(store.getName());

            String distanceString;

            // One decimal in the default locale, e.g. 2.36 gives "2.4км", or "2,4км" where the
            // comma is the decimal separator.
            distanceString = String.format(Locale.getDefault(), "%.1f", store.getDistance()) + "км";
            holder.mView.setOnClickListener(null);
            holder.mDistance.setText(distanceString);
            holder.mLocation.setText(store.getAddress());
            if (store.getIsOpen() == 0) {
                holder.mTitleClosed.setVisibility(View.VISIBLE);
                holder.mTitleClosed.setText(context.getString(R.string.closed));
            }

            // Opens the store's product list by id only; the info button passes the whole Store
            // instead.
            holder.mView.setOnClickListener(v -> {
                Intent intent = new Intent(context, ProductListActivity.class);
                intent.putExtra("store_id", store.getId());
                context.startActivity(intent);
            });

            holder.mInfoButton.setOnClickListener(v -> {
                Intent intent = new Intent(context, StoreInfoActivity.class);
                intent.putExtra("store", store);
                context.startActivity(intent);
            });
        }

    }

    @Override
    public int getItemCount() {
        return mStoreList.size();
    }

    public void addStoreList(List<Store> storeList) {
        if (!isBonusInserted) {
            isBonusInserted = true;
            mStoreList.add(0, new Store(bonusId));
            notifyItemInserted(0);
        }
        // Each store is appended with its own insert notification.
        for (Store store : storeList) {
            mStoreList.add(store);
            notifyItemInserted(mStoreList.size() - 1);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTitleClosed;
        public final TextView mTitle;
        public final TextView mLocation;
        public final TextView mDistance;
        public final ImageButton mInfoButton;
        public final ConstraintLayout mBonusLayout;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = view.findViewById(R.id.store_item_image);
            mTitleClosed = view.findViewById(R.id.store_closed_title_text_view);
            mTitle = view.findViewById(R.id.cart_toolbar_title_text_view);
            mLocation = view.findViewById(R.id.store_location_text_view);
            mDistance = view.findViewById(R.id.store_distance_text_view);
            mInfoButton = view.findViewById(R.id.store_item_info_image_button);
            mBonusLayout = view.findViewById(R.id.bonus_layout);
        }
    }

    public void clear() {
        // Reset so the next addStoreList puts the banner back at index 0.
        isBonusInserted = false;
        final int size = mStoreList.size();
        mStoreList.clear();
        notifyItemRangeRemoved(0, size);
    }
}
