/*
 * Shows one full-page image picked by page number. newInstance stores the number in the fragment
 * arguments, onCreate reads it back, and onCreateView turns it into a drawable for the page's
 * ImageView.
 */
package ua.com.telbetia.boosik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import ua.com.telbetia.boosik.R;

public class OverviewPageFragment extends Fragment {

    private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    private int pageNumber;

    public static OverviewPageFragment newInstance(int page) {
        OverviewPageFragment pageFragment = new OverviewPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; onCreateView relies on this value being set before the view is built.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);

        ImageView imageView = view.findViewById(R.id.page_iv);
        int drawableRes;
        // Pages 0, 1 and 2 each get their own drawable. Any other number falls back to the explore
        // icon, so page 1 shows sl_01 while page 3 or -1 shows the icon.
        switch (pageNumber) {
            case 0:
                drawableRes = R.drawable.sl_00;
                break;
            case 1:
                drawableRes = R.drawable.sl_01;
                break;
            case 2:
                drawableRes = R.drawable.sl_02;
                break;
            default:
                drawableRes = R.drawable.ic_explore_black_24dp;
        }
        // A null theme loads the drawable without theme attributes.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableRes, null));

        return view;
    }
}
