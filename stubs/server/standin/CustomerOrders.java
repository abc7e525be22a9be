/*
 * Part of the stand-in servers (StandInServer): what a customer does with his orders once they exist.
 * The couriers' suggestions (joined with their accounts), choosing and refusing a courier, the
 * courier's position, the tip, the order's chat, card payment and the rating.
 * The payment gateway is a billing service and is not rebuilt: charge.php hands out the gateway's
 * form parameters, and an order counts as paid only when the gateway's approval comes to
 * chargeservice.php (the service URL the real gateway would call); nothing here approves by itself.
 */
package standin;

import static standin.Call.error;
import static standin.Call.obj;
import static standin.Orders.isCustomer;
import static standin.Orders.suggestions;
import static standin.Orders.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CustomerOrders {
    /** What a card pays for the order: its delivery price and the tip. */
    private static int amount(JsonObject order) {
        JsonObject price = order.has("delivery_price") ? order.getAsJsonObject("delivery_price") : new JsonObject();
        return (price.has("real") ? price.get("real").getAsInt() : 0) + (price.has("addition") ? price.get("addition").getAsInt() : 0);
    }

    /** Chat messages of each order (sender_user_id, message, first_name, last_name, time_stamp). */
    private static final Map<String, List<Map<String, Object>>> CHATS = new HashMap<>();
    /** How many messages of an order's chat each user has loaded ("orderId/userId"). */
    private static final Map<String, Integer> READ = new HashMap<>();
    /** Payments by order id: a card charge's "pending", "Approved" or another gateway status; "Approved" for bonuses taken. */
    private static final Map<String, String> CHARGES = new HashMap<>();

    static void register(Data data) {
        StandInServer.route("getusersugestions.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement suggestion : suggestions(order)) list.add(courierItem(data, order, suggestion.getAsJsonObject()));
            return obj("status", "true", "suggestions", list);
        });

        StandInServer.route("getusersuggestion.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            JsonObject suggestion = order == null ? null : suggestion(order, call.field("courier_id"));
            if (suggestion == null) return error("courier", "No such courier on this order");
            return obj("status", "true", "suggestions", courierItem(data, order, suggestion));
        });

        // The customer takes a courier's suggestion: the order gets its courier and his times.
        StandInServer.route("choosecouriersugestion.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            if (!text(order, "category").equals("sending")) return error("order", "The order already has a courier");
            JsonObject suggestion = suggestion(order, call.field("courier_id"));
            if (suggestion == null) return error("courier", "This courier made no suggestion");
            if (text(order, "payment_type").equals("non-cash") && !"Approved".equals(CHARGES.get(text(order, "id")))) {
                return error("payment", "The order is not paid");
            }
            // Bonuses pay the order's total (delivery, tip and products) once, when its first courier is chosen.
            if (text(order, "payment_type").equals("bonus") && !"Approved".equals(CHARGES.get(text(order, "id")))) {
                double total = amount(order) + (order.has("products_price") ? order.get("products_price").getAsDouble() : 0);
                if (account.bonus < total) return error("payment", "Not enough bonuses");
                account.bonus -= total;
                CHARGES.put(text(order, "id"), "Approved");
            }
            order.addProperty("courier_id", text(suggestion, "courier_id"));
            order.addProperty("category", "receiving");
            order.addProperty("status", "in_work");
            order.addProperty("pickup_time", text(suggestion, "pickup_time"));
            order.addProperty("receiving_time", text(suggestion, "delivery_time"));
            data.notify(text(suggestion, "courier_id"), "suggestion_accepted", text(order, "id"), "Suggestion accepted",
                    "The customer chose you for order " + text(order, "id"));
            return Call.ok();
        });

        // The customer sends the chosen courier away: the order looks for a courier again.
        StandInServer.route("refusefromcourier.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            if (!text(order, "category").equals("receiving")) return error("order", "No courier to refuse");
            order.remove("courier_id");
            order.remove("pickup_time");
            order.remove("receiving_time");
            order.addProperty("category", "sending");
            order.addProperty("status", "search");
            return Call.ok();
        });

        StandInServer.route("getcourierlocation.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            double[] position = data.courierLocations.get(text(order, "courier_id"));
            if (position == null) return error("location", "The courier's position is not known");
            return obj("status", "true", "location", obj("lat", position[0], "lng", position[1]));
        });

        // The customer raises the tip (delivery_price.addition); it never goes down.
        StandInServer.route("updateaditionalcost.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            if (!order.has("delivery_price") || !order.get("delivery_price").isJsonObject()) order.add("delivery_price", new JsonObject());
            JsonObject price = order.getAsJsonObject("delivery_price");
            int cost;
            try {
                cost = Integer.parseInt(call.field("additional_cost"));
            } catch (NumberFormatException | NullPointerException e) {
                return error("additional_cost", "Not a number");
            }
            if (cost < (price.has("addition") ? price.get("addition").getAsInt() : 0)) return error("additional_cost", "The tip can only go up");
            price.addProperty("addition", cost);
            return obj("status", "true", "id", text(order, "id"));
        });

        StandInServer.route("getchatmessage.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = chatOrder(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            List<Map<String, Object>> messages = CHATS.getOrDefault(text(order, "id"), List.of());
            READ.put(text(order, "id") + "/" + account.userId, messages.size());
            return obj("status", "true", "chat", obj("message_list", messages));
        });

        StandInServer.route("sendChatMessage.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = chatOrder(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            String message = call.field("message");
            if (message == null || message.isBlank()) return error("message", "Empty message");
            CHATS.computeIfAbsent(text(order, "id"), k -> new ArrayList<>()).add(obj("sender_user_id", account.userId,
                    "message", message, "first_name", account.firstName, "last_name", account.lastName,
                    "time_stamp", String.valueOf(System.currentTimeMillis() / 1000)));
            String other = isCustomer(order, account) ? text(order, "courier_id") : text(order, "customer_id");
            if (!other.isEmpty()) data.notify(other, "chat_new_message", text(order, "id"), "New message", account.firstName + ": " + message);
            return Call.ok();
        });

        // Messages of the others that the user has not loaded yet.
        StandInServer.route("getunreadchatmessagecount.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = chatOrder(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            List<Map<String, Object>> messages = CHATS.getOrDefault(text(order, "id"), List.of());
            int unread = 0;
            for (int i = READ.getOrDefault(text(order, "id") + "/" + account.userId, 0); i < messages.size(); i++) {
                if (!account.userId.equals(messages.get(i).get("sender_user_id"))) unread++;
            }
            return obj("status", "true", "unread_message_count", String.valueOf(unread));
        });

        // The gateway's form for paying the order with the customer's saved card (recToken).
        StandInServer.route("charge.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            if (!text(order, "payment_type").equals("non-cash")) return error("payment", "The order is not paid by card");
            String id = text(order, "id");
            CHARGES.putIfAbsent(id, "pending");
            Object recToken = account.paymentCard == null ? null : account.paymentCard.get("recToken");
            int amount = amount(order);
            // The gateway fields are fixed or derived values: the .example hosts are reserved
            // names that reach no server, and merchantSignature is only the hex String.hashCode of
            // the order reference and amount, not a keyed signature.
            return obj("status", "true", "wfp_parameters", obj("url", "https://payments.example/pay",
                    "transactionType", "CHARGE", "merchantAccount", "service_example", "merchantDomainName", "service.example",
                    "merchantTransactionSecureType", "AUTO", "merchantTransactionType", "AUTH", "apiVersion", 1,
                    "merchantSignature", Integer.toHexString(("order-" + id + amount).hashCode()), "orderReference", "order-" + id,
                    "orderDate", String.valueOf(System.currentTimeMillis() / 1000), "amount", String.valueOf(amount),
                    "currency", "UAH", "productName", "Delivery " + id, "productPrice", String.valueOf(amount), "productCount", "1",
                    "recToken", recToken == null ? "" : String.valueOf(recToken),
                    "returnUrl", "https://service.example/AppClient_1.0/complete",
                    "serviceUrl", "https://service.example/AppClient_1.0/chargeservice.php",
                    "clientFirstName", account.firstName, "clientLastName", account.lastName, "clientCountry", "UKR",
                    "clientPhone", account.phone, "clientEmail", account.email));
        });

        // Called by the payment gateway with the outcome of a charge.
        StandInServer.route("chargeservice.php", call -> {
            JsonObject result = call.json().getAsJsonObject();
            String id = text(result, "orderReference").replaceFirst("^order-", "");
            if (!CHARGES.containsKey(id)) return error("orderReference", "No such charge");
            CHARGES.put(id, text(result, "transactionStatus"));
            JsonObject order = data.orders.get(id);
            for (Data.Account customer : data.byPhone.values()) { // the paid order becomes the customer's transaction
                if ("Approved".equals(CHARGES.get(id)) && customer.userId.equals(text(order, "customer_id"))) {
                    data.transaction(customer.userId, customer.paymentCard == null ? "" : String.valueOf(customer.paymentCard.get("cardAlias")),
                            Integer.parseInt(id), amount(order));
                    data.notify(customer.userId, "wfp_charge_response_success", id, "Order paid", "Order " + id + " is paid");
                }
            }
            return obj("orderReference", "order-" + id, "status", "accept", "time", System.currentTimeMillis() / 1000);
        });

        // Paid: true; declined: false with the reason; not paid yet: false with no error.
        StandInServer.route("checkChargeResult.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.field("order_id"));
            if (order == null) return error("order", "No such order");
            String charge = CHARGES.get(text(order, "id"));
            if ("Approved".equals(charge)) return Call.ok();
            if (charge == null || charge.equals("pending")) return obj("status", "false", "errors", List.of());
            return error("payment", "Payment " + charge);
        });

        // The customer rates the delivery (1-5 stars) with a photo; the courier's rating is the average.
        StandInServer.route("setrating.php", call -> {
            Data.Account account = call.account(data);
            JsonObject order = own(data, account, call.header("order_id"));
            if (order == null) return error("order", "No such order");
            Data.Account courier = byId(data, text(order, "courier_id"));
            if (courier == null) return error("order", "The order has no courier");
            int rating;
            try {
                rating = Integer.parseInt(call.header("rating"));
            } catch (NumberFormatException | NullPointerException e) {
                rating = 0;
            }
            if (rating < 1 || rating > 5) return error("rating", "The rating is 1 to 5");
            if (order.has("rating")) return error("rating", "The order is rated already");
            byte[] picture = call.file("picture");
            if (picture == null || picture.length == 0) return error("picture", "No photo");
            String image = "rating" + data.nextId() + ".jpg";
            data.images.put(image, picture);
            order.addProperty("rating", rating);
            order.addProperty("rating_picture", image);
            int count = 0;
            int sum = 0;
            for (JsonObject each : data.orders.values()) {
                if (each.has("rating") && text(each, "courier_id").equals(courier.userId)) {
                    count++;
                    sum += each.get("rating").getAsInt();
                }
            }
            courier.rating = (float) sum / count;
            return Call.ok();
        });
    }

    /** The customer's own order, or null. */
    private static JsonObject own(Data data, Data.Account account, String orderId) {
        JsonObject order = orderId == null ? null : data.orders.get(orderId);
        return account == null || order == null || !isCustomer(order, account) ? null : order;
    }

    /** An order whose chat the user takes part in: its customer or its courier. */
    private static JsonObject chatOrder(Data data, Data.Account account, String orderId) {
        JsonObject order = orderId == null ? null : data.orders.get(orderId);
        if (account == null || order == null) return null;
        return isCustomer(order, account) || account.userId.equals(text(order, "courier_id")) ? order : null;
    }

    private static JsonObject suggestion(JsonObject order, String courierId) {
        for (JsonElement suggestion : suggestions(order)) {
            if (text(suggestion.getAsJsonObject(), "courier_id").equals(courierId)) return suggestion.getAsJsonObject();
        }
        return null;
    }

    private static Data.Account byId(Data data, String userId) {
        for (Data.Account account : data.byPhone.values()) {
            if (account.userId.equals(userId)) return account;
        }
        return null;
    }

    /** A suggestion joined with its courier's account, as CouriersList.CourierItem. */
    private static Map<String, Object> courierItem(Data data, JsonObject order, JsonObject suggestion) {
        Data.Account courier = byId(data, text(suggestion, "courier_id"));
        Map<String, Object> item = obj("id", text(suggestion, "id"), "courier_id", text(suggestion, "courier_id"),
                "order_id", text(order, "id"), "pickup_time", text(suggestion, "pickup_time"),
                "delivery_time", text(suggestion, "delivery_time"), "time_stamp", text(suggestion, "time_stamp"),
                "is_chosen", String.valueOf(text(suggestion, "courier_id").equals(text(order, "courier_id"))));
        if (courier != null) {
            item.putAll(obj("first_name", courier.firstName, "last_name", courier.lastName, "phone", courier.phone,
                    "avatar", courier.avatar, "rating", String.valueOf(courier.rating), "transport", courier.transport,
                    "register_date", String.valueOf(courier.registered)));
        }
        return item;
    }

    private CustomerOrders() {
    }
}
