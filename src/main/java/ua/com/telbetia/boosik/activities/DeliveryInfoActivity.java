/*
 * Shows a swipeable set of info pages from OverviewPagerAdapter, with a ViewPagerIndicator bound
 * to the same pager, and hides the action bar in favour of its own back image. The status bar
 * starts in the primary color and then changes with each selected page through
 * changeStatusBarColor, which only acts on Lollipop and later.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.OverviewPagerAdapter;
import ua.com.telbetia.boosik.ui.elements.ViewPagerIndicator;
import ua.com.telbetia.boosik.utils.LocaleHelper;

public class DeliveryInfoActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources resolve through the context returned by LocaleHelper.onAttach, so text follows
        // the language that helper picks.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_info);

        ViewPager mViewPager = findViewById(R.id.view_pager);
        ViewPagerIndicator mViewPagerIndicator = findViewById(R.id.view_pager_indicator);
        OverviewPagerAdapter adapter = new OverviewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPagerIndicator.setupWithViewPager(mViewPager);
        // getSupportActionBar returns null when the theme provides no action bar, hence the check
        // before hiding it.
        if(getSupportActionBar() !=  null) {
            getSupportActionBar().hide();
        }

        // This color holds until the user changes page, because ViewPager does not call
        // onPageSelected for the page shown first.
        changeStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int color;
                // Each of the first three pages gets its own status bar color, e.g. selecting page
                // 1 applies colorAccent; any later page falls back to the divider color.
                switch (position){
                    case 0:
                        color = ContextCompat.getColor(getApplicationContext(), R.color.priceColor);
                        break;
                    case 1:
                        color = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                        break;
                    case 2:
                        color = ContextCompat.getColor(getApplicationContext(), R.color.startColor);
                        break;
                    default:
                        color = ContextCompat.getColor(getApplicationContext(), R.color.divider);
                }
                changeStatusBarColor(color);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ImageView mBackBtnImageView = findViewById(R.id.back_iv);
        mBackBtnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * Changes the status bar color only on Lollipop and later; the translucent flag is cleared and
     * the system-bar-background flag added because the window draws the set color only in that
     * state.
     */
    public void changeStatusBarColor(int color) {
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
