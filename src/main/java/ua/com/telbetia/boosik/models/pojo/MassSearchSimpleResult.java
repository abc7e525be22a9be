package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Google Places search answer reduced to the place ids, under Google's keys.
 */
public class MassSearchSimpleResult {

    @SerializedName("results")
    @Expose
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    /**
     * A found place. Also sent back to the server inside a schedule's localities.
     */
    public static class Result {

        @SerializedName("place_id")
        @Expose
        private String placeId;

        public String getPlaceId() {
            return placeId;
        }
    }
}
