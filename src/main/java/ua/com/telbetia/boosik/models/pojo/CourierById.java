package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the single courier offer request. Despite its name, suggestions holds one offer.
 */
public class CourierById {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("suggestions")
    @Expose
    private CouriersList.CourierItem suggestions;

    public String getStatus() {
        return status;
    }

    public CouriersList.CourierItem getSuggestions() {
        return suggestions;
    }
}
