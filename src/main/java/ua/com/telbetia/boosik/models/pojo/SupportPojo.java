/*
 * Write-only Gson model of a support message: five string fields, each set through a setter and
 * then serialized. Each setter stores its value exactly as given. Nothing is trimmed or validated,
 * so an empty string is sent as empty, and a field that is never set stays null.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Support request, sent as a JSON string in a query parameter. supportReasons is a SupportReasons
 * name.
 */
public class SupportPojo {

    @SerializedName("support_reasons")
    private String supportReasons;
    @SerializedName("comment")
    private String comment;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    /**
     * A string, so an order number typed by the user goes out exactly as entered.
     */
    @SerializedName("order_number")
    private String orderNumber;

    public void setSupportReasons(String supportReasons) {
        this.supportReasons = supportReasons;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }
}
