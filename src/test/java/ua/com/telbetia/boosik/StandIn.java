package ua.com.telbetia.boosik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;
import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.Register;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.services.AuthService;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.enums.UserRole;

/** The stand-in servers (stubs/server) as the tests meet them: their log, and users registered there. */
public final class StandIn {
    private static final AtomicLong PHONES = new AtomicLong(System.nanoTime() % 1_000_000_000L);

    /** Runs the main looper, which gets the app's network answers, until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone number no test has used yet, as the app sends it (12 digits). */
    public static String newPhone() {
        return "380" + String.format("%09d", PHONES.incrementAndGet() % 1_000_000_000L);
    }

    /** The last SMS code the stand-in "sent" to the phone, from its log. */
    public static String smsCode(String phone) {
        try {
            List<String> lines = Files.readAllLines(Path.of("target/stand-in/server.log"));
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).startsWith("SMS to " + phone + ": ")) return lines.get(i).substring(lines.get(i).length() - 4);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** Registers a new customer at the stand-in and saves it as the app's signed-in user. */
    public static User signUp(String firstName, String lastName) throws IOException {
        AuthService auth = RESTClient.getInstance().getAuthService();
        String phone = newPhone();
        String email = firstName.toLowerCase() + "@mail.example";
        auth.firstRegister("en", phone, email, firstName, lastName, "{}").execute();
        Response<Register> registered = auth.secondRegister("en", phone, email, firstName, lastName, smsCode(phone), "{}").execute();
        User user = new User();
        user.setPhone(phone);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setEmail(email);
        user.setToken(registered.headers().get("csrftoken"));
        user.setUserId(RESTClient.getInstance().getAuthService().userInfo("en", user.getToken()).execute().body().getUser().getUserId());
        user.setUserRole(UserRole.average);
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(user);
        return user;
    }

    /** Registers a new user and makes him a courier at the stand-in (addcourier.php), saved as the app's user. */
    public static User signUpCourier(String firstName, String lastName) throws IOException {
        User user = signUp(firstName, lastName);
        CourierCreation.GeneralInfo info = new CourierCreation.GeneralInfo();
        info.setFirstName(firstName);
        info.setLastName(lastName);
        info.setEmail(user.getEmail());
        RESTClient.getInstance().getCourierCreationService().addCourierGeneralInfo(user.getToken(), "en", info).execute();
        user.setUserRole(UserRole.courier);
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(user);
        return user;
    }

    /** Plays the photo album the app starts when the view is tapped: it answers with one new JPEG. */
    public static void pickPhoto(android.app.Activity activity, android.view.View view) throws IOException {
        view.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        java.io.File file = java.io.File.createTempFile("photo", ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        java.util.ArrayList<Object> photos = new java.util.ArrayList<>(List.of(new ua.com.telbetia.boosik.ui.imagepicker.model.Image(file.getPath(), file.getName(), file.lastModified())));
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra(ua.com.telbetia.boosik.ui.imagepicker.activity.AlbumActivity.EXTRA_PHOTOS_URL, photos));
    }

    /** A parcel order from Khreshchatyk to Peremohy Ave, paid so (cash, card...), placed by the user at the stand-in; its id. */
    public static String placeOrder(User customer, String payment) throws IOException {
        String order = "{\"parcel_description\":\"Books\",\"payment_type\":\"" + payment + "\",\"search_time\":1800,"
                + "\"has_products\":false,\"delivery_price\":{\"real\":120,\"addition\":0},\"route\":{"
                + "\"from\":{\"city\":\"Kyiv\",\"route_name\":\"Khreshchatyk St\",\"street_number\":\"22\",\"location\":{\"lat\":50.4487,\"lng\":30.5215}},"
                + "\"to\":{\"city\":\"Kyiv\",\"route_name\":\"Peremohy Ave\",\"street_number\":\"50\",\"location\":{\"lat\":50.455,\"lng\":30.446}}}}";
        return RESTClient.getInstance().getOrdersService()
                .createStrOrder(java.util.Map.of("csrftoken", customer.getToken(), "language_code", "en"), order).execute().body().getId();
    }

    /** The order as the user sees it at the stand-in. */
    public static ua.com.telbetia.boosik.models.pojo.OrderPojo order(User user, String id) throws IOException {
        return RESTClient.getInstance().getOrdersService().getOrderById(user.getToken(), "en", id).execute().body().getOrder();
    }

    private StandIn() {
    }
}
