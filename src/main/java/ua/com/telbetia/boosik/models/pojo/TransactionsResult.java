/*
 * Gson model of a transactions answer: a status string and the list of TransactionItem payments,
 * which is null rather than empty when the key is missing.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the user's transactions request.
 */
public class TransactionsResult {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("transactions")
    @Expose
    private List<TransactionItem> transactions;

    public String getStatus() {
        return status;
    }

    public List<TransactionItem> getTransactions() {
        return transactions;
    }
}
