/*
 * Shows the profile in its container on a fresh start. Activity results are forwarded to every
 * fragment the manager holds, so whichever profile screen is showing receives them.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.UserProfileFragment;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Hosts the user's profile; the profile editor replaces it in the same container.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Skipped after recreation, when the manager has already restored whichever profile screen
        // was showing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, UserProfileFragment.newInstance()).commit();
        }
    }

    /**
     * Picker results started from the editor's image views arrive here and are passed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each non-null fragment gets the same result, so each must match its own request code and
        // ignore the others.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
