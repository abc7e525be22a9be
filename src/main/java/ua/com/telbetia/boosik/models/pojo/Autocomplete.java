/*
 * Maps only the parts of an autocomplete reply the app reads: each prediction's place_id and its
 * main and secondary text. Gson ignores all other keys. No setters exist, so instances come only
 * from deserialization.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Google Places Autocomplete answer, under Google's keys.
 */
public class Autocomplete {

    /**
     * Null if the reply lacks the predictions key and an empty list if the array is empty, so both
     * cases need handling.
     */
    @SerializedName("predictions")
    @Expose
    private List<Prediction> predictions;

    public List<Prediction> getPredictions() {
        return predictions;
    }

    public static class Prediction {

        @SerializedName("place_id")
        @Expose
        private String placeId;
        /**
         * Null when a prediction lacks structured_formatting.
         */
        @SerializedName("structured_formatting")
        @Expose
        private StructuredFormatting structuredFormatting;

        public String getPlaceId() {
            return placeId;
        }

        public StructuredFormatting getStructuredFormatting() {
            return structuredFormatting;
        }

        /**
         * The place's main text (e.g. street and number) and the rest of its description.
         */
        public static class StructuredFormatting {

            @SerializedName("main_text")
            @Expose
            private String mainText;
            @SerializedName("secondary_text")
            @Expose
            private String secondaryText;

            public String getMainText() {
                return mainText;
            }

            public String getSecondaryText() {
                return secondaryText;
            }
        }
    }
}
