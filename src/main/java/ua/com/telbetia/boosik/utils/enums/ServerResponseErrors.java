/*
 * A single error kind whose toString returns its name, "moderation".
 */
package ua.com.telbetia.boosik.utils.enums;

public enum ServerResponseErrors {
    moderation {
        @Override
        public String toString() {
            return "moderation";
        }
    }
}
