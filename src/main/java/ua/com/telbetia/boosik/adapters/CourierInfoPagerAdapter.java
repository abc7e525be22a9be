/*
 * Supplies four pages of courier information. Each page is an InfoGeneralFragment built from a
 * list of InfoAdapter items, whose text comes from string resources and is tagged COURIER.
 * setContext must be called before the pager first asks for a page, because getItem reads every
 * string through that context.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.InfoGeneralFragment;

public class CourierInfoPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public CourierInfoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Must be set before getItem runs; a null context makes the string lookups throw.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        List<InfoAdapter.InfoItem> infoItemList;
        // Pages 0, 2 and 3 have two text items each. Page 1 has one.
        switch (position) {
            case 0:
                infoItemList = new ArrayList<>();
                infoItemList.add(new InfoAdapter.InfoItem(context.getString(R.string.info_courier_0_0), InfoAdapter.TextItemType.COURIER));
                infoItemList.add(new InfoAdapter.InfoItem(context.getString(R.string.info_courier_0_1), InfoAdapter.TextItemType.COURIER));
                return InfoGeneralFragment.newInstance(infoItemList);
            case 1:
                infoItemList = new ArrayList<>();
                infoItemList.add(new InfoAdapter.InfoItem(context.getString(R.string.info_courier_1_0), InfoAdapter.TextItemType.COURIER));
                return InfoGeneralFragment.newInstance(infoItemList);
            case 2:
                infoItemList = new ArrayList<>();
                infoItemList.add(new InfoAdapter.InfoItem(context.getString(R.string.info_courier_2_0), InfoAdapter.TextItemType.COURIER));
                infoItemList.add(new InfoAdapter.InfoItem(context.getString(R.string.info_courier_2_1), InfoAdapter.TextItemType.COURIER));
                return InfoGeneralFragment.newInstance(infoItemList);
            case 3:
                infoItemList = new ArrayList<>();
                infoItemList.add(new InfoAdapter.InfoItem(context.getString(R.string.info_courier_3_0), InfoAdapter.TextItemType.COURIER));
                infoItemList.add(new InfoAdapter.InfoItem(context.getString(R.string.info_courier_3_1), InfoAdapter.TextItemType.COURIER));
                return InfoGeneralFragment.newInstance(infoItemList);
            // getCount limits positions to 0 to 3, so this empty page is only returned if getItem
            // is called directly with another position.
            default:
                return InfoGeneralFragment.newInstance(new ArrayList<InfoAdapter.InfoItem>());
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem, because every position below this count
        // needs its own case.
        return 4;
    }
}
