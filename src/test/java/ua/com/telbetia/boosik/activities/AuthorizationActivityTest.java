package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.utils.BoosikSP;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    /** MainActivity's drawer entry opens the sign-in screen, as the program joins them. */
    private static AuthorizationActivity openSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_header_login_tv).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
    }

    private static void type(AuthorizationActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static User savedUser() {
        return BoosikSP.getInstance(RuntimeEnvironment.getApplication()).getUserData();
    }

    @Test
    public void newUserRegistersWithTheSmsCodeAndTheDrawerShowsTheName() {
        AuthorizationActivity activity = openSignIn();
        String phone = StandIn.newPhone();
        type(activity, R.id.auth_phone_num_edit_text, phone);
        StandIn.await(() -> activity.findViewById(R.id.auth_form_constraint).isShown());
        type(activity, R.id.auth_first_name_edit_text, "Olena");
        type(activity, R.id.auth_surname_edit_text, "Koval");
        type(activity, R.id.auth_email_edit_text, "olena@mail.example");
        activity.findViewById(R.id.auth_get_sms_button).performClick();
        StandIn.await(() -> StandIn.smsCode(phone) != null && activity.findViewById(R.id.auth_sms_edit_text).isEnabled());
        type(activity, R.id.auth_sms_edit_text, StandIn.smsCode(phone));
        activity.findViewById(R.id.auth_login_button).performClick();
        StandIn.await(() -> savedUser() != null && savedUser().getToken() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(phone, savedUser().getPhone());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.header_user_name_tv);
        assertNotNull(name);
        assertEquals("Olena Koval", name.getText().toString());
    }
}
