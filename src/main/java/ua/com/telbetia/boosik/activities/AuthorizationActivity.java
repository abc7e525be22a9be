package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.AuthFragment;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Hosts the phone sign-in and registration screen. The "ORDER_CREATION_ACT_KEY" extra tells the
 * screen where to go after signing in.
 */
public class AuthorizationActivity extends AppCompatActivity {

    private static final String NEXT_ACT_KEY = "ORDER_CREATION_ACT_KEY";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);

        if (savedInstanceState == null) {
            // The fragment reads its arguments unchecked, so they are always set, the value
            // possibly null.
            Bundle args = new Bundle();
            args.putString(NEXT_ACT_KEY, getIntent().getStringExtra(NEXT_ACT_KEY));
            Fragment fragment = new AuthFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * A plain start from the fragment is its step to the next screen after signing in, so this
     * screen closes behind it. Picker starts (with a request code) keep it open.
     */
    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode,
                                          @Nullable Bundle options) {
        super.startActivityFromFragment(fragment, intent, requestCode, options);
        if (requestCode == -1) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
