/*
 * Drives the order-creation wizard from MainActivity's add-order sheet through creation. fromSheet
 * returns the intent a sheet option starts. open builds OrderCreationActivity from the "other"
 * option and readies its map page through MapStandIn, filling the controller, activity and map
 * fields that the other helpers read. searchAddress and tapMap add route points, fillOrder walks
 * the pages up to the persons page, and create submits the order and reads it back from
 * orders.php. The wizard's order lives in BoosikApp's observable, which is shared across tests and
 * reset before each one.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.MapStandIn;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.OrderMapFragment;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.ui.imagepicker.activity.AlbumActivity;
import ua.com.telbetia.boosik.ui.imagepicker.activity.UserCameraActivity;
import ua.com.telbetia.boosik.ui.imagepicker.model.Image;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.OrderPaymentTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelRequirementsTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

@RunWith(RobolectricTestRunner.class)
public class OrderCreationActivityTest {
    private ActivityController<OrderCreationActivity> controller;
    private OrderCreationActivity activity;
    private MapStandIn map;

    @Before
    public void clearOrder() {
        // Seeds a stale order with a description, so a test can tell whether opening the wizard
        // replaces it. The first test expects the description to be null afterwards.
        OrderModel stale = new OrderModel();
        stale.setOrderDescription("left from an earlier order");
        app().getOrderCreationObservable().setOrder(stale);
    }

    private static BoosikApp app() {
        return (BoosikApp) RuntimeEnvironment.getApplication();
    }

    private static OrderModel order() {
        return app().getOrderCreationObservable().getOrder();
    }

    /** MainMapFragment's add-order button shows the bottom sheet; the option's click starts the next screen. */
    private static Intent fromSheet(int option) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_order_linear_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(option).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The wizard as "other" starts it; the test plays the map's ready callback, which Play services gives on a device. */
    private void open() {
        // setup() runs through resume, so the pager's fragments exist when mapPage searches for
        // the map.
        controller = Robolectric.buildActivity(OrderCreationActivity.class, fromSheet(R.id.main_popup_other_text_view)).setup();
        activity = controller.get();
        // Kept in a field so tapMap can count marker listeners and tap the newest marker.
        map = MapStandIn.ready(mapPage());
    }

    private OrderMapFragment mapPage() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderMapFragment) return (OrderMapFragment) fragment;
        }
        throw new AssertionError("no map page");
    }

    private View addressRow(int position) {
        RecyclerView list = activity.findViewById(R.id.order_adr_points_recycler_view);
        // Robolectric draws no frames, so the list is measured and laid out at 1000 by 1000 by
        // hand. Without this, findViewHolderForAdapterPosition finds no bound row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the address row, then searches the address in AdrSearchActivity and picks the first answer. */
    private void searchAddress(int row, String text) {
        addressRow(row).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<AdrSearchActivity> searchController = Robolectric.buildActivity(AdrSearchActivity.class, search).setup();
        AdrSearchActivity searchActivity = searchController.get();
        ((EditText) searchActivity.findViewById(R.id.search_input_edit_text)).setText(text);
        ListView results = searchActivity.findViewById(R.id.search_result_list);
        // Waits for the search answers to fill the list before row 0 is picked.
        StandIn.await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        // Picking a row finishes the search screen, and the wizard is resumed only after that.
        StandIn.await(searchActivity::isFinishing);
        searchController.pause().stop().destroy();
        controller.restart().start().resume();
    }

    /** A tap on the map puts a marker at the geocoded address; a tap on that marker takes it. */
    private void tapMap(double lat, double lng) {
        // The listener count before the tap. A higher count means the geocoded marker is placed,
        // and only then is it tapped.
        int listeners = map.markerListeners();
        mapPage().onMapClick(new LatLng(lat, lng));
        StandIn.await(() -> map.markerListeners() > listeners);
        map.tapMarker();
    }

    private TextView km() {
        return activity.findViewById(R.id.km_text_view);
    }

    @Test
    public void addOrderSheetOpensParcelWizardWithNewOrderAndStoreLists() {
        Intent other = fromSheet(R.id.main_popup_other_text_view);
        assertEquals(OrderCreationActivity.class.getName(), other.getComponent().getClassName());
        assertNull(order().getOrderDescription());
        Intent restaurants = fromSheet(R.id.main_popup_restaurant_text_view);
        assertEquals(StoreListActivity.class.getName(), restaurants.getComponent().getClassName());
        assertEquals("restaurant", restaurants.getStringExtra("type"));
        assertEquals("supermarket", fromSheet(R.id.main_popup_supermarkets_text_view).getStringExtra("type"));
    }

    @Test
    public void routeFromAddressSearchAndMapTapShowsDistanceAndTariffPrice() {
        open();
        searchAddress(0, "Khreshchatyk");
        // Row 0 shows the street and number of the first search answer.
        assertEquals("Khreshchatyk St, 22", ((TextView) addressRow(0).findViewById(R.id.order_street_num_text_view)).getText().toString());
        tapMap(50.4627, 30.5205);
        // The map tap fills To, because From was already set by the search.
        assertEquals("Petra Sahaidachnoho St", order().getTo().getRouteName());
        StandIn.await(() -> km().getVisibility() == View.VISIBLE);
        assertEquals("1.56 km", km().getText().toString());
        // courier tariff of getpaymentconstant.php (60) times Kyiv's locality coefficient (2)
        assertEquals(120, order().getPrice().getMain());

        // Deleting row 1 clears To, hides the distance and puts the placeholder label back in that
        // row.
        addressRow(1).findViewById(R.id.order_adr_del_image).performClick();
        assertNull(order().getTo());
        assertEquals(View.GONE, km().getVisibility());
        assertEquals(activity.getString(R.string.order_to_point_label),
                ((TextView) addressRow(1).findViewById(R.id.order_mock_destination_text_view)).getText().toString());
    }

    @Test
    public void routeBetweenLocalitiesOverThirtyFourKmIsPricedIntercity() {
        open();
        // Two taps fill From and then To. The second point lies outside the first's locality.
        tapMap(50.4487, 30.5215);
        tapMap(49.7968, 30.1311);
        StandIn.await(() -> km().getVisibility() == View.VISIBLE);
        assertEquals(RouteTypes.intercity, order().getRouteType());
        // courier tariff's intercity minimum (80), with no locality coefficient
        assertEquals(80, order().getPrice().getMain());
    }

    @Test
    public void addressesFillFromThenToAndAThirdIsRefused() {
        open();
        tapMap(50.4627, 30.5205);
        // These taps fill From and then To. Deleting row 0 then leaves only To set.
        tapMap(50.455, 30.446);
        addressRow(0).findViewById(R.id.order_adr_del_image).performClick();
        // only To is left: the next address becomes From
        searchAddress(0, "Khreshchatyk");
        assertEquals("Khreshchatyk St", order().getFrom().getRouteName());
        assertEquals("Peremohy Ave", order().getTo().getRouteName());

        // The third search is started directly with a plain intent rather than from an address
        // row.
        Intent search = new Intent(activity, AdrSearchActivity.class);
        AdrSearchActivity third = Robolectric.buildActivity(AdrSearchActivity.class, search).setup().get();
        ((EditText) third.findViewById(R.id.search_input_edit_text)).setText("Sahaidachnoho");
        ListView results = third.findViewById(R.id.search_result_list);
        StandIn.await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        StandIn.await(third::isFinishing);
        // With From and To both set, the pick is refused with a toast and both addresses stay as
        // they were.
        assertEquals(third.getString(R.string.order_max_adr_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("Khreshchatyk St", order().getFrom().getRouteName());
        assertEquals("Peremohy Ave", order().getTo().getRouteName());
    }

    private void next() {
        // Presses the forward button shared by the later wizard pages.
        activity.findViewById(R.id.order_price_forward_button).performClick();
    }

    private int page() {
        return ((ViewPager) activity.findViewById(R.id.order_view_pager)).getCurrentItem();
    }

    private static Dialog latestDialog() {
        // Idles first, so a dialog posted to the main looper is showing before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera's answer, handed back to the activity that started it (request code 2003). */
    private String takePhoto() throws IOException {
        // External storage is reported as mounted before the camera button is pressed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.order_camera_fab).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2003, camera.requestCode);
        // The same start is also recorded among plain started activities. It is drained here so a
        // later getNextStartedActivity returns the next screen, not the camera.
        shadowOf(activity).getNextStartedActivity();
        File photo = File.createTempFile("parcel", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // The temp file's path is handed back as the camera's result for the recorded request.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(UserCameraActivity.EXTRA_PHOTO_URL, photo.getPath()));
        return photo.getPath();
    }

    /** A complete order up to page 3: route, description, sender "it's me", recipient, 60 min search. */
    private void fillOrder(boolean withPhoto) throws IOException {
        open();
        searchAddress(0, "Khreshchatyk");
        tapMap(50.4627, 30.5205);
        StandIn.await(() -> km().getVisibility() == View.VISIBLE);
        // next_fab moves from the route page to page 1, the parcel page.
        activity.findViewById(R.id.next_fab).performClick();
        ((EditText) activity.findViewById(R.id.order_description_edit_text)).setText("Books");
        if (withPhoto) takePhoto();
        next();
        assertEquals(2, page());
        // The "me" switch fills the sender from the signed-in user, as the created order's sent
        // phone confirms later.
        activity.findViewById(R.id.from_person).findViewById(R.id.me_switch).performClick();
        View to = activity.findViewById(R.id.to_person);
        ((EditText) to.findViewById(R.id.person_phone_num_edit_text)).setText("+380501234567");
        ((EditText) to.findViewById(R.id.person_first_name_edit_text)).setText("Ivan");
        ((EditText) to.findViewById(R.id.person_surname_edit_text)).setText("Petrenko");
        // One press of plus gives the 60-minute search that the created order carries as
        // search_time 3600.
        activity.findViewById(R.id.checkout_courier_search_time_plus_btn).performClick();
        // set by the map tap after the address search had closed
        assertEquals("Petra Sahaidachnoho St, 10, Kyiv", ((TextView) activity.findViewById(R.id.to_adr_text_view)).getText().toString());
    }

    /** The user's orders as orders.php answers them. */
    private static JsonArray ordersOf(User user) throws IOException {
        Request request = new Request.Builder().url("https://service.example/AppClient_1.0/orders.php")
                .header("csrftoken", user.getToken()).header("language_code", "en").build();
        // try-with-resources closes the response, and with it the body stream.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonArray("orders");
        }
    }

    /** Creates the order and follows the success dialog to the new order; returns the order as the stand-in keeps it. */
    private JsonObject create(User user) throws IOException {
        activity.findViewById(R.id.order_create_button).performClick();
        // Waits for a fragment tagged atr2 in the platform fragment manager. After that, the
        // server's order list is read.
        StandIn.await(() -> activity.getFragmentManager().findFragmentByTag("atr2") != null);
        JsonArray orders = ordersOf(user);
        // The new user has exactly one order, the one just submitted.
        assertEquals(1, orders.size());
        // Dismissing the success dialog starts OrdersActivity for the new order.
        latestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        JsonObject created = orders.get(0).getAsJsonObject();
        assertEquals(created.get("id").getAsString(), next.getStringExtra("ORDER_ID_KEY"));
        // After creation the wizard's shared order is reset, so From is null again.
        assertNull(order().getFrom());
        return created;
    }

    @Test
    public void parcelPageTakesSizeRequirementsTipPaymentRulesAndPhotos() throws IOException {
        StandIn.signUp("Olena", "Koval");
        open();
        activity.findViewById(R.id.next_fab).performClick();
        assertEquals(1, page());
        TextView price = activity.findViewById(R.id.order_increment_price_button).findViewById(R.id.number_counter);
        activity.findViewById(R.id.big_size_fab).performClick();
        // passenger car tariff: local minimum 50
        assertEquals("50", price.getText().toString());
        activity.findViewById(R.id.loaders_fab).performClick();
        latestDialog().findViewById(R.id.both_sides_loading_radio_button).performClick();
        confirm();
        // After protection is confirmed, the price is 50 minimum + 100 for loaders + 5 for
        // protection = 155.
        activity.findViewById(R.id.protection_fab).performClick();
        confirm();
        // two loaders hours (2 x 50) and 1 % of the declared 500
        assertEquals("155", price.getText().toString());
        assertEquals(LoadingTypes.both_sides_loading, order().getLoadingType());
        assertTrue(order().getParcelRequirement().contains(ParcelRequirementsTypes.protection));
        activity.findViewById(R.id.order_increment_price_button).findViewById(R.id.add_image_button).performClick();
        // The add button of the price counter raises the tip above zero.
        assertTrue(order().getPrice().getTips() > 0);

        activity.findViewById(R.id.order_payment_card_fab).performClick();
        // Card and bonus are both refused with toasts, so the payment type stays cash.
        assertEquals(activity.getString(R.string.credit_card_error), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.order_payment_bonus_fab).performClick();
        assertEquals(activity.getString(R.string.checkout_not_enouth_bonus), ShadowToast.getTextOfLatestToast());
        assertEquals(OrderPaymentTypes.cash, order().getPaymentTypes());

        String photo = takePhoto();
        assertEquals(List.of(photo), order().getPhotoLocalUrls());
        activity.findViewById(R.id.order_gallery_fab).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery is started for a result under a different request code than the camera,
        // 2005.
        assertEquals(2005, gallery.requestCode);
        ArrayList<Image> picked = new ArrayList<>(List.of(new Image(photo + ".gallery", "", 1L)));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra(AlbumActivity.EXTRA_PHOTOS_URL, picked));
        // The gallery pick is appended after the camera photo, keeping the order in which they
        // were added.
        assertEquals(List.of(photo, photo + ".gallery"), order().getPhotoLocalUrls());
        next();
        assertEquals(2, page());
    }

    @Test
    public void goingOnWithoutUserSignsInAndReturnsToPersonsPage() {
        open();
        activity.findViewById(R.id.next_fab).performClick();
        // Without a signed-in user, going forward keeps the wizard on page 1 and starts
        // AuthorizationActivity.
        next();
        assertEquals(1, page());
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), signIn.getComponent().getClassName());
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, signIn).setup().get();
        StandIn.registerOn(auth);
        // Both checks are needed, because the stored user can exist before its token is set.
        StandIn.await(() -> BoosikSP.getInstance(app()).getUserData() != null && BoosikSP.getInstance(app()).getUserData().getToken() != null);

        Intent back = shadowOf(auth).getNextStartedActivity();
        while (back.getComponent() == null) back = shadowOf(auth).getNextStartedActivity(); // the permission request
        assertEquals(OrderCreationActivity.class.getName(), back.getComponent().getClassName());
        // The wizard rebuilt from the returning intent opens directly on page 2, the persons page.
        activity = Robolectric.buildActivity(OrderCreationActivity.class, back).setup().get();
        assertEquals(2, page());
    }

    @Test
    public void completeOrderUploadsItsPhotoAndIsCreated() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        fillOrder(true);
        JsonObject created = create(user);
        assertEquals("Books", created.get("parcel_description").getAsString());
        // Only the camera photo was added, so one picture reaches the server.
        assertEquals(1, created.getAsJsonArray("pictures").size());
        JsonObject persons = created.getAsJsonObject("persons");
        assertEquals(user.getPhone(), persons.getAsJsonObject("sent").get("phone").getAsString());
        assertEquals("Ivan", persons.getAsJsonObject("get").get("first_name").getAsString());
        assertEquals(3600, created.get("search_time").getAsInt());
        // This is the same 120 the route test derives from the tariff of 60 times the coefficient
        // of 2.
        assertEquals(120, created.getAsJsonObject("delivery_price").get("real").getAsInt());
    }

    @Test
    public void orderWithoutPhotosIsCreatedToo() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        fillOrder(false);
        assertEquals(0, create(user).getAsJsonArray("pictures").size());
    }

    @Test
    public void incompleteOrderShowsItsErrorsAndSendsNothing() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        open();
        activity.findViewById(R.id.next_fab).performClick();
        EditText description = activity.findViewById(R.id.order_description_edit_text);
        description.setText("Books");
        // The description is typed and then cleared, so the field ends up empty after having had
        // input.
        description.setText(""); // typed, then deleted
        next();
        activity.findViewById(R.id.order_create_button).performClick();
        String errors = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        // The full dialog text is passed as the assertion message, so a failure shows every error
        // listed.
        assertTrue(errors, errors.contains(activity.getString(R.string.order_creation_from_adr_error)));
        assertTrue(errors.contains(activity.getString(R.string.order_creation_to_adr_error)));
        assertTrue(errors.contains(activity.getString(R.string.order_creation_description_error)));
        StandIn.await(() -> true);
        // Validation failed before sending, so orders.php lists no order for this user.
        assertEquals(0, ordersOf(user).size());
    }
}
