/*
 * Wraps one promo code so that Gson writes it as a JSON object with a code key.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

public class PromoCode {
    @SerializedName("code")
    private String promoCode;

    public PromoCode(String promoCode) {
        this.promoCode = promoCode;
    }
}
