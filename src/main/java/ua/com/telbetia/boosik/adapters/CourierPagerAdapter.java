/*
 * Supplies the three pages of a swipeable courier screen: position 1 gives a transport page,
 * position 2 a card page, and position 0 or any other position an identification page. The swipe
 * listener must be set through setPageSwiped before the pager asks for pages, because getItem
 * passes it to the transport and identification pages only when it creates them. The card page
 * gets no listener.
 */
package ua.com.telbetia.boosik.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ua.com.telbetia.boosik.fragments.CourierCardFragment;
import ua.com.telbetia.boosik.fragments.CourierIdentificationFragment;
import ua.com.telbetia.boosik.fragments.CourierTransportFragment;
import ua.com.telbetia.boosik.fragments.PageSwiped;

public class CourierPagerAdapter extends FragmentPagerAdapter {

    private PageSwiped pageSwiped;
    /**
     * Holds whichever fragment getItem built last. This is not necessarily the page on screen,
     * since the pager can build neighbouring pages ahead of time.
     */
    private Fragment currentFragment;
    private ViewPager viewPager;

    public CourierPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPageSwiped(PageSwiped pageSwiped) {
        this.pageSwiped = pageSwiped;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 1:
                currentFragment = CourierTransportFragment.newInstance();
                ((CourierTransportFragment)currentFragment).setPageSwiped(pageSwiped);
                break;
            case 2:
                currentFragment = CourierCardFragment.newInstance();
                break;
            default:
                currentFragment = CourierIdentificationFragment.newInstance();
                ((CourierIdentificationFragment)currentFragment).setPageSwiped(pageSwiped);
                break;
        }

        return currentFragment;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
