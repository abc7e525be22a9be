/*
 * Part of the stand-in servers (StandInServer): Google's web APIs that the app calls (reverse geocoding,
 * place autocomplete and details, radar search), answered from the places of the start data in
 * Google's own shapes.
 */
package standin;

import static standin.Call.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Google {
    private static final double NEAR_METRES = 50_000;

    /**
     * Any API key parameter is ignored here, while Google's web services answer REQUEST_DENIED
     * without a valid key.
     */
    static void register(Data data) {
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement place : data.start.getAsJsonArray("places")) places.add(place.getAsJsonObject());

        // The places nearest to the point first, as far as NEAR_METRES.
        StandInServer.route("geocode/json", call -> {
            double[] at = point(call.field("latlng"));
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject place : places) if (metres(at, place) <= NEAR_METRES) near.add(place);
            near.sort(Comparator.comparingDouble(place -> metres(at, place)));
            return answer("results", near);
        });

        StandInServer.route("place/autocomplete/json", call -> {
            String input = call.field("input") == null ? "" : call.field("input").toLowerCase();
            List<Object> predictions = new ArrayList<>();
            for (JsonObject place : places) {
                // A request with no input gives ZERO_RESULTS here, while Google rejects a request
                // without input as INVALID_REQUEST.
                if (input.isEmpty() || !place.get("formatted_address").getAsString().toLowerCase().contains(input)) continue;
                predictions.add(obj("place_id", place.get("place_id").getAsString(), "description", place.get("formatted_address").getAsString(),
                        "structured_formatting", obj("main_text", place.get("name").getAsString(),
                                "secondary_text", place.get("formatted_address").getAsString())));
            }
            return answer("predictions", predictions);
        });

        StandInServer.route("place/details/json", call -> {
            for (JsonObject place : places) {
                if (place.get("place_id").getAsString().equals(call.field("placeid"))) return obj("status", "OK", "result", place);
            }
            return obj("status", "NOT_FOUND");
        });

        // Places of the given type within the radius (metres).
        StandInServer.route("place/radarsearch/json", call -> {
            double[] at = point(call.field("location"));
            double radius = Double.parseDouble(call.field("radius"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject place : places) {
                if (metres(at, place) <= radius && place.getAsJsonArray("types").toString().contains("\"" + call.field("type") + "\"")) {
                    found.add(place);
                }
            }
            return answer("results", found);
        });
    }

    private static Object answer(String key, List<?> list) {
        return obj("status", list.isEmpty() ? "ZERO_RESULTS" : "OK", key, list);
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Great-circle distance from the point to the place. */
    static double metres(double[] at, JsonObject place) {
        JsonObject location = place.getAsJsonObject("geometry").getAsJsonObject("location");
        double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(location.get("lat").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(location.get("lng").getAsDouble() - at[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private Google() {
    }
}
