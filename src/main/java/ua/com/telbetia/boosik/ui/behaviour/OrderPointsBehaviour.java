/*
 * Callbacks a host implements to handle point deletion, list refresh, camera moves and the address
 * limit.
 */
package ua.com.telbetia.boosik.ui.behaviour;

import ua.com.telbetia.boosik.models.OrderPoint;

public interface OrderPointsBehaviour{
    void onDelPoint(OrderPoint deletedPoint, int position);
    void onRefreshAdrList();
    void onMoveCamera(OrderPoint point);
    void onShowMaxAdrLimitation();
}
