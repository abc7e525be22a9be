/*
 * Tests the courier sign-up of CourierCreationActivity in three ways. One test fills the
 * identification, transport and offer steps through the UI and reads the new role, transport and
 * documents back from the server. Another saves with no data and expects only the errors dialog. A
 * third checks CourierAssembler's validation directly on CourierCreation objects that walker
 * builds. The UI tests enter through MainActivity's drawer with openFromDrawer and read the server
 * state through atServer.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.assemblers.CourierAssembler;
import ua.com.telbetia.boosik.utils.enums.OrderCreationErrors;
import ua.com.telbetia.boosik.utils.enums.WayToTravel;

@RunWith(RobolectricTestRunner.class)
public class CourierCreationActivityTest {

    /** The drawer's "become a courier" entry, as MainActivity joins it. */
    private static CourierCreationActivity openFromDrawer() {
        // The menu action is fired programmatically without opening the drawer; the intent it
        // starts is then taken from the shadow and built into a real activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.custom_nav_view)).getMenu().performIdentifierAction(R.id.action_become_courier, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CourierCreationActivity.class.getName(), intent.getComponent().getClassName());
        CourierCreationActivity activity = Robolectric.buildActivity(CourierCreationActivity.class, intent).setup().get();
        // Idling the main looper runs the work posted during setup, so the first step is ready
        // before its fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fetches the user's profile from the auth service with the user's own token; a null body
     * throws NullPointerException.
     */
    private static UserInfo.User atServer(User user) throws Exception {
        return RESTClient.getInstance().getAuthService().userInfo("en", user.getToken()).execute().body().getUser();
    }

    @Test
    public void customerBecomesCourierWithCarDocumentsAndOffer() throws Exception {
        User user = StandIn.signUp("Taras", "Melnyk");
        CourierCreationActivity activity = openFromDrawer();
        // The phone field may be formatted, so every non-digit is stripped before it is compared
        // with the sign-up phone.
        assertEquals(user.getPhone(), ((EditText) activity.findViewById(R.id.general_tel_edit_text)).getText().toString().replaceAll("[^0-9]", ""));
        StandIn.pickPhoto(activity, activity.findViewById(R.id.avatar));
        StandIn.pickPhoto(activity, activity.findViewById(R.id.courier_doc_0));
        StandIn.pickPhoto(activity, activity.findViewById(R.id.courier_doc_1));
        activity.findViewById(R.id.courier_identification_forward_button).performClick();

        // Choosing car makes brand, model, body, plate and photo required, as assemblerRules shows
        // for a car with only a brand.
        activity.findViewById(R.id.courier_transport_car_fab).performClick();
        ((EditText) activity.findViewById(R.id.courier_car_brand_edit_text)).setText("Skoda");
        ((EditText) activity.findViewById(R.id.courier_model_edit_text)).setText("Fabia");
        ((EditText) activity.findViewById(R.id.courier_body_type_edit_text)).setText("hatchback");
        ((EditText) activity.findViewById(R.id.courier_license_plate_edit_text)).setText("AA1234BB");
        StandIn.pickPhoto(activity, activity.findViewById(R.id.gallery_fab));
        activity.findViewById(R.id.courier_transport_forward_button).performClick();
        ((CheckBox) activity.findViewById(R.id.accept_check_box)).setChecked(true);
        activity.findViewById(R.id.courier_card_save_button).performClick();

        // Success is detected by this dialog tag on the framework FragmentManager
        // (getFragmentManager, not the support one).
        StandIn.await(() -> activity.getFragmentManager().findFragmentByTag("CourierCardFragmentDialogDismissToMainScreen") != null);
        UserInfo.User courier = atServer(user);
        assertEquals("courier", courier.getRole());
        assertEquals("car", courier.getTransport().getTransportType());
        assertEquals("AA1234BB", courier.getTransport().getLicensePlate());
        // Two document photos were picked, so the server must hold exactly two document URLs.
        assertEquals(2, courier.getDocumentUrl().size());
        assertTrue(courier.getAvatar() != null);
    }

    @Test
    public void saveWithoutDocumentsShowsTheErrorsAndSendsNothing() throws Exception {
        User user = StandIn.signUp("Iryna", "Bondar");
        CourierCreationActivity activity = openFromDrawer();
        ((CheckBox) activity.findViewById(R.id.accept_check_box)).setChecked(true);
        activity.findViewById(R.id.courier_card_save_button).performClick();
        // The looper is only idled, with no wait, because validation fails before any request
        // would be sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentByTag("OrderCreationErrorsFragment") != null);
        // The role stays "average", so no courier data reached the server.
        assertEquals("average", atServer(user).getRole());
    }

    /**
     * Builds a courier that passes validation: name and email set, on-foot transport, two
     * documents and the offer accepted. Each case in assemblerRules starts from it and breaks one
     * or two fields.
     */
    private static CourierCreation walker() {
        CourierCreation courier = new CourierCreation();
        CourierCreation.GeneralInfo info = new CourierCreation.GeneralInfo();
        info.setFirstName("Olha");
        info.setLastName("Shevchenko");
        info.setEmail("olha@mail.example");
        courier.setGeneralInfo(info);
        CourierCreation.Transport transport = new CourierCreation.Transport();
        transport.setTransportType(WayToTravel.on_foot.name());
        courier.setTransport(transport);
        courier.setDocumentsUris(List.of("/doc0.jpg", "/doc1.jpg"));
        courier.setAcceptInfoAssembling(true);
        return courier;
    }

    @Test
    public void assemblerRules() {
        CourierCreation courier = walker();
        assertFalse("on foot needs no transport details", CourierAssembler.hasError(courier));

        courier.setAcceptInfoAssembling(false);
        assertTrue("the offer must be accepted", CourierAssembler.hasError(courier));
        courier.setAcceptInfoAssembling(true);

        // Two faults together, the email "olha@" and a single document, must give exactly the
        // email and documents errors.
        courier.getGeneralInfo().setEmail("olha@");
        courier.setDocumentsUris(List.of("/doc0.jpg"));
        assertTrue(CourierAssembler.hasError(courier));
        assertEquals(java.util.Set.of(OrderCreationErrors.email, OrderCreationErrors.documents), CourierAssembler.getCourierErrors());

        // A fresh walker is used, and the set below lacks the earlier email and documents errors,
        // so getCourierErrors reflects only the last hasError call.
        courier = walker();
        // Switching to car with only a brand set leaves plate, body, model and photos missing; the
        // brand itself raises no error.
        courier.getTransport().setTransportType(WayToTravel.car.name());
        courier.getTransport().setCarBrand("Skoda");
        assertTrue(CourierAssembler.hasError(courier));
        assertEquals(java.util.Set.of(OrderCreationErrors.transport_license_plate, OrderCreationErrors.transport_body,
                OrderCreationErrors.transport_model, OrderCreationErrors.transport_photos), CourierAssembler.getCourierErrors());
    }
}
