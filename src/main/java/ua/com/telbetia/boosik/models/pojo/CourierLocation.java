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
    private Location location;

    public String getStatus() {
        return status;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Coordinates in degrees.
     */
    public static class Location {

        @SerializedName("lat")
        @Expose
        private double lat;
        @SerializedName("lng")
        @Expose
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
