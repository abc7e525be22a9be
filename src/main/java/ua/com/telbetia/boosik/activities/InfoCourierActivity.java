/*
 * Shows the courier information pages in a ViewPager with a page indicator. Its resources follow
 * the locale from LocaleHelper.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.CourierInfoPagerAdapter;
import ua.com.telbetia.boosik.ui.elements.ViewPagerIndicator;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Pages of information for couriers.
 */
public class InfoCourierActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_courier);

        ViewPager viewPager = findViewById(R.id.view_pager);
        CourierInfoPagerAdapter adapter = new CourierInfoPagerAdapter(getSupportFragmentManager());
        // The adapter reads its page strings through this context.
        adapter.setContext(this);
        viewPager.setAdapter(adapter);
        ViewPagerIndicator indicator = findViewById(R.id.view_pager_indicator);
        indicator.setupWithViewPager(viewPager);

        // back_iv is a plain view rather than a toolbar arrow, so its click is routed to
        // onBackPressed to act like the system back key.
        findViewById(R.id.back_iv).setOnClickListener(v -> onBackPressed());
    }
}
