/*
 * Supplies exactly three pages, each an OverviewPageFragment created for its page index 0, 1 or 2.
 */
package ua.com.telbetia.boosik.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ua.com.telbetia.boosik.fragments.OverviewPageFragment;

public class OverviewPagerAdapter extends FragmentPagerAdapter {

    public OverviewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return OverviewPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 3;
    }
}
