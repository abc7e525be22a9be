/*
 * Part of the stand-in servers (StandInServer): orders (created, listed, read) and the tariffs.
 * An order is kept as the JSON the app sent (OrderPojo or OrderNewModel), with what the server adds:
 * id, category (sending, receiving, delivery, completed), codes, times, the customer and courier.
 */
package standin;

import static standin.Call.error;
import static standin.Call.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class Orders {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Data data) {
        StandInServer.route("addorder.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonElement sent = call.field("new_order") != null ? JsonParser.parseString(call.field("new_order")) : call.json();
            if (sent == null || !sent.isJsonObject()) return error("new_order", "No order");
            JsonObject order = sent.getAsJsonObject();
            Shop.takeProducts(order, data);
            // A parcel order (OrderPojo with has_products false) needs both ends of its route and a price.
            if (order.has("has_products") && !order.get("has_products").getAsBoolean()) {
                JsonObject route = order.has("route") ? order.getAsJsonObject("route") : new JsonObject();
                if (!route.has("from") || !route.has("to")) return error("route", "The route needs both ends");
                JsonObject price = order.has("delivery_price") ? order.getAsJsonObject("delivery_price") : new JsonObject();
                if (!price.has("real") || price.get("real").getAsDouble() <= 0) return error("delivery_price", "No price");
            }
            String id = data.nextId();
            // The pictures the customer uploaded for this order (fileUpload.php, ImageType "order").
            if (!account.orderPictures.isEmpty()) {
                JsonArray pictures = new JsonArray();
                account.orderPictures.forEach(pictures::add);
                order.add("pictures", pictures);
                account.orderPictures.clear();
            }
            order.addProperty("id", id);
            order.addProperty("customer_id", account.userId);
            order.addProperty("category", "sending");
            order.addProperty("status", "search");
            order.addProperty("is_new", "true");
            java.time.LocalDateTime now = java.time.LocalDateTime.now(); // OrderPojo.OrderTime
            order.add("creation_time", Call.GSON.toJsonTree(obj("year", now.getYear(), "month", now.getMonthValue(), "day", now.getDayOfMonth(),
                    "hour", now.getHour(), "minut", now.getMinute(), "second", now.getSecond())));
            if (!order.has("pictures")) order.add("pictures", new JsonArray()); // the order's photos: a list, never missing
            order.addProperty("verification_code_pickup", code());
            order.addProperty("verification_code_delivery", code());
            data.orders.put(id, order);
            return obj("status", "true", "id", id);
        });

        // A customer's own orders; a courier also sees the orders still looking for a courier.
        StandInServer.route("orders.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject order : data.orders.values()) {
                if (!visible(order, account)) continue;
                String category = order.get("category").getAsString();
                if ("1".equals(call.field("without_completed")) && category.equals("completed")) continue;
                String search = call.field("search");
                if (search != null && !order.toString().toLowerCase().contains(search.toLowerCase())) continue;
                list.add(forUser(order, account));
            }
            return obj("status", "true", "orders", list);
        });

        StandInServer.route("order.php", call -> {
            Data.Account account = call.account(data);
            if (account == null) return error("token", "Not signed in");
            JsonObject order = data.orders.get(call.field("id"));
            if (order == null || !visible(order, account)) return error("order", "No such order");
            return obj("status", "true", "order", forUser(order, account));
        });

        StandInServer.route("getpaymentconstant.php", call -> data.start.get("tariffs"));

        // A courier offers to take an order that still looks for one, with his pick-up and delivery
        // times (seconds); the order keeps its suggestions (one a courier) under "suggestions".
        StandInServer.route("addsuggestion.php", call -> {
            Data.Account courier = call.account(data);
            if (courier == null || !"courier".equals(courier.role)) return error("token", "Not a courier");
            JsonObject sent = call.json().getAsJsonObject();
            JsonObject order = data.orders.get(text(sent, "order_id"));
            if (order == null || !text(order, "category").equals("sending")) return error("order", "The order takes no suggestions");
            if (isCustomer(order, courier)) return error("order", "This is your own order");
            removeSuggestion(order, courier);
            JsonObject suggestion = sent.deepCopy();
            suggestion.addProperty("id", data.nextId());
            suggestion.addProperty("courier_id", courier.userId);
            suggestion.addProperty("time_stamp", System.currentTimeMillis() / 1000);
            suggestions(order).add(suggestion);
            order.addProperty("courier_suggestions", suggestions(order).size());
            data.notify(text(order, "customer_id"), "order_proposal_couriers", text(order, "id"), "New courier suggestion",
                    "A courier offers to deliver order " + text(order, "id"));
            return Call.ok();
        });

        StandInServer.route("removesuggestion.php", call -> {
            Data.Account courier = call.account(data);
            JsonObject order = data.orders.get(call.field("order_id"));
            if (courier == null || order == null || !removeSuggestion(order, courier)) return error("order", "No suggestion to remove");
            order.addProperty("courier_suggestions", suggestions(order).size());
            return Call.ok();
        });
    }

    static JsonArray suggestions(JsonObject order) {
        if (!order.has("suggestions")) order.add("suggestions", new JsonArray());
        return order.getAsJsonArray("suggestions");
    }

    private static boolean removeSuggestion(JsonObject order, Data.Account courier) {
        JsonArray list = suggestions(order);
        for (int i = 0; i < list.size(); i++) {
            if (text(list.get(i).getAsJsonObject(), "courier_id").equals(courier.userId)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    static boolean isCustomer(JsonObject order, Data.Account account) {
        return account.userId.equals(text(order, "customer_id"));
    }

    static boolean visible(JsonObject order, Data.Account account) {
        return isCustomer(order, account) || "courier".equals(account.role)
                && (text(order, "category").equals("sending") || account.userId.equals(text(order, "courier_id")));
    }

    /**
     * The order as the given user sees it: user_role says whether he is its customer or a courier;
     * a courier gets no verification codes.
     */
    static JsonObject forUser(JsonObject order, Data.Account account) {
        JsonObject copy = order.deepCopy();
        boolean suggested = false;
        for (JsonElement suggestion : suggestions(order)) {
            suggested |= text(suggestion.getAsJsonObject(), "courier_id").equals(account.userId);
        }
        copy.addProperty("suggestion_sent", String.valueOf(suggested));
        copy.addProperty("user_role", isCustomer(order, account) ? account.role.equals("courier") ? "average" : account.role : "courier");
        if (!isCustomer(order, account)) { // the codes are the customer's to hand on
            copy.remove("verification_code_pickup");
            copy.remove("verification_code_delivery");
        }
        return copy;
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String code() {
        return String.valueOf(100_000 + RANDOM.nextInt(900_000)); // the app reads the codes as numbers
    }

    private Orders() {
    }
}
