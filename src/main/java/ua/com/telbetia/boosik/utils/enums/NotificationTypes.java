/*
 * Notification kinds identified by their strings. Most constants override toString to spell out
 * their own name, and the one that doesn't falls back to Enum's default, which also returns the
 * name, so toString() and name() agree for every constant. Because the strings equal the names,
 * valueOf on a notification string finds the matching constant, and an unknown string makes
 * valueOf throw IllegalArgumentException.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum NotificationTypes {
    courier_access_deny {
        @Override
        public String toString() {
            return "courier_access_deny";
        }
    },
    courier_calendar {
        @Override
        public String toString() {
            return "courier_calendar";
        }
    },
    orders_list {
        @Override
        public String toString() {
            return "orders_list";
        }
    },
    order_proposal_couriers {
        @Override
        public String toString() {
            return "order_proposal_couriers";
        }
    },
    order_control_rate_average {
        @Override
        public String toString() {
            return "order_control_rate_average";
        }
    },
    order_control_average {
        @Override
        public String toString() {
            return "order_control_average";
        }
    },
    order_control_courier {
        @Override
        public String toString() {
            return "order_control_courier";
        }
    },
    /**
     * parcel_picking_code and ORDER_PICKUP_CODE are distinct constants with distinct strings, so
     * valueOf on one string never yields the other.
     */
    parcel_picking_code {
        @Override
        public String toString() {
            return "parcel_picking_code";
        }
    },
    parcel_deliver_code {
        @Override
        public String toString() {
            return "parcel_deliver_code";
        }
    },
    wfp_cc_response_success {
        @Override
        public String toString() {
            return "wfp_cc_response_success";
        }
    },
    wfp_charge_response_success {
        @Override
        public String toString() {
            return "wfp_charge_response_success";
        }
    },
    chat_new_message {
        @Override
        public String toString() {
            return "chat_new_message";
        }
    },
    courier_access {
        @Override
        public String toString() {
            return "courier_access";
        }
    },
    order_was_removed {
        @Override
        public String toString() {
            return "order_was_removed";
        }
    },
    new_delivery_suggestion {
        @Override
        public String toString() {
            return "new_delivery_suggestion";
        }
    },
    order_delivered {
        @Override
        public String toString() {
            return "order_delivered";
        }
    },
    package_was_sending_to_you {
        @Override
        public String toString() {
            return "package_was_sending_to_you";
        }
    },
    job_opportunity {
        @Override
        public String toString() {
            return "job_opportunity";
        }
    },
    /**
     * Upper-case constants keep their case in toString, and valueOf is case-sensitive, so
     * "order_pickup_code" would not match this constant.
     */
    ORDER_PICKUP_CODE {
        @Override
        public String toString() {
            return "ORDER_PICKUP_CODE";
        }
    },
    ORDER_DELIVERY_CODE {
        @Override
        public String toString() {
            return "ORDER_DELIVERY_CODE";
        }
    },
    suggestion_accepted {
        @Override
        public String toString() {
            return "suggestion_accepted";
        }
    },
    meeting_with_courier {
        @Override
        public String toString() {
            return "meeting_with_courier";
        }
    },
    new_massage_to_order {
        @Override
        public String toString() {
            return "new_massage_to_order";
        }
    },
    /**
     * super.toString() is Enum's default, which returns the name, so undef prints "undef" just
     * like the constants that spell theirs out.
     */
    undef {
        @Override
        public String toString() {
            return super.toString();
        }
    },

    custom {
        @Override
        public String toString() {
            return "custom";
        }
    },

    gps_off {
        @Override
        public String toString() {
            return "gps_off";
        }
    }

}
