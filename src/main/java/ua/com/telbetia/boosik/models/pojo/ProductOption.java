package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Paid add-on of a store product. Serializable because it travels inside Product.
 */
public class ProductOption implements Serializable {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("price")
    private double price;
    @SerializedName("product_id")
    private int productId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Options are equal when their ids are, so a copy that came through an Intent still matches
     * the one in the cart.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProductOption && ((ProductOption) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
