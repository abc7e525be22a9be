/*
 * Shows the signed-in user's profile: avatar, name, phone, rating, payment and salary card aliases
 * and, for couriers only, a bonus balance with top-up and withdraw buttons. When the view is
 * built, the cached user is read from preferences and drawn by setupUserData. getUserInfo then
 * fetches the profile from the server, merges it into mUser, saves it back, redraws and finally
 * calls loadUserBonus. The card dialogs report back through the CreditCardsBehaviour callbacks,
 * and each of them simply refetches the profile. One onClick switch handles every registered view,
 * and mUser, bonuses and isDialogShowing are shared between these callbacks.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.CourierCreationActivity;
import ua.com.telbetia.boosik.activities.InfoCourierActivity;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.adapters.PaymentCardAdapter;
import ua.com.telbetia.boosik.fragments.dialog.BonusAccountFragment;
import ua.com.telbetia.boosik.fragments.dialog.InfoFragment;
import ua.com.telbetia.boosik.fragments.dialog.PaymentCardsFragment;
import ua.com.telbetia.boosik.fragments.dialog.SalaryCardsFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.BonusWallet;
import ua.com.telbetia.boosik.models.pojo.CreditCardInfo;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.UserRole;

/**
 * Implements both card-dialog callback interfaces so that the card dialogs can be handed this
 * fragment as their listener. It also implements View.OnClickListener so that one switch serves
 * every clickable view.
 */
public class UserProfileFragment extends Fragment implements PaymentCardsFragment.CreditCardsBehaviour, SalaryCardsFragment.CreditCardsBehaviour, View.OnClickListener {

    private TextView paymentCardAliasText;
    private TextView salaryCardAliasText;
    private ImageView salaryCardImageView;
    private TextView phoneTextView;
    private TextView profileNameTextView;
    private SimpleDraweeView avatarSimpleDraweeView;
    private TextView deliveryTextView;
    private BoosikSP mBoosikSP;
    /**
     * Working copy of the user: it starts as the cached copy, then server responses overwrite it
     * field by field and saveUserData writes it back. Its token decides whether getUserInfo sends
     * any request.
     */
    private User mUser;
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Stays "en" until initViews reads the app locale, and is sent with the user-info request.
     */
    private String mLanguageCode = "en";
    private RatingBar userRatingBar;
    private LinearLayout bonusAccountControlLinear;
    private TextView bonusAccountText;
    // Guards against opening the bonus dialog twice
    private boolean isDialogShowing = false;
    /**
     * Stays null until loadUserBonus succeeds, and while it is null the withdraw button does
     * nothing.
     */
    private BonusWallet bonuses;
    /**
     * Kept as a field because setupUserData switches its clickability and background by role.
     */
    private ConstraintLayout salaryCardLayout;

    /**
     * The argument bundle is empty and the fragment reads no arguments.
     */
    public static Fragment newInstance() {
        Bundle args = new Bundle();
        Fragment fragment = new UserProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_prof, container, false);
        initViews(view);

