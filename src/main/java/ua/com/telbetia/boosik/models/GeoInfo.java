/*
 * Mutable holder for one geographic place: coordinates, address parts, ids and place types, each
 * with a plain getter and setter. Every field starts with a set default except sublocality,
 * administrativeAreaLevel2 and placesTypes, which start null. getStringAddress builds an address
 * line from the stored parts on each call. strVal gives a multi-line text dump of most fields.
 */
package ua.com.telbetia.boosik.models;

import java.util.Set;

import ua.com.telbetia.boosik.utils.enums.PlacesTypes;

public class GeoInfo {

    private String stringAddress = "";
	/**
	 * streetNumber, routeName, formattedAddress and city default to a single space, not an empty
	 * string, so an unset part still adds a space to getStringAddress.
	 */
	private String streetNumber = " ";
	private String routeName = " ";
	private String formattedAddress = " ";
    /**
     * Country defaults are code "ua" and name "Ukraine" until a setter replaces them.
     */
    private String countryCode = "ua";
    private String city = " ";
    private String countryName = "Ukraine";
    private String placeName = "";
    private String state = "";
    /**
     * Both coordinates start at -777.7 and keep it until setLat or setLng is called.
     */
    private double lat = -777.7;
	private double lng = -777.7;
	private String placeId = "";
    private String localityId = "";
    /**
     * These three stay null until set; getPlacesTypes then returns null, and strVal prints the two
     * strings as "null".
     */
    private String sublocality;
    private String administrativeAreaLevel2;
    private Set<PlacesTypes> placesTypes;


    public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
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

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	/**
	 * Built fresh from the current fields by concatStrAdr; with every default left in place it
	 * gives "Ukraine" followed by seven spaces.
	 */
	public String getStringAddress() {
		return concatStrAdr();
	}

	public void setStringAddress(String stringAddress) {
		this.stringAddress = stringAddress;
	}

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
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

    public Set<PlacesTypes> getPlacesTypes() {
        return placesTypes;
    }

    public void setPlacesTypes(Set<PlacesTypes> placesTypes) {
        this.placesTypes = placesTypes;
    }

    public String getLocalityId() {
        return localityId;
    }

    public void setLocalityId(String localityId) {
        this.localityId = localityId;
    }

    /**
     * Joins countryName, state, city, routeName and streetNumber with one space each and no
     * trimming, so empty or blank parts leave runs of spaces.
     */
    private String concatStrAdr() {
        return countryName + " " + state + " " + city + " " + routeName + " " + streetNumber;
    }

	@Override
	public String toString() {
		return super.toString();
	}

    /**
     * Lists fields as labelled pairs over seven lines; doubles print in Java's default form, so
     * untouched coordinates show as -777.7.
     */
    public String strVal() {
        return "lat: " + lat + "; lng: " + lng + "\n" +
                "streetNumber: " + streetNumber + "; routeName: " + routeName + "\n" +
                "city: " + city + "; state: " + state + "; countryCode: " + countryCode + "; countryName: " + countryName + "\n" +
                "; sublocality: " + sublocality + "\n" +
                "; admin area 2 " + administrativeAreaLevel2 + "\n" +
                "placeId: " + placeId + "\n" +
                "lacalityId: " + localityId;
    }
}
