/*
 * Gson model pairing a status string with the saved cards as CreditCardInfo entries; the list
 * stays null when credit_cards is absent from the JSON.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the saved cards request.
 */
public class GetCreditCardsResult {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("credit_cards")
    @Expose
    private List<CreditCardInfo> creditCards;

    public String getStatus() {
        return status;
    }

    public List<CreditCardInfo> getCreditCards() {
        return creditCards;
    }
}
