/*
 * Read-only Gson model of the offers reply: a status string and a list of CourierItem. Each item
 * is one offer with the courier's contact data, timing, route type and a nested
 * UserInfo.Transport. CourierById reuses CourierItem for a single offer. Almost every value,
 * including numbers and the chosen flag, is a string that readers must parse. The only setter is
 * setIsChosen, which changes the flag on the local object alone.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the couriers' offers request for an order.
 */
public class CouriersList {

    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Null if the key is absent and empty if the JSON array is empty.
     */
    @SerializedName("suggestions")
    @Expose
    private List<CourierItem> suggestions;

    public String getStatus() {
        return status;
    }

    public List<CourierItem> getSuggestions() {
        return suggestions;
    }

    /**
     * A courier's offer. Times and registerDate are unix seconds as strings, rating a decimal
     * string, isChosen "true" or "false", routeType a RouteTypes name.
     */
    public static class CourierItem {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("courier_id")
        @Expose
        private String courierId;
        @SerializedName("order_id")
        @Expose
        private String orderId;
        @SerializedName("first_name")
        @Expose
        private String firstName;
        @SerializedName("last_name")
        @Expose
        private String lastName;
        @SerializedName("phone")
        @Expose
        private String phone;
        @SerializedName("avatar")
        @Expose
        private String avatar;
        /**
         * Float.parseFloat turns "4.5" into 4.5f; a non-numeric value throws NumberFormatException
         * and null throws NullPointerException.
         */
        @SerializedName("rating")
        @Expose
        private String rating;
        /**
         * Seconds as text: "86400" becomes 86400000 ms after Long.parseLong and multiplying by
         * 1000.
         */
        @SerializedName("register_date")
        @Expose
        private String registerDate;
        @SerializedName("time_stamp")
        @Expose
        private String timeStamp;
        /**
         * A string here, while CourierSuggestion sends pickup_time and delivery_time as longs, so
         * the same keys have different Java types in the request and in this answer.
         */
        @SerializedName("pickup_time")
        @Expose
        private String pickUpTime;
        @SerializedName("delivery_time")
        @Expose
        private String deliveryTime;
        /**
         * Boolean.parseBoolean accepts "true" in any case and gives false for null or any other
         * text.
         */
        @SerializedName("is_chosen")
        @Expose
        private String isChosen;
        @SerializedName("route_type")
        @Expose
        private String routeType;
        @SerializedName("transport")
        @Expose
        private UserInfo.Transport transport;

        public String getId() {
            return id;
        }

        public String getCourierId() {
            return courierId;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getPhone() {
            return phone;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getRating() {
            return rating;
        }

        public String getRegisterDate() {
            return registerDate;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getPickUpTime() {
            return pickUpTime;
        }

        public String getDeliveryTime() {
            return deliveryTime;
        }

        public String getIsChosen() {
            return isChosen;
        }

        /**
         * Stores the string as given, so passing Boolean.toString(value) keeps the "true"/"false"
         * form that readers parse.
         */
        public void setIsChosen(String isChosen) {
            this.isChosen = isChosen;
        }

        public String getRouteType() {
            return routeType;
        }

        public UserInfo.Transport getTransport() {
            return transport;
        }
    }
}
