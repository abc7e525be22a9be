/*
 * Payment methods where toString gives the string form; card prints "non-cash" rather than its
 * name, while cash and bonus print their names.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum OrderPaymentTypes {
    cash {
        @Override
        public String toString() {
            return "cash";
        }
    },
    card {
        @Override
        public String toString() {
            return "non-cash";
        }
    },
    bonus {
        @Override
        public String toString() {
            return "bonus";
        }
    }
}