        return view;
    }

    /**
     * Order matters here: every view field and mUser must be assigned before setupUserData, which
     * dereferences them. getUserInfo comes last because its callback redraws those same views.
     */
    private void initViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        mLanguageCode = LocaleHelper.getLanguage(getContext());
        avatarSimpleDraweeView = view.findViewById(R.id.avatar_simple_drawee_view);
        userRatingBar = view.findViewById(R.id.user_rating_bar);
        // The bar is display-only, and its value comes only from the server response.
        userRatingBar.setIsIndicator(true);
        profileNameTextView = view.findViewById(R.id.profile_name_text_view);
        paymentCardAliasText = view.findViewById(R.id.credit_card_alias_text);
        salaryCardAliasText = view.findViewById(R.id.profile_salary_card_alias_text);
        salaryCardImageView = view.findViewById(R.id.salary_card_image_view);

        ConstraintLayout cardAlias = view.findViewById(R.id.profile_payment_card_alias_layout);
        cardAlias.setOnClickListener(this);
        cardAlias.setClickable(true);

        salaryCardLayout = view.findViewById(R.id.profile_acceptance_card_alias_layout);
        salaryCardLayout.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so clickability is turned off again
        // afterwards. The salary card stays inert until setupUserData finds a courier role.
        salaryCardLayout.setClickable(false);

        deliveryTextView = view.findViewById(R.id.profile_delivery_text_view);
        bonusAccountControlLinear = view.findViewById(R.id.bonus_account_control_linear_layout);

        Button bonusAccountTopUpButton = view.findViewById(R.id.bonus_account_topup_button);
        bonusAccountTopUpButton.setOnClickListener(this);
        Button bonusWithdrawButton = view.findViewById(R.id.bonus_withdraw_button);
        bonusWithdrawButton.setOnClickListener(this);

        bonusAccountText = view.findViewById(R.id.bonus_account_text_view);
        // The application context is passed so that the preferences singleton is not tied to the
        // current activity.
        mBoosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        mUser = new User();

        // If reading the cached user throws a NullPointerException, mUser keeps the blank User
        // made just above, and setupUserData still runs over its empty fields.
        try {
            mUser = mBoosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e(getClass().getSimpleName() + " null user");
            e.printStackTrace();
        }

        phoneTextView = view.findViewById(R.id.profile_phone_text_view);
        view.findViewById(R.id.delivery_access_text).setOnClickListener(this);
        view.findViewById(R.id.delivery_info_image).setOnClickListener(this);
        view.findViewById(R.id.edit_profile_image_view).setOnClickListener(this);
        view.findViewById(R.id.payment_card_info_image).setOnClickListener(this);
        view.findViewById(R.id.salary_card_info_image).setOnClickListener(this);
        // Cached data is drawn first so the screen is filled while the network request is in
        // flight.
        setupUserData();
        getUserInfo();
    }

    /**
     * Writes a view only when the matching field is non-empty, so a missing phone or name leaves
     * the view's current text. The avatar is loaded from the server image endpoint with the stored
     * path as a query parameter; an empty path falls back to the default drawable.
     */
    private void setupUserData() {
        String path = mUser.getLink();

        if (!TextUtils.isEmpty(path) && getActivity() != null) {
            String paramPath = "https://app.example/AppClient_1.0/getimg.php/?img=" + path;
            avatarSimpleDraweeView.setImageURI(paramPath);
        } else {
            avatarSimpleDraweeView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_default_avatar));
        }

        if (!TextUtils.isEmpty(mUser.getPhone())) {
            // Formats the number by the device's country code.
            String phoneNumber = PhoneNumberUtils.formatNumber(mUser.getPhone(), Locale.getDefault().getCountry());
            phoneTextView.setText(phoneNumber);
        }

        if (!TextUtils.isEmpty(mUser.getFirstName()) && !TextUtils.isEmpty(mUser.getLastName())) {
            // Written only when both parts exist, so first "Ann" and last "Lee" become "Ann Lee",
            // and a missing last name leaves the view untouched.
            String fullName = String.format("%1$s %2$s", mUser.getFirstName(), mUser.getLastName());
            profileNameTextView.setText(fullName);
        }

        if (mUser.getPaymentCardInfo() != null && !TextUtils.isEmpty(mUser.getPaymentCardInfo().getCardAlias())) {
            paymentCardAliasText.setText(mUser.getPaymentCardInfo().getCardAlias());
        }

        if (mUser.getSalaryCardInfo() != null && !TextUtils.isEmpty(mUser.getSalaryCardInfo().getCardAlias())) {
            salaryCardAliasText.setText(mUser.getSalaryCardInfo().getCardAlias());
        }

        // Couriers get a clickable, accent-tinted salary card and the bonus controls, and the
        // delivery label loses its click listener. Any other role, including a null role, gets the
        // passive look, hidden bonus controls and a delivery label that opens courier creation.
        if (mUser.getUserRole() != null && mUser.getUserRole().equals(UserRole.courier)) {
            salaryCardLayout.setClickable(true);
            deliveryTextView.setOnClickListener(null);
            deliveryTextView.setText(getString(R.string.profile_courier_label));
            bonusAccountControlLinear.setVisibility(View.VISIBLE);
            salaryCardLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_rounded_bordered_background_active));
            salaryCardImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
        } else {
            salaryCardLayout.setClickable(false);
            deliveryTextView.setOnClickListener(this);
            bonusAccountControlLinear.setVisibility(View.GONE);
            salaryCardLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_rounded_bordered_background_passive));
            salaryCardImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
        }
    }

    /**
     * Preselects the current payment card by alias and id, and the dialog reports back through
     * onCardSelected or onCardDelete. The cast requires the host context to be a FragmentActivity,
     * otherwise it throws ClassCastException.
     */
    private void createCardsDialog() {
        PaymentCardsFragment dialogFragment = new PaymentCardsFragment();
        Bundle mBundle = new Bundle();
        dialogFragment.setBehaviour(this);
        CreditCardInfo paymentCard = mUser.getPaymentCardInfo();

        // With no payment card the dialog opens with nothing preselected.
        if (mUser.getPaymentCardInfo() != null) {
            PaymentCardAdapter.CardItem item = new PaymentCardAdapter.CardItem(paymentCard.getCardAlias(), PaymentCardAdapter.CardItemType.NORMAL_ALIAS);
            item.setCardId(paymentCard.getId());
            dialogFragment.setSelectedCard(item);
        }
        Logger.e(getClass().getSimpleName() + " createCardsDialog CardItem " + new Gson().toJson(paymentCard));
        dialogFragment.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    /**
     * Same flow as createCardsDialog for the salary card, and the dialog reports back through
     * onSalaryCardSelected or onSalaryCardDelete.
     */
    private void createSalaryCardsDialog() {
        SalaryCardsFragment dialogFragment = new SalaryCardsFragment();
        Bundle mBundle = new Bundle();
        dialogFragment.setArguments(mBundle);
        dialogFragment.setBehaviour(this);
        CreditCardInfo salaryCard = mUser.getSalaryCardInfo();

        if (mUser.getSalaryCardInfo() != null) {
            PaymentCardAdapter.CardItem item = new PaymentCardAdapter.CardItem(salaryCard.getCardAlias(), PaymentCardAdapter.CardItemType.NORMAL_ALIAS);
            item.setCardId(salaryCard.getId());
            dialogFragment.setSelectedSalaryCard(item);
        }
        Logger.e(getClass().getSimpleName() + " createSalaryCardsDialog CardItem " + new Gson().toJson(salaryCard));
        dialogFragment.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    /**
     * Tries three routes in turn: pop this manager's back stack when it holds entries, otherwise
     * pass the back press to the host activity, otherwise start MainActivity.
     */
    private void navigateBack() {
        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.i(getClass().getSimpleName() + " popping backstack");
            fragmentManager.popBackStack();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            Logger.i(getClass().getSimpleName() + " nothing in backstack");
            startActivity(new Intent(getContext(), MainActivity.class));
        }
    }

    /**
     * The chosen item is ignored, and the profile is refetched so the alias shown comes from the
     * server.
     */
    @Override
    public void onCardSelected(PaymentCardAdapter.CardItem cardItem) {
        getUserInfo();
    }

    @Override
    public void onCardDelete() {
        getUserInfo();
    }

    /**
     * Sends no request when the token is null or empty, so the screen keeps the cached data. A
     * reply is used only when the HTTP call succeeded, the fragment still has an activity, and the
     * body's status is the string "true". Otherwise the returned errors are logged.
     */
    private void getUserInfo() {
        if (mUser.getToken() != null && mUser.getToken().length() > 0) {
            Call<UserInfo> call = restClient.getAuthService().userInfo(mLanguageCode, mUser.getToken());

            call.enqueue(new Callback<UserInfo>() {
                @Override
                public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                    Logger.e("Response body: " + new Gson().toJson(response.body()));
                    if (response.isSuccessful() && getActivity() != null) {
                        if (response.body().getStatus().equals("true")) {
                            // Names overwrite the cached ones only when non-empty, so an empty
                            // server value keeps the old name.
                            if (response.body().getUser().getFirstName() != null && response.body().getUser().getFirstName().length() > 0) {
                                mUser.setFirstName(response.body().getUser().getFirstName());
                            }

                            if (response.body().getUser().getLastName() != null && response.body().getUser().getLastName().length() > 0) {
                                mUser.setLastName(response.body().getUser().getLastName());
                            }

                            String link = response.body().getUser().getAvatar();
                            // The literal text "null" is treated like a missing link, so the
                            // cached avatar is kept.
                            if (link != null && link.length() > 0 && !link.equals("null")) {
                                mUser.setLink(link);
                            }

                            String email = response.body().getUser().getEmail();
                            if (!TextUtils.isEmpty(email)) {
                                mUser.setEmail(email);
                            }

                            String id = response.body().getUser().getUserId();
                            if (!TextUtils.isEmpty(id)) {
                                mUser.setUserId(id);
                            }

                            float rating = response.body().getUser().getRating();
                            // The rating goes straight to the bar and is not stored in mUser.
                            userRatingBar.setRating(rating);

                            // Unlike names, card info is cleared when it is absent or has an empty
                            // alias: mUser's card becomes null and the absent-card label is shown.
                            // This is how a deleted card disappears after the onCardDelete
                            // refetch.
                            if (response.body().getUser().getPaymentCardInfo() != null) {
                                if (!TextUtils.isEmpty(response.body().getUser().getPaymentCardInfo().getCardAlias())) {
                                    paymentCardAliasText.setText(response.body().getUser().getPaymentCardInfo().getCardAlias());
                                    mUser.setPaymentCardInfo(response.body().getUser().getPaymentCardInfo());
                                } else {
                                    mUser.setPaymentCardInfo(null);
                                    paymentCardAliasText.setText(getString(R.string.absent_credit_card_label));
                                }
                            } else {
                                mUser.setPaymentCardInfo(null);
                                paymentCardAliasText.setText(getString(R.string.absent_credit_card_label));
                            }

                            // A role string with no matching UserRole constant makes valueOf throw
                            // IllegalArgumentException, which is caught, so the role stays
                            // unauthorized. setupUserData then shows the non-courier layout. An
                            // empty role also stays unauthorized.
                            UserRole userRole = UserRole.unauthorized;

                            if (!TextUtils.isEmpty(response.body().getUser().getRole())) {
                                try {
                                    userRole = UserRole.valueOf(response.body().getUser().getRole());
                                } catch (IllegalArgumentException e) {
                                    Logger.e(AuthFragment.class.getSimpleName() + "  unknown user role");
                                }
                            }

                            mUser.setUserRole(userRole);

                            // Same clearing rule as the payment card: a null salary card or an
                            // empty alias nulls it in mUser and shows the absent-card label.
                            if (response.body().getUser().getSalaryCardInfo() != null &&
                                    !TextUtils.isEmpty(response.body().getUser().getSalaryCardInfo().getCardAlias())) {
                                mUser.setSalaryCardInfo(response.body().getUser().getSalaryCardInfo());
                                salaryCardAliasText.setText(response.body().getUser().getSalaryCardInfo().getCardAlias());
                            } else {
                                salaryCardAliasText.setText(getString(R.string.absent_credit_card_label));
                                mUser.setSalaryCardInfo(null);
                            }

                            // Transport is replaced only when the server sends one, and the cached
                            // value is kept otherwise.
                            if (response.body().getUser().getTransport() != null) {
                                mUser.setTransport(response.body().getUser().getTransport());
                            }

                            // The document list is replaced only when it has at least one entry.
                            // With zero entries the cached list is kept.
                            if (response.body().getUser().getDocumentUrl() != null && response.body().getUser().getDocumentUrl().size() > 0) {
                                mUser.setDocumentsUrl(response.body().getUser().getDocumentUrl());
                            }

                            // Saves first so preferences match what is then drawn. The bonus
                            // balance is requested only after a successful profile reply.
                            saveUserData();
                            setupUserData();
                            loadUserBonus();
                        } else {
                            // Each error is logged as its type and description, and the screen
                            // keeps whatever it already showed.
                            for (ua.com.telbetia.boosik.models.pojo.Error error : response.body().getErrors()) {
                                Logger.e(error.getErrorType() + " " + error.getDescription());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserInfo> call, Throwable t) {
                    serverError(t);
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            });
        }
    }

    /**
     * Checks isAdded and the context because the callback can arrive after the fragment is
     * detached, and getString throws IllegalStateException when the fragment is not attached.
     */
    private void serverError(Throwable t) {
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * Writes the merged user to preferences so the next screen or launch starts from the server's
     * data.
     */
    private void saveUserData() {
        if (mUser != null) {
            mBoosikSP.putUser(mUser);
        } else {
            Logger.e("mUser = null");
        }
    }

    /**
     * Like the payment-card callbacks, both salary callbacks ignore the item and refetch the
     * profile.
     */
    @Override
    public void onSalaryCardSelected(PaymentCardAdapter.CardItem cardItem) {
        getUserInfo();
    }

    @Override
    public void onSalaryCardDelete(PaymentCardAdapter.CardItem cardItem) {
        getUserInfo();
    }

    /**
     * Both bonus buttons open BonusAccountFragment with an operation type string, and withdraw
     * also passes the spendable total. The dismiss listener clears isDialogShowing so the buttons
     * work again once the dialog closes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bonus_account_topup_button:
                if (!isDialogShowing) {
                    BonusAccountFragment bonusAccountFragment = new BonusAccountFragment();
                    Bundle args = new Bundle();
                    args.putString("BONUS_OPERATION_TYPE", "BONUS_OPERATION_TOPUP");
                    bonusAccountFragment.setArguments(args);
                    bonusAccountFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isDialogShowing = false;
                        }
                    });

                    // The flag is set only after show succeeds, so a click while detached does not
                    // lock the buttons.
                    if (isAttached()) {
                        bonusAccountFragment.show(getActivity().getFragmentManager(), "atr2");
                        isDialogShowing = true;
                    }
                }

                break;
            case R.id.bonus_withdraw_button:
                // Withdraw needs the wallet loaded. The total is bonus plus credit, truncated:
                // 120.7 plus 30.5 gives 151.2, which is passed as 151.
                if(!isDialogShowing && bonuses != null) {
                    BonusAccountFragment bonusAccountFragment = new BonusAccountFragment();
                    Bundle args = new Bundle();
                    args.putString("BONUS_OPERATION_TYPE", "BONUS_OPERATION_WITHDRAW");
                    args.putInt("BONUS_ACCOUNT", (int) (bonuses.getBonus() + bonuses.getBonusCredit()));
                    bonusAccountFragment.setArguments(args);
                    bonusAccountFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isDialogShowing = false;
                        }
                    });

                    if(isAttached()) {
                        bonusAccountFragment.show(getActivity().getFragmentManager(), "atr2");
                        isDialogShowing = true;
                    }
                }
                break;
            // Both info icons open the same InfoFragment, each with its own explanatory string.
            case R.id.payment_card_info_image:
                setupInfoDialog(getString(R.string.payment_card_info_content));
                break;
            case R.id.salary_card_info_image:
                setupInfoDialog(getString(R.string.salary_card_info_content));
                break;
            case R.id.edit_profile_image_view:
                setupProfileEditorFragment();
                break;
            // Opens the courier information screen.
            case R.id.delivery_info_image:
                startActivity(new Intent(getContext(), InfoCourierActivity.class));
                break;
            // These ids all open courier creation. For the delivery label, setupUserData removes
            // its listener for couriers, so only non-couriers reach this case from it.
            case R.id.delivery_access_text:
            case R.id.delivery_access_layout:
            case R.id.profile_delivery_text_view:
                startActivity(new Intent(getContext(), CourierCreationActivity.class));
                break;
            // The payment card layout is always clickable. The salary layout is reached only when
            // setupUserData has made it clickable.
            case R.id.profile_payment_card_alias_layout:
                createCardsDialog();
                break;
            case R.id.profile_acceptance_card_alias_layout:
                createSalaryCardsDialog();
                break;
        }
    }

    /**
     * Uses the same FragmentActivity cast and platform fragment manager as the card dialogs.
     */
    private void setupInfoDialog(final String message) {
        InfoFragment infoFragment = InfoFragment.newInstance(message);
        infoFragment.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    /**
     * The editor replaces the shared container and goes on the back stack, so
     * navigateBack there pops back to this screen.
     */
    private void setupProfileEditorFragment() {
        Fragment fragment = ProfileEditingFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // R.id.container must exist in the host activity's layout, because the editor is swapped
        // into it.
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Stores the whole wallet for the withdraw button but shows only the bonus part, truncated to
     * an int, so 120.7 is displayed as "120". An unsuccessful reply or an empty body shows the
     * load-error toast instead.
     */
    private void loadUserBonus() {
        Network.API.getUserBonus(mUser.getToken()).enqueue(new Callback<BonusWallet>() {
            @Override
            public void onResponse(Call<BonusWallet> call, Response<BonusWallet> response) {
                // The callback may arrive after the user has left the screen, so views and
                // resources are touched only while attached.
                if (isAttached()) {
                    if (response.isSuccessful() && response.body() != null) {
                        bonuses = response.body();
                        bonusAccountText.setText("" + (int) bonuses.getBonus());
                    } else {
                        Toast.makeText(getContext(), getString(R.string.promo_load_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BonusWallet> call, Throwable t) {
                if (isAttached()) {
                    Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        });
    }

    /**
     * All three conditions must hold before an async callback touches views, resources or the
     * activity's fragment manager.
     */
    private boolean isAttached() {
        return getContext() != null && getActivity() != null && isAdded();
    }
}
