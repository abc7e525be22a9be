/*
 * Saved payment card as Gson reads and writes it: id, cardAlias, nameOnCard, recToken and
 * createId, each under a JSON key equal to its field name, with a plain getter and setter per
 * field.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreditCardInfo {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("cardAlias")
    @Expose
    private String cardAlias;
    /**
     * Typed Object, so Gson fills it with whatever JSON arrives: null stays null, a string becomes
     * a String, a number a Double and an object a map. Callers must check the type before casting.
     */
    @SerializedName("nameOnCard")
    @Expose
    private Object nameOnCard;
    @SerializedName("recToken")
    @Expose
    private String recToken;
    @SerializedName("createId")
    @Expose
    private String createId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardAlias() {
        return cardAlias;
    }

    public void setCardAlias(String cardAlias) {
        this.cardAlias = cardAlias;
    }

    public Object getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(Object nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public String getRecToken() {
        return recToken;
    }

    public void setRecToken(String recToken) {
        this.recToken = recToken;
    }

    public String getCreateId() {
        return createId;
    }

    public void setCreateId(String createId) {
        this.createId = createId;
    }

}
