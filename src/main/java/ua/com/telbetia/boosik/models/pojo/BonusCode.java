/*
 * Read-only holder for the promo code string carried under the JSON key promo_code.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

public class BonusCode {

    @SerializedName("promo_code")
    private String promoCode;

    public String getPromoCode() {
        return promoCode;
    }
}
