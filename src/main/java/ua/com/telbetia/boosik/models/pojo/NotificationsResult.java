/*
 * Gson model of a notifications answer: a status string and the NotificationItem list, which is
 * null rather than empty when the JSON has no notifications key.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the notifications list request.
 */
public class NotificationsResult {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("notifications")
    @Expose
    private List<NotificationItem> notifications;

    public String getStatus() {
        return status;
    }

    public List<NotificationItem> getNotifications() {
        return notifications;
    }
}
