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
        /** Pictures uploaded with ImageType "order", for the user's next order (addorder.php). */
        transient List<String> orderPictures = new ArrayList<>();
    }

    public final JsonObject start;
    public final Map<String, Account> byPhone = new HashMap<>();
    public final Map<String, Account> byToken = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** The last position each courier sent (user id to {lat, lng}). */
    public final Map<String, double[]> courierLocations = new HashMap<>();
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

    public String signIn(Account account) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, account);
        return token;
    }
}
