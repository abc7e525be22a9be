/*
 * Read-only Gson model of a Place Details reply that reuses GeocodeResult's Geometry and address
 * component shape, so a details result can go through the same coordinate and address code as a
 * geocoding one.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Google Place Details answer, under Google's keys.
 */
public class Details {

    @SerializedName("result")
    @Expose
    private Result result;

    public Result getResult() {
        return result;
    }

    /**
     * Same keys as GeocodeResult.Result minus types, but a separate class, so it cannot be passed
     * where that type is expected.
     */
    public static class Result {

        @SerializedName("place_id")
        @Expose
        private String placeId;
        @SerializedName("formatted_address")
        @Expose
        private String formattedAddress;
        @SerializedName("geometry")
        @Expose
        private GeocodeResult.Geometry geometry;
        /**
         * Gson builds Details.AddressComponent from the declared element type; it adds nothing, so
         * each element works wherever a GeocodeResult.AddressComponent is wanted.
         */
        @SerializedName("address_components")
        @Expose
        private List<AddressComponent> addressComponents;

        public String getPlaceId() {
            return placeId;
        }

        public String getFormattedAddress() {
            return formattedAddress;
        }

        public GeocodeResult.Geometry getGeometry() {
            return geometry;
        }

        public List<AddressComponent> getAddressComponents() {
            return addressComponents;
        }
    }

    /**
     * One part of the address, as in the geocoding answer.
     */
    public static class AddressComponent extends GeocodeResult.AddressComponent {
    }
}
