/*
 * Holds the answers of the courier sign-up wizard in plain mutable fields, each replaced wholesale
 * through its setter with no validation, so null and empty values pass through unchanged. The
 * outer class carries no Gson annotations, while GeneralInfo and Transport map their fields to
 * snake_case JSON keys with @SerializedName. Photo and avatar paths on the device live in
 * transient fields, which Gson skips by default. They are left out when either nested object is
 * written to JSON and come back null when it is read. Lists are kept by reference, so a caller
 * that edits a list after passing it in changes the state here too.
 */
package ua.com.telbetia.boosik.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import ua.com.telbetia.boosik.adapters.PaymentCardAdapter;

/**
 * State of the "become a courier" wizard. Only the nested GeneralInfo and Transport are sent to
 * the server; local file paths are never serialized.
 */
public class CourierCreation {

    private GeneralInfo generalInfo;
    private Transport transport;
    private List<String> documentsUris;
    private PaymentCardAdapter.CardItem salaryCard;
    /**
     * Primitive, so a new wizard state reads false until setAcceptInfoAssembling(true) is called.
     */
    private boolean acceptInfoAssembling;

    public GeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public void setGeneralInfo(GeneralInfo generalInfo) {
        this.generalInfo = generalInfo;
    }

    public Transport getTransport() {
        return transport;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public List<String> getDocumentsUris() {
        return documentsUris;
    }

    public void setDocumentsUris(List<String> documentsUris) {
        this.documentsUris = documentsUris;
    }

    public PaymentCardAdapter.CardItem getSalaryCard() {
        return salaryCard;
    }

    public void setSalaryCard(PaymentCardAdapter.CardItem salaryCard) {
        this.salaryCard = salaryCard;
    }

    public boolean isAcceptInfoAssembling() {
        return acceptInfoAssembling;
    }

    public void setAcceptInfoAssembling(boolean acceptInfoAssembling) {
        this.acceptInfoAssembling = acceptInfoAssembling;
    }

    /**
     * Name, email and uploaded avatar file part of the courier; avatarLocalUri stays on the device.
     */
    public static class GeneralInfo {

        @Expose
        @SerializedName("first_name")
        private String firstName;
        @Expose
        @SerializedName("last_name")
        private String lastName;
        @Expose
        @SerializedName("email")
        private String email;
        /**
         * Written to JSON under avatar; it has a setter but no getter, so once set it can be read
         * back only through serialization.
         */
        @Expose
        @SerializedName("avatar")
        private String avatarLinkPart;
        /**
         * Being transient, the device path is skipped by Gson in both directions and is null in
         * any GeneralInfo built from JSON.
         */
        private transient String avatarLocalUri;

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setAvatarLinkPart(String avatarLinkPart) {
            this.avatarLinkPart = avatarLinkPart;
        }

        public String getAvatarLocalUri() {
            return avatarLocalUri;
        }

        public void setAvatarLocalUri(String avatarLocalUri) {
            this.avatarLocalUri = avatarLocalUri;
        }
    }

    /**
     * Vehicle of the courier. transportType is a WayToTravel name; netUrls are photos already on
     * the server, localUris photos still on the device.
     */
    public static class Transport {

        /**
         * Plain string with no check against any set of allowed values; whatever is set is
         * serialized as is.
         */
        @Expose
        @SerializedName("transport_type")
        private String transportType;
        @Expose
        @SerializedName("license_plate")
        private String licensePlate;
        @Expose
        @SerializedName("model")
        private String model;
        @Expose
        @SerializedName("car_body")
        private String carBody;
        @Expose
        @SerializedName("car_brand")
        private String carBrand;
        /**
         * Goes out under photos; localUris is not part of the JSON, so only the URLs in this list
         * appear in what Gson writes.
         */
        @Expose
        @SerializedName("photos")
        private List<String> netUrls;
        /**
         * Transient like avatarLocalUri, so it is lost on any Gson round trip and reads null
         * afterwards.
         */
        private transient List<String> localUris;

        public String getTransportType() {
            return transportType;
        }

        public void setTransportType(String transportType) {
            this.transportType = transportType;
        }

        public String getLicensePlate() {
            return licensePlate;
        }

        public void setLicensePlate(String licensePlate) {
            this.licensePlate = licensePlate;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getCarBody() {
            return carBody;
        }

        public void setCarBody(String carBody) {
            this.carBody = carBody;
        }

        public String getCarBrand() {
            return carBrand;
        }

        public void setCarBrand(String carBrand) {
            this.carBrand = carBrand;
        }

        public List<String> getNetUrls() {
            return netUrls;
        }

        public void setNetUrls(List<String> netUrls) {
            this.netUrls = netUrls;
        }

        public List<String> getLocalUris() {
            return localUris;
        }

        public void setLocalUris(List<String> localUris) {
            this.localUris = localUris;
        }
    }
}
