/*
 * Declares the actions a courier route screen hands to its presenter: location and map events,
 * route points kept by list position, route type and radius choice, schedule calls that take a
 * language code and access token, and saving the built route.
 */
package ua.com.telbetia.boosik.fragments.presenters;

import com.directions.route.Route;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ua.com.telbetia.boosik.adapters.CourierRouteAdapter;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

public interface ICourierRoutePresenter {
    void onGetCurrentLocation(LatLng latLng);

    void onSpareRouteCoordinates(List<Route> routeList, int radius);

    void onGetSchedule(String languageCode, String accessToken);

    void onGetLocalitiesList(LatLng location, int radius);

    void onChangeRouteType(RouteTypes routeType, String note);

    void onChangeRouteRadiusPosition(int position);

    void onClickedMapGeocode(LatLng latLng, String languageCode);

    void onMapAreaChanged();

    void onUpgradePoint(CourierRouteAdapter.RouteItem routeItem, int position);

    void onAddPoint(CourierRouteAdapter.RouteItem routeItem);

    void onDelPoint(int position);

    void onRemoveAllPoints();

    /**
     * Unlike the other actions, this returns its answer to the caller instead of only calling back
     * into a view.
     */
    boolean onCheckCompletedRoute();

    void onEditSchedule();

    void onSaveRoute(List<Route> routeList);
}
