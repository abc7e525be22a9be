/*
 * Holds one product as Gson reads it, mapping JSON keys through @SerializedName. The fields carry
 * no @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation would leave them all
 * unset. Only productOptions can be changed after parsing; every other field is read-only.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Product implements Serializable{
    @SerializedName("id")
    private int id;
    @SerializedName("store_id")
    private int storeId;
    @SerializedName("code")
    private String code;
    @SerializedName("image")
    private String imageURL;
    @SerializedName("name")
    private String name;
    @SerializedName("cost")
    private double cost;
    @SerializedName("categories")
    private String categories;
    /**
     * Categories keyed by string, separate from the plain categories string above; null when the
     * key is absent.
     */
    @SerializedName("product_categories")
    private Map<String, Category> categoriesProducts;
    @SerializedName("options")
    private List<ProductOption> productOptions;
    @SerializedName("unit")
    private String unit;
    /**
     * The is_avail, is_share and is_share_open flags are int, not boolean, so callers compare
     * numbers, and a missing key reads as 0.
     */
    @SerializedName("is_avail")
    private int isAvail;
    @SerializedName("is_share")
    private int isShare;
    @SerializedName("share_cost")
    private double shareCost;
    @SerializedName("status")
    private String status;
    @SerializedName("store_name")
    private String storeName;
    @SerializedName("is_share_open")
    private int isShareOpen;
    /**
     * finalCost is read as sent and is not computed from cost or shareCost here.
     */
    @SerializedName("final_cost")
    private double finalCost;

    /**
     * Sets only the id. Gson cannot call a one-argument constructor, so parsed instances skip it
     * and take their fields from the JSON alone.
     */
    public Product(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getCode() {
        return code;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    public double getCost() {
        return cost;
    }

    public String getCategories() {
        return categories;
    }

    public String getUnit() {
        return unit;
    }

    public int getIsAvail() {
        return isAvail;
    }

    public int getIsShare() {
        return isShare;
    }

    public double getShareCost() {
        return shareCost;
    }

    public String getStatus() {
        return status;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getIsShareOpen() {
        return isShareOpen;
    }

    public double getFinalCost() {
        return finalCost;
    }

    public Map<String, Category> getCategoriesProducts() {
        return categoriesProducts;
    }

    public List<ProductOption> getProductOptions() {
        return productOptions;
    }

    public void setProductOptions(List<ProductOption> productOptions) {
        this.productOptions = productOptions;
    }
}
