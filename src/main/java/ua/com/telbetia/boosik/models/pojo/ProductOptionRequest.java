package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Add-on line of an ordered product: how many of the option were chosen, at which unit price.
 * Serializable because it travels inside OrderNewModel.ParcelDescription.
 */
public class ProductOptionRequest implements Serializable {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("price")
    @Expose
    private double price;
    @SerializedName("count")
    @Expose
    private int count;
    @SerializedName("product_id")
    @Expose
    private int productId;

    public ProductOptionRequest(int id, String name, double price, int count, int productId) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.count = count;
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }

    public int getProductId() {
        return productId;
    }
}
