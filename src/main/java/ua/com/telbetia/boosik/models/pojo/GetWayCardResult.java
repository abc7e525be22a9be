/*
 * Gson model of a payment answer: a status and a nested WfpParameters object with the payment form
 * fields. Every value arrives by deserialization and leaves through a getter, and nothing here
 * computes, checks or changes a field. Each SerializedName matches its JSON key exactly, character
 * for character, so renaming a Java field leaves the mapping intact, but editing a key string
 * breaks it.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the card adding and order charge requests: the WayForPay form to post in a WebView.
 */
public class GetWayCardResult {

    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Null when the answer has no wfp_parameters object, so callers check it before reading any
     * getter.
     */
    @SerializedName("wfp_parameters")
    @Expose
    private WfpParameters wfpParameters;

    public String getStatus() {
        return status;
    }

    public WfpParameters getWfpParameters() {
        return wfpParameters;
    }

    /**
     * WayForPay purchase form fields under WayForPay's own names, plus url, the form's action.
     */
    public static class WfpParameters {

        @SerializedName("url")
        @Expose
        private String url;
        @SerializedName("transactionType")
        @Expose
        private String transactionType;
        @SerializedName("merchantAccount")
        @Expose
        private String merchantAccount;
        @SerializedName("merchantDomainName")
        @Expose
        private String merchantDomainName;
        @SerializedName("merchantTransactionSecureType")
        @Expose
        private String merchantTransactionSecureType;
        @SerializedName("merchantTransactionType")
        @Expose
        private String merchantTransactionType;
        /**
         * The only numeric field of the form. A missing key leaves 0 rather than null, so an
         * absent version cannot be told apart from a real 0.
         */
        @SerializedName("apiVersion")
        @Expose
        private int apiVersion;
        /**
         * Held exactly as received and returned unchanged by its getter.
         */
        @SerializedName("merchantSignature")
        @Expose
        private String merchantSignature;
        @SerializedName("orderReference")
        @Expose
        private String orderReference;
        /**
         * Kept as the server's text, with no date parsing in this class.
         */
        @SerializedName("orderDate")
        @Expose
        private String orderDate;
        /**
         * Amount and the product price are strings, so the server's decimal text passes through
         * with no floating-point rounding. Any arithmetic on them needs a parse first.
         */
        @SerializedName("amount")
        @Expose
        private String amount;
        @SerializedName("currency")
        @Expose
        private String currency;
        @SerializedName("productName")
        @Expose
        private String productName;
        @SerializedName("productPrice")
        @Expose
        private String productPrice;
        /**
         * Also a string, even though it holds a count.
         */
        @SerializedName("productCount")
        @Expose
        private String productCount;
        /**
         * Like every String field here, it is null when its key is absent from the JSON.
         */
        @SerializedName("recToken")
        @Expose
        private String recToken;
        @SerializedName("returnUrl")
        @Expose
        private String returnUrl;
        @SerializedName("serviceUrl")
        @Expose
        private String serviceUrl;
        @SerializedName("clientFirstName")
        @Expose
        private String clientFirstName;
        @SerializedName("clientLastName")
        @Expose
        private String clientLastName;
        @SerializedName("clientCountry")
        @Expose
        private String clientCountry;
        @SerializedName("clientPhone")
        @Expose
        private String clientPhone;
        @SerializedName("clientEmail")
        @Expose
        private String clientEmail;

        public String getUrl() {
            return url;
        }

        public String getTransactionType() {
            return transactionType;
        }

        public String getMerchantAccount() {
            return merchantAccount;
        }

        public String getMerchantDomainName() {
            return merchantDomainName;
        }

        public String getMerchantTransactionSecureType() {
            return merchantTransactionSecureType;
        }

        public String getMerchantTransactionType() {
            return merchantTransactionType;
        }

        public int getApiVersion() {
            return apiVersion;
        }

        public String getMerchantSignature() {
            return merchantSignature;
        }

        public String getOrderReference() {
            return orderReference;
        }

        public String getOrderDate() {
            return orderDate;
        }

        public String getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductPrice() {
            return productPrice;
        }

        public String getProductCount() {
            return productCount;
        }

        public String getRecToken() {
            return recToken;
        }

        public String getReturnUrl() {
            return returnUrl;
        }

        public String getServiceUrl() {
            return serviceUrl;
        }

        public String getClientFirstName() {
            return clientFirstName;
        }

        public String getClientLastName() {
            return clientLastName;
        }

        public String getClientCountry() {
            return clientCountry;
        }

        public String getClientPhone() {
            return clientPhone;
        }

        public String getClientEmail() {
            return clientEmail;
        }
    }
}
