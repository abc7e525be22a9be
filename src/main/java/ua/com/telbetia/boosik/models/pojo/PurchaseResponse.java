/*
 * Response holder with two read-only strings, wfpParams and error, each null when its key is
 * missing.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

public class PurchaseResponse {
    @SerializedName("wfpParams")
    private String wfpParams;
    @SerializedName("error")
    private String error;

    public String getWfpParams() {
        return wfpParams;
    }

    public String getError() {
        return error;
    }
}
