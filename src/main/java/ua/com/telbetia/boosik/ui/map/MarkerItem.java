/*
 * Map cluster item holding a fixed position and an attached order, whose id serves as both title
 * and snippet.
 */
package ua.com.telbetia.boosik.ui.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import ua.com.telbetia.boosik.models.pojo.OrderPojo;

public class MarkerItem implements ClusterItem {
    private LatLng mPosition;
    private OrderPojo order;

    public MarkerItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        // setOrder must be called before the title or snippet is requested, since both dereference
        // the order.
        return order.getId();
    }

    @Override
    public String getSnippet() {
        return order.getId();
    }

    public OrderPojo getOrder() {
        return order;
    }

    public void setOrder(OrderPojo order) {
        this.order = order;
    }

}
