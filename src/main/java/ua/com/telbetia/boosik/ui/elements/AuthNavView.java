/*
 * Drives a navigation drawer whose header and menu follow the user's login state and chosen
 * language. initView inflates the layout, reads the stored user from BoosikSP, localizes the menu
 * through updateViews, and shows either the login label or the user block through
 * manageElementsVisibility. The view observes the app-wide language and auth-status observables,
 * and update re-runs the same refresh path when either of them fires. Header taps open the
 * authorization or profile screens. The logout icon asks for confirmation before onConfirm calls
 * the logout endpoint and clears the stored user. updateViews must run before
 * manageElementsVisibility touches the courier and promo items, because updateViews assigns those
 * fields.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.AuthorizationActivity;
import ua.com.telbetia.boosik.activities.GetBonusActivity;
import ua.com.telbetia.boosik.activities.ProfileActivity;
import ua.com.telbetia.boosik.fragments.dialog.ConfirmationFragment;
import ua.com.telbetia.boosik.fragments.dialog.ConfirmationListener;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.ScreenIndicators;
import ua.com.telbetia.boosik.utils.enums.UserRole;
import ua.com.telbetia.boosik.utils.routing.observe.AuthStatusObservable;
import ua.com.telbetia.boosik.utils.routing.observe.LanguageObservable;

/**
 * Acts as its own click listener for the header views, as the delegate of the logout confirmation
 * dialog, and as an Observer of the language and auth-status observables.
 */
public class AuthNavView extends NavigationView implements View.OnClickListener, ConfirmationListener, Observer {

    private LanguageObservable languageObservable;
    private AuthStatusObservable authStatusObservable;
    private SimpleDraweeView avatarSingleImageView;
    /**
     * Starts as the device default language. initView replaces it with the stored language when
     * LocaleHelper returns one, and LanguageObservable updates replace it later.
     */
    private String currentLanguageStr = Locale.getDefault().getLanguage();
    private RESTClient restClient = RESTClient.getInstance();
    private User mUser;
    private TextView mNavHeaderLoginTv;
    private TextView mHeaderUserNameTv;
    private TextView mHeaderUserPhoneTv;
    private ConstraintLayout mUserDataLl;
    private Menu menu;
    private NavigationView navigationView;
    private BoosikSP mBoosikSP;
    /**
     * Set as a side effect of hasStoredToken and holds the last token read, which may be null.
     */
    private String token;
    /**
     * Optional; when set, startAuthAct passes its ordinal to the authorization screen.
     */
    private ScreenIndicators callingScreen;

    /**
     * Stays null until setDrawerLayout is called, and until then closeDrawer does nothing.
     */
    private DrawerLayout mDrawerLayout;

    private View view;
    /**
     * Both items are re-found on each updateViews call, and manageElementsVisibility reads them
     * afterward, so they are null before the first updateViews.
     */
    MenuItem action_become_courier;
    MenuItem action_promo_code;
    private Context context;
    private AttributeSet attrs;
    private UserRole authStatus;
    private int defStyleAttr;

    /**
     * Each constructor stores the context and attributes in fields before initView, which inflates
     * with that context.
     */
    public AuthNavView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public AuthNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public AuthNavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.attrs = attrs;
        this.defStyleAttr = defStyleAttr;
        initView();
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    /**
     * Registers for language and auth updates while attached. Observable.addObserver skips an
     * observer already in its list, so the registration made in initView is not doubled.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        languageObservable.addObserver(this);
        authStatusObservable.addObserver(this);
    }

    /**
     * Unregisters before the superclass detaches, so a detached view stops receiving refreshes
     * from the shared app-level observables.
     */
    @Override
    protected void onDetachedFromWindow() {
        languageObservable.deleteObserver(this);
        authStatusObservable.deleteObserver(this);
        super.onDetachedFromWindow();
    }

    /**
     * Attaches the listener to the inflated inner NavigationView, which holds the real menu, and
     * not to this outer view. A null listener is ignored and leaves any previous one in place.
     */
    public void setMenuClickListener(NavigationView.OnNavigationItemSelectedListener menuClickListener) {
        if (navigationView != null && menuClickListener != null)
            navigationView.setNavigationItemSelectedListener(menuClickListener);
    }

