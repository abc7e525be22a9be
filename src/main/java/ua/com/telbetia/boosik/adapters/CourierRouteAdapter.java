/*
 * Shows route points in a RecyclerView and uses each item's route type ordinal as its view type.
 * Local and intercity points get a compact row with city and region; shuttle points get a fuller
 * row that adds the street address and a start–end time span. Binding builds the address strings
 * from a GeoInfo and picks the parts to show by the place types it contains. Each row's delete
 * image passes the point and its position to up to two listeners, but only while removable is set.
 * The remaining public methods change the backing list and tell the view to rebind.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.ui.map.CourierMarkerManager;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.PlacesTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

public class CourierRouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shares the list passed in. removeItem, updateItem and addNew(RouteItem) change that same
     * list object until addNew(List) or removeAllItems swaps it out.
     */
    private List<RouteItem> itemsList;
    /**
     * Gates both delete listeners. It stays false, so taps do nothing, until setRemovable(true) is
     * called.
     */
    private boolean removable;

    public CourierRouteAdapter(List<RouteItem> list) {
        itemsList = list;
    }

    private CourierMarkerManager.PointsBehaviour behaviour;

    public void setBehaviour(CourierMarkerManager.PointsBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    private ItemBehaviour itemBehaviour;

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setItemBehaviour(ItemBehaviour itemBehaviour) {
        this.itemBehaviour = itemBehaviour;
    }

    /**
     * Called on a tap of a row's delete image with that row's GeoInfo and the position it was
     * bound at.
     */
    public interface ItemBehaviour{
        public void onDelPoint(GeoInfo geoInfo, int pos);
    }

    private static class IntercityViewHolder extends RecyclerView.ViewHolder {
        private TextView routeCityTextView;
        private TextView routeStateTextView;
        private ImageView routeDelImage;

        IntercityViewHolder(View v) {
            super(v);

            routeCityTextView = v.findViewById(R.id.route_city_text_view);
            routeStateTextView = v.findViewById(R.id.route_state_text_view);
            routeDelImage = v.findViewById(R.id.route_del_image);
        }
    }

    private static class ShuttleViewHolder extends RecyclerView.ViewHolder{
        private TextView routeCityTextView;
        private TextView routeStateTextView;
        private TextView routeAdrTextView;
        private TextView routeTimeTextView;
        private ImageView routeDelImage;


        public ShuttleViewHolder(View itemView) {
            super(itemView);

            routeCityTextView = itemView.findViewById(R.id.route_city_text_view);
            routeStateTextView = itemView.findViewById(R.id.route_state_text_view);
            routeAdrTextView = itemView.findViewById(R.id.route_adr_text_view);
            routeTimeTextView = itemView.findViewById(R.id.route_time_text_view);
            routeDelImage = itemView.findViewById(R.id.route_del_image);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the ordinal returned by getItemViewType, so values() turns it back into the
        // enum; local reuses the intercity layout.
        RouteTypes routeType = RouteTypes.values()[viewType];
        switch (routeType) {
            case local:
            case intercity:
                View intercityView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_intercity_courier_route, parent, false);
                return new IntercityViewHolder(intercityView);
            case shuttle:
                View shuttleView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_shuttle_courier_route, parent, false);
                return new ShuttleViewHolder(shuttleView);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if(itemsList != null){
            RouteItem item = itemsList.get(position);
            if(item != null){
                return item.getRouteType();
            }
        }
        // With no list or a null item the view type falls back to 0, the first RouteTypes
        // constant.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        Context context = holder.itemView.getContext();
        final RouteItem routeItem = itemsList.get(pos);
        if(routeItem != null){
            // Reads the ordinal stored by RouteItem.setRouteType; a RouteItem whose type was never
            // set holds 0.
            RouteTypes routeType = RouteTypes.values()[routeItem.getRouteType()];

            // Each bound RouteItem must carry a GeoInfo with place types set, because the lines
            // below read both directly. The street line "route, number" is built only when the
            // types include street_number; otherwise it is a single space.
            final GeoInfo geoInfo = routeItem.getGeoInfo();

            //adr level 1
            String adrAreaLevel1 = geoInfo.getPlacesTypes()
                    .contains(PlacesTypes.street_number)
                    ? String.format("%1$s, %2$s",
                    geoInfo.getRouteName(),
                    geoInfo.getStreetNumber())
                    : " ";// "route, streetNumber"


            // Locality falls back to one space when the types lack locality or the city is null,
            // so the label below never gets a null argument for it.
            String adrAreaLevel2 = geoInfo.getPlacesTypes().contains(PlacesTypes.locality)
                    && (geoInfo.getCity() != null) ? geoInfo.getCity() : " ";// "locality"

            String adrAreaLevel3 = " ";

            // The third level prefers administrative_area_level_2 over sublocality. If the first
            // type is listed but its value is null, sublocality is not tried and the single space
            // stays.
            if(geoInfo.getPlacesTypes().contains(PlacesTypes.administrative_area_level_2)){
                if(geoInfo.getAdministrativeAreaLevel2() != null){
                    adrAreaLevel3 = geoInfo.getAdministrativeAreaLevel2();
                }
            } else if(geoInfo.getPlacesTypes().contains(PlacesTypes.sublocality)){
                if(geoInfo.getSublocality() != null){
                    adrAreaLevel3 = geoInfo.getSublocality();
                }
            }

            // Merges locality and the third level through a string resource. The result is later
            // passed through Html.fromHtml when it is set on either row type.
            adrAreaLevel2 = context.getString(R.string.courier_route_adr_label,
                    adrAreaLevel2,
                    adrAreaLevel3);

            // State and country are formatted without null checks, so String.format writes a
            // missing value as the text null.
            String adrAreaLevel4 = String.format("%1$s, %2$s",
                    geoInfo.getState(),
                    geoInfo.getCountryName());


            // A time shows as hour:min only when the HourTime and both of its parts are non-null;
            // otherwise the not-selected label is used. The parts are inserted as stored, with no
            // zero padding added here.
            String startTime = (routeItem.getStartTime() != null)
                    && (routeItem.getStartTime().getHour() != null)
                    && (routeItem.getStartTime().getMin() != null)
                    ?String.format("%1$s:%2$s",
                    routeItem.getStartTime().getHour(),
                    routeItem.getStartTime().getMin())
                    : context
                    .getString(R.string.calendar_time_not_selected_label);

            String endTime = (routeItem.getFinishTime() != null)
                    && (routeItem.getFinishTime().getHour() != null)
                    && (routeItem.getFinishTime().getMin() != null)
                    ?String.format("%1$s:%2$s",
                    routeItem.getFinishTime().getHour(),
                    routeItem.getFinishTime().getMin())
                    : context
                    .getString(R.string.calendar_time_not_selected_label);

            // For example, start 10:30 with no finish time gives "10:30 - " followed by the
            // not-selected label.
            String courierTime = String.format("%1$s - %2$s",
                    startTime,
                    endTime);

            switch (routeType) {
                case local:
                case intercity:
                    IntercityViewHolder intercityHolder = (IntercityViewHolder) holder;
                    intercityHolder.routeCityTextView.setText(Html.fromHtml(adrAreaLevel2));
                    intercityHolder.routeStateTextView.setText(adrAreaLevel4);

                    // The handler captures geoInfo and pos from this bind, so it reports the
                    // position the row held when it was last bound.
                    intercityHolder.routeDelImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One tap can fire both listeners, in this order. Each listener is
                            // skipped when it is unset or when removable is false.
                            if(behaviour != null && removable){
                                behaviour.onDelPoint(geoInfo, pos);
                            }

                            if(itemBehaviour != null && removable){
                                itemBehaviour.onDelPoint(geoInfo, pos);
                            }
                        }
                    });
                    break;
                case shuttle:
                    ShuttleViewHolder shuttleHolder = (ShuttleViewHolder) holder;
                    // Only the shuttle row shows the street line and the time span; intercity rows
                    // drop both.
                    shuttleHolder.routeAdrTextView.setText(adrAreaLevel1);
                    shuttleHolder.routeCityTextView.setText(Html.fromHtml(adrAreaLevel2));
                    shuttleHolder.routeStateTextView.setText(adrAreaLevel4);
                    shuttleHolder.routeTimeTextView.setText(courierTime);

                    shuttleHolder.routeDelImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(behaviour != null && removable){
                                behaviour.onDelPoint(geoInfo, pos);
                            }

                            if(itemBehaviour != null && removable){
                                itemBehaviour.onDelPoint(geoInfo, pos);
                            }
                        }
                    });
                    break;
            }
        } else {
            Logger.e(CourierRouteAdapter.class.getSimpleName()
                    + "onBindViewHolder object == null");
        }
    }

    @Override
    public int getItemCount() {
        return itemsList != null ? itemsList.size() : 0;
    }

    /**
     * Checks only that the list is non-empty and the slot is non-null, so a position outside the
     * list still throws from get. It notifies a full change, so every visible row is rebound and
     * its click handler captures its new position.
     */
    public void removeItem(int position){
        if((itemsList != null && itemsList.size() > 0) && (itemsList.get(position)) != null) {
            itemsList.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces one slot and rebinds only that row. A null entry blocks the update, so a null slot
     * cannot be filled this way.
     */
    public void updateItem(RouteItem item, int position){
        if((itemsList != null && itemsList.size() > 0) && (itemsList.get(position)) != null) {
            itemsList.set(position, item);
            notifyItemChanged(position);
        }
    }

    /**
     * Takes the given list itself, which may be null; getItemCount then reports 0.
     */
    public void addNew(List<RouteItem> items){
        itemsList = items;
        notifyDataSetChanged();
    }

    /**
     * Creates an empty list when none is held, then appends the item. A null item changes nothing
     * and triggers no refresh.
     */
    public void addNew(RouteItem item){
        if(itemsList == null || itemsList.size() < 0){
            itemsList = new ArrayList<>();
        }

        if(item != null){
            itemsList.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list rather than clearing it, so a list the caller passed in keeps its items.
     */
    public void removeAllItems(){
        itemsList = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * One route point: its location, its route type kept as an enum ordinal so it can serve
     * directly as a view type, and optional start and finish times.
     */
    public static class RouteItem{
        private GeoInfo geoInfo;
        private int routeType;
        private HourTime finishTime;
        private HourTime startTime;

        public RouteItem() {
        }

        public GeoInfo getGeoInfo() {
            return geoInfo;
        }

        public void setGeoInfo(GeoInfo geoInfo) {
            this.geoInfo = geoInfo;
        }

        public int getRouteType() {
            return routeType;
        }

        public void setRouteType(RouteTypes routeType) {
            // Stores the ordinal, so reordering the RouteTypes constants changes how stored items
            // are read back. A null argument throws here.
            this.routeType = routeType.ordinal();
        }

        public HourTime getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(HourTime finishTime) {
            this.finishTime = finishTime;
        }

        public HourTime getStartTime() {
            return startTime;
        }

        public void setStartTime(HourTime startTime) {
            this.startTime = startTime;
        }
    }
}
