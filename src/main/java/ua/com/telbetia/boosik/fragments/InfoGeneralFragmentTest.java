/*
 * Builds the same fixed two-item list as the other variant but hides the RecyclerView that holds
 * it. Arguments are packed and unpacked as in the other info fragments, with items as Gson JSON
 * and a separate position. initView then replaces the decoded items with two CUSTOMER rows from
 * info_customer_0_0, sets them on an adapter and leaves the list with GONE visibility.
 */
package ua.com.telbetia.boosik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.adapters.InfoAdapter;

public class InfoGeneralFragmentTest extends Fragment{

    public static final String INFO_LIST_KEY = InfoGeneralFragmentTest.class.getSimpleName()
            + "INFO_LIST_KEY";
    public static final String POS_KEY = InfoGeneralFragmentTest.class.getSimpleName()
            + "INFO_LIST_KEY";
    private List<InfoAdapter.InfoItem> infoItems;
    private int pos;

    /**
     * The items are serialized with Gson and decoded in onCreate; initView later replaces them.
     */
    public static Fragment newInstance(List<InfoAdapter.InfoItem> infoItems){

        Bundle args = new Bundle();
        Type type = new TypeToken<Collection<InfoAdapter.InfoItem>>(){}.getType();
        args.putString(INFO_LIST_KEY, new Gson().toJson(infoItems, type));
        Fragment fragment = new InfoGeneralFragmentTest();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only a position and no item list, so onCreate decodes null items.
     */
    public static Fragment newInstance(int pos){

        Bundle args = new Bundle();
        args.putInt(POS_KEY, pos);
        Fragment fragment = new InfoGeneralFragmentTest();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Type type = new TypeToken<Collection<InfoAdapter.InfoItem>>(){}.getType();
        infoItems = new Gson().fromJson(getArguments().getString(INFO_LIST_KEY), type);
        pos = getArguments().getInt(POS_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_customer_0, container, false);
        initView(view);

        return view;
    }

    private void initView(View view) {

        RecyclerView recyclerView = view.findViewById(R.id.info_recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // With GONE the list takes no space and is not drawn, even though an adapter is still
        // attached below.
        recyclerView.setVisibility(View.GONE);

        List<InfoAdapter.InfoItem> list =  new ArrayList<>();

                // Two rows with identical text and type, built from string resources at view time
                // rather than from the arguments.
                list.add(new InfoAdapter.InfoItem(
                        getString(R.string.info_customer_0_0), InfoAdapter.TextItemType.CUSTOMER));
                list.add(new InfoAdapter.InfoItem(
                        getString(R.string.info_customer_0_0), InfoAdapter.TextItemType.CUSTOMER));

        // Replaces the decoded items, so the arguments do not affect the adapter's contents.
        infoItems = list;

        InfoAdapter infoAdapter = new InfoAdapter(list);
        recyclerView.setAdapter(infoAdapter);
    }

}
