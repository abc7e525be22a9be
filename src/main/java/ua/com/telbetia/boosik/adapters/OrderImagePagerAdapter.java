/*
 * Supplies a pager with one image fragment per picture link, giving each fragment its own position
 * and the whole link list. The list starts empty, so the pager shows no pages until
 * setPicturesLinks is called and the pager's data is refreshed.
 */
package ua.com.telbetia.boosik.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.fragments.NetImagesPagerFragment;

public class OrderImagePagerAdapter extends FragmentStatePagerAdapter {

    private List<String> picturesLinks = new ArrayList<>();

    public OrderImagePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Replaces the list reference only; the pager needs notifyDataSetChanged before the new page
     * count is used.
     */
    public void setPicturesLinks(List<String> picturesLinks) {
        this.picturesLinks = picturesLinks;
    }

    @Override
    public Fragment getItem(int position) {
        NetImagesPagerFragment netImagesPagerFragment = NetImagesPagerFragment.newInstance(position);
        netImagesPagerFragment.setLinks(picturesLinks);
        return netImagesPagerFragment;
    }

    @Override
    public int getCount() {
        return picturesLinks.size() > 0 ? picturesLinks.size() : 0;
    }
}
