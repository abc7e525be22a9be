/*
 * Holds one order as Gson reads it from JSON. Each field carries @SerializedName for its JSON key
 * and @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation still reads and writes
 * it. Nested types model the parts of the order: a Route of two Adr ends, each with a Location,
 * plus a DeliveryPrice, an OrderTime, and Persons holding two OrderPerson entries. Gson sets
 * fields directly, so the getters and setters play no part in parsing and only serve callers
 * afterwards. Every class here implements Serializable, so an order and its parts can go through
 * Java serialization as one object graph, provided the list elements can too.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Has only the implicit no-argument constructor, so Gson runs the field initializers when it
 * builds an instance. Keys missing from the JSON leave boxed and object fields null, and leave
 * primitives at zero or false.
 */
public class OrderPojo implements Serializable {

    /**
     * Nested object of date and time parts. OrderTime is an inner class, so a value built in code
     * needs an existing order, as in order.new OrderTime().
     */
    @SerializedName("creation_time")
    @Expose
    private OrderTime creationTime;
    /**
     * Both verification codes are boxed Integer, so a missing or JSON null key leaves null.
     * Unboxing either one into an int then throws NullPointerException.
     */
    @SerializedName("verification_code_delivery")
    @Expose
    private Integer verificationCodeDelivery;
    @SerializedName("verification_code_pickup")
    @Expose
    private Integer verificationCodePickup;
    /**
     * Pickup and receiving times arrive as raw strings, unlike creationTime, and this class never
     * parses them.
     */
    @SerializedName("pickup_time")
    @Expose
    private String pickupTime;
    @SerializedName("receiving_time")
    @Expose
    private String receivingTime;
    /**
     * Held as a String, not a boolean, so callers must compare its text.
     */
    @SerializedName("is_new")
    @Expose
    private String isNew;
    /**
     * Status is free text here, and no set of allowed values is enforced in this class.
     */
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("category")
    @Expose
    private String category;
    /**
     * The order id is a String, while Product and Store use int ids.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("route")
    @Expose
    private Route route;
    @SerializedName("parcel_description")
    @Expose
    private String parcelDescription;
    @SerializedName("delivery_price")
    @Expose
    private DeliveryPrice deliveryPrice;
    @SerializedName("parcel_size")
    @Expose
    private String parcelSize;
    /**
     * The explicit null only restates the default. With no parcel_requirements key the list stays
     * null, not empty, so check it before iterating.
     */
    @SerializedName("parcel_requirements")
    @Expose
    private List<String> parcelRequirements = null;
    @SerializedName("delivery_protection")
    @Expose
    private Integer deliveryProtection;
    @SerializedName("persons")
    @Expose
    private Persons persons;
    @SerializedName("courier_id")
    @Expose
    private String courierId;
    /**
     * Unlike the Integer fields above, these counts are primitive int, so a missing key reads as 0
     * rather than null.
     */
    @SerializedName("courier_suggestions")
    @Expose
    private int courierSuggestions;
    @SerializedName("unread_chat_massage_count")
    @Expose
    private int unreadChatMsg;
    /**
     * Primitive flag that defaults to false. Its getter isHasProduct has no matching setter, so it
     * is only set through Gson's reflective field access.
     */
    @SerializedName("has_products")
    @Expose
    private boolean isHasProduct;
    /**
     * Elements are parsed with the layout of OrderNewModel.ParcelDescription. The field has no
     * setter, and a missing key leaves it null.
     */
    @SerializedName("products")
    @Expose
    private List<OrderNewModel.ParcelDescription> productList;
    @SerializedName("pictures")
    @Expose
    private List<String> picturesList;
    @SerializedName("payment_type")
    @Expose
    private String paymentType;
    @SerializedName("promocode")
    @Expose
    private String promocode;
    /**
     * Plain double with no rounding; a missing key reads as 0.0.
     */
    @SerializedName("products_price")
    @Expose
    private double productsPrice;
    /**
     * Boxed Integer like the verification codes, so it is null when search_time is absent.
     */
    @SerializedName("search_time")
    @Expose
    private Integer searchTime;
    @SerializedName("user_role")
    @Expose
    private String userRole;
    @SerializedName("suggestion_sent")
    @Expose
    private String suggestionSent;
    /**
     * Stored as float, so any JSON value with more precision than float holds is narrowed when
     * read.
     */
    @SerializedName("distance")
    @Expose
    private float distance;

