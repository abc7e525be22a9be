/*
 * Shows the schedule screen inside calendar_main_container, using resources localized through
 * LocaleHelper.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.ScheduleMainFragmentMvp;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Hosts the courier's schedule; the route screen is added over it in the same container.
 */
public class CalendarActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // Only a fresh start adds the fragment. After recreation the manager restores the existing
        // one, and replacing it again would swap in a new instance and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.calendar_main_container, ScheduleMainFragmentMvp.newInstance()).commit();
        }
    }
}
