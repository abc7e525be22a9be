package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One card payment of the user. timestamp is in unix seconds; orderId is 0 when the payment has no
 * order.
 */
public class TransactionItem {

    @SerializedName("timestamp")
    @Expose
    private long timestamp;
    @SerializedName("card_alias")
    @Expose
    private String cardAlias;
    @SerializedName("order_id")
    @Expose
    private int orderId;
    @SerializedName("price")
    @Expose
    private double price;

    public long getTimestamp() {
        return timestamp;
    }

    public String getCardAlias() {
        return cardAlias;
    }

    public int getOrderId() {
        return orderId;
    }

    public double getPrice() {
        return price;
    }
}
