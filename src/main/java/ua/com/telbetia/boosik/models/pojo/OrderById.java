/*
 * Gson wrapper that unpacks the order object of an answer into an OrderPojo; getOrder() is null
 * when the key is absent.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the single order request.
 */
public class OrderById {

    @SerializedName("order")
    @Expose
    private OrderPojo order;

    public OrderPojo getOrder() {
        return order;
    }
}
