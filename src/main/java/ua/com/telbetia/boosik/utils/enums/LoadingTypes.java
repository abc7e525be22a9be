/*
 * Loading options, each overriding toString to return its own constant name, so toString() equals
 * name() and both_sides_loading prints as "both_sides_loading".
 */
package ua.com.telbetia.boosik.utils.enums;

public enum LoadingTypes {
    without_loading {
        @Override
        public String toString() {
            return "without_loading";
        }
    },

    both_sides_loading {
        @Override
        public String toString() {
            return "both_sides_loading";
        }
    },

    shipment_loading {
        @Override
        public String toString() {
            return "shipment_loading";
        }
    },

    delivery_loading {
        @Override
        public String toString() {
            return "delivery_loading";
        }
    }
}
