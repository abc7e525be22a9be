/*
 * Shows GeoInfo places as two-line rows in an autocomplete dropdown: route and street number on
 * top, then city, state and country. getView inflates item_autocomplete only for a new row and
 * keeps its two TextViews in a ViewPlaceHolder stored as the view tag, so recycled rows skip the
 * lookups. getCount and getItem read the same list reference given to the constructor, so they
 * follow later changes to that list.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.GeoInfo;

public class GooglePlacesAdapter extends ArrayAdapter<GeoInfo> {
    private Context ctx;
    /**
     * Same reference as the list handed to ArrayAdapter, so both see identical contents.
     */
    private List<GeoInfo> placesList;

    public GooglePlacesAdapter(Context ctx, List<GeoInfo> placesList) {
        super(ctx, R.layout.item_autocomplete,placesList);
        this.ctx = ctx;
        this.placesList = placesList;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = convertView;
        ViewPlaceHolder placeHolder;
        // A recycled convertView already carries its ViewPlaceHolder tag from an earlier pass.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_autocomplete, null);

            placeHolder = new ViewPlaceHolder();
            placeHolder.mSearchedPlaceTextView = view.findViewById(R.id.searchedPlaceTv);
            placeHolder.mSearchedAdrTextView = view.findViewById(R.id.searchedAdrTv);

            view.setTag(placeHolder);
        } else {
            placeHolder = (ViewPlaceHolder) view.getTag();
        }

        // Uses the overridden getItem, which reads placesList directly.
        GeoInfo mPlaces = getItem(position);
        String streetNumber;
        String city;
        String stateName;
        String countryName;

        // If any getter returns null, the equals call throws and the catch logs it; the row is
        // returned with whatever text it already held.
        try {
            streetNumber = mPlaces.getStreetNumber();
            // Placeholder values become empty so they are not shown; with city " ", state
            // "Kharkivska" and country "Ukraine" the second line is just two spaces.
            if(streetNumber.equals("Unknown address")) {
                streetNumber = "";
            }

        city = mPlaces.getCity();
            if(city.equals(" ")) {
                city = "";
            }

        stateName = mPlaces.getState();
            if(stateName.equals("Kharkivska")) {
                stateName = "";
            }

        countryName = mPlaces.getCountryName();
            if(countryName.equals("Ukraine")) {
                countryName = "";
            }

            // Route "Main" with street number "Unknown address" gives "Main " with a trailing
            // space.
            placeHolder.mSearchedPlaceTextView.setText(mPlaces.getRouteName() + " " + streetNumber);
            placeHolder.mSearchedAdrTextView.setText(city + " " + stateName + " " + countryName);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public int getCount() {
        return placesList.size();
    }

    @Nullable
    @Override
    public GeoInfo getItem(int position) {
        return placesList.get(position);
    }


    /**
     * Cached row views, kept in the view tag so recycling avoids repeated findViewById.
     */
    private class ViewPlaceHolder {
        TextView mSearchedPlaceTextView, mSearchedAdrTextView;
    }

}
