package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Count of unread chat messages of an order, sent as a decimal string.
 */
public class ChatUnreadMessages {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("unread_message_count")
    @Expose
    private String unreadMsgNumber;

    public String getStatus() {
        return status;
    }

    public String getUnreadMsgNumber() {
        return unreadMsgNumber;
    }
}
