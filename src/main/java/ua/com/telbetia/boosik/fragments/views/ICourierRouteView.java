/*
 * Callbacks that a courier route screen implements for its presenter. They cover progress and
 * offline warnings, enabling parameter editing, edit and save buttons, spinner positions, the
 * address and route lists, and map drawing. The map side covers add, route and local markers, plus
 * local or intercity radius bounds. isOffline is the only member that returns a value.
 */
package ua.com.telbetia.boosik.fragments.views;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ua.com.telbetia.boosik.adapters.CourierRouteAdapter;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

public interface ICourierRouteView{
    void onOpenTimePickerDialog(int timePickedId);

    void backNavigation();

    void onHideProgress();

    boolean isOffline();

    void onShowOfflineWarning(Throwable t);

    void onOpenProgress();

    void onOpenRouteTypeInfo();

    void onOpenRadiusInfo();

    void enableParamsViews(boolean enable);

    void onShowEditButton(boolean show);

    void onShowSaveButton(boolean show);

    void setRouteTypeSpinnerSelection(int i);

    void onCleanMap();

    void onShowRadiusLayout(boolean show);

    void setAdrRoute(List<CourierRouteAdapter.RouteItem> route);

    void setAdrList(List<CourierRouteAdapter.RouteItem> routeItems);

    void setRadiusSpinnerSelection(int position);

    void onAddNewPoint(CourierRouteAdapter.RouteItem item);

    void onShowBlankWarning(boolean show);

    /**
     * The route type is passed so the view can choose how to draw the new marker.
     */
    void onCreateAddMarker(GeoInfo geoInfo, RouteTypes selectedType);

    void onCreateRouteMarker(GeoInfo geoInfo);

    void onCreateLocalMarker(GeoInfo geoInfo, int radius);

    void onRedrawLocalBounds(LatLng latLng, int radius);

    void onRedrawIntercityBounds(int radius);

    /**
     * The note is given to the view along with the request to clear the address list.
     */
    void onCleanAdrList(String note);
}
