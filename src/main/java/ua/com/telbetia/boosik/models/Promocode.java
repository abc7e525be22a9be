/*
 * A promo code read from or sent as JSON: code, amount and store carry Gson names. discount and
 * new_amount have no annotations, start at 0 and are filled in later through setters.
 */
package ua.com.telbetia.boosik.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Promocode {
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("amount")
    private double amount;
    @Expose
    @SerializedName("store")
    private int store;

    private int discount;
    private int new_amount;

    /**
     * The constructor sets only the three annotated fields; none of them has a setter.
     */
    public Promocode(String code, double amount, int store){
        this.code = code;
        this.amount = amount;
        this.store = store;
    }

    public String getCode() {
        return code;
    }

    public double getAmount() {
        return amount;
    }

    public int getStore() {
        return store;
    }

    public int getNew_amount() {
        return new_amount;
    }

    public void setNew_amount(int new_amount) {
        this.new_amount = new_amount;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
