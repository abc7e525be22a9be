/*
 * Backs a three-page pager of map, price and persons fragments for an order. The setters must run
 * before the pager first asks for pages, because getItem hands the stored swipe callback or
 * ViewPager to each fragment at the moment it is created. The price fragment is kept so that
 * callers can reach it through getOrderPriceFragment.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ua.com.telbetia.boosik.fragments.OrderMapFragment;
import ua.com.telbetia.boosik.fragments.OrderPersonsFragment;
import ua.com.telbetia.boosik.fragments.OrderPriceFragment;
import ua.com.telbetia.boosik.fragments.PageSwiped;

public class OrderPagerAdapter extends FragmentPagerAdapter {
    /**
     * The last fragment created by getItem, which is not necessarily the page on screen.
     */
    private Fragment currentFragment;
    private OrderPriceFragment orderPriceFragment;

    private Context mContext;
    private PageSwiped pageSwiped;
    private ViewPager viewPager;


    public OrderPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setPageSwiped(PageSwiped pageSwiped) {
        this.pageSwiped = pageSwiped;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        switch (position) {
            case 0:
                currentFragment = new OrderMapFragment();
                ((OrderMapFragment)currentFragment).setPageSwiped(pageSwiped);
                break;
            case 1:
                // FragmentPagerAdapter calls getItem only when no fragment exists yet for a
                // position, so this field stays null until page 1 is first built.
                currentFragment = new OrderPriceFragment();
                orderPriceFragment = ((OrderPriceFragment)currentFragment);
                orderPriceFragment.setPageSwiped(pageSwiped);
                // The price is refreshed once at creation; later refreshes have to go through
                // getOrderPriceFragment.
                orderPriceFragment.refreshPrice();
                break;
            case 2:
                currentFragment = new OrderPersonsFragment();
                ((OrderPersonsFragment)currentFragment).setViewPager(viewPager);
                break;
        }

        return currentFragment;
    }

    /**
     * Returns null until the pager has instantiated page 1.
     */
    public OrderPriceFragment getOrderPriceFragment() {
        return orderPriceFragment;
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }

    public interface SwipedListener {
        public void onPageSwiped(int position);
    }
}
