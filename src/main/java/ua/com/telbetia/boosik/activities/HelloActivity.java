/*
 * Runs the introduction pager. The Next button and swipes both move through CustomerPagerAdapter's
 * pages, and both keep the button label in step through updateButton. On the last page the button
 * starts MainActivity and finishes this screen, so back does not return to the introduction.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.CustomerPagerAdapter;
import ua.com.telbetia.boosik.ui.elements.ViewPagerIndicator;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * First-run introduction: the customer info pages, then the main screen.
 */
public class HelloActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private Button mNextButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);

        mViewPager = findViewById(R.id.view_pager);
        CustomerPagerAdapter adapter = new CustomerPagerAdapter(getSupportFragmentManager());
        // The adapter reads its page strings through this context.
        adapter.setContext(this);
        mViewPager.setAdapter(adapter);
        ViewPagerIndicator indicator = findViewById(R.id.view_pager_indicator);
        indicator.setupWithViewPager(mViewPager);

        mNextButton = findViewById(R.id.hello_next_button);
        mNextButton.setOnClickListener(v -> {
            if (isLastPage()) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        });
        // Swiping changes the page without touching the button, so the label is also refreshed on
        // every page selection.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });
        // Sets the label for the starting page, since onPageSelected does not fire for the item
        // shown first.
        updateButton();
    }

    private boolean isLastPage() {
        // The >= check makes a pager with zero pages (count - 1 = -1) count as already on its last
        // page. With 3 pages, item 2 is the last.
        return mViewPager.getCurrentItem() >= mViewPager.getAdapter().getCount() - 1;
    }

    private void updateButton() {
        mNextButton.setText(isLastPage() ? R.string.hello_start_button_label : R.string.hello_next_button_label);
    }
}
