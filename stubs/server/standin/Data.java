/*
 * Part of the stand-in servers (StandInServer): the data they keep in memory for the process, and the
 * start data read from standin-data.json.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Data {

    /** A user as mypage.php sends it (UserInfo.User); transient fields stay on the server. */
    public static final class Account {
        @SerializedName("user_id") public String userId;
        @SerializedName("first_name") public String firstName;
        @SerializedName("last_name") public String lastName;
        @SerializedName("email") public String email;
        @SerializedName("avatar") public String avatar;
        @SerializedName("rating") public float rating;
        @SerializedName("role") public String role = "average";
        @SerializedName("payment_card_info") public Map<String, Object> paymentCard;
        @SerializedName("salary_card_info") public Map<String, Object> salaryCard;
        @SerializedName("transport") public Map<String, Object> transport;
        @SerializedName("documents") public List<String> documents = new ArrayList<>();
        transient String phone;
        transient String code;
        transient String device;
        transient float bonus;
        transient float bonusCredit;
        /** The push token of the user's device (devicetokenrefresh.php). */
        transient String pushToken;
        /** The cards added through the payment gateway (CreditCardInfo shapes). */
        transient List<Map<String, Object>> cards = new ArrayList<>();
        transient boolean push = true;
        /** Pictures uploaded with ImageType "order", for the user's next order (addorder.php). */
        transient List<String> orderPictures = new ArrayList<>();
        /** When the account was made (unix seconds). */
        transient long registered = System.currentTimeMillis() / 1000;

        /** The courier's transport photos, kept where mypage.php hands them back (transport.photos). */
        @SuppressWarnings("unchecked")
        List<String> transportPhotos() {
            if (transport == null) transport = new LinkedHashMap<>();
            return (List<String>) transport.computeIfAbsent("photos", k -> new ArrayList<String>());
        }
    }

    public final JsonObject start;
    public final Map<String, Account> byPhone = new HashMap<>();
    public final Map<String, Account> byToken = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** The last position each courier sent (user id to {lat, lng}). */
    public final Map<String, double[]> courierLocations = new HashMap<>();
    /** Each user's notifications and card transactions (user id to the list, oldest first). */
    public final Map<String, List<Map<String, Object>>> notifications = new HashMap<>();
    public final Map<String, List<Map<String, Object>>> transactions = new HashMap<>();
    /** Pushes sent and not yet confirmed (push_confirm.php), by push id. */
    public final Map<String, String> unconfirmedPushes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    Data(String startJson) {
        start = JsonParser.parseString(startJson).getAsJsonObject();
    }

    public synchronized String nextId() {
        return String.valueOf(nextId++);
    }

    /** A new SMS code, "sent" by writing it to the log. */
    public String sendSms(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        StandInServer.log("SMS to " + phone + ": " + code);
        return code;
    }

    /**
     * Notifies a user as the server does: the notification is kept for getnotifications.php and
     * pushed to the user's device, "sent" by writing its data to the log
     * ("Push to user <id> (device <push token>): <json>").
     */
    public void notify(String userId, String type, String orderId, String title, String message) {
        String pushId = nextId();
        Map<String, Object> item = Call.obj("title", title, "message", message, "type", type,
                "order_id", orderId, "time_stamp", System.currentTimeMillis() / 1000);
        notifications.computeIfAbsent(userId, id -> new ArrayList<>()).add(item);
        Map<String, Object> push = Call.obj("title", title, "message", message, "type", type,
                "pushMessageId", pushId, "order_id", orderId);
        push.values().removeIf(java.util.Objects::isNull);
        unconfirmedPushes.put(pushId, userId);
        String token = null;
        for (Account account : byPhone.values()) {
            if (account.userId.equals(userId)) token = account.pushToken;
        }
        StandInServer.log("Push to user " + userId + " (device " + token + "): " + Call.GSON.toJson(push));
    }

    /** Records a card payment of the user (orderId 0 when it has no order), for gettransactions.php. */
    public void transaction(String userId, String cardAlias, int orderId, double price) {
        transactions.computeIfAbsent(userId, id -> new ArrayList<>()).add(Call.obj("timestamp", System.currentTimeMillis() / 1000,
                "card_alias", cardAlias, "order_id", orderId, "price", price));
    }

    public String signIn(Account account) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, account);
        return token;
    }
}
