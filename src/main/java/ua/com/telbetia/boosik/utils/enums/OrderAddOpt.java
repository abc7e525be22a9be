/*
 * Extra order options; each toString returns its own name, so is_first_category_carriers prints
 * exactly as written and valueOf(toString()) gives the constant back.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum OrderAddOpt {
    is_first_category_carriers {
        @Override
        public String toString() {
            return "is_first_category_carriers";
        }
    },
    airconditioner {
        @Override
        public String toString() {
            return "airconditioner";
        }
    },
    luggage {
        @Override
        public String toString() {
            return "luggage";
        }
    }
}
