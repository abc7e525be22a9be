package ua.com.telbetia.boosik.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ua.com.telbetia.boosik.R;

/**
 * Help page of the courier route screen: what the route types and the route radius mean. Back
 * returns to the route screen.
 */
public class CourierRouteInfoFragment extends Fragment {

    public static CourierRouteInfoFragment newInstance() {
        return new CourierRouteInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_courier_route_info, container, false);
        TextView typeInfo = view.findViewById(R.id.route_type_info_text);
        typeInfo.setText(Html.fromHtml(getString(R.string.route_type_info_content)));
        TextView radiusInfo = view.findViewById(R.id.route_radius_info_text);
        radiusInfo.setText(Html.fromHtml(getString(R.string.route_radius_info_content)));
        return view;
    }
}
