/*
 * Runs a three-step courier sign-up screen: a ViewPager fed by CourierPagerAdapter holds the
 * pages, and a TabLayout with custom icon tabs mirrors the current page. Pages move forward and
 * back through the PageSwiped callbacks, which step the pager by one from its current item. The
 * toolbar back arrow leaves the screen on the first page and steps back one page otherwise. A
 * page-change listener keeps mCurrentPosition, the tab icons and the toolbar title in step with
 * the pager, and results from launched activities are forwarded to the attached fragments.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.CourierPagerAdapter;
import ua.com.telbetia.boosik.fragments.PageSwiped;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.routing.observe.CourierCreationObservable;

public class CourierCreationActivity extends AppCompatActivity implements PageSwiped {

    /**
     * Active icon resources indexed by tab position; this list, defIconsList and tabsViews must
     * have the same count and order, because setSelected indexes all three with one loop counter.
     */
    private List<Integer> selectedIconsList;
    private List<Integer> defIconsList;
    /**
     * Custom tab views in tab order 0 to 2, filled once in initView and restyled by setSelected.
     */
    private List<View> tabsViews;
    private ViewPager viewPager;
    private TabLayout mTabLayout;
    /**
     * Last page reported by onPageSelected; the toolbar back arrow reads it to choose between
     * leaving the screen and stepping back.
     */
    private int mCurrentPosition = 0;
    private CourierCreationObservable courierCreationObservable;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources and strings of this activity resolve through the context returned by
        // LocaleHelper.onAttach, so titles come out in the language that helper picks.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android O on, the whole view tree is excluded from autofill, so the sign-up fields
        // get no autofill suggestions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        setContentView(R.layout.activity_courier_creation);
        initView();
        // Created after initView, so the getter returns null to any caller that runs before this
        // line.
        courierCreationObservable = new CourierCreationObservable();
    }

    public CourierCreationObservable getCourierCreationObservable() {
        return courierCreationObservable;
    }

    private void initView(){

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Panning instead of resizing keeps the page layout fixed when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        changeStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.divider_new));

        viewPager = findViewById(R.id.courier_view_pager);
        CourierPagerAdapter adapter = new CourierPagerAdapter(getSupportFragmentManager());
        adapter.setViewPager(viewPager);
        adapter.setPageSwiped(this);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of two keeps every page alive whichever one is shown, so no
        // page's view is torn down while swiping between them.
        viewPager.setOffscreenPageLimit(2);

        final Toolbar mToolbar = findViewById(R.id.toolbar_courier_creation);
        final TextView toolbarTextView = findViewById(R.id.toolbar_text_view);
        mToolbar.setNavigationIcon(R.drawable.ic_toolbar_back);


        mToolbar.setNavigationOnClickListener(v -> {
            // Position 0 leaves the activity; positions 1 and 2 step one page back, for example
            // from 2 to 1 through getItem(-1). Any other value does nothing.
            switch (mCurrentPosition) {
                case 0:
                    onBackPressed();
                    break;
                case 1:
                    onPageSwipedLeft();
                    break;
                case 2:
                    onPageSwipedLeft();
                    break;
            }
        });

        defIconsList = new ArrayList<>();
        defIconsList.add(R.drawable.ic_tab_courier_info_passive);
        defIconsList.add(R.drawable.ic_tab_courier_transport_passive);
        defIconsList.add(R.drawable.ic_tab_courier_card_passive);

        selectedIconsList = new ArrayList<>();
        selectedIconsList.add(R.drawable.ic_tab_courier_info_active);
        selectedIconsList.add(R.drawable.ic_tab_courier_transport_active);
        selectedIconsList.add(R.drawable.ic_tab_courier_card_active);
        tabsViews = new ArrayList<>();

        mTabLayout = findViewById(R.id.tab_layout_courier_creation);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views must be
        // attached after this call; getTabAt returns null, and requireNonNull throws, if the
        // adapter yields fewer than three pages.
        mTabLayout.setupWithViewPager(viewPager);

        // Tab 0 starts selected, so it gets the active icon and the rounded background, while tabs
        // 1 and 2 start with passive icons and no background.
        View tab0 = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView tabIcon0 = tab0.findViewById(R.id.tab_icon);
        tabIcon0.setImageResource(selectedIconsList.get(0));
        tab0.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_tab));
        tabsViews.add(tab0);
        Objects.requireNonNull(mTabLayout.getTabAt(0)).setCustomView(tab0);

        View tab1 = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView tabIcon1 = tab1.findViewById(R.id.tab_icon);
        tabIcon1.setImageResource(defIconsList.get(1));
        tabsViews.add(tab1);
        tab1.setBackground(null);
        Objects.requireNonNull(mTabLayout.getTabAt(1)).setCustomView(tab1);

        View tab2 = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView tabIcon2 = tab2.findViewById(R.id.tab_icon);
        tabIcon2.setImageResource(defIconsList.get(2));
        tabsViews.add(tab2);
        tab2.setBackground(null);
        Objects.requireNonNull(mTabLayout.getTabAt(2)).setCustomView(tab2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly during every scroll, so the keyboard is dismissed as soon as a
                // swipe starts.
                hideVirtualKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                setSelected(position);
                String title;
                // Position 0 and any unexpected position fall through to the identification title.
                switch (position) {
                    case 1:
                        title = getString(R.string.courier_transport_label);
                        break;
                    case 2:
                        title = getString(R.string.payment_acceptance_card_label);
                        break;
                    default:
                        title = getString(R.string.courier_identification_label);
                }
                toolbarTextView.setText(title);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The status bar takes the color only on Lollipop and later; on older versions the window is
     * left unchanged.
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

    /**
     * Marks exactly one tab active: for position 1, tab 1 gets the rounded background and active
     * icon while tabs 0 and 2 lose their background and get passive icons. A position outside 0 to
     * 2 leaves every tab passive.
     */
    private void setSelected(int position){
        for(int i = 0; i < defIconsList.size(); i++){
            if(i == position){
                tabsViews.get(i).setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_tab));
                ImageView tabIcon = tabsViews.get(i).findViewById(R.id.tab_icon);
                tabIcon.setImageResource(selectedIconsList.get(i));
            } else {
                tabsViews.get(i).setBackground(null);
                ImageView tabIcon = tabsViews.get(i).findViewById(R.id.tab_icon);
                tabIcon.setImageResource(defIconsList.get(i));
            }
        }
    }

    private void hideVirtualKeyboard() {
        View view = getCurrentFocus();
        // Only a focused EditText triggers hiding; with no focused view nothing happens.
        if (view != null && (view instanceof EditText)) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onPageSwipedRight() {
        // Steps to the next page with animation; ViewPager clamps a target past the last page, so
        // on the last page the pager stays where it is.
        viewPager.setCurrentItem(getItem(+1), true);
    }

    @Override
    public void onPageSwipedLeft() {
        viewPager.setCurrentItem(getItem(-1), true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Offset from the current pager item, e.g. current item 1 with i = -1 gives 0.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each attached fragment of this manager receives every result, so each page must check
        // requestCode itself.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
