/*
 * Order states; completed and not_completed keep Enum's default toString and the rest override it
 * with their own names, so every constant prints its name.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum OrderStatus {
    completed,
    not_completed,
    search {
        @Override
        public String toString() {
            return "search";
        }
    },
    in_work {
        @Override
        public String toString() {
            return "in_work";
        }
    },
    discussion {
        @Override
        public String toString() {
            return "discussion";
        }
    }
}
