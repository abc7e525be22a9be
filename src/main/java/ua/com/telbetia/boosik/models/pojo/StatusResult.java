package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Common answer of the simple requests: status is "true" or "false", errors explain a "false".
 */
public class StatusResult {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("errors")
    @Expose
    private List<Error> errors;

    public String getStatus() {
        return status;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
