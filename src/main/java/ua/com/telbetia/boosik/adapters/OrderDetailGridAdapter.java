/*
 * Feeds a grid of order actions, each drawn as a floating action button icon with a label, both
 * taken from resource ids in an Item. setContext must be called before the first getView, because
 * new cells are inflated through that context. getCount and getItem give 0 and null for a null or
 * empty list, and getItemId is simply the position.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import ua.com.telbetia.boosik.R;

public class OrderDetailGridAdapter extends BaseAdapter {

    private List<Item> gridItems;
    /**
     * Not set by the constructor; supplied later through setContext.
     */
    private Context context;

    public OrderDetailGridAdapter(List<Item> gridItems) {
        this.gridItems = gridItems;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return gridItems != null && gridItems.size() > 0 ? gridItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return gridItems != null && gridItems.size() > 0 ? gridItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Items have no ids of their own, so the position serves as one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView = convertView;

        // A recycled convertView already has the inflated cell and is reused as it is.
        if (convertView == null) {
            gridView = new View(context);
            LayoutInflater layoutInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against parent for its layout params without attaching to it.
            gridView = layoutInflater.inflate(R.layout.item_detail_grid, parent, false);
        }

        // Both resource ids of the item at this position are applied to the fab and the label.
        if (gridItems != null && gridItems.size() > 0) {
            FloatingActionButton actionButton = gridView.findViewById(R.id.option_fab);
            actionButton.setImageResource(gridItems.get(position).getDrawableRes());

            TextView actionTextView = gridView.findViewById(R.id.option_text);
            actionTextView.setText(gridItems.get(position).getTextRes());
        }

        return gridView;
    }

    /**
     * Pairs a string resource id for the label with a drawable resource id for the icon.
     */
    public static class Item {

        private int textRes;
        private int drawableRes;

        public Item(int textRes, int drawableRes) {
            this.textRes = textRes;
            this.drawableRes = drawableRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public int getDrawableRes() {
            return drawableRes;
        }
    }
}
