/*
 * Places the notifications list in its container on a fresh start, using resources localized
 * through LocaleHelper.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.NotificationsFragment;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Hosts the list of the user's notifications.
 */
public class NotificationsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // Skipped after recreation, when the fragment manager has already restored the list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, NotificationsFragment.newInstance()).commit();
        }
    }
}
