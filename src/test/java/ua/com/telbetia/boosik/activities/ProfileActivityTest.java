/*
 * Robolectric tests of the profile screen and of the card, bonus and editing dialogs it opens, for
 * customers and couriers. Each test sets up a user through StandIn, opens ProfileActivity through
 * the drawer's user block as openProfile does, and acts on views and on dialogs found by tag on
 * the platform FragmentManager. Results are checked twice: on the screen, and in the server's copy
 * read synchronously through RESTClient by server() and cardCount(). Dialogs and loaded data
 * appear later, so dialog() and StandIn.await poll before anything is touched. Several dialogs
 * share the tags "atr" and "atr2", and a test tells them apart by waiting for the fragment
 * instance under a tag to change.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.net.RESTClient;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /** The drawer's user block opens the profile, as the program joins them. */
    static ProfileActivity openProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the header's user-name view is what starts ProfileActivity; the intent is then
        // taken from MainActivity's shadow.
        main.findViewById(R.id.header_user_name_tv).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the user from the server in a synchronous call. IOException becomes an AssertionError,
     * so the helper can run inside await lambdas, which cannot throw checked exceptions.
     */
    static UserInfo.User server(User user) {
        try {
            return RESTClient.getInstance().getAuthService().userInfo("en", user.getToken()).execute().body().getUser();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog fragment shown under the tag, once its dialog is up. */
    static DialogFragment dialog(android.app.Activity activity, String tag) {
        // The fragment is found only after its show transaction has run, so a lookup without this
        // wait could return null.
        StandIn.await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the row of the cards dialog's list that shows the text ("" = the add row). */
    static void clickCard(Dialog dialog, String alias, int id) {
        ListView list = dialog.findViewById(R.id.credit_cards_list_view);
        StandIn.await(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView(i, null, list) inflates a fresh row each time instead of the one on screen;
            // clicks still act through whatever listeners the adapter sets on that row.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.credit_card_alias_text_view);
            // A row without an alias view counts as "", which is how the add-card row is matched.
            if (alias.equals(label == null ? "" : label.getText().toString())) {
                (id == 0 ? row : row.findViewById(id)).performClick();
                return;
            }
        }
        // Reached only when no row shows the alias, so a missing card fails with its name in the
        // message.
        throw new AssertionError("no card " + alias);
    }

    @Test
    public void profileShowsTheUserHisCardAndBonusBalance() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        // The added card is made the payment card so that the profile shows its alias.
        StandIn.setPaymentCard(user, StandIn.addCard(user, "4111****1111"));
        // Referring a new user is expected to credit this user with 50 bonuses.
        StandIn.referral(StandIn.signUp("Taras", "Bondar"), user);

        ProfileActivity profile = openProfile();
        // Profile data loads asynchronously, so the test waits for the balance before it checks
        // the other fields.
        StandIn.await(() -> text(profile, R.id.bonus_account_text_view).equals("50"));
        assertEquals("Olena Koval", text(profile, R.id.profile_name_text_view));
        assertEquals("4111****1111", text(profile, R.id.credit_card_alias_text));
        // Non-digits are stripped so that formatting on screen does not affect the phone
        // comparison.
        assertEquals(user.getPhone(), text(profile, R.id.profile_phone_text_view).replaceAll("[^0-9]", ""));
    }

    @Test
    public void customerEditsNameAndEmailAndTheProfileShowsThem() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        ProfileActivity profile = openProfile();
        // The edit icon brings up the edit form; its fields do not exist until then, hence the
        // null check before the text is read.
        profile.findViewById(R.id.edit_profile_image_view).performClick();
        StandIn.await(() -> profile.findViewById(R.id.general_first_name_edit_text) != null
                && text(profile, R.id.general_first_name_edit_text).equals("Olena"));
        assertEquals(user.getPhone(), text(profile, R.id.general_tel_edit_text).replaceAll("[^0-9]", ""));
        ((EditText) profile.findViewById(R.id.general_first_name_edit_text)).setText("Iryna");
        ((EditText) profile.findViewById(R.id.general_email_edit_text)).setText("iryna@mail.example");
        profile.findViewById(R.id.profile_edit_save_button).performClick();
        // A successful save starts MainActivity, which shows up as the next started intent.
        StandIn.await(() -> shadowOf(profile).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // The new email must reach the server, and a freshly opened profile must show the new
        // first name beside the old last name.
        assertEquals("iryna@mail.example", server(user).getEmail());
        ProfileActivity again = openProfile();
        StandIn.await(() -> text(again, R.id.profile_name_text_view).equals("Iryna Koval"));
    }

    @Test
    public void emptyNameShowsItsErrorAndNothingIsSent() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.edit_profile_image_view).performClick();
        StandIn.await(() -> profile.findViewById(R.id.general_first_name_edit_text) != null
                && text(profile, R.id.general_first_name_edit_text).equals("Olena"));
        ((EditText) profile.findViewById(R.id.general_first_name_edit_text)).setText("");
        profile.findViewById(R.id.profile_edit_save_button).performClick();
        StandIn.await(() -> true);

        // The error is set on the TextInputLayout, not on the EditText, and an errors dialog is
        // shown as well.
        assertEquals(profile.getString(R.string.general_empty_error_label),
                ((com.google.android.material.textfield.TextInputLayout) profile.findViewById(R.id.general_first_name_input_layout)).getError().toString());
        assertTrue(dialog(profile, "ProfileEditingErrorsFragment").getDialog().isShowing());
        // No activity is started and the server keeps the old first name, which shows nothing was
        // sent.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals("Olena", server(user).getFirstName());
    }

    @Test
    public void courierEditSavesDataAndPhotosAndEndsInModeration() throws IOException {
        User user = StandIn.signUpCourier("Petro", "Shevchuk");
        // StandIn.courierPapers adds documents to the courier, and after saving the server holds
        // two document URLs.
        StandIn.courierPapers(user);
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.edit_profile_image_view).performClick();
        StandIn.await(() -> profile.findViewById(R.id.general_last_name_edit_text) != null
                && text(profile, R.id.general_last_name_edit_text).equals("Shevchuk"));
        ((EditText) profile.findViewById(R.id.general_last_name_edit_text)).setText("Melnyk");
        profile.findViewById(R.id.profile_edit_save_button).performClick();

        // A courier's save ends in a moderation dialog instead of returning to MainActivity.
        DialogFragment moderation = dialog(profile, "ProfileEditingFragmentDialogDismissToMainScreen");
        assertTrue(moderation.getDialog().isShowing());
        assertEquals("Melnyk", server(user).getLastName());
        assertEquals(2, server(user).getDocumentUrl().size());
    }

    @Test
    public void paymentCardIsChosenAndAnotherDeletedAfterConfirmation() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        // Two cards are added, but neither is chosen, so the profile first shows the absent-card
        // label.
        StandIn.addCard(user, "4111****1111");
        StandIn.addCard(user, "5555****4444");
        ProfileActivity profile = openProfile();
        StandIn.await(() -> text(profile, R.id.credit_card_alias_text).equals(profile.getString(R.string.absent_credit_card_label)));

        profile.findViewById(R.id.profile_payment_card_alias_layout).performClick();
        // A click on the second card's row chooses it as the payment card.
        clickCard(dialog(profile, "atr").getDialog(), "5555****4444", 0);
        StandIn.await(() -> text(profile, R.id.credit_card_alias_text).equals("5555****4444"));

        profile.findViewById(R.id.profile_payment_card_alias_layout).performClick();
        DialogFragment cards = dialog(profile, "atr");
        // Deleting the other card opens a confirmation under the same tag "atr", so the test waits
        // until the fragment under that tag is a different instance.
        clickCard(cards.getDialog(), "4111****1111", R.id.credit_card_del_image_view);
        StandIn.await(() -> profile.getFragmentManager().findFragmentByTag("atr") != cards);
        ((AlertDialog) ((DialogFragment) profile.getFragmentManager().findFragmentByTag("atr")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion is asynchronous; the test waits until one card remains and the payment card is
        // still set, and then checks that it is the chosen card.
        StandIn.await(() -> server(user).getPaymentCardInfo() != null && cardCount(user) == 1);
        assertEquals("5555****4444", server(user).getPaymentCardInfo().getCardAlias());
    }

    @Test
    public void newUserChoosesHisPaymentCardOnTheSignInScreen() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_header_login_tv).performClick();
        // The header's login view starts AuthorizationActivity, and StandIn.registerOn then
        // carries out the registration on it.
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        StandIn.registerOn(auth);
        // The card layout becomes clickable once registration has finished.
        StandIn.await(() -> auth.findViewById(R.id.credit_card_alias_layout).isClickable());

        // The registered user, with its token, is read back from BoosikSP's stored user data.
        User user = ua.com.telbetia.boosik.utils.BoosikSP.getInstance(auth).getUserData();
        // The card is added after registration and before the dialog opens, so the dialog's list
        // contains it.
        StandIn.addCard(user, "4111****1111");
        auth.findViewById(R.id.credit_card_alias_layout).performClick();
        clickCard(dialog(auth, "atr").getDialog(), "4111****1111", 0);
        StandIn.await(() -> text(auth, R.id.credit_card_alias_text).equals("4111****1111"));
        assertEquals("4111****1111", server(user).getPaymentCardInfo().getCardAlias());
    }

    static int cardCount(User user) {
        try {
            // Counts the user's cards on the server in a synchronous call; as with server(),
            // IOException becomes an AssertionError so await lambdas can call it.
            return RESTClient.getInstance().getCreditCardService().getCreditCards(user.getToken(), "en", "mock").execute().body().getCreditCards().size();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void courierChoosesHisSalaryCard() throws IOException {
        User user = StandIn.signUpCourier("Petro", "Shevchuk");
        StandIn.addCard(user, "4111****1111");
        ProfileActivity profile = openProfile();
        StandIn.await(() -> profile.findViewById(R.id.profile_acceptance_card_alias_layout).isClickable());
        // A courier's acceptance-card layout sets the salary card, and the payment card on the
        // server stays null.
        profile.findViewById(R.id.profile_acceptance_card_alias_layout).performClick();
        clickCard(dialog(profile, "atr").getDialog(), "4111****1111", 0);
        StandIn.await(() -> text(profile, R.id.profile_salary_card_alias_text).equals("4111****1111"));
        assertEquals("4111****1111", server(user).getSalaryCardInfo().getCardAlias());
        assertNull(server(user).getPaymentCardInfo());
    }

    @Test
    public void theChosenSalaryCardIsNotDeleted() throws IOException {
        User user = StandIn.signUpCourier("Petro", "Shevchuk");
        // The only card is already the salary card, which the deletion below must refuse.
        StandIn.setSalaryCard(user, StandIn.addCard(user, "4111****1111"));
        ProfileActivity profile = openProfile();
        StandIn.await(() -> text(profile, R.id.profile_salary_card_alias_text).equals("4111****1111"));
        profile.findViewById(R.id.profile_acceptance_card_alias_layout).performClick();
        DialogFragment cards = dialog(profile, "atr");
        clickCard(cards.getDialog(), "4111****1111", R.id.credit_card_del_image_view);
        StandIn.await(() -> profile.getFragmentManager().findFragmentByTag("atr") != cards);
        ((AlertDialog) ((DialogFragment) profile.getFragmentManager().findFragmentByTag("atr")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> true);
        // The refusal appears only as a toast, and the server keeps its one card.
        assertEquals("Unable to remove selected salary card", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cardCount(user));
    }

    @Test
    public void addCardOpensTheGatewayPageAndClosesOnceTheGatewayApproves() throws IOException {
        User user = StandIn.signUp("Olena", "Koval");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.profile_payment_card_alias_layout).performClick();
        // "" matches the add row, which starts PaymentCardActivity instead of choosing a card.
        clickCard(dialog(profile, "atr").getDialog(), "", 0);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(PaymentCardActivity.class.getName(), intent.getComponent().getClassName());
        // The count of logged result checks before the page opens is the baseline for proving that
        // the page has checked at least once.
        long checks = StandIn.logged("checkCreateCardResult.php");
        PaymentCardActivity adding = Robolectric.buildActivity(PaymentCardActivity.class, intent).setup().get();

        // The test waits until a payment exists for the user and a new result check has been
        // logged, so the check below sees a real unapproved result.
        StandIn.await(() -> StandIn.payment(user) != null && StandIn.logged("checkCreateCardResult.php") > checks);
        assertFalse(adding.isFinishing()); // the gateway's page took no payment
        StandIn.approve(StandIn.payment(user), "4111****1111");
        // Once approved, the page finishes itself and shows the card-added toast, and the server
        // holds one card.
        StandIn.await(adding::isFinishing);
        assertEquals(adding.getString(R.string.credit_card_added_label), ShadowToast.getTextOfLatestToast());
        assertEquals(1, cardCount(user));
    }

    @Test
    public void courierWithdrawsBonusesToTheSalaryCardButNotMoreThanHeHas() throws IOException {
        User user = StandIn.signUpCourier("Petro", "Shevchuk");
        StandIn.setSalaryCard(user, StandIn.addCard(user, "4111****1111"));
        // The referral credits 50 bonuses, the most the courier can withdraw.
        StandIn.referral(StandIn.signUp("Taras", "Bondar"), user);
        ProfileActivity profile = openProfile();
        StandIn.await(() -> text(profile, R.id.bonus_account_text_view).equals("50"));

        profile.findViewById(R.id.bonus_withdraw_button).performClick();
        Dialog dialog = dialog(profile, "atr2").getDialog();
        EditText amount = dialog.findViewById(R.id.bonus_dialog_edit_text);
        // 51 exceeds the balance of 50, so the field shows its error and the dialog stays open.
        amount.setText("51");
        dialog.findViewById(R.id.bonus_dialog_ok_button).performClick();
        assertEquals("Недостаточно бонусов!", amount.getError().toString());
        amount.setText("20");
        dialog.findViewById(R.id.bonus_dialog_ok_button).performClick();
        StandIn.await(() -> !dialog.isShowing());
        // Withdrawing 20 of the 50 leaves 30 on the server.
        assertEquals(30, StandIn.bonus(user));
    }

    @Test
    public void topUpOpensTheGatewayPageAndOnlyAnApprovalCreditsTheBonuses() throws IOException {
        User user = StandIn.signUpCourier("Petro", "Shevchuk");
        StandIn.setPaymentCard(user, StandIn.addCard(user, "4111****1111"));
        ProfileActivity profile = openProfile();
        // The bonus controls become visible only after the profile data has loaded.
        StandIn.await(() -> profile.findViewById(R.id.bonus_account_control_linear_layout).isShown());
        profile.findViewById(R.id.bonus_account_topup_button).performClick();
        Dialog dialog = dialog(profile, "atr2").getDialog();
        ((EditText) dialog.findViewById(R.id.bonus_dialog_edit_text)).setText("100");
        dialog.findViewById(R.id.bonus_dialog_ok_button).performClick();
        // The dialog's OK starts BonusPurchaseActivity asynchronously, so the test waits for the
        // intent to appear.
        StandIn.await(() -> shadowOf(profile).peekNextStartedActivity() != null);

        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(BonusPurchaseActivity.class.getName(), intent.getComponent().getClassName());
        BonusPurchaseActivity purchase = Robolectric.buildActivity(BonusPurchaseActivity.class, intent).setup().get();
        // The purchase page loads exactly the URL passed in the intent's "URL" extra, and that URL
        // must start with the gateway's address.
        assertEquals(intent.getStringExtra("URL"), shadowOf((android.webkit.WebView) purchase.findViewById(R.id.payment_web_view)).getLastLoadedUrl());
        assertTrue(intent.getStringExtra("URL").startsWith("https://payments.example/"));
        // Opening the page credits nothing; only the approval, here without a card alias, adds the
        // 100 bonuses.
        assertEquals(0, StandIn.bonus(user));
        StandIn.approve(StandIn.payment(user), null);
        assertEquals(100, StandIn.bonus(user));
    }

    @Test
    public void bonusOperationsWithoutTheirCardAreRefusedOnScreen() throws IOException {
        StandIn.signUpCourier("Petro", "Shevchuk");
        ProfileActivity profile = openProfile();
        // The summed counts of purchase and withdrawal requests are the baseline; the same sum at
        // the end proves neither operation was sent.
        long asked = StandIn.logged("users/purchase") + StandIn.logged("users/account2card");
        // The courier has no cards, so each bonus button must refuse the operation on the device.
        for (int button : new int[]{R.id.bonus_withdraw_button, R.id.bonus_account_topup_button}) {
            // the withdraw button waits for the balance to come
            StandIn.await(() -> profile.findViewById(button).performClick() && profile.getFragmentManager().findFragmentByTag("atr2") != null);
            Dialog dialog = dialog(profile, "atr2").getDialog();
            ((EditText) dialog.findViewById(R.id.bonus_dialog_edit_text)).setText("0");
            dialog.findViewById(R.id.bonus_dialog_ok_button).performClick();
            // The withdraw button reports a missing salary card, and top-up reports a missing
            // credit card.
            assertEquals(profile.getString(button == R.id.bonus_withdraw_button ? R.string.salary_card_error : R.string.credit_card_error),
                    ShadowToast.getTextOfLatestToast());
            dialog.dismiss();
            // The test waits for the tag to clear so that the next button's dialog is not mistaken
            // for this one.
            StandIn.await(() -> profile.getFragmentManager().findFragmentByTag("atr2") == null);
        }
        assertEquals(asked, StandIn.logged("users/purchase") + StandIn.logged("users/account2card"));
    }

    @Test
    public void deliveryInfoIconOpensTheCourierInfoPages() throws IOException {
        StandIn.signUp("Olena", "Koval");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.delivery_info_image).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        InfoCourierActivity info = Robolectric.buildActivity(InfoCourierActivity.class, intent).setup().get();
        ViewPager pager = info.findViewById(R.id.view_pager);
        // The courier info screen pages through four pages, and its recycler list must hold items
        // once a page has created it.
        assertEquals(4, pager.getAdapter().getCount());
        StandIn.await(() -> info.findViewById(R.id.info_recycler_view) != null);
        assertTrue(((androidx.recyclerview.widget.RecyclerView) info.findViewById(R.id.info_recycler_view)).getAdapter().getItemCount() > 0);
    }
}
