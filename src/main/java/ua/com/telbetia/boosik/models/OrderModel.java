/*
 * Mutable state of one delivery order: the two endpoints as GeoInfo, the two people, payment,
 * parcel size and requirements, loading, search time, photos, route length and type, and a Price.
 * Every getter returns the stored reference itself, so changes a caller makes to the Price, the
 * photo list or the requirement set show in this model. Enum fields start with set defaults, while
 * endpoints, people, payment type, description and requirements stay null until their setters run.
 */
package ua.com.telbetia.boosik.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.OrderPaymentTypes;
import ua.com.telbetia.boosik.utils.enums.OrderStatus;
import ua.com.telbetia.boosik.utils.enums.ParcelRequirementsTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelSizeTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

public class OrderModel {
    /**
     * A new order starts as not_completed; only setOrderStatus changes it.
     */
    private OrderStatus orderStatus = OrderStatus.not_completed;
    private GeoInfo from;
    private GeoInfo to;
    private OrderPaymentTypes paymentTypes;
    private int accessedValue;
    private String orderDescription;
    private OrderPerson fromPerson;
    private OrderPerson toPerson;
    /**
     * Starts as a fresh Price with every part at its default, so getPrice returns null only after
     * setPrice(null).
     */
    private Price price = new Price();
    private ParcelSizeTypes parcelSizeType = ParcelSizeTypes.small;
    /**
     * Null until set, unlike photoLocalUrls, so callers must check it before iterating.
     */
    private Set<ParcelRequirementsTypes> parcelRequirement;
    private LoadingTypes loadingType = LoadingTypes.without_loading;
    /**
     * -1 until setTimeSearchMin is called; getTimeSearchSec then returns -60.
     */
    private int timeSearchMin = -1;
    /**
     * Both flags start false until setToMe or setFromMe is called.
     */
    private boolean isToMe;
    private boolean isFromMe;
    /**
     * Starts as an empty ArrayList, so a caller can add paths without a setter; setPhotoLocalUrls
     * replaces the whole list.
     */
    private List<String> photoLocalUrls = new ArrayList<>();
    /**
     * 0 until setLengthKm is called; nothing here derives it from the endpoints.
     */
    private float lengthKm;
    private RouteTypes routeType = RouteTypes.local;

    public OrderPaymentTypes getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(OrderPaymentTypes paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public int getAccessedValue() {
        return accessedValue;
    }

    public void setAccessedValue(int accessedValue) {
        this.accessedValue = accessedValue;
    }

    public Set<ParcelRequirementsTypes> getParcelRequirement() {
        return parcelRequirement;
    }

    public void setParcelRequirement(Set<ParcelRequirementsTypes> parcelRequirement) {
        this.parcelRequirement = parcelRequirement;
    }

    public LoadingTypes getLoadingType() {
        return loadingType;
    }

    public void setLoadingType(LoadingTypes loadingType) {
        this.loadingType = loadingType;
    }


    public ParcelSizeTypes getParcelSizeType() {
        return parcelSizeType;
    }

    public void setParcelSizeType(ParcelSizeTypes parcelSizeType) {
        this.parcelSizeType = parcelSizeType;
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
    }

    public GeoInfo getTo() {
        return to;
    }

    public void setTo(GeoInfo to) {
        this.to = to;
    }

    public GeoInfo getFrom() {
        return from;
    }

    public void setFrom(GeoInfo from) {
        this.from = from;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public OrderPerson getFromPerson() {
        return fromPerson;
    }

    public void setFromPerson(OrderPerson fromPerson) {
        this.fromPerson = fromPerson;
    }

    public boolean isFromMe() {
        return isFromMe;
    }

    public void setFromMe(boolean fromMe) {
        isFromMe = fromMe;
    }

    public OrderPerson getToPerson() {
        return toPerson;
    }

    public void setToPerson(OrderPerson toPerson) {
        this.toPerson = toPerson;
    }

    public boolean isToMe() {
        return isToMe;
    }

    public void setToMe(boolean toMe) {
        isToMe = toMe;
    }

    public int getTimeSearchMin() {
        return timeSearchMin;
    }

    public void setTimeSearchMin(int timeSearchMin) {
        this.timeSearchMin = timeSearchMin;
    }

    /**
     * Multiplies minutes by 60 in int arithmetic: 15 gives 900, the -1 default gives -60, and
     * values above 35791394 overflow.
     */
    public int getTimeSearchSec() {
        return timeSearchMin * 60;
    }

    public List<String> getPhotoLocalUrls() {
        return photoLocalUrls;
    }

    public void setPhotoLocalUrls(List<String> photoLocalUrls) {
        this.photoLocalUrls = photoLocalUrls;
    }

    public float getLengthKm() {
        return lengthKm;
    }

    public void setLengthKm(float lengthKm) {
        this.lengthKm = lengthKm;
    }

    public RouteTypes getRouteType() {
        return routeType;
    }

    public void setRouteType(RouteTypes routeType) {
        this.routeType = routeType;
    }
}
