/*
 * Read-only Gson target. The position arrives as a GeocodeResult.Location whose double lat and lng
 * read 0.0 if those keys are missing, while a missing location key leaves it null.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Last known position of the courier of an order.
 */
public class CourierLocation {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("location")
    @Expose
    private GeocodeResult.Location location;

    public String getStatus() {
        return status;
    }

    public GeocodeResult.Location getLocation() {
        return location;
    }
}
