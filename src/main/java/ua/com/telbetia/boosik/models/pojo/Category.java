package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Product category of a store. Serializable because it travels inside Product and Store.
 */
public class Category implements Serializable {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
