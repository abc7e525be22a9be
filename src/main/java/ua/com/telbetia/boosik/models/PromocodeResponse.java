package ua.com.telbetia.boosik.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the shop's promocode check; promocode is null when status is false.
 */
public class PromocodeResponse {

    @SerializedName("status")
    private boolean status;
    @SerializedName("promocode")
    private Promocode promocode;

    public boolean isStatus() {
        return status;
    }

    public Promocode getPromocode() {
        return promocode;
    }
}
