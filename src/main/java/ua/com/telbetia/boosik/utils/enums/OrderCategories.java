/*
 * Order categories, one of them named all; every constant's toString returns its own name, so
 * completed prints "completed" and the strings round-trip through valueOf.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum OrderCategories {
    all {
        @Override
        public String toString() {
            return "all";
        }
    },
    sending {
        @Override
        public String toString() {
            return "sending";
        }
    },
    receiving {
        @Override
        public String toString() {
            return "receiving";
        }
    },
    delivery {
        @Override
        public String toString() {
            return "delivery";
        }
    },
    completed {
        @Override
        public String toString() {
            return "completed";
        }
    }
}
