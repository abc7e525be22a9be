/*
 * Shows categories as radio buttons where at most one is selected at a time; selectedPosition is
 * -1 when none is. Tapping a button toggles the selection and rebinds every row. Binding the
 * selected row highlights it and reports its category id to ProductListActivity.onCategoryChoose,
 * so that callback runs again whenever that row is rebound. Clearing the selection reports -1.
 */
package ua.com.telbetia.boosik.adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.ProductListActivity;
import ua.com.telbetia.boosik.models.pojo.Category;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private final List<Category> mCategories;
    private ProductListActivity context;
    /**
     * Index in mCategories of the selected row; -1 when nothing is selected.
     */
    private int selectedPosition = -1;

    public CategoryAdapter(List<Category> categories, ProductListActivity context) {
        mCategories = categories;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.mCategory = mCategories.get(position);
        holder.mRadioButton.setText(holder.mCategory.getName());

        if (selectedPosition == position) {
            holder.mRadioButton.setChecked(true);
            // The 4 dp elevation is converted to pixels with the device's display metrics.
            holder.mRadioButton.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    context.getResources().getDisplayMetrics()));
            holder.mRadioButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
            // The chosen category is reported from bind rather than from the click handler, so it
            // is sent again each time the selected row is rebound.
            context.onCategoryChoose(holder.mCategory.getId());
        } else {
            holder.mRadioButton.setChecked(false);
            holder.mRadioButton.setElevation(0);
            holder.mRadioButton.setTextColor(context.getResources().getColor(R.color.icons_new));
        }
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RadioButton mRadioButton;
        public Category mCategory;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mRadioButton = view.findViewById(R.id.category_radiobutton);
            mRadioButton.setOnClickListener(v -> {
                // Tapping the selected row clears the selection and reports -1 at once. Tapping
                // another row only records it, and the rebind below then reports its id.
                if (selectedPosition == getAdapterPosition()) {
                    selectedPosition = -1;
                    context.onCategoryChoose(-1);
                } else {
                    selectedPosition = getAdapterPosition();
                }
                // Every row is rebound so the old selection loses its highlight and the new one
                // gains it.
                notifyDataSetChanged();
            });
        }
    }
}
