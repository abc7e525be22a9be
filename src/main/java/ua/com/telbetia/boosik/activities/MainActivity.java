/*
 * Builds the home screen. The drawer is handed to AuthNavView, which reports menu taps to
 * onNavigationItemSelected. Each tap closes the drawer, then either swaps a fragment into
 * main_container through showFragment, starts another activity, or opens the store page. Back
 * handling works on the same container, putting the map back before the activity itself may close.
 * openDrawer is the public way to slide the menu open from outside this class.
 */
package ua.com.telbetia.boosik.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.AboutFragment;
import ua.com.telbetia.boosik.fragments.MainMapFragment;
import ua.com.telbetia.boosik.fragments.SettingsFragment;
import ua.com.telbetia.boosik.fragments.SupportFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.ui.elements.AuthNavView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

/**
 * Home screen: the map in main_container and the AuthNavView drawer, whose menu swaps the support,
 * settings and about screens into the same container.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate. openDrawer, the menu handler and onBackPressed all use it, so none of them
     * may run before onCreate has found the layout.
     */
    private DrawerLayout mDrawerLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        AuthNavView navView = findViewById(R.id.nav_view);
        navView.setDrawerLayout(mDrawerLayout);
        navView.setMenuClickListener(this);

        // On recreation the fragment restored in main_container is kept instead of being replaced
        // by a new map.
        if (savedInstanceState == null) {
            showFragment(new MainMapFragment());
        }
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    private void showFragment(Fragment fragment) {
        // Each call replaces whatever is in main_container without adding to the back stack.
        // System back therefore never pops these screens; onBackPressed handles the return to the
        // map instead.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed for every item, including ones this method does not handle.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            // "Review" is the feedback reason of the support form.
            case R.id.action_support:
            case R.id.action_review:
                showFragment(new SupportFragment());
                break;
            case R.id.action_settings:
                showFragment(new SettingsFragment());
                break;
            case R.id.action_about_app:
                showFragment(new AboutFragment());
                break;
            case R.id.action_become_courier:
                startActivity(new Intent(this, CourierCreationActivity.class));
                break;
            case R.id.action_promo_code:
                // A guest is sent to sign-in instead of the promo screen. AuthorizationActivity is
                // started without its next-screen extra.
                startActivity(new Intent(this, isSignedIn() ? EnterPromoActivity.class : AuthorizationActivity.class));
                break;
            case R.id.action_rate_app:
                openStorePage();
                break;
            default:
                // Returning false tells NavigationView the item was not handled.
                return false;
        }
        return true;
    }

    /**
     * EnterPromoActivity sends the stored token, so it is opened only for a signed-in user.
     */
    private boolean isSignedIn() {
        try {
            User user = BoosikSP.getInstance(getApplicationContext()).getUserData();
            // A token counts only when it is non-null and non-empty. For example, a stored user
            // with token "" is treated as signed out.
            return user != null && user.getToken() != null && !user.getToken().isEmpty();
        } catch (NullPointerException e) {
            Logger.e("null user");
            return false;
        }
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    private void openStorePage() {
        try {
            // Both addresses use this app's own package name as the listing id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Back closes the drawer first, then returns from a menu screen to the map, like the menu
     * screens' own toolbar arrows.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainMapFragment)) {
            showFragment(new MainMapFragment());
        } else {
            super.onBackPressed();
        }
    }
}