    /**
     * Re-reads the stored user into mUser. A NullPointerException from the store is printed, and
     * mUser keeps its previous value.
     */
    private void getUserData() {
        try {
            mUser = mBoosikSP.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. The layout must be inflated before any findViewById, BoosikSP must exist
     * before the user is read, and updateViews needs menu and the login label to be found already.
     */
    private void initView() {
        view = this;

        // Inflates into this view itself, so the inner custom_nav_view becomes a child of this
        // NavigationView.
        inflate(context, R.layout.auth_nav_view, this);

        navigationView = findViewById(R.id.custom_nav_view);
        View header = navigationView.getHeaderView(0);
        menu = navigationView.getMenu();

        mNavHeaderLoginTv = header.findViewById(R.id.nav_header_login_tv);
        mNavHeaderLoginTv.setOnClickListener(this);
        mHeaderUserNameTv = header.findViewById(R.id.header_user_name_tv);
        mHeaderUserNameTv.setOnClickListener(this);
        mHeaderUserPhoneTv = header.findViewById(R.id.header_user_phone_tv);
        mHeaderUserPhoneTv.setOnClickListener(this);

        ImageView logoutImageView = header.findViewById(R.id.header_user_log_out_tv);
        logoutImageView.setOnClickListener(this);
        mUserDataLl = header.findViewById(R.id.header_user_ll);
        mUserDataLl.setOnClickListener(this);
        avatarSingleImageView = header.findViewById(R.id.avatar);

        // Assumes the application context is a BoosikApp, which supplies both shared observables.
        BoosikApp app = (BoosikApp) getContext().getApplicationContext();
        languageObservable = app.getLanguageObservable();
        languageObservable.addObserver(this);

        mBoosikSP = BoosikSP.getInstance(getContext().getApplicationContext());

        // Prefers the stored language; when LocaleHelper returns null, the device default from the
        // field initializer is kept.
        currentLanguageStr = LocaleHelper.getLanguage(getContext().getApplicationContext()) != null
                ? LocaleHelper.getLanguage(getContext().getApplicationContext()) : currentLanguageStr;
        getUserData();
        try {
            mUser = mBoosikSP.getUserData();

            // Loads the avatar only for a non-empty link, appending it as the img query value of
            // the image endpoint. Otherwise the drawee keeps its current image.
            if (mUser != null) {
                String linkStr = mUser.getLink();
                if (linkStr != null && linkStr.length() > 0) {
                    String imgUrl = "https://media.example/AppClient_1.0/getimg.php/?img=" + linkStr;
                    avatarSingleImageView.setImageURI(imgUrl);

                }
            }
        } catch (NullPointerException e) {
            Logger.e("NullPointerException with shp");
        }
        updateViews(currentLanguageStr);


        authStatusObservable = app.getAuthStatusObservable();
        authStatusObservable.addObserver(this);

        // Kept as the last known role; update overwrites it on every auth-status notification.
        authStatus = authStatusObservable.getUserRole();

        // The initial panel state comes from whether a non-empty token is stored, not from the
        // observable's role.
        authPanelVisibility(hasStoredToken());

        // The promo menu item uses a custom action view, and its share button is wired here.
        LinearLayout promoCodeLl = (LinearLayout) menu.findItem(R.id.action_promo_code).getActionView();
        ImageButton mPromoCodeShareImgBtn = promoCodeLl.findViewById(R.id.action_share_promo_image_button);

        mPromoCodeShareImgBtn.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (context == null) {
                            return;

                        }

                        // mUser is read at click time, so a later login or logout seen through
                        // update decides the outcome. A null or empty token shows a toast instead
                        // of opening the bonus screen.
                        if (mUser != null && mUser.getToken() != null && !mUser.getToken().equals("")) {

                            Intent getBonusIntent = new Intent(context, GetBonusActivity.class);
                            context.startActivity(getBonusIntent);
                        } else {
                            Toast.makeText(context, "Пожалуйста авторизуйтесь, чтобы создать промокод", Toast.LENGTH_SHORT).show();
                        }


                    }
                }
        );
    }

    /**
     * Refreshes mUser and stores its token in the token field. Returns true only for a non-null,
     * non-empty token, so a user with an empty token counts as logged out.
     */
    private boolean hasStoredToken() {
        getUserData();
        boolean hasToken = false;
        if (mUser != null) {
            token = mUser.getToken();
            if (token != null && token.length() > 0) {
                hasToken = true;
            }
        }
        return hasToken;
    }

    /**
     * Retitles the menu and the login label using resources localized for lang rather than the
     * current configuration. It also re-finds the courier and promo items. It can only hide the
     * courier item, which happens for a courier role or when no token is stored, so callers that
     * want the item shown must set visibility after this call.
     */
    private void updateViews(String lang) {
        if (getContext() == null) return;
        Resources localizedResources = LocaleHelper.applyLocale(view.getContext(), lang).getResources();
        mNavHeaderLoginTv.setText(localizedResources.getString(R.string.action_enter));

        menu.findItem(R.id.action_support).setTitle(localizedResources.getString(R.string.action_support_service));
        menu.findItem(R.id.action_rate_app).setTitle(localizedResources.getString(R.string.action_rate_app));
        menu.findItem(R.id.action_review).setTitle(localizedResources.getString(R.string.action_review));
        menu.findItem(R.id.action_settings).setTitle(localizedResources.getString(R.string.action_settings));
        menu.findItem(R.id.action_about_app).setTitle(localizedResources.getString(R.string.action_about));
        action_become_courier = menu.findItem(R.id.action_become_courier);
        action_become_courier.setTitle(localizedResources.getString(R.string.action_become_courier));
        if (mUser != null
                && mUser.getUserRole() != null
                && mUser.getUserRole().equals(UserRole.courier)) {
            action_become_courier.setVisible(false);
        }
        action_promo_code = menu.findItem(R.id.action_promo_code);
        action_promo_code.setTitle(localizedResources.getString(R.string.action_promo_code));
        if (!hasStoredToken()) {
            action_become_courier.setVisible(false);

        }
    }

    /**
     * Treats only the average and courier roles as logged in; every other role, such as
     * unauthorized, shows the login label. Expects a non-null role.
     */
    private void authPanelVisibility(UserRole userRole) {
        getUserData();
        boolean isAuthorized = userRole.equals(UserRole.average)
                || userRole.equals(UserRole.courier);
        manageElementsVisibility(isAuthorized);
    }

    /**
     * Runs updateViews first so the menu item fields are assigned; the visibility set below then
     * overrides any hiding that updateViews did.
     */
    private void manageElementsVisibility(boolean isAuthorized) {
        updateViews(currentLanguageStr);
        if (isAuthorized) {
            if (mUser != null) {
                String userFName = mUser.getFirstName();
                String userSName = mUser.getLastName();
                // The full name is shown only when both first and last names are non-empty. For
                // example, first name Ann with an empty last name sets the text to a single space.
                if (userFName != null && userFName.length() > 0
                        && userSName != null && userSName.length() > 0) {
                    mHeaderUserNameTv.setText(userFName + " " + userSName);
                } else {
                    mHeaderUserNameTv.setText(" ");
                }

                if (!TextUtils.isEmpty(mUser.getPhone())) {
                    mHeaderUserPhoneTv.setText(mUser.getPhone());
                } else {
                    mHeaderUserPhoneTv.setText(" ");
                }

                // An empty URI clears any previous avatar, so another user's picture does not
                // remain.
                if (!TextUtils.isEmpty(mUser.getLink())) {

                    String imgUrl = "https://media.example/AppClient_1.0/getimg.php/?img=" + mUser.getLink();

                    avatarSingleImageView.setImageURI(imgUrl);
                } else
                    avatarSingleImageView.setImageURI("");
            }

            mUserDataLl.setVisibility(View.VISIBLE);
            mNavHeaderLoginTv.setVisibility(View.GONE);
            action_become_courier.setVisible(true);
            action_promo_code.setVisible(true);
            // Hidden again for users whose role is courier.
            if (mUser != null
                    && mUser.getUserRole() != null
                    && mUser.getUserRole().equals(UserRole.courier)) {
                action_become_courier.setVisible(false);
            }

        } else {
            // In the logged-out state the user block and the courier item are hidden and the login
            // label is shown; the promo item keeps whatever visibility it had.
            Logger.e("Hide");

            mUserDataLl.setVisibility(View.GONE);
            mNavHeaderLoginTv.setVisibility(View.VISIBLE);
            action_become_courier.setVisible(false);

        }
    }

    /**
     * Boolean overload used at start-up with the stored-token check; unlike the role overload, it
     * does not re-read the user first.
     */
    private void authPanelVisibility(boolean status) {
        manageElementsVisibility(status);
    }

    /**
     * Closes the drawer first. The CALLING_ACT extra carries the calling screen's enum ordinal, so
     * the receiver must map it back through the same enum order.
     */
    private void startAuthAct() {
        closeDrawer();
        Intent authIntent = new Intent(view.getContext(), AuthorizationActivity.class);
        if (callingScreen != null) {
            authIntent.putExtra("CALLING_ACT", callingScreen.ordinal());
        }
        context.startActivity(authIntent);


    }

    /**
     * Acts only when a drawer layout was supplied and it is open on the left edge.
     */
    private void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle args;
        // Dispatches by view id; the user block, the name and the phone all open the profile.
        switch (v.getId()) {
            case R.id.nav_header_login_tv:
                startAuthAct();
                break;
            case R.id.header_user_log_out_tv:
                args = new Bundle();
                args.putString(ConfirmationFragment.WARNING_TEXT, context.getString(R.string.logout_warning_label));
                args.putString(ConfirmationFragment.ACCEPT_TEXT, context.getString(R.string.dialog_yes_label));
                args.putString(ConfirmationFragment.DENY_TEXT, context.getString(R.string.dialog_no_label));
                ConfirmationFragment frag = new ConfirmationFragment();
                frag.setDelegate(this);
                frag.setArguments(args);
                // Requires the hosting context to be a FragmentActivity. The dialog reports back
                // through onConfirm or onDeny because this view is its delegate.
                frag.show(((FragmentActivity) context).getFragmentManager(), "atr");
                break;
            case R.id.header_user_ll:
            case R.id.header_user_name_tv:
            case R.id.header_user_phone_tv:
                closeDrawer();
                intent = new Intent(getContext(), ProfileActivity.class);
                getContext().startActivity(intent);
                break;
        }
    }

    /**
     * Sends the logout request with the stored token and phone. Local state is cleared only when
     * the response is successful and its status string equals true. An error response only writes
     * a log and a network failure only shows a toast, so in both cases the user stays logged in.
     */
    @Override
    public void onConfirm() {
        if (mBoosikSP.getUserData().getToken() != null) {
            restClient.getAuthService()
                    .logout(mBoosikSP.getUserData().getToken(), mBoosikSP.getUserData().getPhone())
                    .enqueue(new Callback<StatusResult>() {
                        @Override
                        public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                            if (response.isSuccessful()
                                    && response.body() != null
                                    && response.body().getStatus().equals(String.valueOf(true))) {

                                // Publishing unauthorized lets other observers react. The stored
                                // user is then removed and mUser cleared, so updateViews sees no
                                // token and hides the courier item.
                                authStatusObservable.setAuthStatus(UserRole.unauthorized);
                                mBoosikSP.removeUser();
                                mUser = null;
                                updateViews(currentLanguageStr);
                                if (view.getContext() != null)
                                    Toast.makeText(view.getContext(), "Log out", Toast.LENGTH_SHORT).show();
                            } else {
                                Logger.e(AuthNavView.class.getSimpleName() + " onConfirm logout Response problems");
                            }
                        }

                        @Override
                        public void onFailure(Call<StatusResult> call, Throwable t) {
                            Logger.e(AuthNavView.class.getSimpleName() + " onConfirm logout failure " + t.getMessage());
                            if (view.getContext() != null)
                                Toast.makeText(view.getContext(), "Log out failed", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            Logger.e("null token");
        }
    }

    /**
     * Declining the dialog leaves the session unchanged.
     */
    @Override
    public void onDeny() {

    }


    /**
     * Posts to the UI thread, which requires the view's context to be an Activity; a null bitmap
     * leaves the image unchanged.
     */
    private void refreshImage(final Bitmap pic, final ImageView imageView) {

        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (pic != null) {
                    imageView.setImageBitmap(pic);
                }
            }
        });
    }


    /**
     * Tells the sources apart by exact runtime class, so a subclass of either observable matches
     * neither branch. Both paths end in updateViews with the current language.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o.getClass().equals(LanguageObservable.class)) {
            currentLanguageStr = languageObservable.getLanguage();
        }
        // An auth change re-reads mUser inside authPanelVisibility before the panel is redrawn.
        if (o.getClass().equals(AuthStatusObservable.class)) {
            Logger.e("Auth status " + authStatusObservable.getUserRole().name());
            authStatus = authStatusObservable.getUserRole();
            authPanelVisibility(authStatusObservable.getUserRole());
        }
        // Runs after the auth branch, so its hiding of the courier item has the last word.
        updateViews(currentLanguageStr);

    }

    public ScreenIndicators getCallingScreen() {
        return callingScreen;
    }

    /**
     * Must be set before a login tap for the authorization screen to receive the CALLING_ACT
     * extra.
     */
    public void setCallingScreen(ScreenIndicators callingScreen) {
        this.callingScreen = callingScreen;
    }
}
