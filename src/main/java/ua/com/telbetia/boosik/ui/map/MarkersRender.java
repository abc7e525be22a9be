/*
 * Renders clustered order markers for the maps-utils ClusterManager, replacing the default pin of
 * each single item with an icon chosen by the order's category. The default renderer places the
 * marker first, then onClusterItemRendered converts the category text into OrderCategories and
 * swaps in a bitmap drawn from the vector marker layout. Clusters of several items are still drawn
 * by DefaultClusterRenderer. The Context passed in is kept to inflate the layout and load
 * drawables.
 */
package ua.com.telbetia.boosik.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;

public class MarkersRender extends DefaultClusterRenderer<MarkerItem> {

    private Context context;

    public MarkersRender(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onClusterItemRendered(MarkerItem clusterItem, Marker marker) {
        // The base class sets up the marker first, and only then is its icon replaced.
        super.onClusterItemRendered(clusterItem, marker);
        // OrderCategories.valueOf needs the category text to match a constant name exactly,
        // including case, and throws IllegalArgumentException otherwise.
        marker.setIcon(BitmapDescriptorFactory
                .fromBitmap(getMarkerBitmapFromView(OrderCategories.valueOf(clusterItem.getOrder().getCategory()))));
    }

    /**
     * Inflates the marker layout, sets the category icon, lets the view take its content size, and
     * draws its background and then the view into a bitmap of that size.
     */
    private Bitmap getMarkerBitmapFromView(OrderCategories type) {
        View customMarkerView = ((LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_vector_marker, null);
        // The completed icon is used for any category the switch does not name.
        int imageId = R.drawable.ic_completed_marker;
        switch (type) {
            case delivery:
                imageId = R.drawable.ic_delivery_marker;
                break;
            case sending:
                imageId = R.drawable.ic_sending_marker;
                break;
            case receiving:
                imageId = R.drawable.ic_receiving_marker;
                break;
        }
        ImageView markerImage = customMarkerView.findViewById(R.id.vector_marker_view);
        // Context.getDrawable(int) exists from API 21; older releases load the drawable through
        // Resources.
        if (Build.VERSION.SDK_INT >= 21) {
            markerImage.setImageDrawable(context.getDrawable(imageId));
        } else {
            markerImage.setImageDrawable(context.getResources().getDrawable(imageId));
        }
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        // Bitmap.createBitmap throws if the measured width or height is zero.
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(returnedBitmap, 0, 0, paint);
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }
}
