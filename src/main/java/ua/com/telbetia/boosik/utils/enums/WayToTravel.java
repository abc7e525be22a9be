/*
 * Courier transport modes whose toString returns the constant name. UserChecker compares
 * on_foot.name() against the stored transport type string, so these names must match the stored
 * strings exactly for the on-foot rule to apply.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum WayToTravel {
    on_foot {
        @Override
        public String toString() {
            return "on_foot";
        }
    },
    scooter {
        @Override
        public String toString() {
            return "scooter";
        }
    },
    car {
        @Override
        public String toString() {
            return "car";
        }
    },
    van {
        @Override
        public String toString() {
            return "van";
        }
    },
    bus {
        @Override
        public String toString() {
            return "bus";
        }
    }
}
