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

    /**
     * Waits until the screen shows no loading's progress dialog any more (a screen of an earlier test
     * may still poll in the background and show its own).
     */
    public static void awaitNoProgress(android.app.Activity screen) {
        await(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(dialog ->
                dialog instanceof android.app.ProgressDialog && dialog.isShowing() && shownOn(dialog, screen)));
    }

    /** Whether the dialog was made for the screen (its context wraps the screen; a plain dialog has no owner activity). */
    private static boolean shownOn(android.app.Dialog dialog, android.app.Activity screen) {
        android.content.Context context = dialog.getContext();
        while (context != screen && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == screen;
    }

    /** A phone number no test has used yet, as the app sends it (12 digits). */
    public static String newPhone() {
        return "380" + String.format("%09d", PHONES.incrementAndGet() % 1_000_000_000L);
    }

    /** The last SMS code the stand-in "sent" to the phone, from its log. */
    public static String smsCode(String phone) {
        return lastLog("SMS to " + phone + ": ");
    }

    /** Registers a new user on the sign-in screen as a user does (phone, names, e-mail, SMS code); his phone. */
    public static String registerOn(android.app.Activity auth) {
        String phone = newPhone();
        ((android.widget.EditText) auth.findViewById(R.id.auth_phone_num_edit_text)).setText(phone);
        await(() -> auth.findViewById(R.id.auth_form_constraint).isShown());
        ((android.widget.EditText) auth.findViewById(R.id.auth_first_name_edit_text)).setText("Olena");
        ((android.widget.EditText) auth.findViewById(R.id.auth_surname_edit_text)).setText("Koval");
        ((android.widget.EditText) auth.findViewById(R.id.auth_email_edit_text)).setText("olena@mail.example");
        auth.findViewById(R.id.auth_get_sms_button).performClick();
        await(() -> smsCode(phone) != null && auth.findViewById(R.id.auth_sms_edit_text).isEnabled());
        ((android.widget.EditText) auth.findViewById(R.id.auth_sms_edit_text)).setText(smsCode(phone));
        auth.findViewById(R.id.auth_login_button).performClick();
        return phone;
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

    /** Adds a card to the user's account as the payment gateway would: the test plays its approval. */
    public static String addCard(User user, String pan) throws IOException {
        RESTClient.getInstance().getCreditCardService().addCreditCard(user.getToken(), "en", "a").execute();
        approve(payment(user), pan);
        for (ua.com.telbetia.boosik.models.pojo.CreditCardInfo card : RESTClient.getInstance().getCreditCardService()
                .getCreditCards(user.getToken(), "en", "mock").execute().body().getCreditCards()) {
            if (card.getCardAlias().equals(pan)) return card.getId();
        }
        throw new AssertionError("card not added");
    }

    public static void setPaymentCard(User user, String cardId) throws IOException {
        RESTClient.getInstance().getCreditCardService().setPaymentCard(user.getToken(), "en", cardId).execute();
    }

    public static void setSalaryCard(User user, String cardId) throws IOException {
        RESTClient.getInstance().getCreditCardService().setSalaryCard(user.getToken(), "en", cardId).execute();
    }

    /** The friend activates the owner's referral code (both get the referral bonus). */
    public static void referral(User owner, User friend) throws IOException {
        java.util.Map<String, String> auth = new java.util.HashMap<>();
        auth.put("csrftoken", owner.getToken());
        String code = ua.com.telbetia.boosik.net.api.Network.API.getBonusCode(auth).execute().body().getPromoCode();
        auth.put("csrftoken", friend.getToken());
        ua.com.telbetia.boosik.net.api.Network.API.activateBonusCode(auth, new ua.com.telbetia.boosik.models.pojo.PromoCode(code)).execute();
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(friend);
    }

    public static int bonus(User user) throws IOException {
        return (int) ua.com.telbetia.boosik.net.api.Network.API.getUserBonus(user.getToken()).execute().body().getBonus();
    }

    /** Gives a courier an avatar, two document photos and on-foot transport at the stand-in. */
    public static void courierPapers(User user) throws IOException {
        for (int position = -1; position < 2; position++) {
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("csrftoken", user.getToken());
            headers.put("ImageType", position < 0 ? "avatar" : "documents");
            headers.put("position", String.valueOf(position));
            okhttp3.MultipartBody.Part picture = okhttp3.MultipartBody.Part.createFormData("picture", "photo.jpg",
                    okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), new byte[]{1, 2, 3}));
            okhttp3.RequestBody type = okhttp3.RequestBody.create(okhttp3.MultipartBody.FORM, headers.get("ImageType"));
            if (position < 0) RESTClient.getInstance().getAuthService().uploadAvatar(type, picture, headers).execute();
            else RESTClient.getInstance().getCourierCreationService().uploadFile(type, picture, headers).execute();
        }
        ua.com.telbetia.boosik.models.pojo.CourierEditing editing = new ua.com.telbetia.boosik.models.pojo.CourierEditing();
        editing.setTransport(new CourierCreation.Transport());
        editing.setFirstName(user.getFirstName());
        editing.setLastName(user.getLastName());
        editing.setEmail(user.getEmail());
        editing.getTransport().setTransportType("on_foot");
        RESTClient.getInstance().getCourierCreationService().editCourier(user.getToken(), "en", editing).execute();
    }

    /** The gateway payment the stand-in last opened for the user (from its log). */
    public static String payment(User user) {
        String found = null;
        for (String line : log()) {
            if (line.startsWith("payment ") && line.endsWith(" asked by " + user.getPhone())) found = line.split(" ")[1];
        }
        return found;
    }

    /** The data of the last push the stand-in sent to the user (from its log). */
    public static java.util.Map<String, String> lastPush(User user) {
        String line = lastLog("Push to user " + user.getUserId() + " ");
        return new com.google.gson.Gson().fromJson(line.substring(line.indexOf('{')),
                new com.google.gson.reflect.TypeToken<java.util.Map<String, String>>() { }.getType());
    }

    /** The chosen courier of the order picks it up with the customer's pick-up code and a photo. */
    public static void pickUp(User customer, User courier, String orderId) throws IOException {
        RESTClient.getInstance().getOrdersService().sendingPackage(courier.getToken(), "en", orderId,
                String.valueOf(order(customer, orderId).getVerificationCodePickup()), photo()).execute();
    }

    /** The chosen courier picks the order up and hands it over with the customer's codes (and a photo each). */
    public static void deliver(User customer, User courier, String orderId) throws IOException {
        pickUp(customer, courier, orderId);
        RESTClient.getInstance().getOrdersService().compliteOrder(courier.getToken(), "en", orderId,
                String.valueOf(order(customer, orderId).getVerificationCodeDelivery()), photo()).execute();
    }

    private static okhttp3.MultipartBody.Part photo() throws IOException {
        java.io.File photo = java.io.File.createTempFile("parcel", ".jpg");
        return okhttp3.MultipartBody.Part.createFormData("picture", photo.getName(), okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), photo));
    }

    /** How many logged requests contain the text. */
    public static long logged(String text) {
        return log().stream().filter(line -> line.contains(text)).count();
    }

    private static List<String> log() {
        try {
            return Files.readAllLines(Path.of("target/stand-in/server.log"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates an order of the customer as OrderPersonsFragment sends it (createStrOrder); returns its id. */
    public static String order(User customer, String paymentType, String description) throws IOException {
        ua.com.telbetia.boosik.models.pojo.OrderPojo order = new ua.com.telbetia.boosik.models.pojo.OrderPojo();
        ua.com.telbetia.boosik.models.pojo.OrderPojo.Route route = new ua.com.telbetia.boosik.models.pojo.OrderPojo.Route();
        route.setFrom(address("Khreshchatyk", "22", 50.4501, 30.5234));
        route.setTo(address("Sahaidachnoho", "5", 50.4620, 30.5190));
        order.setRoute(route);
        order.setParcelDescription(description);
        ua.com.telbetia.boosik.models.pojo.OrderPojo.DeliveryPrice price = new ua.com.telbetia.boosik.models.pojo.OrderPojo.DeliveryPrice();
        price.setReal(80);
        order.setDeliveryPrice(price);
        order.setParcelSize("small");
        order.setParcelRequirements(new java.util.ArrayList<>(List.of("fragile")));
        order.setSearchTime(3600);
        ua.com.telbetia.boosik.models.pojo.OrderPojo.Persons persons = new ua.com.telbetia.boosik.models.pojo.OrderPojo.Persons();
        persons.setSent(person(customer.getFirstName(), customer.getPhone()));
        persons.setGet(person("Taras", "380501112233"));
        order.setPersons(persons);
        order.setPaymentType(paymentType);
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("csrftoken", customer.getToken());
        headers.put("language_code", "en");
        return RESTClient.getInstance().getOrdersService().createStrOrder(headers, new com.google.gson.Gson().toJson(order)).execute().body().getId();
    }

    private static ua.com.telbetia.boosik.models.pojo.OrderPojo.Adr address(String street, String number, double lat, double lng) {
        ua.com.telbetia.boosik.models.pojo.OrderPojo.Adr adr = new ua.com.telbetia.boosik.models.pojo.OrderPojo.Adr();
        adr.setCity("Kyiv");
        adr.setRouteName(street);
        adr.setStreetNumber(number);
        ua.com.telbetia.boosik.models.pojo.OrderPojo.Location location = new ua.com.telbetia.boosik.models.pojo.OrderPojo.Location();
        location.setLat(lat);
        location.setLng(lng);
        adr.setLocation(location);
        return adr;
    }

    private static ua.com.telbetia.boosik.models.pojo.OrderPojo.OrderPerson person(String firstName, String phone) {
        ua.com.telbetia.boosik.models.pojo.OrderPojo.OrderPerson person = new ua.com.telbetia.boosik.models.pojo.OrderPojo.OrderPerson();
        person.setFirstName(firstName);
        person.setLastName("Test");
        person.setPhone(phone);
        return person;
    }

    /**
     * A new courier suggests himself for the order (addsuggestion.php, times in seconds), as his app does;
     * the customer stays the app's signed-in user. Returns the courier.
     */
    public static User suggestCourier(User customer, String orderId, String firstName) throws IOException {
        User courier = signUpCourier(firstName, "Kurier");
        ua.com.telbetia.boosik.models.pojo.CourierSuggestion suggestion = new ua.com.telbetia.boosik.models.pojo.CourierSuggestion();
        suggestion.setOrderId(orderId);
        suggestion.setPickUpTime(System.currentTimeMillis() / 1000 + 3600);
        suggestion.setDeliveryTime(System.currentTimeMillis() / 1000 + 7200);
        RESTClient.getInstance().getOrdersService().addCourierSuggestion(courier.getToken(), "en", suggestion).execute();
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(customer);
        return courier;
    }

    /** How many requests to the path (with its query, if any) the stand-in has logged so far. */
    public static long requests(String path) {
        return log().stream().filter(line -> line.endsWith("/" + path)).count();
    }

    /** Plays the payment gateway: reports the payment approved at the backend's serviceUrl. */
    public static void approve(String orderReference, String cardPan) throws IOException {
        String report = "{\"orderReference\":\"" + orderReference + "\",\"transactionStatus\":\"Approved\",\"cardPan\":\""
                + cardPan + "\",\"recToken\":\"rec-" + orderReference + "\"}";
        okhttp3.Request request = new okhttp3.Request.Builder().url("https://service.example/AppClient_1.0/wayforpay/service.php")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), report)).build();
        new okhttp3.OkHttpClient().newCall(request).execute().close();
    }

    /** A customer's order whose courier he has chosen (category receiving); returns the courier. */
    public static User chosenCourier(User customer, String orderId) throws IOException {
        User courier = suggestCourier(customer, orderId, "Dmytro");
        RESTClient.getInstance().getOrdersService().chooseCourierSuggestion(customer.getToken(), "en", orderId, courier.getUserId()).execute();
        return courier;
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

    /** The order as the user sees it at the stand-in. */
    public static ua.com.telbetia.boosik.models.pojo.OrderPojo order(User user, String id) throws IOException {
        return RESTClient.getInstance().getOrdersService().getOrderById(user.getToken(), "en", id).execute().body().getOrder();
    }

    private StandIn() {
    }

    /** The rest of the stand-in log's last line that starts with the prefix, or null. */
    public static String lastLog(String prefix) {
        List<String> lines = log();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(prefix)) return lines.get(i).substring(prefix.length());
        }
        return null;
    }

    /** The list's rows, laid out first (Robolectric draws no frames). */
    public static List<android.view.View> rows(androidx.recyclerview.widget.RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(100_000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100_000);
        List<android.view.View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }
}
