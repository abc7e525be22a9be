/*
 * Four delivery kinds; each constant overrides toString to return exactly its own name, so
 * toString() and name() give the same text, for example truck yields "truck".
 */
package ua.com.telbetia.boosik.utils.enums;

public enum DeliveryTypes {
    courier {
        @Override
        public String toString() {
            return "courier";
        }
    },
    passenger_car {
        @Override
        public String toString() {
            return "passenger_car";
        }
    },
    truck {
        @Override
        public String toString() {
            return "truck";
        }
    },
    shuttle {
        @Override
        public String toString() {
            return "shuttle";
        }
    }

}
