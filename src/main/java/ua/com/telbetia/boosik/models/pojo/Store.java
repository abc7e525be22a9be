/*
 * Holds one store as Gson reads it: contact data, a weekly schedule, open state, distance and,
 * when sent, its products and their categories. The fields carry @SerializedName but no @Expose,
 * so a Gson built with excludeFieldsWithoutExposeAnnotation would skip them. Each weekday has an
 * int field beside start and end strings. Nothing here combines them or checks the clock, so
 * isOpen is taken as sent and not derived from the schedule. Only productList can be replaced
 * after parsing.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Store implements Serializable{
    @SerializedName("id")
    private int id;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("image")
    private String image;
    /**
     * Coordinates are strings here, so callers must parse them before any numeric use.
     * Double.parseDouble throws on null or malformed text.
     */
    @SerializedName("lat")
    private String lat;
    @SerializedName("lng")
    private String lng;
    @SerializedName("type")
    private String type;
    /**
     * currency and timezone arrive as plain strings, and nothing here converts them to Currency or
     * ZoneId.
     */
    @SerializedName("currency")
    private String currency;
    @SerializedName("timezone")
    private String timezone;
    @SerializedName("phone")
    private String phone;
    /**
     * bonus is a primitive int, so a missing key reads as 0.
     */
    @SerializedName("bonus")
    private int bonus;
    @SerializedName("comment")
    private String comment;
    /**
     * Each day pairs an int field with start and end strings, and all seven days repeat the same
     * shape.
     */
    @SerializedName("monday")
    private int monday;
    @SerializedName("monday_start")
    private String mondayStart;
    @SerializedName("monday_end")
    private String mondayEnd;
    @SerializedName("tuesday")
    private int tuesday;
    @SerializedName("tuesday_start")
    private String tuesdayStart;
    @SerializedName("tuesday_end")
    private String tuesdayEnd;
    @SerializedName("wednesday")
    private int wednesday;
    @SerializedName("wednesday_start")
    private String wednesdayStart;
    @SerializedName("wednesday_end")
    private String wednesdayEnd;
    @SerializedName("thursday")
    private int thursday;
    @SerializedName("thursday_start")
    private String thursdayStart;
    @SerializedName("thursday_end")
    private String thursdayEnd;
    @SerializedName("friday")
    private int friday;
    @SerializedName("friday_start")
    private String fridayStart;
    @SerializedName("friday_end")
    private String fridayEnd;
    @SerializedName("saturday")
    private int saturday;
    @SerializedName("saturday_start")
    private String saturdayStart;
    @SerializedName("saturday_end")
    private String saturdayEnd;
    @SerializedName("sunday")
    private int sunday;
    @SerializedName("sunday_start")
    private String sundayStart;
    @SerializedName("sunday_end")
    private String sundayEnd;
    @SerializedName("status")
    private String status;
    /**
     * Creation and update stamps are raw strings that this class never parses.
     */
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("is_open")
    private int isOpen;
    /**
     * Read from the distance key; the class does not compute it from lat and lng.
     */
    @SerializedName("distance")
    private double distance;
    /**
     * Products and their categories are filled only when the JSON carries them; otherwise both
     * stay null.
     */
    @SerializedName("products")
    private List<Product> productList;
    @SerializedName("product_categories")
    private Map<String, Category> productCategories;

    /**
     * Sets only the id and leaves every other field at its default. Gson cannot use this
     * constructor, so parsed stores skip it.
     */
    @SuppressWarnings("unused")
    public Store(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getImage() {
        return image;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getType() {
        return type;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getPhone() {
        return phone;
    }

    public int getBonus() {
        return bonus;
    }

    public String getComment() {
        return comment;
    }

    public int getMonday() {
        return monday;
    }

    public String getMondayStart() {
        return mondayStart;
    }

    public String getMondayEnd() {
        return mondayEnd;
    }

    public int getTuesday() {
        return tuesday;
    }

    public String getTuesdayStart() {
        return tuesdayStart;
    }

    public String getTuesdayEnd() {
        return tuesdayEnd;
    }

    public int getWednesday() {
        return wednesday;
    }

    public String getWednesdayStart() {
        return wednesdayStart;
    }

    public String getWednesdayEnd() {
        return wednesdayEnd;
    }

    public int getThursday() {
        return thursday;
    }

    public String getThursdayStart() {
        return thursdayStart;
    }

    public String getThursdayEnd() {
        return thursdayEnd;
    }

    public int getFriday() {
        return friday;
    }

    public String getFridayStart() {
        return fridayStart;
    }

    public String getFridayEnd() {
        return fridayEnd;
    }

    public int getSaturday() {
        return saturday;
    }

    public String getSaturdayStart() {
        return saturdayStart;
    }

    public String getSaturdayEnd() {
        return saturdayEnd;
    }

    public int getSunday() {
        return sunday;
    }

    public String getSundayStart() {
        return sundayStart;
    }

    public String getSundayEnd() {
        return sundayEnd;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public int getIsOpen() {
        return isOpen;
    }

    public double getDistance() {
        return distance;
    }

    public List<Product> getProductList() {
        return productList;
    }

    public Map<String, Category> getProductCategories() {
        return productCategories;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through this
     * store.
     */
    public void setProductList(List<Product> productList) {
        this.productList = productList;
    }
}
