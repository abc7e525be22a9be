/*
 * Parcel sizes printing their own names; non is the only constant without an override and still
 * prints "non" through Enum's default toString.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum ParcelSizeTypes {
    small {
        @Override
        public String toString() {
            return "small";
        }
    },
    middle {
        @Override
        public String toString() {
            return "middle";
        }
    },
    big {
        @Override
        public String toString() {
            return "big";
        }
    },
    overall {
        @Override
        public String toString() {
            return "overall";
        }
    },
    non
}
