/*
 * Route facts for one trip: raw length and duration, place names, display texts, prices and
 * currency. The two constructors fix length, duration and the place fields, none of which has a
 * setter; price, currency and text fields are set afterwards. Three getters convert the raw values
 * for display.
 */
package ua.com.telbetia.boosik.models;

public class RouteInfo {
    private String currencyVerbose;
    private String currencyCode;
    private int priceTaxi;
    private int priceBlaBlaTaxi;
    private int routeLength;
    private int routeDuration;
    private String countryName;
    private String city;
    private String countryCode;
    private String distanceText;
    private String durationText;

    public RouteInfo(String countryCode, String countryName, String city, int routeLength, int routeDuration) {
        this.countryName = countryName;
        this.city = city;
        this.routeLength = routeLength;
        this.routeDuration = routeDuration;
        this.countryCode = countryCode;
    }

    /**
     * Leaves duration at 0 and the place and text fields null; with a positive length
     * getAverageSpeed then returns Integer.MAX_VALUE.
     */
    public RouteInfo(int routeLength) {
        this.routeLength = routeLength;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getPriceTaxi() {
        return priceTaxi;
    }

    public void setPriceTaxi(int priceTaxi) {
        this.priceTaxi = priceTaxi;
    }

    public int getPriceBlaBlaTaxi() {
        return priceBlaBlaTaxi;
    }

    public void setPriceBlaBlaTaxi(int priceBlaBlaTaxi) {
        this.priceBlaBlaTaxi = priceBlaBlaTaxi;
    }

    public String getCurrencyVerbose() {
        return currencyVerbose;
    }

    public void setCurrencyVerbose(String currencyVerbose) {
        this.currencyVerbose = currencyVerbose;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCity() {
        return city;
    }

    public int getRouteLength() {
        return routeLength;
    }

    public int getRouteDuration() {
        return routeDuration;
    }

    /**
     * Divides by 1000.0 in double: 2500 gives 2.5.
     */
    public double getRouteLengthKm() {
        return routeLength / 1000.0;
    }

    /**
     * Divides by 3600.0: 5400 gives 1.5.
     */
    public double getRouteDurationH() {
        return routeDuration / 3600.0;
    }

    public int getAverageSpeed() {
        // Float division, then truncation: length 2500 and duration 600 give 2.5 / 0.1667 = 15.
        // Casting to int turns an infinite result into Integer.MAX_VALUE, and NaN, when both are
        // 0, into 0.
        return (int) ((routeLength / 1000f) / (routeDuration / 3600f));
    }
}
