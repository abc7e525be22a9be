/*
 * Process-wide singleton that keeps one order model in shared preferences under a single key.
 * getInstance creates it lazily under the class lock, and setContext must run before saving,
 * reading or deleting because it sets the storage instance from the application context. getOrder
 * returns a new empty OrderModel when reading throws a NullPointerException.
 */
package ua.com.telbetia.boosik.utils.savers;

import android.content.Context;

import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;

public class OrderSaver {
    private static OrderSaver instance;

    private OrderSaver() {
    }

    public static synchronized OrderSaver getInstance() {
        if (instance == null) {
            instance = new OrderSaver();
        }
        return instance;
    }

    private BoosikSP mBoosikSP;

    public void setContext(Context context) {
        mBoosikSP = BoosikSP.getInstance(context.getApplicationContext());
    }

    public void saveOrder(OrderModel orderModel) {
        // A null order is only logged and leaves the stored order unchanged.
        if (orderModel != null) {
            mBoosikSP.putObject("ORDER_CREATION_KEY", orderModel);
        } else {
            Logger.e("OrderSaver saveOrder orderModel==null");
        }
    }

    public OrderModel getOrder() {
        OrderModel orderModel = new OrderModel();
        try {
            orderModel = mBoosikSP.getOrderModel();
        } catch (NullPointerException ne) {
            Logger.e("OrderSaver getOrder orderModel==null");
        }
        return orderModel;
    }

    public void delOrder() {
        mBoosikSP.remove("ORDER_CREATION_KEY");
    }
}
