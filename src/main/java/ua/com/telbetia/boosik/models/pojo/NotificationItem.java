/*
 * Read-only Gson model of one notification: title, message, type, order id and a numeric time
 * stamp.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One stored push notification. type is a NotificationTypes name; timeStamp is in unix seconds.
 */
public class NotificationItem {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("order_id")
    @Expose
    private String orderId;
    /**
     * Parsed as a long. A missing key leaves 0, not null, so a zero time stamp cannot be told
     * apart from an absent one.
     */
    @SerializedName("time_stamp")
    @Expose
    private long timeStamp;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
