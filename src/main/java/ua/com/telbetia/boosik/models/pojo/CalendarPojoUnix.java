/*
 * Two-way Gson model of a courier schedule: the outer object carries shift bounds, a day list,
 * route type, radius, route points and localities, and each Place nests a Location and a Time.
 * Most fields have both a getter and a setter, so the app can build a calendar and read one back.
 * Localities and Place.localityId have only setters. Radius, coordinates and times are strings, so
 * any arithmetic on them needs parsing first, and nothing here checks their format.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A courier's schedule ("calendar"): shift hours, working days as unix seconds, route type, radius
 * in metres as a string, route places and the localities the route covers.
 */
public class CalendarPojoUnix {

    /**
     * Shift bounds are plain strings; nothing here checks that the start comes before the end.
     */
    @SerializedName("shift_start")
    @Expose
    private String shiftStart;
    @SerializedName("shift_end")
    @Expose
    private String shiftEnd;
    /**
     * Sent under days as boxed Longs, so a JSON null element becomes a null entry. Values are
     * seconds: a time taken in milliseconds must be divided by 1000 first, so one day of 86400000
     * ms becomes 86400.
     */
    @SerializedName("days")
    @Expose
    private List<Long> daysLong;
    @SerializedName("route_type")
    @Expose
    private String routeType;
    /**
     * Gson writes a String as a quoted JSON value, so a radius of 500 metres goes out as "500",
     * not as a number.
     */
    @SerializedName("radius")
    @Expose
    private String radius;
    /**
     * Gson keeps JSON array order, so route points stay in the order the server or the setter gave
     * them.
     */
    @SerializedName("places")
    @Expose
    private List<Place> places;
    /**
     * Reuses MassSearchSimpleResult.Result; with no getter, a list set here is seen only in the
     * JSON that Gson writes.
     */
    @SerializedName("localities")
    @Expose
    private List<MassSearchSimpleResult.Result> localities;

    public String getShiftStart() {
        return shiftStart;
    }

    public void setShiftStart(String shiftStart) {
        this.shiftStart = shiftStart;
    }

    public String getShiftEnd() {
        return shiftEnd;
    }

    public void setShiftEnd(String shiftEnd) {
        this.shiftEnd = shiftEnd;
    }

    public List<Long> getDaysLong() {
        return daysLong;
    }

    public void setDaysLong(List<Long> daysLong) {
        this.daysLong = daysLong;
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    public void setLocalities(List<MassSearchSimpleResult.Result> localities) {
        this.localities = localities;
    }

    /**
     * One route point, with address parts named as in Google's geocoding.
     */
    public static class Place {

        @SerializedName("place_id")
        @Expose
        private String placeId;
        @SerializedName("street_number")
        @Expose
        private String streetNumber;
        @SerializedName("route_name")
        @Expose
        private String routeName;
        @SerializedName("city")
        @Expose
        private String city;
        @SerializedName("sublocality")
        @Expose
        private String sublocality;
        @SerializedName("administrative_area_level_2")
        @Expose
        private String administrativeAreaLevel2;
        @SerializedName("state")
        @Expose
        private String state;
        @SerializedName("country_name")
        @Expose
        private String countryName;
        /**
         * Only a setter exists, so the value is written to JSON under locality_id but cannot be
         * read through Place.
         */
        @SerializedName("locality_id")
        @Expose
        private String localityId;
        /**
         * Type names of the place, serialized as places_types; null unless set or present in the
         * JSON.
         */
        @SerializedName("places_types")
        @Expose
        private List<String> placesTypes;
        /**
         * Coordinates here are strings, unlike GeocodeResult.Location whose lat and lng are
         * doubles, so copying between them needs String.valueOf one way and Double.parseDouble the
         * other.
         */
        @SerializedName("location")
        @Expose
        private Location location;
        /**
         * Null when the JSON has no time object for this place.
         */
        @SerializedName("time")
        @Expose
        private Time time;

        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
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

        public String getSublocality() {
            return sublocality;
        }

        public void setSublocality(String sublocality) {
            this.sublocality = sublocality;
        }

        public String getAdministrativeAreaLevel2() {
            return administrativeAreaLevel2;
        }

        public void setAdministrativeAreaLevel2(String administrativeAreaLevel2) {
            this.administrativeAreaLevel2 = administrativeAreaLevel2;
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

        public void setLocalityId(String localityId) {
            this.localityId = localityId;
        }

        public List<String> getPlacesTypes() {
            return placesTypes;
        }

        public void setPlacesTypes(List<String> placesTypes) {
            this.placesTypes = placesTypes;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public Time getTime() {
            return time;
        }

        public void setTime(Time time) {
            this.time = time;
        }
    }

    /**
     * Coordinates as decimal strings.
     */
    public static class Location {

        /**
         * A missing lat or lng key leaves the field null, and Double.parseDouble on null throws
         * NullPointerException, so check before parsing.
         */
        @SerializedName("lat")
        @Expose
        private String lat;
        @SerializedName("lng")
        @Expose
        private String lng;

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }
    }

    /**
     * Arrival and departure at a place as "HH:mm:ss".
     */
    public static class Time {

        /**
         * Both times are plain strings; no check keeps departure after arrival.
         */
        @SerializedName("arrival_time")
        @Expose
        private String arrivalTime;
        @SerializedName("departure_time")
        @Expose
        private String departureTime;

        public String getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(String arrivalTime) {
            this.arrivalTime = arrivalTime;
        }

        public String getDepartureTime() {
            return departureTime;
        }

        public void setDepartureTime(String departureTime) {
            this.departureTime = departureTime;
        }
    }
}
