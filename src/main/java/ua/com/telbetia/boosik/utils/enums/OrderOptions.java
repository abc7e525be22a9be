/*
 * Order options with a nested size enum. Most constants return their own name from toString, and
 * credit_card defers to Enum's default, which also gives its name, so every string matches name().
 */
package ua.com.telbetia.boosik.utils.enums;

public enum OrderOptions {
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
    },
    /**
     * super.toString() returns name(), so credit_card prints "credit_card", the same as if spelled
     * out.
     */
    credit_card {
        @Override
        public String toString() {
            return super.toString();
        }
    },
    /**
     * The semicolon closes the constant list; Java requires it before any member declaration such
     * as the nested enum.
     */
    ;
    /**
     * Declared without an access modifier, so only code in this package can name
     * OrderOptions.size; its four constants print their own names.
     */
    enum size {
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
        }
    }
}
