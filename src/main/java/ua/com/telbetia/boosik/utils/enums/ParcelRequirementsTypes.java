/*
 * Parcel requirements, each toString returning its own name. The five strings equal those of the
 * first five OrderOptions constants, but as a separate type a value of one can't be passed where
 * the other is expected.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum ParcelRequirementsTypes {
    packed {
        @Override
        public String toString() {
            return "packed";
        }
    },
    fragile {
        @Override
        public String toString() {
            return "fragile";
        }
    },
    refrigerator {
        @Override
        public String toString() {
            return "refrigerator";
        }
    },
    loaders {
        @Override
        public String toString() {
            return "loaders";
        }
    },
    protection {
        @Override
        public String toString() {
            return "protection";
        }
    }
}
