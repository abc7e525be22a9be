/*
 * Address-component type names whose toString returns the constant name, so
 * administrative_area_level_1 prints exactly that. The strings match Google Maps address-component
 * type names, so they can be compared directly against the type lists found in geocoding results.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum PlacesTypes {
    route {
        @Override
        public String toString() {
            return "route";
        }
    },
    street_number {
        @Override
        public String toString() {
            return "street_number";
        }
    },
    locality {
        @Override
        public String toString() {
            return "locality";
        }
    },
    sublocality {
        @Override
        public String toString() {
            return "sublocality";
        }
    },
    administrative_area_level_2 {
        @Override
        public String toString() {
            return "administrative_area_level_2";
        }
    },
    administrative_area_level_1 {
        @Override
        public String toString() {
            return "administrative_area_level_1";
        }
    },
    country {
        @Override
        public String toString() {
            return "country";
        }
    },
    political {
        @Override
        public String toString() {
            return "political";
        }
    }
}
