/*
 * Stand-in for the servers the app talks to and that can't be had here: its own backend
 * (https://service.example/AppClient_1.0/ and /api/v1/), Google's web APIs (maps.googleapis.com),
 * the shop's promo-code service (shop.example), the payment gateway's pages (payments.example) and
 * the picture hosts (images/media/app/api.example). One HTTPS server, data in memory, start data from
 * standin-data.json; it serves only the paths the app calls, in the shapes its services and models
 * define. Its SMS gateway and payment gateway are sign-in and billing services: codes are written to
 * the log ("SMS to <phone>: <code>") instead of being sent, and the gateway never takes a payment.
 * Started by Maven before the tests and by scripts/start (README), as its own JVM process.
 * Usage: java standin.StandInServer <address> <port> <keystore.p12> <password> <data.json> <log>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Answers one call: a value written as JSON, a {@link Call.Raw} body, or null for 404. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** Routes by the path's tail: "register.php", "stores/search/{}" ({} matches one segment). */
    static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    static PrintWriter log;

    public static void route(String tail, Handler handler) {
        ROUTES.put(tail, handler);
    }

    public static synchronized void log(String line) {
        log.println(line);
        log.flush();
    }

    public static void main(String[] args) throws Exception {
        log = new PrintWriter(new FileWriter(args[5], StandardCharsets.UTF_8));
        Data data = new Data(Files.readString(Path.of(args[4])));
        Accounts.register(data);
        Orders.register(data);
        Google.register(data);
        Notifications.register(data);
        Profile.register(data);
        CustomerOrders.register(data);
        Courier.register(data);
        Shop.register(data);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, args[3].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[3].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("stand-in listening on " + args[0] + ":" + args[1]);
    }

    private static void serve(HttpExchange exchange) {
        try (exchange) {
            Call call = new Call(exchange);
            Object answer = null;
            for (Map.Entry<String, Handler> route : ROUTES.entrySet()) {
                if (call.matches(route.getKey())) {
                    synchronized (StandInServer.class) { // one call at a time on the shared data
                        answer = route.getValue().handle(call);
                    }
                    break;
                }
            }
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (answer == null ? " -> 404" : ""));
            call.reply(answer);
        } catch (Exception e) {
            log("error on " + exchange.getRequestURI() + ": " + e);
            e.printStackTrace(log);
            log.flush();
        }
    }
}
