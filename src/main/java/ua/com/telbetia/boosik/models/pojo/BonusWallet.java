/*
 * Read-only pair of float balances read from the JSON keys bonus and bonus_credit; each stays 0.0
 * when its key is absent.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.SerializedName;

public class BonusWallet {

    @SerializedName("bonus")
    private float bonus;
    @SerializedName("bonus_credit")
    private float bonusCredit;

    public float getBonus() {
        return bonus;
    }

    public float getBonusCredit() {
        return bonusCredit;
    }

}
