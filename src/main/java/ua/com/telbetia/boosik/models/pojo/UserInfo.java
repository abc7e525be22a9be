/*
 * Gson model of a profile answer: a status, errors and a nested User, which in turn nests two
 * CreditCardInfo objects, a Transport and lists of image parts. Every class is read-only and
 * filled only by deserialization, so the nesting mirrors the JSON. For example,
 * user.transport.photos in the JSON becomes getUser().getTransport().getPhotosUrlParts(). Any
 * nested object or list is null when its key is absent, so a caller walking such a chain checks
 * each step.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the profile request: the signed-in user's data.
 */
public class UserInfo {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("errors")
    @Expose
    private List<Error> errors;
    @SerializedName("user")
    @Expose
    private User user;

    public String getStatus() {
        return status;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public User getUser() {
        return user;
    }

    /**
     * Profile fields. avatar and documentUrl hold image file parts for the image URL; role is a
     * UserRole name.
     */
    public static class User {

        @SerializedName("user_id")
        @Expose
        private String userId;
        @SerializedName("first_name")
        @Expose
        private String firstName;
        @SerializedName("last_name")
        @Expose
        private String lastName;
        @SerializedName("email")
        @Expose
        private String email;
        @SerializedName("avatar")
        @Expose
        private String avatar;
        /**
         * A missing rating leaves 0.0, which looks the same as a real zero rating.
         */
        @SerializedName("rating")
        @Expose
        private float rating;
        @SerializedName("role")
        @Expose
        private String role;
        /**
         * The payment card and the salary card share the CreditCardInfo type but come from
         * different keys, and either can be null on its own.
         */
        @SerializedName("payment_card_info")
        @Expose
        private CreditCardInfo paymentCardInfo;
        @SerializedName("salary_card_info")
        @Expose
        private CreditCardInfo salaryCardInfo;
        /**
         * Null when the user object has no transport key.
         */
        @SerializedName("transport")
        @Expose
        private Transport transport;
        /**
         * The field name differs from the JSON key documents. Gson maps by SerializedName, so
         * renaming the field does not change the JSON.
         */
        @SerializedName("documents")
        @Expose
        private List<String> documentUrl;

        public String getUserId() {
            return userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getEmail() {
            return email;
        }

        public String getAvatar() {
            return avatar;
        }

        public float getRating() {
            return rating;
        }

        public String getRole() {
            return role;
        }

        public CreditCardInfo getPaymentCardInfo() {
            return paymentCardInfo;
        }

        public CreditCardInfo getSalaryCardInfo() {
            return salaryCardInfo;
        }

        public Transport getTransport() {
            return transport;
        }

        public List<String> getDocumentUrl() {
            return documentUrl;
        }
    }

    /**
     * Courier's vehicle as the server returns it. transportType is a WayToTravel name;
     * photosUrlParts are image file parts for the image URL.
     */
    public static class Transport {

        @SerializedName("transport_type")
        @Expose
        private String transportType;
        @SerializedName("license_plate")
        @Expose
        private String licensePlate;
        @SerializedName("model")
        @Expose
        private String model;
        @SerializedName("car_body")
        @Expose
        private String carBody;
        @SerializedName("car_brand")
        @Expose
        private String carBrand;
        /**
         * Mapped from the key photos, not from the field name; the list is null when the key is
         * absent.
         */
        @SerializedName("photos")
        @Expose
        private List<String> photosUrlParts;

        public String getTransportType() {
            return transportType;
        }

        public String getLicensePlate() {
            return licensePlate;
        }

        public String getModel() {
            return model;
        }

        public String getCarBody() {
            return carBody;
        }

        public String getCarBrand() {
            return carBrand;
        }

        public List<String> getPhotosUrlParts() {
            return photosUrlParts;
        }
    }
}
