/*
 * Wires the order pager so its adapter can move pages itself. The adapter gets the pager and this
 * activity as its PageSwiped callback, and onPageSwipedRight and onPageSwipedLeft step the pager
 * by one page. Back uses the same stepping, so it walks backwards through the pages before
 * leaving. Results of activities started from the pages are passed on to every fragment present.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.OrderPagerAdapter;
import ua.com.telbetia.boosik.fragments.PageSwiped;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Parcel order wizard: route, price and persons pages. The int extra "ORDER_CREATION_ACT_KEY"
 * gives the page to start on.
 */
public class OrderCreationActivity extends AppCompatActivity implements PageSwiped {

    private ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_creation);

        viewPager = findViewById(R.id.order_view_pager);
        OrderPagerAdapter adapter = new OrderPagerAdapter(getSupportFragmentManager());
        adapter.setContext(this);
        adapter.setViewPager(viewPager);
        adapter.setPageSwiped(this);
        viewPager.setAdapter(adapter);
        // Keeps all three pages alive, so what was entered on one survives moving to another.
        viewPager.setOffscreenPageLimit(2);
        if (savedInstanceState == null) {
            // The start page is applied only on a fresh start; after recreation the pager restores
            // its own page. Without the extra it opens page 0.
            viewPager.setCurrentItem(getIntent().getIntExtra("ORDER_CREATION_ACT_KEY", 0), false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onPageSwipedRight() {
        // ViewPager clamps the index to its pages, so stepping past the last page stays on it.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onPageSwipedLeft() {
        // On page 0 the index -1 is clamped back to 0, but onBackPressed leaves the wizard before
        // it gets here.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    /**
     * Back steps to the previous page; on the first page it leaves the wizard.
     */
    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() > 0) {
            onPageSwipedLeft();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment the manager holds, including each page kept alive, gets the same result,
        // so each must check the request code it owns.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // getFragments can hold null entries, which are skipped.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