    public double getProductsPrice() {
        return productsPrice;
    }

    public void setProductsPrice(double productsPrice) {
        this.productsPrice = productsPrice;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Read-only view of has_products; it is false whenever that key is absent.
     */
    public boolean isHasProduct() {
        return isHasProduct;
    }

    /**
     * Returns the list Gson built, not a copy, so changes made through it alter this order.
     */
    public List<OrderNewModel.ParcelDescription> getProductList() {
        return productList;
    }

    public int getUnreadChatMsg() {
        return unreadChatMsg;
    }

    public void setUnreadChatMsg(int unreadChatMsg) {
        this.unreadChatMsg = unreadChatMsg;
    }

    public String getCourierId() {
        return courierId;
    }

    public void setCourierId(String courierId) {
        this.courierId = courierId;
    }

    public int getCourierSuggestions() {
        return courierSuggestions;
    }

    public void setCourierSuggestions(int courierSuggestions) {
        this.courierSuggestions = courierSuggestions;
    }

    public List<String> getPicturesList() {
        return picturesList;
    }

    public void setPicturesList(List<String> picturesList) {
        this.picturesList = picturesList;
    }

    public OrderTime getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(OrderTime creationTime) {
        this.creationTime = creationTime;
    }

    public Integer getVerificationCodeDelivery() {
        return verificationCodeDelivery;
    }

    public void setVerificationCodeDelivery(Integer verificationCodeDelivery) {
        this.verificationCodeDelivery = verificationCodeDelivery;
    }

    public Integer getVerificationCodePickup() {
        return verificationCodePickup;
    }

    public void setVerificationCodePickup(Integer verificationCodePickup) {
        this.verificationCodePickup = verificationCodePickup;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getReceivingTime() {
        return receivingTime;
    }

    public void setReceivingTime(String receivingTime) {
        this.receivingTime = receivingTime;
    }

    public String getIsNew() {
        return isNew;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getParcelDescription() {
        return parcelDescription;
    }

    public void setParcelDescription(String parcelDescription) {
        this.parcelDescription = parcelDescription;
    }

    public DeliveryPrice getDeliveryPrice() {
        return deliveryPrice;
    }

    public void setDeliveryPrice(DeliveryPrice deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public String getParcelSize() {
        return parcelSize;
    }

    public void setParcelSize(String parcelSize) {
        this.parcelSize = parcelSize;
    }

    public List<String> getParcelRequirements() {
        return parcelRequirements;
    }

    public void setParcelRequirements(List<String> parcelRequirements) {
        this.parcelRequirements = parcelRequirements;
    }

    public Integer getDeliveryProtection() {
        return deliveryProtection;
    }

    public void setDeliveryProtection(Integer deliveryProtection) {
        this.deliveryProtection = deliveryProtection;
    }

    public Persons getPersons() {
        return persons;
    }

    public void setPersons(Persons persons) {
        this.persons = persons;
    }

    public Integer getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(Integer searchTime) {
        this.searchTime = searchTime;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getSuggestionSent() {
        return suggestionSent;
    }

    public void setSuggestionSent(String suggestionSent) {
        this.suggestionSent = suggestionSent;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * The two endpoints of the order. Either one may be null when its key is missing, so check the
     * results of getFrom and getTo.
     */
    @SuppressWarnings("unused")
    public static class Route implements Serializable {
        @SerializedName("from")
        @Expose
        private Adr from;
        @SerializedName("to")
        @Expose
        private Adr to;


        public Adr getFrom() {
            return from;
        }

        public void setFrom(Adr from) {
            this.from = from;
        }

        public Adr getTo() {
            return to;
        }

        public void setTo(Adr to) {
            this.to = to;
        }
    }

    /**
     * Keeps the two int parts, real and addition, separately. Nothing here adds them, so any total
     * is left to callers.
     */
    @SuppressWarnings("unused")
    public static class DeliveryPrice implements Serializable {
        @SerializedName("real")
        @Expose
        private int real;
        @SerializedName("addition")
        @Expose
        private int addition;

        public int getReal() {
            return real;
        }

        public void setReal(int real) {
            this.real = real;
        }

        public int getAddition() {
            return addition;
        }

        public void setAddition(int addition) {
            this.addition = addition;
        }
    }

    /**
     * Non-static, unlike the other nested types, so each instance keeps a hidden reference to an
     * enclosing OrderPojo, and Java serialization of it writes that order too. All six parts are
     * boxed Integer and may be null.
     */
    @SuppressWarnings("unused")
    public class OrderTime implements Serializable {
        @SerializedName("year")
        @Expose
        private Integer year;
        @SerializedName("month")
        @Expose
        private Integer month;
        @SerializedName("day")
        @Expose
        private Integer day;
        @SerializedName("hour")
        @Expose
        private Integer hour;
        /**
         * The key and its accessors both use minut, so a JSON key spelled any other way does not
         * bind to this field.
         */
        @SerializedName("minut")
        @Expose
        private Integer minut;
        @SerializedName("second")
        @Expose
        private Integer second;

        public Integer getYear() {
            return year;
        }

        public void setYear(Integer year) {
            this.year = year;
        }

        public Integer getMonth() {
            return month;
        }

        public void setMonth(Integer month) {
            this.month = month;
        }

        public Integer getDay() {
            return day;
        }

        public void setDay(Integer day) {
            this.day = day;
        }

        public Integer getHour() {
            return hour;
        }

        public void setHour(Integer hour) {
            this.hour = hour;
        }

        public Integer getMinut() {
            return minut;
        }

        public void setMinut(Integer minut) {
            this.minut = minut;
        }

        public Integer getSecond() {
            return second;
        }

        public void setSecond(Integer second) {
            this.second = second;
        }
    }

    /**
     * One end of a Route: text address parts plus an optional Location. Every field is an object
     * type and may be null.
     */
    @SuppressWarnings("unused")
    public static class Adr implements Serializable {
        @SerializedName("city")
        @Expose
        private String city;
        @SerializedName("state")
        @Expose
        private String state;
        @SerializedName("country_name")
        @Expose
        private String countryName;
        @SerializedName("place_id")
        @Expose
        private String placeId;
        /**
         * Coordinates come as a nested object with Double lat and lng, unlike Store, which keeps
         * them as strings.
         */
        @SerializedName("location")
        @Expose
        private Location location;
        @SerializedName("locality_id")
        @Expose
        private String localityId;
        @SerializedName("street_number")
        @Expose
        private String streetNumber;
        @SerializedName("route_name")
        @Expose
        private String routeName;

        public String getStreetNumber() {
            return streetNumber;
        }

        public void setStreetNumber(String streetNumber) {
            this.streetNumber = streetNumber;
        }

        public String getRouteName() {
            return routeName;
        }

        public void setRouteName(String routeName) {
            this.routeName = routeName;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getCountryName() {
            return countryName;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }

        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public String getLocalityId() {
            return localityId;
        }

        public void setLocalityId(String localityId) {
            this.localityId = localityId;
        }
    }

    /**
     * Boxed Double coordinates, so a missing lat or lng is null rather than 0.0 and must be
     * checked before unboxing.
     */
    @SuppressWarnings("unused")
    public static class Location implements Serializable {
        @SerializedName("lat")
        @Expose
        private Double lat;
        @SerializedName("lng")
        @Expose
        private Double lng;

        public Double getLat() {
            return lat;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        public Double getLng() {
            return lng;
        }

        public void setLng(Double lng) {
            this.lng = lng;
        }
    }

    /**
     * Groups the two OrderPerson entries read from the sent and get keys; either one may be null.
     */
    @SuppressWarnings("unused")
    public static class Persons implements Serializable {
        @SerializedName("sent")
        @Expose
        private OrderPerson sent;
        @SerializedName("get")
        @Expose
        private OrderPerson get;

        public OrderPerson getSent() {
            return sent;
        }

        public void setSent(OrderPerson sent) {
            this.sent = sent;
        }

        public OrderPerson getGet() {
            return get;
        }

        public void setGet(OrderPerson get) {
            this.get = get;
        }
    }

    /**
     * Name and phone as plain strings, with no formatting or validation in this class.
     */
    @SuppressWarnings("unused")
    public static class OrderPerson implements Serializable {
        @SerializedName("first_name")
        @Expose
        private String firstName;
        @SerializedName("last_name")
        @Expose
        private String lastName;
        @SerializedName("phone")
        @Expose
        private String phone;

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

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

    }

}
