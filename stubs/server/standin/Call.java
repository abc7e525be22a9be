/*
 * Part of the stand-in servers (StandInServer): one request as the handlers read it (query, form or
 * multipart fields, JSON body, headers, the signed-in account) and the answer they give.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Call {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A body that is sent as it is. */
    public static final class Raw {
        final String type;
        final byte[] bytes;

        public Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final HttpExchange exchange;
    private final String path;
    private final byte[] body;
    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> segments = new ArrayList<>();
    private int status = 200; // 404 when no route answers

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        this.body = exchange.getRequestBody().readAllBytes();
        parseForm(exchange.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (type != null && type.startsWith("multipart/")) {
            parseMultipart(type.substring(type.indexOf("boundary=") + 9));
        }
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = between(head, "name=\"", "\"");
            if (name == null) continue;
            if (head.contains("filename=\"")) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) return null;
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    /** Whether the path ends with the route's tail; {} segments are kept for {@link #segment}. */
    boolean matches(String tail) {
        String[] want = tail.split("/");
        String[] have = path.split("/");
        if (have.length < want.length) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            String part = have[have.length - want.length + i];
            if (want[i].equals("{}")) found.add(part);
            else if (!want[i].equals(part)) return false;
        }
        segments.clear();
        segments.addAll(found);
        return true;
    }

    public String segment(int index) {
        return segments.get(index);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query, form or multipart text field. */
    public String field(String name) {
        return fields.get(name);
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    public JsonElement json() {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    /** The account whose token came in the csrftoken header, or null. */
    public Data.Account account(Data data) {
        String token = header("csrftoken");
        return token == null ? null : data.byToken.get(token);
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    void reply(Object answer) throws IOException {
        byte[] bytes;
        String type;
        if (answer == null) {
            status = 404;
            bytes = "{\"status\":\"false\"}".getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (answer instanceof Raw) {
            bytes = ((Raw) answer).bytes;
            type = ((Raw) answer).type;
        } else {
            bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object from name, value pairs, in order. */
    public static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** The common answer: status "true", or "false" with errors [{error_type, description}]. */
    public static Map<String, Object> ok() {
        return obj("status", "true", "errors", List.of());
    }

    public static Map<String, Object> error(String type, String description) {
        return obj("status", "false", "errors", List.of(obj("error_type", type, "description", description)));
    }
}
