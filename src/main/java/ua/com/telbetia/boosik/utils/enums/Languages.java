/*
 * Language codes whose toString returns the constant's own name, giving two-letter strings such as
 * "en".
 */
package ua.com.telbetia.boosik.utils.enums;

public enum Languages {
    en {
        @Override
        public String toString() {
            return "en";
        }
    },
    uk {
        @Override
        public String toString() {
            return "uk";
        }
    },
    ru {
        @Override
        public String toString() {
            return "ru";
        }
    }
}
