/*
 * Kinds of multipart content; every constant's toString returns its own name, so documents gives
 * "documents", the same as name().
 */
package ua.com.telbetia.boosik.utils.enums;

public enum MultipartTypes {
    avatar {
        @Override
        public String toString() {
            return "avatar";
        }
    },
    order {
        @Override
        public String toString() {
            return "order";
        }
    },
    transport {
        @Override
        public String toString() {
            return "transport";
        }
    },
    documents {
        @Override
        public String toString() {
            return "documents";
        }
    }
}
