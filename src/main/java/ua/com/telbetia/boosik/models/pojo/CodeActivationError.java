/*
 * Holds the error string that Gson reads from the JSON key error.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

public class CodeActivationError {
    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
