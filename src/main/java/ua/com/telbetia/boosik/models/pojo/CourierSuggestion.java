package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A courier's offer to take an order. The times are held in milliseconds while edited and are
 * sent as unix seconds.
 */
public class CourierSuggestion {

    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("pickup_time")
    @Expose
    private long pickUpTime;
    @SerializedName("delivery_time")
    @Expose
    private long deliveryTime;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(long pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }
}
