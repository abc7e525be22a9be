/*
 * Persists an order's From and To points in shared preferences. saveOrderPoint stores any real
 * point but skips null and the placeholder types MOCK_FROM, MOCK_TO and TEMP_ADD_MARK.
 * getOrderPoints returns From then To, leaving out either one whose read throws a
 * NullPointerException. delPoints removes both keys, while delOrderPoint removes only the key that
 * matches a FROM or TO point.
 */
package ua.com.telbetia.boosik.utils.savers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;

public class OrderPointsSaver {
    private BoosikSP mBoosikSP;

    public void setContext(Context context) {
        mBoosikSP = BoosikSP.getInstance(context.getApplicationContext());
    }

    public void saveOrderPoint(OrderPoint orderPoint) {
        if (orderPoint != null
                && !orderPoint.getPointType().equals(OrderPointTypes.MOCK_FROM)
                && !orderPoint.getPointType().equals(OrderPointTypes.MOCK_TO)
                && !orderPoint.getPointType().equals(OrderPointTypes.TEMP_ADD_MARK)) {
            mBoosikSP.putOrderPoint(orderPoint);
        }
        else {
            // The same message is logged when a placeholder type is rejected, not only for null.
            Logger.e("orderPoint == null");
        }
    }

    public List<OrderPoint> getOrderPoints() {
        List<OrderPoint> orderPointList = new ArrayList<>();
        try {
            orderPointList.add(mBoosikSP.getOrderPointFrom());
        } catch (NullPointerException ne) {

        }
        try {
            // Read separately from From so that a missing From point does not prevent To from
            // being returned.
            orderPointList.add(mBoosikSP.getOrderPointTo());
        } catch (NullPointerException ne) {

        }

        return orderPointList;
    }

    public void delPoints() {
        mBoosikSP.remove("ORDER_POINT_FROM_KEY");
        mBoosikSP.remove("ORDER_POINT_TO_KEY");
    }

    public void delOrderPoint(OrderPoint orderPoint) {
        // Point types other than FROM and TO leave storage unchanged.
        switch (orderPoint.getPointType()) {
            case FROM:
                mBoosikSP.remove("ORDER_POINT_FROM_KEY");
                break;
            case TO:
                mBoosikSP.remove("ORDER_POINT_TO_KEY");
                break;
        }
    }
}
