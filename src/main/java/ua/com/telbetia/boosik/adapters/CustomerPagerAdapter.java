/*
 * Supplies three customer information pages. Each is an InfoGeneralFragment built from
 * customer-typed text items read from string resources: two items for page 0, four for page 1 and
 * three for page 2. Any other position gives a page with an empty list. setContext must be called
 * before the pager asks for pages, since getItem reads every string through that context.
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

public class CustomerPagerAdapter extends FragmentPagerAdapter {

    /**
     * Used only to resolve string resources in getItem; it stays null until setContext is called.
     */
    private Context context;

    public CustomerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        List<InfoAdapter.InfoItem> infoItems;
        // Page N takes the info_customer_N_x strings in order of x. Each call builds a fresh list,
        // so a page the pager recreates reads its text again.
        switch (position){
            case 1:
                infoItems = new ArrayList<>();
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_1_0),
                        InfoAdapter.TextItemType.CUSTOMER));
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_1_1),
                        InfoAdapter.TextItemType.CUSTOMER));
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_1_2),
                        InfoAdapter.TextItemType.CUSTOMER));
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_1_3),
                        InfoAdapter.TextItemType.CUSTOMER));

                return InfoGeneralFragment.newInstance(infoItems);
            case 2:
                infoItems = new ArrayList<>();
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_2_0),
                        InfoAdapter.TextItemType.CUSTOMER));
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_2_1),
                        InfoAdapter.TextItemType.CUSTOMER));
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_2_2),
                        InfoAdapter.TextItemType.CUSTOMER));

                return InfoGeneralFragment.newInstance(infoItems);
            case 0:
                infoItems = new ArrayList<>();
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_0_0),
                        InfoAdapter.TextItemType.CUSTOMER));
                infoItems.add(new InfoAdapter.InfoItem(
                        context.getString(R.string.info_customer_0_1),
                        InfoAdapter.TextItemType.CUSTOMER));

                return InfoGeneralFragment.newInstance(infoItems);
            // Not reached while getCount returns 3, but it keeps getItem from returning null.
            default:
                return InfoGeneralFragment.newInstance(new ArrayList<InfoAdapter.InfoItem>());
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem; raising it alone adds pages with empty
        // lists.
        return 3;
    }
}
