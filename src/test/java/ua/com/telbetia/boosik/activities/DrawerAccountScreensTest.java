/*
 * Each test builds MainActivity, opens a drawer item and drives the resulting screen.
 * openFromDrawer fires the menu action, idles the main looper and returns whatever fragment then
 * sits in main_container. Server effects are checked through StandIn's request log, bonus balances
 * or direct Network.API calls; local effects are checked through BoosikSP, LocaleHelper and
 * toasts. The language test also starts ProfileActivity, EnterPromoActivity and OrdersActivity to
 * show that the chosen locale reaches other screens and survives a new MainActivity.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.fragments.AboutFragment;
import ua.com.telbetia.boosik.fragments.MainMapFragment;
import ua.com.telbetia.boosik.fragments.SettingsFragment;
import ua.com.telbetia.boosik.fragments.SupportFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/** The account screens the drawer of MainActivity opens: settings, about, support, promo codes. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAccountScreensTest {

    private static Fragment openFromDrawer(MainActivity main, int item) {
        NavigationView menu = main.findViewById(R.id.custom_nav_view);
        menu.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means the item put no fragment in main_container; items that start an
        // activity are read from the shadow instead.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * The navigation arrow is found by type rather than id: every ImageButton child of the toolbar
     * is clicked, then the looper is idled so the fragment change runs.
     */
    private static void clickToolbarArrow(View screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title is read from the live menu, so it reflects the locale applied at that moment.
     */
    private static String menuTitle(MainActivity main, int item) {
        return ((NavigationView) main.findViewById(R.id.custom_nav_view)).getMenu().findItem(item).getTitle().toString();
    }

    @Test
    public void settingsPushSwitchIsSavedAndSentToTheServer() throws IOException {
        StandIn.signUp("Olena", "Koval");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment settings = openFromDrawer(main, R.id.action_settings);
        assertTrue(settings instanceof SettingsFragment);
        Switch push = settings.getView().findViewById(R.id.send_sms_switch);
        // The count is read before the toggle, so the wait below sees only the request the toggle
        // causes.
        long sent = StandIn.logged("pushonoff.php");
        // Flipping the current state works whatever the stored default is.
        push.setChecked(!push.isChecked());
        StandIn.await(() -> StandIn.logged("pushonoff.php") > sent);
        // The saved SEND_PUSH_KEY must equal the switch's new state.
        assertEquals(push.isChecked(), BoosikSP.getInstance(main).getBoolean("SEND_PUSH_KEY"));
    }

    @Test
    public void choosingUkrainianRelabelsSettingsAndDrawerAndIsKeptForTheNextStart() throws IOException {
        StandIn.signUp("Oksana", "Tkachuk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment settings = openFromDrawer(main, R.id.action_settings);
        settings.getView().findViewById(R.id.uk_rb).performClick();
        // Idling lets the language change relabel the visible views before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Налаштування", ((TextView) settings.getView().findViewById(R.id.toolbar_text_view)).getText().toString());
        assertEquals("Мова", ((TextView) settings.getView().findViewById(R.id.choose_language_label_tv)).getText().toString());
        assertEquals("Налаштування", menuTitle(main, R.id.action_settings));
        assertEquals("uk", LocaleHelper.getLanguage(main));

        // A second MainActivity acts as the next start; its drawer titles must already be in
        // Ukrainian without the choice being made again.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Служба підтримки", menuTitle(next, R.id.action_support));
        Fragment again = openFromDrawer(next, R.id.action_settings);
        assertTrue(((android.widget.RadioButton) again.getView().findViewById(R.id.uk_rb)).isChecked());
        assertEquals("Мова", ((TextView) again.getView().findViewById(R.id.choose_language_label_tv)).getText().toString());
        assertEquals("Англійська", ((TextView) again.getView().findViewById(R.id.en_rb)).getText().toString());
        ProfileActivity profile = ProfileActivityTest.openProfile(); // another screen speaks Ukrainian too
        // The card label is filled in after the profile loads, so the test waits for the text
        // instead of reading it at once.
        StandIn.await(() -> ProfileActivityTest.text(profile, R.id.credit_card_alias_text).equals("Картку не додано"));
        assertEquals("Вивести", ProfileActivityTest.text(profile, R.id.bonus_withdraw_button)); // a word the layout writes
        ((NavigationView) next.findViewById(R.id.custom_nav_view)).getMenu().performIdentifierAction(R.id.action_promo_code, 0);
        EnterPromoActivity enter = Robolectric.buildActivity(EnterPromoActivity.class, shadowOf(next).getNextStartedActivity()).setup().get();
        ArrayList<View> label = new ArrayList<>();
        // findViewsWithText searches the whole window for views showing that text; exactly one
        // must match.
        enter.getWindow().getDecorView().findViewsWithText(label, "Введіть промокод", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, label.size());
        OrdersActivity orders = OrdersActivityTest.open(new Intent(next, OrdersActivity.class));
        // The orders category spinner's selected item is expected to be the Ukrainian word for
        // all.
        assertEquals("Усі", ((Spinner) orders.findViewById(R.id.orders_categories_spinner)).getSelectedItem());
    }

    @Test
    public void aboutShowsTheVersionAndLinksAndBackReturnsToTheMap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment about = openFromDrawer(main, R.id.action_about_app);
        assertTrue(about instanceof AboutFragment);
        // The expected version comes from the package manager and is formatted through
        // version_label, so the test does not depend on a fixed version string.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals(main.getString(R.string.version_label, version), ((TextView) about.getView().findViewById(R.id.app_version_tv)).getText().toString());
        TextView terms = about.getView().findViewById(R.id.terms_link_tv);
        // Links are clickable only when the view has a LinkMovementMethod and its text carries
        // URLSpans, so both are checked.
        assertTrue(terms.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((android.text.Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class).length > 0);

        clickToolbarArrow(about.getView());
        // The back arrow must put MainMapFragment back into the container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainMapFragment);
    }

    /**
     * Opens support and fills its three fields; returns the fragment's view so callers can change
     * more fields or press send.
     */
    private static View support(MainActivity main, String phone, String email, String comment) {
        View view = openFromDrawer(main, R.id.action_support).getView();
        ((EditText) view.findViewById(R.id.support_phone_num_et)).setText(phone);
        ((EditText) view.findViewById(R.id.support_email_et)).setText(email);
        ((EditText) view.findViewById(R.id.support_comment_et)).setText(comment);
        return view;
    }

    @Test
    public void supportFeedbackIsSentAndTheMapComesBack() throws IOException {
        StandIn.signUp("Olena", "Koval");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View view = support(main, "380671234567", "olena@mail.example", "Fast couriers, thanks");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SupportFragment);
        view.findViewById(R.id.support_sent_btn).performClick();
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainMapFragment);
        // The confirmation is read from the latest toast once the map is back.
        assertEquals(main.getString(R.string.support_feedback_reason_label), ShadowToast.getTextOfLatestToast());
        // Exactly one logged request contains the comment text, so the feedback was sent once.
        assertEquals(1, StandIn.logged("Fast couriers, thanks"));
    }

    @Test
    public void supportWithEmptyFieldsShowsTheCommonErrorAndSendsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A five-digit phone with an empty email and comment must fail validation; the email
        // field's error is not checked.
        View view = support(main, "38067", "", "");
        long sent = StandIn.logged("addfeedback.php");
        view.findViewById(R.id.support_sent_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.support_common_empty_error_label), ShadowToast.getTextOfLatestToast());
        assertNotNull(((TextInputLayout) view.findViewById(R.id.support_phone_num_til)).getError());
        assertNotNull(((TextInputLayout) view.findViewById(R.id.support_comment_til)).getError());
        // An unchanged addfeedback.php count shows that no request left the app.
        assertEquals(sent, StandIn.logged("addfeedback.php"));
    }

    @Test
    public void claimAboutAnUnknownOrderShowsTheServerErrorOnTheOrderField() throws IOException {
        StandIn.signUp("Olena", "Koval");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View view = support(main, "380671234567", "olena@mail.example", "Broken parcel");
        ((Spinner) view.findViewById(R.id.support_reasons_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.findViewById(R.id.support_order_num_text_input).isShown());
        ((EditText) view.findViewById(R.id.support_order_num_et)).setText("999999");
        view.findViewById(R.id.support_sent_btn).performClick();
        TextInputLayout order = view.findViewById(R.id.support_order_num_text_input);
        StandIn.await(() -> order.getError() != null);
        // The server's message is shown on the order field, and the screen stays on support rather
        // than returning to the map.
        assertEquals("No such order", order.getError().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SupportFragment);
    }

    @Test
    public void referralCodeIsShownAndSharedFromTheDrawer() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView menu = main.findViewById(R.id.custom_nav_view);
        // The share button sits inside the promo item's action view, so it is clicked there rather
        // than through the menu action.
        menu.getMenu().findItem(R.id.action_promo_code).getActionView().findViewById(R.id.action_share_promo_image_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GetBonusActivity.class.getName(), intent.getComponent().getClassName());
        GetBonusActivity bonus = Robolectric.buildActivity(GetBonusActivity.class, intent).setup().get();
        TextView code = bonus.findViewById(R.id.bonus_code);
        // The code is filled in after the activity starts, so the test waits until it has at least
        // six characters.
        StandIn.await(() -> code.getText().length() >= 6);
        Map<String, String> auth = new HashMap<>();
        auth.put("csrftoken", user.getToken());
        // The expected code is fetched through Network.API with the same token under the csrftoken
        // key.
        assertEquals(Network.API.getBonusCode(auth).execute().body().getPromoCode(), code.getText().toString());

        bonus.findViewById(R.id.share_btn_constraint).performClick();
        // Sharing starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(bonus).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code.getText()));
    }

    @Test
    public void promoCodeIsActivatedOnceAndTooShortCodesAreRefusedOnScreen() throws IOException {
        User owner = StandIn.signUp("Taras", "Bondar");
        Map<String, String> auth = new HashMap<>();
        auth.put("csrftoken", owner.getToken());
        String code = Network.API.getBonusCode(auth).execute().body().getPromoCode();
        User friend = StandIn.signUp("Olena", "Koval");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.custom_nav_view)).getMenu().performIdentifierAction(R.id.action_promo_code, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EnterPromoActivity.class.getName(), intent.getComponent().getClassName());
        EnterPromoActivity enter = Robolectric.buildActivity(EnterPromoActivity.class, intent).setup().get();
        EditText field = enter.findViewById(R.id.promo_code_edit_text);

        // A five-character prefix is refused on screen with to_short_code_error, which is set on
        // the field at once, so no wait is needed.
        field.setText(code.substring(0, 5));
        enter.findViewById(R.id.promo_code_ok_button).performClick();
        assertEquals(enter.getString(R.string.to_short_code_error), field.getError().toString());

        field.setText(code);
        enter.findViewById(R.id.promo_code_ok_button).performClick();
        StandIn.await(() -> enter.getString(R.string.code_activated).equals(ShadowToast.getTextOfLatestToast()));
        // Both sides are credited 50 bonus: the friend who entered the code and the owner who
        // shared it.
        assertEquals(50, StandIn.bonus(friend));
        assertEquals(50, StandIn.bonus(owner));
        // Sending the same code again must answer code_already_activated and leave the friend's
        // bonus at 50.
        enter.findViewById(R.id.promo_code_ok_button).performClick();
        StandIn.await(() -> enter.getString(R.string.code_already_activated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50, StandIn.bonus(friend));
    }
}
