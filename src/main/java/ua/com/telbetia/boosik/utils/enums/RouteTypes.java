/*
 * Route kinds, each toString returning its own name; shuttle here and in DeliveryTypes are
 * separate constants with the same string.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum RouteTypes {
    local {
        @Override
        public String toString() {
            return "local";
        }
    },
    intercity {
        @Override
        public String toString() {
            return "intercity";
        }
    },
    shuttle {
        @Override
        public String toString() {
            return "shuttle";
        }
    }
}
