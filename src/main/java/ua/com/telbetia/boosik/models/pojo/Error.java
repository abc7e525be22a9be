package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One server error: its type (e.g. "phone", "sms", "email", "password", "moderation") and the
 * message to show.
 */
public class Error {

    @SerializedName("error_type")
    @Expose
    private String errorType;
    @SerializedName("description")
    @Expose
    private String description;

    public String getErrorType() {
        return errorType;
    }

    public String getDescription() {
        return description;
    }
}
