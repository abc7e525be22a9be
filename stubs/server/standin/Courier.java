/*
 * Part of the stand-in servers (StandInServer): the courier's side. His transport (registration),
 * the pick-up and hand-over of an order he was chosen for (checked with the order's codes), his
 * schedule and route (one calendar a courier) and the positions he reports.
 */
package standin;

import static standin.Call.error;
import static standin.Call.obj;
import static standin.Call.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Courier {

    static void register(Data data) {
        Map<String, JsonObject> calendars = new HashMap<>();

        StandInServer.route("addtransport.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonObject transport = call.json().getAsJsonObject();
            if (Accounts.blank(Orders.text(transport, "transport_type"))) return error("transport_type", "Required");
            account.transport = Call.GSON.fromJson(transport, Map.class);
            return ok();
        });

        // The chosen courier has the parcel: the sender's code moves the order on to delivery.
        StandInServer.route("sendingpackage.php", call -> handOver(call, data, "receiving", "verification_code_pickup", "delivery"));

        // The recipient's code completes the order.
        StandInServer.route("compliteorder.php", call -> handOver(call, data, "delivery", "verification_code_delivery", "completed"));

        StandInServer.route("calendars.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonObject calendar = calendars.get(account.userId);
            return obj("status", "true", "calendars", calendar == null ? List.of() : List.of(calendar));
        });

        StandInServer.route("addcalendar.php", call -> {
            Data.Account account = call.account(data);
            if (account == null || !"courier".equals(account.role)) return error("token", "Not a courier");
            JsonElement sent = call.field("new_calendar") != null ? JsonParser.parseString(call.field("new_calendar")) : call.json();
            if (sent == null || !sent.isJsonObject()) return error("calendar", "No calendar");
            calendars.put(account.userId, sent.getAsJsonObject());
            return ok();
        });

        StandInServer.route("addcourierlocation.php", call -> {
            Data.Account account = call.account(data);
            if (account == null || !"courier".equals(account.role)) return error("token", "Not a courier");
            double[] at = {Double.parseDouble(call.field("lat")), Double.parseDouble(call.field("lng"))};
            data.courierLocations.put(account.userId, at);
            StandInServer.log("courier " + account.userId + " at " + at[0] + "," + at[1]);
            return ok();
        });
    }

    /** The order's courier, at the given stage, with its code and a photo, moves it to the next. */
    private static Object handOver(Call call, Data data, String stage, String codeKey, String next) {
        Data.Account courier = call.account(data);
        if (courier == null) return error("token", "Not signed in");
        JsonObject order = data.orders.get(call.header("order_id"));
        if (order == null || !courier.userId.equals(Orders.text(order, "courier_id"))) return error("order", "This is not your order");
        if (!Orders.text(order, "category").equals(stage)) return error("order", "The order is not at this stage");
        if (!Orders.text(order, codeKey).equals(call.header("code"))) return error("code", "Wrong code");
        byte[] picture = call.file("picture");
        if (picture == null) return error("picture", "No photo");
        data.images.put("img" + data.nextId() + ".jpg", picture);
        order.addProperty("category", next);
        if (next.equals("completed")) {
            data.notify(Orders.text(order, "customer_id"), "order_control_rate_average", Orders.text(order, "id"), "Order delivered",
                    "Order " + Orders.text(order, "id") + " is delivered: rate the courier");
        }
        return ok();
    }

    private Courier() {
    }
}
