/*
 * Part of the stand-in servers (StandInServer): the user's notifications and card transactions
 * (kept in Data, filled by Data.notify / Data.transaction from the other areas), the confirmation
 * of a delivered push and the device's push token.
 */
package standin;

import static standin.Call.error;
import static standin.Call.obj;
import static standin.Call.ok;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Notifications {

    static void register(Data data) {
        // Newest first.
        StandInServer.route("getnotifications.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            return obj("status", "true", "notifications", newestFirst(data.notifications.get(account.userId)));
        });

        StandInServer.route("gettransactions.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            return obj("status", "true", "transactions", newestFirst(data.transactions.get(account.userId)));
        });

        // The app confirms each push it receives, with no token: only the push id tells which.
        StandInServer.route("push_confirm.php", call -> {
            String userId = data.unconfirmedPushes.remove(call.field("push_id"));
            if (userId == null) return error("push_id", "Unknown push");
            StandInServer.log("Push " + call.field("push_id") + " confirmed by user " + userId);
            return ok();
        });

        // The device (MobileDevice) with its new push token; later pushes go to that token.
        StandInServer.route("devicetokenrefresh.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonElement token = call.json().getAsJsonObject().get("token");
            if (token == null || token.isJsonNull() || Accounts.blank(token.getAsString())) return error("token", "No device token");
            account.pushToken = token.getAsString();
            StandInServer.log("Device token of user " + account.userId + ": " + account.pushToken);
            return ok();
        });
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> list) {
        List<Map<String, Object>> copy = list == null ? new ArrayList<>() : new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private Notifications() {
    }
}
