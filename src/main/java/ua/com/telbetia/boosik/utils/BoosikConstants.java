package ua.com.telbetia.boosik.utils;

/**
 * Broadcast actions and Intent extra keys shared between senders and receivers.
 */
public final class BoosikConstants {
    /**
     * Global broadcast with the courier's position (CourierLocationService LAT_KEY, LNG_KEY,
     * ACCURACY_KEY).
     */
    public static final String LOCATION_BROADCAST_ACTION = "ua.com.telbetia.boosik.LOCATION_BROADCAST_ACTION";
    /**
     * Local broadcast for a successful charge; twin of "Boosik_WFP_ADD_CARD_BR_INTENT".
     */
    public static final String WFP_CHARGE_BR_INTENT = "Boosik_WFP_CHARGE_BR_INTENT";
    /**
     * Extra of OrdersActivity holding a NotificationTypes name.
     */
    public static final String ORDER_NEXT_ACTION_KEY = "ORDER_NEXT_ACTION_KEY";

    private BoosikConstants() {
    }
}
