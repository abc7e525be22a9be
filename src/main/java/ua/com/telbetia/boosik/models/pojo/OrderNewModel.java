/*
 * Order payload that Gson writes to JSON, bundling the route, distance, parcel items, delivery
 * price, size and requirement strings, and the protection and search-time ints. It also carries
 * the two Person records under sent and get, and a payment type. The constructor fills every field
 * except productsPriceWithDiscount, which keeps 0.0 until assigned directly; all top-level fields
 * are public. Nested Route, Adr and Location form the address tree, Persons wraps the two Person
 * records, and ParcelDescription describes one product line with its options.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderNewModel {

    @SerializedName("route")
    @Expose
    public Route route;

    @SerializedName("distance")
    @Expose
    public float distance;

    @SerializedName("parcel_description")
    @Expose
    public List<ParcelDescription> parcelDescription;
    /**
     * This type is the nested OrderNewModel.DeliveryPrice with real and addition amounts, not the
     * pojo DeliveryPrice table in the same package, because the member class name takes precedence
     * here.
     */
    @SerializedName("delivery_price")
    @Expose
    public DeliveryPrice deliveryPrice;

    @SerializedName("parcel_size")
    @Expose
    public String parcelSize;

    @SerializedName("parcel_requirements")
    @Expose
    public String parcelRequirements;

    @SerializedName("delivery_protection")
    @Expose
    public int deliveryProtection;

    @SerializedName("persons")
    @Expose
    public Persons persons;

    @SerializedName("search_time")
    @Expose
    public int searchTime;

    @SerializedName("payment_type")
    @Expose
    public String paymentType;

    /**
     * Left out of the constructor, so it is written as 0.0 under products_price unless a caller
     * sets it after construction.
     */
    @SerializedName("products_price")
    @Expose
    public double productsPriceWithDiscount;

    /**
     * Parameters map one-to-one onto fields. Nothing is checked or copied, so the list and objects
     * passed in stay shared with the caller.
     */
    public OrderNewModel(Route route,
                         float distance,
                         List<ParcelDescription> parcelDescription,
                         DeliveryPrice deliveryPrice,
                         String parcelSize,
                         String parcelRequirements,
                         int deliveryProtection,
                         Persons persons,
                         int searchTime,
                         String paymentType) {
        this.route = route;
        this.distance = distance;
        this.parcelDescription = parcelDescription;
        this.deliveryPrice = deliveryPrice;
        this.parcelSize = parcelSize;
        this.parcelRequirements = parcelRequirements;
        this.deliveryProtection = deliveryProtection;
        this.persons = persons;
        this.searchTime = searchTime;
        this.paymentType = paymentType;
    }

    /**
     * Pairs two Adr values under the JSON keys from and to; the no-arg constructor leaves both
     * null for later setters.
     */
    public static class Route {

        @SerializedName("from")
        @Expose
        private Adr from;
        @SerializedName("to")
        @Expose
        private Adr to;

        public Route(){}

        public Route(Adr from, Adr to) {
            this.from = from;
            this.to = to;
        }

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
     * Boxed Double coordinates, so an unset lat or lng stays null, and a default Gson omits null
     * fields when writing rather than sending zero.
     */
    public static class Location {
        @SerializedName("lat")
        @Expose
        private Double lat;
        @SerializedName("lng")
        @Expose
        private Double lng;

        public Location() {
        }

        public Location(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
        }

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

    public static class Adr {

        @SerializedName("street_number")
        @Expose
        private String streetNumber;
        @SerializedName("route_name")
        @Expose
        private String routeName;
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
        @SerializedName("locality_id")
        @Expose
        private String localityId;
        @SerializedName("location")
        @Expose
        private Location location;

        /**
         * Seven of the eight parameters are Strings, so swapping two (say city and state) still
         * compiles and only shows up as wrong JSON. Keep the call order streetNumber, routeName,
         * city, state, countryName, placeId, localityId, location.
         */
        public Adr(String streetNumber, String routeName, String city, String state, String countryName, String placeId, String localityId, Location location) {
            this.streetNumber = streetNumber;
            this.routeName = routeName;
            this.city = city;
            this.state = state;
            this.countryName = countryName;
            this.placeId = placeId;
            this.localityId = localityId;
            this.location = location;
        }

        /**
         * Leaves every field null for filling through the setters.
         */
        public Adr() {
        }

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
     * Holds two public doubles written under real and addition; unlike the top-level
     * DeliveryPrice, it has no pricing tables.
     */
    public static class DeliveryPrice {

        @SerializedName("real")
        @Expose
        public double real;
        @SerializedName("addition")
        @Expose
        public double addition;

        public DeliveryPrice(double real, double addition) {
            this.real = real;
            this.addition = addition;
        }

    }

    /**
     * Wraps two Person records under the JSON keys sent and get. Either may be null, and a default
     * Gson then omits it.
     */
    public static class Persons {
        @SerializedName("sent")
        @Expose
        public Person sent;
        @SerializedName("get")
        @Expose
        public Person get;

        public Persons(Person sent, Person get) {
            this.sent = sent;
            this.get = get;
        }

    }

    public static class Person {
        @SerializedName("first_name")
        @Expose
        public String firstName;
        @SerializedName("last_name")
        @Expose
        public String lastName;
        @SerializedName("phone")
        @Expose
        public String phone;
        @SerializedName("promocode")
        @Expose
        public String promocode;

        /**
         * All four parameters are Strings in the order firstName, lastName, phone, promocode, so
         * the compiler will not catch a swapped pair.
         */
        public Person(String firstName, String lastName, String phone, String promocode) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.phone = phone;
            this.promocode = promocode;
        }
    }

    /**
     * One product line: id, count, cost, code, store id and the option list come from the
     * constructor. name, image, storeName and unit have no setters and stay null unless filled
     * reflectively, for example by Gson when parsing.
     */
    public static class ParcelDescription implements Serializable {

        @SerializedName("id")
        @Expose
        private int id;

        /**
         * A double, so fractional quantities such as 1.5 are kept as sent.
         */
        @SerializedName("count")
        @Expose
        private double count;

        @SerializedName("cost")
        @Expose
        private double cost;

        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("image")
        @Expose
        private String image;

        @SerializedName("store_name")
        @Expose
        private String storeName;

        @SerializedName("unit")
        @Expose
        private String unit;

        @SerializedName("store_id")
        @Expose
        private int storeId;

        @SerializedName("code")
        @Expose
        private String code;

        /**
         * Written under the JSON key options, not productOptions; the constructor stores the list
         * by reference.
         */
        @SerializedName("options")
        @Expose
        private List<ProductOptionRequest> productOptions;

        /**
         * Argument order differs from field order: code comes before storeId here although it is
         * declared after it.
         */
        public ParcelDescription(int id, double count, double cost, String code, int storeId, List<ProductOptionRequest> productOptions) {
            this.id = id;
            this.count = count;
            this.cost = cost;
            this.code = code;
            this.storeId = storeId;
            this.productOptions = productOptions;
        }

        public int getId() {
            return id;
        }

        public double getCount() {
            return count;
        }

        public double getCost() {
            return cost;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public String getStoreName() {
            return  storeName;
        }

        public String getUnit() {
            return unit;
        }

        public String getCode() {
            return code;
        }

        public int getStoreId() {
            return storeId;
        }

        public List<ProductOptionRequest> getProductOptions() {
            return productOptions;
        }

    }
}
