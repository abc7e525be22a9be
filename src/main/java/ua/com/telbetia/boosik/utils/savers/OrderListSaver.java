/*
 * Stores a list of orders in shared preferences under one key and reads it back as a typed list.
 * saveOrdersList writes every time, so a null or empty argument stores an empty list and replaces
 * earlier orders. getOrderList returns an empty list when nothing is stored or a
 * NullPointerException occurs. setContext must run before either method.
 */
package ua.com.telbetia.boosik.utils.savers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;

public class OrderListSaver {
    private BoosikSP boosikSP;

    public void setContext(Context context) {
        boosikSP = BoosikSP.getInstance(context);
    }

    public void saveOrdersList(List<OrderPojo> ordersList) {
        ArrayList<Object> newOrderList = new ArrayList<Object>();
        if (ordersList!=null && ordersList.size()>0) {
            for (OrderPojo order : ordersList) {
                newOrderList.add(order);
            }
        }
        else {
            Logger.e(OrderListSaver.class.getSimpleName()+" saveOrdersList null ordersList");
        }

        // Runs even for null or empty input, so the stored list is cleared in that case.
        boosikSP.putListObject("ORDERS_LIST_KEY", newOrderList);
    }

    public List<OrderPojo> getOrderList() {
        List<OrderPojo> orderList = new ArrayList<>();
        try
        {
            ArrayList<Object> unordered = boosikSP.getListObject("ORDERS_LIST_KEY", OrderPojo.class);
            if (unordered!=null && unordered.size()>0) {
                // The raw cast depends on getListObject having built OrderPojo instances from the
                // class passed in.
                for (OrderPojo orderPojo : (ArrayList<OrderPojo>) (ArrayList) unordered) {
                    orderList.add(orderPojo);
                }
            }
            else {
                Logger.e(OrderListSaver.class.getSimpleName()+" getOrderList 0 order list shared prefs");
            }
        } catch (NullPointerException ne) {
            Logger.e(OrderListSaver.class.getSimpleName()+" getOrderList null shared prefs");
        }
        return orderList;
    }
}
