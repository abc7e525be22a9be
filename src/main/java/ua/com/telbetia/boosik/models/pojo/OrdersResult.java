/*
 * Gson wrapper holding the orders array as a list of OrderPojo. It has no status field, and the
 * list is null when the key is absent.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the orders list request.
 */
public class OrdersResult {

    @SerializedName("orders")
    @Expose
    private List<OrderPojo> orders;

    public List<OrderPojo> getOrders() {
        return orders;
    }
}
