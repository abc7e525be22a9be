/*
 * Part of the stand-in servers (StandInServer): the shops. Stores near a point (stores/search/{type},
 * api/v1), one store (store/{id}), a store's products (products/search/{id}) and the shop's promo-code
 * check (https://shop.example/app/promocode.php), on the start data's "stores" and "promocodes".
 * A store's distance is computed from the caller's point, whether it is open from its weekly schedule
 * in its time zone, its products carry the store's id and name.
 */
package standin;

import static standin.Call.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Shop {
    /** Stores and products a page. */
    static final int PAGE = 2;
    static final int PRODUCT_PAGE = 10;

    static void register(Data data) {
        JsonArray stores = data.start.getAsJsonArray("stores");

        StandInServer.route("stores/search/{}", call -> search(stores, call, call.segment(0)));
        StandInServer.route("stores/search", call -> search(stores, call, ""));

        StandInServer.route("store/{}", call -> {
            JsonObject store = byId(stores, call.segment(0));
            return store == null ? null : storeFor(store, null, null);
        });

        // The store with one page of its products: q in the name, category_id, share_only.
        StandInServer.route("products/search/{}", call -> {
            JsonObject store = byId(stores, call.segment(0));
            if (store == null) return null;
            String q = call.field("q");
            String category = call.field("category_id");
            boolean shareOnly = "1".equals(call.field("share_only"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : store.getAsJsonArray("products")) {
                JsonObject product = product(store, element.getAsJsonObject());
                if (q != null && !product.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) continue;
                if (category != null && !product.getAsJsonObject("product_categories").has(category)) continue;
                if (shareOnly && product.get("is_share_open").getAsInt() != 1) continue;
                found.add(product);
            }
            JsonObject answer = storeFor(store, null, null);
            answer.add("products", Call.GSON.toJsonTree(page(found, call.field("page"), PRODUCT_PAGE)));
            return answer;
        });

        // The promo code (form field promocode: {code, amount, store}): a known code for this store
        // (or for every store, store 0) lowers the amount by its percent.
        StandInServer.route("app/promocode.php", call -> {
            String sent = call.field("promocode");
            if (call.account(data) == null || sent == null) return obj("status", false);
            JsonObject asked = JsonParser.parseString(sent).getAsJsonObject();
            for (JsonElement element : data.start.getAsJsonArray("promocodes")) {
                JsonObject code = element.getAsJsonObject();
                int store = code.get("store").getAsInt();
                if (!code.get("code").getAsString().equalsIgnoreCase(asked.get("code").getAsString())
                        || store != 0 && store != asked.get("store").getAsInt()) continue;
                double amount = asked.get("amount").getAsDouble();
                int discount = (int) Math.round(amount * code.get("percent").getAsInt() / 100);
                return obj("status", true, "promocode", obj("code", code.get("code").getAsString(), "amount", amount,
                        "store", asked.get("store").getAsInt(), "discount", discount, "new_amount", (int) Math.round(amount) - discount));
            }
            return obj("status", false);
        });
    }

    /**
     * A shop order as addorder.php keeps it: the products it came with (parcel_description, a list)
     * become its products, named from the store's data, with their sum less the receiver's promo code;
 * its requirements a list, as orders of parcels have them.
     */
    static void takeProducts(JsonObject order, Data data) {
        if (!order.has("parcel_description") || !order.get("parcel_description").isJsonArray()) return;
        JsonArray products = order.remove("parcel_description").getAsJsonArray();
        double sum = 0;
        int store = 0;
        List<String> names = new ArrayList<>();
        for (JsonElement element : products) {
            JsonObject product = element.getAsJsonObject();
            store = product.get("store_id").getAsInt();
            if (product.has("options")) {
                for (JsonElement option : product.getAsJsonArray("options")) {
                    sum += option.getAsJsonObject().get("price").getAsDouble() * option.getAsJsonObject().get("count").getAsInt();
                }
            }
            JsonObject shopStore = byId(data.start.getAsJsonArray("stores"), String.valueOf(store));
            for (JsonElement known : shopStore == null ? new JsonArray() : shopStore.getAsJsonArray("products")) {
                if (known.getAsJsonObject().get("id").getAsInt() != product.get("id").getAsInt()) continue;
                for (String key : new String[]{"name", "image", "unit"}) product.add(key, known.getAsJsonObject().get(key));
                product.add("store_name", shopStore.get("name"));
                names.add(known.getAsJsonObject().get("name").getAsString());
            }
            // A kg product comes in entries of 0.1 kg: its count is in kg, its cost that of one entry.
            double count = product.get("count").getAsDouble();
            sum += product.get("cost").getAsDouble() * ("kg".equals(Orders.text(product, "unit")) ? Math.round(count * 10) : count);
        }
        JsonElement code = order.getAsJsonObject("persons").getAsJsonObject("get").get("promocode");
        if (code != null && !code.getAsString().isEmpty()) {
            for (JsonElement element : data.start.getAsJsonArray("promocodes")) {
                JsonObject known = element.getAsJsonObject();
                int codeStore = known.get("store").getAsInt();
                if (known.get("code").getAsString().equalsIgnoreCase(code.getAsString()) && (codeStore == 0 || codeStore == store)) {
                    sum -= Math.round(sum * known.get("percent").getAsInt() / 100);
                }
            }
        }
        order.add("products", products);
        order.addProperty("has_products", true);
        order.addProperty("products_price", Math.round(sum * 100) / 100.0);
        order.addProperty("parcel_description", String.join(", ", names));
        if (order.has("parcel_requirements") && order.get("parcel_requirements").isJsonPrimitive()) {
            JsonArray requirements = new JsonArray();
            requirements.add(order.remove("parcel_requirements"));
            order.add("parcel_requirements", requirements);
        }
    }

    /** Stores of the type ("" for all) nearest first, within distance km if given, q in the name. */
    private static Object search(JsonArray stores, Call call, String type) {
        double lat = Double.parseDouble(call.field("lat"));
        double lng = Double.parseDouble(call.field("lng"));
        String distance = call.field("distance");
        String q = call.field("q");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : stores) {
            JsonObject store = element.getAsJsonObject();
            if (!type.isEmpty() && !store.get("type").getAsString().equals(type)) continue;
            if (q != null && !store.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) continue;
            JsonObject answer = storeFor(store, lat, lng);
            if (distance != null && answer.get("distance").getAsDouble() > Double.parseDouble(distance)) continue;
            found.add(answer);
        }
        found.sort(Comparator.comparingDouble(store -> store.get("distance").getAsDouble()));
        return page(found, call.field("page"), PAGE);
    }

    private static <T> List<T> page(List<T> list, String page, int size) {
        int from = (page == null ? 0 : Integer.parseInt(page) - 1) * size;
        return from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static JsonObject byId(JsonArray stores, String id) {
        for (JsonElement element : stores) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    /** The store as the app reads it: without its products, with is_open, product_categories, distance. */
    private static JsonObject storeFor(JsonObject store, Double lat, Double lng) {
        JsonObject answer = store.deepCopy();
        answer.remove("products");
        answer.add("product_categories", categories(store, null));
        answer.addProperty("is_open", isOpen(store) ? 1 : 0);
        if (lat != null) {
            answer.addProperty("distance", Math.round(km(lat, lng, store.get("lat").getAsDouble(), store.get("lng").getAsDouble()) * 10) / 10.0);
        }
        return answer;
    }

    private static JsonObject product(JsonObject store, JsonObject product) {
        JsonObject answer = product.deepCopy();
        answer.addProperty("store_id", store.get("id").getAsInt());
        answer.addProperty("store_name", store.get("name").getAsString());
        answer.addProperty("is_share_open", answer.has("is_share") ? answer.get("is_share").getAsInt() : 0);
        answer.add("product_categories", categories(store, product.getAsJsonArray("category_ids")));
        answer.remove("category_ids");
        if (answer.has("options")) {
            for (JsonElement option : answer.getAsJsonArray("options")) {
                option.getAsJsonObject().addProperty("product_id", product.get("id").getAsInt());
            }
        }
        return answer;
    }

    /** The store's categories by id (only the given ids if not null). */
    private static JsonObject categories(JsonObject store, JsonArray ids) {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        for (JsonElement element : store.getAsJsonArray("categories")) {
            String id = element.getAsJsonObject().get("id").getAsString();
            if (ids == null || ids.contains(JsonParser.parseString(id))) map.put(id, element);
        }
        JsonObject answer = new JsonObject();
        map.forEach(answer::add);
        return answer;
    }

    /** Open when active, today's flag is 1 and the time of day in the store's zone lies in [start, end). */
    private static boolean isOpen(JsonObject store) {
        if (!"active".equals(store.get("status").getAsString())) return false;
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(store.get("timezone").getAsString()));
        String day = now.getDayOfWeek().name().toLowerCase(Locale.ROOT);
        if (!store.has(day) || store.get(day).getAsInt() != 1) return false;
        String time = String.format("%02d:%02d", now.getHour(), now.getMinute());
        return time.compareTo(store.get(day + "_start").getAsString()) >= 0 && time.compareTo(store.get(day + "_end").getAsString()) < 0;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Shop() {
    }
}
