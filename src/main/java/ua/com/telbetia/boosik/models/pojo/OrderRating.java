package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Rating of a delivered order, the JSON form of the rating request.
 */
public class OrderRating {

    @SerializedName("order_id")
    @Expose
    private String orderId;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
