/*
 * Adapter that shows SquareImage entries as grid thumbnails, choosing the local file over the
 * network URL for each cell and passing taps to the listener given at construction. The image list
 * and the display settings are replaced as a whole through updateData and updateParam, and each
 * calls notifyDataSetChanged so the grid redraws. Both kinds of image are requested at THUMB_SIZE
 * by THUMB_SIZE, 256 pixels square, whatever the cell's on-screen size.
 */
package ua.com.telbetia.boosik.ui.imagepicker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.ui.imagepicker.model.SquareImage;
import ua.com.telbetia.boosik.ui.imagepicker.utils.ImageGroupDisplayHelper;

/**
 * Grid of photo thumbnails: the local file when there is one, else the server URL. A tap goes to
 * the OnSquareClickListener.
 */
public class GridSquareAdapter extends BaseAdapter {
    private static final int THUMB_SIZE = 256;

    private final Context context;
    private final OnSquareClickListener listener;
    /**
     * Starts empty so getCount works before updateData. updateData keeps a reference to the
     * caller's list, not a copy, so later changes to that list appear only after another notify.
     */
    private List<SquareImage> images = new ArrayList<>();
    /**
     * 0 until updateParam is called.
     */
    private int placeholderRes;
    /**
     * False by default, so cells are 4:3 until updateParam sets square.
     */
    private boolean square;

    public GridSquareAdapter(Context context, OnSquareClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void updateData(List<SquareImage> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Square thumbnails, or 4:3 ones when square is false.
     */
    public void updateParam(int placeholderRes, boolean square) {
        this.placeholderRes = placeholderRes;
        this.square = square;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public SquareImage getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an image when updateData reorders
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when there is one. The cast requires the grid item layout's
        // root to be a SimpleDraweeView.
        SimpleDraweeView photo = (SimpleDraweeView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.image_picker_grid_item, parent, false));
        // Set on every bind because a recycled view may carry the other ratio. 4f / 3f is width
        // over height, about 1.33.
        photo.setAspectRatio(square ? 1f : 4f / 3f);
        SquareImage image = images.get(position);
        // TextUtils.isEmpty treats null and the empty string alike, so an image with no local path
        // falls through to interNetUrl.
        if (!TextUtils.isEmpty(image.localUrl)) {
            ImageGroupDisplayHelper.displayImageLocal(photo, image.localUrl, THUMB_SIZE, THUMB_SIZE);
        } else {
            ImageGroupDisplayHelper.displayImage(photo, image.interNetUrl, placeholderRes, THUMB_SIZE, THUMB_SIZE);
        }
        // The listener is set again on each bind so that a recycled view reports its current image
        // and position.
        photo.setOnClickListener(v -> listener.photoClick(v, image, position));
        return photo;
    }

    public interface OnSquareClickListener {
        void photoClick(View photo, SquareImage image, int position);
    }
}
