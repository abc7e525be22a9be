/*
 * Request body pairing a card_pan string with an integer amount; with no getters, only Gson
 * reflection reads its fields.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

public class BonusTransaction {
    @SerializedName("card_pan")
    private String cardPan;
    @SerializedName("amount")
    private int amount;

    public BonusTransaction(String cardPan, int amount) {
        this.cardPan = cardPan;
        this.amount = amount;
    }
}
