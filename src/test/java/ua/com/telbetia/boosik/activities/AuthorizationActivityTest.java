/*
 * Robolectric tests that walk the sign-in, registration and sign-out flows through real
 * activities. Each test checks the result in two places: the user record kept by BoosikSP, read
 * back through savedUser, and the next activity a screen started, found by nextScreen. Users are
 * created and their codes read through StandIn, and StandIn.await waits for results that arrive
 * off the main thread. openSignIn reaches the sign-in screen through the drawer link, so a broken
 * link fails every test that starts there. The saved user is shared process state: signing up
 * leaves a user saved, and signedOutUser removes it again.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.MapStandIn;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.MainMapFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.enums.UserRole;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    /** MainActivity's drawer entry opens the sign-in screen, as the program joins them. */
    private static AuthorizationActivity openSignIn() {
        // setup() takes the activity through create, start and resume, so its drawer header views
        // exist and can take a click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_header_login_tv).performClick();
        // Reads the intent the click started without launching it; the assertion below fails the
        // test if the header link leads anywhere but the sign-in screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), intent.getComponent().getClassName());
        // Building the sign-in activity from that same intent keeps any extras MainActivity put in
        // it.
        return Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
    }

    private static void type(AuthorizationActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static User savedUser() {
        // Any NullPointerException from the read counts as no saved user, so callers see null,
        // which the sign-out test waits for.
        try {
            return BoosikSP.getInstance(RuntimeEnvironment.getApplication()).getUserData();
        } catch (NullPointerException e) { // nothing saved
            return null;
        }
    }

    /** A registered user, signed out on this device; his registration code is his code. */
    private static String signedOutUser() throws IOException {
        User user = StandIn.signUp("Ivan", "Bondar");
        // Clearing the stored user after signing up leaves the account registered but starts the
        // sign-in screen as a guest.
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).removeUser();
        // Only the phone is returned, since StandIn.smsCode looks the code up by phone.
        return user.getPhone();
    }

    private static void signIn(AuthorizationActivity activity, String phone, String code) {
        type(activity, R.id.auth_phone_num_edit_text, phone);
        // The login button turns enabled only after the phone is accepted; waiting for it keeps
        // the code and the click from coming before that.
        StandIn.await(() -> activity.findViewById(R.id.auth_login_button).isEnabled());
        type(activity, R.id.auth_sms_edit_text, code);
        activity.findViewById(R.id.auth_login_button).performClick();
    }

    @Test
    public void registeredUserSignsInWithTheCodeAndAWrongCodeShowsTheServersMessage() throws IOException {
        String phone = signedOutUser();
        AuthorizationActivity activity = openSignIn();
        // Picks a code that cannot be the real one: 0000, unless the real code is 0000, in which
        // case 1111.
        signIn(activity, phone, "0000".equals(StandIn.smsCode(phone)) ? "1111" : "0000");
        TextInputLayout codeLayout = activity.findViewById(R.id.auth_sms_error_text_view);
        // The error arrives asynchronously from the server, so the test waits for it before
        // comparing the exact text.
        StandIn.await(() -> codeLayout.getError() != null);
        assertEquals("Wrong code", codeLayout.getError().toString());
        // savedUser() must return a record here or the call throws; the check is that the failed
        // code left that record without a token.
        assertNull(savedUser().getToken());

        type(activity, R.id.auth_sms_edit_text, StandIn.smsCode(phone));
        activity.findViewById(R.id.auth_login_button).performClick();
        // Waiting on the last name, not on the token, makes sure the profile fetch that follows
        // sign-in has finished before the token and the next screen are checked.
        StandIn.await(() -> "Bondar".equals(savedUser().getLastName())); // from mypage.php
        assertNotNull(savedUser().getToken());
        assertEquals(MainActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void anInvalidPhoneShowsTheFieldErrorAndSendsNothing() throws IOException {
        AuthorizationActivity activity = openSignIn();
        // The field error is read right after setText with no wait, so the text change must set it
        // synchronously.
        type(activity, R.id.auth_phone_num_edit_text, "38050");
        TextInputLayout phoneLayout = activity.findViewById(R.id.auth_phone_num_error_text_view);
        assertEquals(activity.getString(R.string.required_error_phone), phoneLayout.getError().toString());
        // Advances the main looper one second of fake time, so a delayed request would already
        // have been sent before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The newline after the digits keeps a longer number that starts with the same digits from
        // matching.
        assertFalse(new String(Files.readAllBytes(Paths.get("target/stand-in/server.log"))).contains("phone=38050\n"));
        assertFalse(activity.findViewById(R.id.auth_get_sms_button).isEnabled());
    }

    @Test
    public void forgotCodeSendsANewCodeThatSignsIn() throws IOException {
        String phone = signedOutUser();
        // The code issued at sign-up is kept so the wait below can tell when a new one replaces
        // it.
        String oldCode = StandIn.smsCode(phone);
        AuthorizationActivity activity = openSignIn();
        type(activity, R.id.auth_phone_num_edit_text, phone);
        StandIn.await(() -> activity.findViewById(R.id.auth_get_sms_button).isEnabled());
        activity.findViewById(R.id.auth_get_sms_button).performClick();
        StandIn.await(() -> !oldCode.equals(StandIn.smsCode(phone)));
        signIn(activity, phone, StandIn.smsCode(phone));
        // The screen finishes after a successful sign-in; the token and the next screen are
        // checked only after that.
        StandIn.await(activity::isFinishing);
        assertNotNull(savedUser().getToken());
        assertEquals(MainActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void signInFromOrderCreationAndCheckoutReturnsThere() throws IOException {
        String phone = signedOutUser();
        // Built directly, not through the drawer, carrying the extra that the order screens add;
        // its value decides where the screen returns.
        Intent fromOrder = new Intent(RuntimeEnvironment.getApplication(), AuthorizationActivity.class)
                .putExtra("ORDER_CREATION_ACT_KEY", "ORDER_CREATION_ACT_KEY"); // as OrderPriceFragment makes it
        AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class, fromOrder).setup().get();
        signIn(activity, phone, StandIn.smsCode(phone));
        StandIn.await(() -> activity.isFinishing());
        Intent next = nextScreen(activity);
        assertEquals(OrderCreationActivity.class.getName(), next.getComponent().getClassName());
        // Under the same key the sign-in screen passes 2 on to OrderCreationActivity, and the test
        // pins that value.
        assertEquals(2, next.getIntExtra("ORDER_CREATION_ACT_KEY", 0));

        // Clearing the user between the two runs makes the second run start as a guest, like the
        // first.
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).removeUser();
        Intent fromCheckout = new Intent(RuntimeEnvironment.getApplication(), AuthorizationActivity.class)
                .putExtra("ORDER_CREATION_ACT_KEY", "ORDER_CREATION_ACT_KEY_PRODUCTS"); // as OrderCheckoutActivity makes it
        AuthorizationActivity second = Robolectric.buildActivity(AuthorizationActivity.class, fromCheckout).setup().get();
        signIn(second, phone, StandIn.smsCode(phone));
        StandIn.await(() -> second.isFinishing());
        assertEquals(OrderCheckoutActivity.class.getName(), nextScreen(second).getComponent().getClassName());
    }

    @Test
    public void signOutFromTheDrawerForgetsTheUser() throws IOException {
        // Signing up leaves the user saved, so MainActivity opens signed in, with the login link
        // hidden.
        StandIn.signUp("Petro", "Shevchuk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.nav_header_login_tv).getVisibility());
        main.findViewById(R.id.header_user_log_out_tv).performClick();
        // Logging out asks first; confirm presses the dialog's positive button and runs what
        // follows on the main looper.
        confirm(main, DialogInterface.BUTTON_POSITIVE);
        StandIn.await(() -> savedUser() == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_header_login_tv).getVisibility());
    }

    @Test
    public void theMapSuggestsRegistrationOnceToAGuestAndLeadsToSignIn() throws Exception {
        Field suggested = MainMapFragment.class.getDeclaredField("registrationSuggested");
        suggested.setAccessible(true);
        // registrationSuggested is static, so its value survives from earlier tests in the same
        // JVM; resetting it through reflection lets the map ask again.
        suggested.set(null, false); // a new process
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Accepting the suggestion dialog is expected to start the sign-in screen.
        confirm(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AuthorizationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A second MainActivity in the same test finds the flag already set, so no dialog fragment
        // is found under the tag.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(again.getFragmentManager().findFragmentByTag("atr"));
    }

    @Test
    public void theMapRefreshesTheUserAndTheShortcutsFollowTheRole() throws IOException {
        User user = StandIn.signUpCourier("Marta", "Lysenko");
        // The saved record holds the old role, so the courier role can only come from the map's
        // refresh.
        user.setUserRole(UserRole.average); // as saved before the server made her a courier
        BoosikSP.getInstance(RuntimeEnvironment.getApplication()).putUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.findViewById(R.id.schedule_linear_layout).isEnabled());
        // MapStandIn.ready is handed the map fragment from the main container; after that the
        // saved role is expected to become courier.
        MapStandIn.ready((MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container));
        StandIn.await(() -> savedUser().getUserRole() == UserRole.courier);
        assertTrue(main.findViewById(R.id.schedule_linear_layout).isEnabled());
        assertFalse(((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.custom_nav_view))
                .getMenu().findItem(R.id.action_become_courier).isVisible()); // the drawer follows at once
    }

    /** The next screen the activity started, past the permission requests (READ_PHONE_STATE). */
    private static Intent nextScreen(Activity activity) {
        Intent next;
        // Started intents with no component, such as permission requests, are skipped; the loop
        // stops at the first one that has a component, or at null when none is left.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Presses a button of the framework dialog the screen shows under the tag "atr". */
    private static void confirm(Activity activity, int button) {
        // Idling first lets the dialog fragment be committed before it is looked up; idling after
        // the click lets the button's handlers run.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("atr");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserRegistersWithTheSmsCodeAndTheDrawerShowsTheName() {
        AuthorizationActivity activity = openSignIn();
        // StandIn.registerOn fills in and submits registration on this screen and returns the
        // phone it used.
        String phone = StandIn.registerOn(activity);
        StandIn.await(() -> savedUser() != null && savedUser().getToken() != null);

        assertEquals(MainActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertEquals(phone, savedUser().getPhone());
        // A fresh MainActivity reads the saved user, so the drawer header shows the first and last
        // name that registration stored, joined by a space.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.header_user_name_tv);
        assertNotNull(name);
        assertEquals("Olena Koval", name.getText().toString());
    }
}
