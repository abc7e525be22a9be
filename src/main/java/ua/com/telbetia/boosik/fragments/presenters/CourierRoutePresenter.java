/*
 * Holds the working list of courier route points, keeps it in step with the schedule shared
 * through CalendarObservable, and tells the view what to draw and show. A load through
 * onGetSchedule turns the server's first calendar into RouteItems and draws them. In edit mode, a
 * map tap is reverse-geocoded into a GeoInfo and handed to the view; after each add, update or
 * delete, the whole list is rebuilt as schedule places and republished. On save, the route is
 * validated. Intercity routes are then sampled with haversine, one locality search runs per
 * sample, and the merged results are stored on the schedule before the view navigates back.
 */
package ua.com.telbetia.boosik.fragments.presenters;

import android.text.TextUtils;

import com.directions.route.Route;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.adapters.CourierRouteAdapter.RouteItem;
import ua.com.telbetia.boosik.fragments.dialog.TimePickerFragment;
import ua.com.telbetia.boosik.fragments.views.ICourierRouteView;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.pojo.CalendarPojoUnix;
import ua.com.telbetia.boosik.models.pojo.GeocodeResult;
import ua.com.telbetia.boosik.models.pojo.GetCalendarUResult;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.models.pojo.MassSearchSimpleResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.PlacesTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;
import ua.com.telbetia.boosik.utils.routing.observe.CalendarObservable;

public class CourierRoutePresenter implements ICourierRoutePresenter, Observer {

    /**
     * Every screen effect goes through this view interface; the presenter touches no widgets
     * itself.
     */
    private ICourierRouteView _view;
    /**
     * Singleton client that supplies both the calendar service and the Google web service used for
     * geocoding and locality search.
     */
    private RESTClient restClient;
    /**
     * Ordered working list of route points. After every edit it is converted into schedule places,
     * so the two describe the same route.
     */
    private List<RouteItem> routeItems;
    /**
     * The same object the observable holds. Each change to it is followed by
     * observable.setSchedule so other observers see it.
     */
    private CalendarPojoUnix schedule;
    private CalendarObservable observable;
    /**
     * Radius choices indexed by spinner position. The last index, 34000 m, is the default that
     * cleanSchedule and edit mode select.
     */
    private List<Integer> radiusList;
    /**
     * Localities merged across all searches of a save; entries are only added when their place id
     * is new to localitiesPlacesId.
     */
    private Set<MassSearchSimpleResult.Result> localitiesSet = new HashSet<>();
    /**
     * Place ids already seen; a Set add that returns false marks a duplicate locality from
     * overlapping search circles.
     */
    private Set<String> localitiesPlacesId = new HashSet<>();
    /**
     * Armed by onSpareRouteCoordinates once the final route point has been sampled; completion in
     * onLocalityQueryDone waits for it.
     */
    private boolean isCountedLocalities = false;
    /**
     * Number of locality searches enqueued but not yet answered. Raised before each request and
     * lowered in both callbacks.
     */
    private int pendingLocalityQueries = 0;

    public CourierRoutePresenter(ICourierRouteView courierRouteView, CalendarObservable calendarObservable) {
        this.restClient = RESTClient.getInstance();
        _view = courierRouteView;
        observable = calendarObservable;
        // Registration comes before initData, so any notification raised by the setSchedule calls
        // there already reaches update.
        observable.addObserver(this);

        initData();
    }

    private void initData() {
        // Reuses whatever schedule the observable already holds, so points can be rebuilt from it
        // without a server call.
        schedule = observable.getSchedule();
        if (schedule == null) {
            schedule = new CalendarPojoUnix();
            observable.setSchedule(schedule);
        } else {
            if (schedule.getPlaces() != null && schedule.getPlaces().size() > 0) {
                routeItems = convertPlacesToGeo(schedule.getPlaces(), manageRouteType(schedule.getRouteType()));
            }
        }
        // Covers both a freshly created schedule and one with no places. Either way the list
        // starts empty and places are stored as null.
        if (routeItems == null) {
            routeItems = new ArrayList<>();
            schedule.setPlaces(null);
            observable.setSchedule(schedule);
        }
        // radius options in meters: 4000, 9000, ... 34000
        radiusList = new ArrayList<>();
        // i runs from 0 to 6, giving seven entries.
        for (int i = 0; i < 7; i++) {
            radiusList.add(4000 + 5000 * i);
        }
    }

    /**
     * Returns the working list itself, not a copy, so changes made by the caller affect this
     * presenter.
     */
    public List<RouteItem> getRouteItems() {
        return routeItems;
    }

    @Override
    public void onGetSchedule(String languageCode, String accessToken) {

        restClient.getCalendarService().getCalendarU(languageCode, accessToken).enqueue(new Callback<GetCalendarUResult>() {
            @Override
            public void onResponse(Call<GetCalendarUResult> call, Response<GetCalendarUResult> response) {

                // Status is compared with the text "true". A null body or any other status leaves
                // the screen and schedule untouched.
                if (response.body() != null && response.body().getStatus() != null &&
                        response.body().getStatus().equals(String.valueOf(true))) {

                    // Only the first calendar of the reply is used; an empty or null list falls
                    // through to the fresh-schedule branch.
                    if (response.body().getCalendars() != null && response.body().getCalendars().size() > 0 &&
                            response.body().getCalendars().get(0) != null) {
                        CalendarPojoUnix calendarPojoUnix = response.body().getCalendars().get(0);

                        if (!TextUtils.isEmpty(calendarPojoUnix.getRouteType())) {
                            // The parsed type's ordinal is used as the spinner position, so the
                            // spinner entries must follow RouteTypes declaration order. An unknown
                            // type selects local.
                            _view.setRouteTypeSpinnerSelection(
                                    manageRouteType(calendarPojoUnix.getRouteType()).ordinal());
                            schedule.setRouteType(calendarPojoUnix.getRouteType());
                            observable.setSchedule(schedule);
                        }

                        // Radius arrives as text and must parse as an int. getRadiusPosition maps
                        // it to a spinner index, falling back to the last one.
                        if (!TextUtils.isEmpty(calendarPojoUnix.getRadius())) {
                            schedule.setRadius(calendarPojoUnix.getRadius());

                            _view.setRadiusSpinnerSelection(
                                    getRadiusPosition(Integer.parseInt(calendarPojoUnix.getRadius())));
                            observable.setSchedule(schedule);
                        }

                        // Route type and radius are stored first because the conversion below
                        // reads schedule.getRouteType() and recreateArd stops early when the
                        // schedule radius is empty.
                        if (calendarPojoUnix.getPlaces() != null && calendarPojoUnix.getPlaces().size() > 0) {
                            schedule.setPlaces(calendarPojoUnix.getPlaces());
                            routeItems = convertPlacesToGeo(schedule.getPlaces(), manageRouteType(schedule.getRouteType()));
                            observable.setSchedule(schedule);
                            recreateArd(calendarPojoUnix.getRouteType(), calendarPojoUnix.getPlaces());
                        }
                        // A loaded schedule starts read-only: parameters disabled, edit shown,
                        // save hidden until onEditSchedule.
                        _view.onShowSaveButton(false);
                        _view.onShowEditButton(true);
                        _view.enableParamsViews(false);

                    } else {
                        // No calendar on the server: reset to a local route with the largest
                        // radius and go straight into edit mode, so the courier can build one.
                        cleanSchedule();
                        isEditMode = true;
                        _view.setRadiusSpinnerSelection(radiusList.size() - 1);
                        _view.onShowSaveButton(true);
                        _view.onShowEditButton(false);
                        _view.enableParamsViews(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetCalendarUResult> call, Throwable t) {
                //offline
                _view.onShowOfflineWarning(t);
            }
        });
    }

    /**
     * Rebuilds routeItems from the given places and draws them. Local draws a radius circle and
     * list entry for the first point only. Intercity and shuttle draw the route, one marker per
     * point and the address list.
     */
    private void recreateArd(String routeType, List<CalendarPojoUnix.Place> places) {
        RouteTypes routeTypes = manageRouteType(routeType);
        routeItems = convertPlacesToGeo(places, routeTypes);

        // Drawing needs both points and a radius, because the radius string is parsed below;
        // otherwise it logs and draws nothing.
        if (routeItems == null || routeItems.size() <= 0
                || TextUtils.isEmpty(schedule.getRadius())) {
            Logger.e(CourierRoutePresenter.class.getSimpleName() + " recreateArd null route items or radius ");
            return;
        }
        int radius = Integer.parseInt(schedule.getRadius());

        switch (routeTypes) {
            case local:
                _view.onCreateLocalMarker(routeItems.get(0).getGeoInfo(), radius);
                _view.onAddNewPoint(routeItems.get(0));
                break;
            case intercity:
            case shuttle:
                _view.setAdrRoute(routeItems);
                for (RouteItem r : routeItems) {
                    _view.onCreateRouteMarker(r.getGeoInfo());
                }
                _view.setAdrList(routeItems);
                break;
        }
    }

    /**
     * Turns stored places into RouteItems, each tagged with the given route type. Times, address
     * parts, coordinates and place types are copied into a new GeoInfo.
     */
    private List<RouteItem> convertPlacesToGeo(List<CalendarPojoUnix.Place> places, RouteTypes routeType) {
        List<RouteItem> routeItems = new ArrayList<>();
        for (CalendarPojoUnix.Place p : places) {
            RouteItem routeItem = new RouteItem();
            routeItem.setRouteType(routeType);

            // Times are "HH:MM:SS" text; "08:30:00" splits into ["08","30","00"] and becomes
            // HourTime("08","30"), dropping the seconds. A value without a colon would fail at
            // hm[1].
            if (p.getTime() != null && p.getTime().getArrivalTime() != null) {
                String time = p.getTime().getArrivalTime();
                String[] hm = time.split(":");
                routeItem.setStartTime(new HourTime(hm[0], hm[1]));
            }
            if (p.getTime() != null && p.getTime().getDepartureTime() != null) {
                String time = p.getTime().getDepartureTime();
                String[] hm = time.split(":");
                routeItem.setFinishTime(new HourTime(hm[0], hm[1]));
            }

            GeoInfo geoInfo = new GeoInfo();

            geoInfo.setPlaceId(p.getPlaceId());
            geoInfo.setStreetNumber(p.getStreetNumber());
            geoInfo.setRouteName(p.getRouteName());
            geoInfo.setCity(p.getCity());
            geoInfo.setAdministrativeAreaLevel2(p.getAdministrativeAreaLevel2());
            geoInfo.setSublocality(p.getSublocality());
            geoInfo.setState(p.getState());
            geoInfo.setCountryName(p.getCountryName());

            // Coordinates are stored as strings and parsed only when both are present; otherwise
            // the GeoInfo keeps its default position.
            if (p.getLocation().getLat() != null && p.getLocation().getLng() != null) {
                geoInfo.setLat(Double.valueOf(p.getLocation().getLat()));
                geoInfo.setLng(Double.valueOf(p.getLocation().getLng()));
            }

            List<String> placesTypes = p.getPlacesTypes();
            Set<PlacesTypes> placesTypesSet = new HashSet<>();
            if (placesTypes != null && placesTypes.size() > 0) {
                // Each stored type string must match a PlacesTypes constant exactly; valueOf
                // throws IllegalArgumentException for any other name.
                for (String type : placesTypes) {
                    placesTypesSet.add(PlacesTypes.valueOf(type));
                }
            }
            geoInfo.setPlacesTypes(placesTypesSet);

            routeItem.setGeoInfo(geoInfo);
            routeItems.add(routeItem);
        }
        return routeItems;
    }

    /**
     * Looks up a radius in metres. 14000 returns index 2 because 4000 + 5000·2 = 14000. A value
     * not in the list, such as 5000, returns the last index, 6.
     */
    private int getRadiusPosition(int radius) {
        for (int i = 0; i < radiusList.size(); i++) {
            if (radius == radiusList.get(i).intValue()) {
                return i;
            }
        }
        return radiusList.size() - 1;
    }

    /**
     * Inverse of convertPlacesToGeo, used after every list change. It also copies the locality id
     * found by geocoding, and it writes coordinates back as text.
     */
    private List<CalendarPojoUnix.Place> convertGeoToPlaces(List<RouteItem> routeItems) {
        List<CalendarPojoUnix.Place> places = new ArrayList<>();
        for (RouteItem r : routeItems) {
            CalendarPojoUnix.Place place = new CalendarPojoUnix.Place();

            GeoInfo geo = r.getGeoInfo();
            place.setStreetNumber(geo.getStreetNumber());
            place.setRouteName(geo.getRouteName());
            place.setCity(geo.getCity());
            place.setAdministrativeAreaLevel2(geo.getAdministrativeAreaLevel2());
            place.setSublocality(geo.getSublocality());
            place.setState(geo.getState());
            place.setCountryName(geo.getCountryName());
            place.setLocalityId(geo.getLocalityId());

            Set<PlacesTypes> ptSet = geo.getPlacesTypes();
            List<String> placesTypesList = new ArrayList<>();
            // Enum constants go back to their names. The list follows the set's iteration order,
            // so type order carries no meaning.
            for (PlacesTypes pt : ptSet) {
                placesTypesList.add(pt.name());
            }
            place.setPlacesTypes(placesTypesList);

            CalendarPojoUnix.Location loc = new CalendarPojoUnix.Location();
            loc.setLat(String.valueOf(geo.getLat()));
            loc.setLng(String.valueOf(geo.getLng()));
            place.setLocation(loc);

            place.setPlaceId(geo.getPlaceId());

            // A Time object is attached even when neither time is set, leaving its fields empty.
            CalendarPojoUnix.Time time = new CalendarPojoUnix.Time();
            HourTime startTime = r.getStartTime();
            if (startTime != null) {
                // HourTime("08","30") is written as "08:30:00", the same shape convertPlacesToGeo
                // splits on read.
                time.setArrivalTime(
                        String.format("%1$s:%2$s:00", startTime.getHour(), startTime.getMin()));
            }
            HourTime finishTime = r.getFinishTime();
            if (finishTime != null) {
                time.setDepartureTime(
                        String.format("%1$s:%2$s:00", finishTime.getHour(), finishTime.getMin()));
            }
            place.setTime(time);

            places.add(place);
        }

        return places;
    }

    /**
     * Gates map taps and whether a route type change wipes the points. It is set by onEditSchedule
     * or by an empty server calendar and is never reset in this class.
     */
    private boolean isEditMode = false;

    @Override
    public void onEditSchedule() {
        _view.onCleanAdrList(CourierRoutePresenter.class.getSimpleName() + " onEditSchedule ");
        _view.setRouteTypeSpinnerSelection(0);
        _view.setRadiusSpinnerSelection(radiusList.size() - 1);
        _view.onCleanMap();
        isEditMode = true;
        cleanSchedule();
        _view.enableParamsViews(true);
        _view.onShowEditButton(false);
        _view.onShowSaveButton(true);
    }

    /**
     * Shared reset: an empty list, null places and localities, the local type and the 34000 m
     * radius, published to observers.
     */
    private void cleanSchedule() {
        routeItems = new ArrayList<>();
        schedule.setPlaces(null);
        schedule.setLocalities(null);
        schedule.setRouteType(RouteTypes.local.name());
        schedule.setRadius(String.valueOf(radiusList.get(radiusList.size() - 1)));
        observable.setSchedule(schedule);
    }

    @Override
    public void onSaveRoute(List<Route> routes) {
        if (onCheckCompletedRoute()) {
            RouteTypes routeTypes = manageRouteType(schedule.getRouteType());
            if (routeTypes.equals(RouteTypes.intercity)) {
                onSpareRouteCoordinates(routes, Integer.parseInt(schedule.getRadius()));
            } else {
                _view.backNavigation();
            }
        } else {
            // An incomplete route stays on screen with a warning.
            _view.onShowBlankWarning(true);
        }
    }

    /**
     * Must be called when the screen is done, otherwise the observable keeps notifying this
     * presenter.
     */
    public void deleteCalendarObserver() {
        observable.deleteObserver(this);
    }

    @Override
    public void onChangeRouteType(RouteTypes routeTypes, String note) {
        // The new type is always stored. The points are wiped only in edit mode, since point
        // limits and drawing differ per type.
        schedule.setRouteType(routeTypes.name());
        if (isEditMode) {
            _view.onCleanAdrList(
                    CourierRoutePresenter.class.getSimpleName() + " onChangeRouteType " + note);
            _view.onCleanMap();

            routeItems = new ArrayList<>();
            schedule.setPlaces(null);
            schedule.setLocalities(null);
            schedule.setRadius(String.valueOf(radiusList.get(radiusList.size() - 1)));
        }
        observable.setSchedule(schedule);
        // Shuttle routes use no radius anywhere in this class, so the radius controls are hidden
        // for them.
        _view.onShowRadiusLayout(!routeTypes.equals(RouteTypes.shuttle));
    }

    @Override
    public void onChangeRouteRadiusPosition(int position) {
        // Position is the spinner index into radiusList, e.g. 1 stores "9000".
        schedule.setRadius(String.valueOf(radiusList.get(position)));
        observable.setSchedule(schedule);

        RouteTypes routeTypes = manageRouteType(schedule.getRouteType());
        int radius = radiusList.get(position);
        // Local redraws the circle around the first point. Intercity redraws corridor bounds only
        // once two points exist. Shuttle needs no redraw.
        switch (routeTypes) {
            case local:
                if (routeItems != null && routeItems.size() > 0 && routeItems.get(0) != null) {
                    LatLng latLng =
                            new LatLng(routeItems.get(0).getGeoInfo().getLat(), routeItems.get(0).getGeoInfo().getLng());
                    _view.onRedrawLocalBounds(latLng, radius);
                }
                break;
            case intercity:
                if (routeItems != null && routeItems.size() >= 2) {
                    _view.onRedrawIntercityBounds(radius);
                }
                break;
        }
    }

    @Override
    public boolean onCheckCompletedRoute() {
        RouteTypes routeTypes = manageRouteType(schedule.getRouteType());
        boolean emptyLocal = false;
        boolean emptyIntercity = false;
        boolean badShuttle = false;

        if (routeTypes.equals(RouteTypes.local)
                && (routeItems == null || routeItems.size() < 1)) {
            emptyLocal = true;
        }
        if ((routeTypes.equals(RouteTypes.intercity) || routeTypes.equals(RouteTypes.shuttle))
                && (routeItems == null || routeItems.size() < 2)) {
            emptyIntercity = true;
        }
        for (RouteItem item : routeItems) {
            // An item's route type is held as an index into RouteTypes.values(). The loop stops at
            // the first shuttle item missing a time.
            if (RouteTypes.values()[item.getRouteType()].equals(RouteTypes.shuttle)
                    && (item.getStartTime() == null || item.getFinishTime() == null)) {
                badShuttle = true;
                break;
            } else {
                badShuttle = false;
            }
        }

        return !emptyLocal && !emptyIntercity && !badShuttle;
    }

    /**
     * Point limits per type: one point for local and up to eight for shuttle and intercity; any
     * other type allows none.
     */
    private boolean canAddAdr() {
        RouteTypes routeTypes = manageRouteType(schedule.getRouteType());
        return (routeTypes.equals(RouteTypes.local) && routeItems.size() < 1)
                || (routeTypes.equals(RouteTypes.shuttle) && routeItems.size() < 8)
                || (routeTypes.equals(RouteTypes.intercity) && routeItems.size() < 8);
    }

    @Override
    public void onDelPoint(int position) {
        // Position must be a valid index. After removal the map is cleared, and the route is
        // redrawn only when at least two points remain.
        if (routeItems != null && routeItems.get(position) != null) {
            routeItems.remove(position);
            _view.onCleanMap();
            if (routeItems.size() > 1) {
                _view.setAdrRoute(routeItems);
            }
        }
        // Places are rebuilt from the whole remaining list so the schedule matches it.
        schedule.setPlaces(convertGeoToPlaces(routeItems));
        observable.setSchedule(schedule);
    }

    @Override
    public void onAddPoint(RouteItem point) {
        // No limit check here; onClickedMapGeocode applies canAddAdr before a point can reach this
        // method.
        routeItems.add(point);
        RouteTypes routeTypes = manageRouteType(schedule.getRouteType());
        switch (routeTypes) {
            case local:
                _view.onCreateLocalMarker(point.getGeoInfo(), Integer.parseInt(schedule.getRadius()));
                _view.onAddNewPoint(point);
                break;
            case intercity:
                _view.setAdrRoute(routeItems);
                _view.onAddNewPoint(point);
                break;
            case shuttle:
                _view.setAdrRoute(routeItems);
                _view.onAddNewPoint(point);
                // Shuttle points need times to pass onCheckCompletedRoute, so adding one opens the
                // start-time picker at once.
                _view.onOpenTimePickerDialog(TimePickerFragment.START_TIME);
                break;
        }
        schedule.setPlaces(convertGeoToPlaces(routeItems));
        observable.setSchedule(schedule);
    }

    @Override
    public void onUpgradePoint(RouteItem routeItem, int position) {
        // Replaces the point in place, for example after times are edited, and then resyncs the
        // schedule places.
        routeItems.set(position, routeItem);
        schedule.setPlaces(convertGeoToPlaces(routeItems));
        observable.setSchedule(schedule);
    }

    @Override
    public void onRemoveAllPoints() {
        // Leaves places as an empty list, unlike cleanSchedule, which sets them to null.
        routeItems = new ArrayList<>();
        schedule.setPlaces(convertGeoToPlaces(routeItems));
        observable.setSchedule(schedule);
    }

    @Override
    public void onGetCurrentLocation(LatLng latLng) {

    }

    @Override
    public void onGetLocalitiesList(LatLng latLng, int radius) {
        // Location is sent as "lat,lng" text, with the radius in metres and the search limited to
        // the locality type.
        String location = latLng.latitude + "," + latLng.longitude;
        String key = "YOUR_GOOGLE_API_KEY";

        // Counted before the request is enqueued, so onLocalityQueryDone cannot see zero while
        // this search is still outstanding.
        pendingLocalityQueries++;
        restClient.getGoogleService().massSearchSimple("https://maps.googleapis.com/maps/api/place/radarsearch/json",
                key, location, radius, "locality")
                .enqueue(new Callback<MassSearchSimpleResult>() {
                    @Override
                    public void onResponse(Call<MassSearchSimpleResult> call, Response<MassSearchSimpleResult> response) {
                        if (response.isSuccessful() && response.body().getResults() != null && response.body().getResults().size() > 0) {
                            for (MassSearchSimpleResult.Result r : response.body().getResults()) {
                                // Set.add returns false for an id already merged, so a locality
                                // found by several overlapping circles is kept once.
                                if (localitiesPlacesId.add(r.getPlaceId())) {
                                    localitiesSet.add(r);
                                }
                            }
                        }
                        // Progress is hidden after each reply, success or not; the query still
                        // counts as done.
                        _view.onHideProgress();
                        onLocalityQueryDone();
                    }

                    @Override
                    public void onFailure(Call<MassSearchSimpleResult> call, Throwable t) {
                        // A failed search still counts down, so the save can finish with the
                        // localities gathered so far.
                        _view.onHideProgress();
                        onLocalityQueryDone();
                    }
                });
    }

    // Publishes the merged localities to the schedule and leaves the screen once every query of
    // the save has answered. Clearing the flag makes this happen once per save.
    private void onLocalityQueryDone() {
        // At completion the counter is forced back to zero and the flag cleared, so later replies
        // cannot trigger a second publish or navigation.
        pendingLocalityQueries--;
        if (isCountedLocalities && pendingLocalityQueries <= 0) {
            isCountedLocalities = false;
            pendingLocalityQueries = 0;
            List<MassSearchSimpleResult.Result> localitiesList = new ArrayList<>();
            localitiesList.addAll(localitiesSet);
            schedule.setLocalities(localitiesList);
            observable.setSchedule(schedule);

            _view.backNavigation();
        }
    }

    @Override
    public void onSpareRouteCoordinates(List<Route> routes, int radius) {
        RouteTypes routeTypes = manageRouteType(schedule.getRouteType());
        // Non-intercity routes or missing directions skip locality collection and leave the screen
        // directly.
        if (!routeTypes.equals(RouteTypes.intercity)
                || routes == null || routes.size() <= 0) {
            _view.backNavigation();
            return;
        }

        int counter = 0;
        // Both anchors start at the first point of the first route, so a short route still has a
        // defined start and end.
        LatLng startFragmentLatLang = routes.get(0).getPoints().get(0);
        LatLng finishAndStampLatlang = routes.get(0).getPoints().get(0);

        // Shown once for the whole batch; each search reply hides it.
        _view.onOpenProgress();
        for (int i = 0; i < routes.size(); i++) {

            List<LatLng> latLngList = routes.get(i).getPoints();

            for (int j = 0; j < latLngList.size(); j++) {
                double distance =
                        haversine(startFragmentLatLang.latitude, startFragmentLatLang.longitude,
                                latLngList.get(j).latitude, latLngList.get(j).longitude);
                // True only at the last point of the last route, so after the loop the flag is
                // armed and completion can happen once the pending count drops.
                isCountedLocalities = (j == latLngList.size() - 1) && (i == routes.size() - 1);
                if (isCountedLocalities) {
                    //remember this coordinate to finish counting localities
                    finishAndStampLatlang = latLngList.get(j);
                }

                // Integer halving: radius 9000 gives 4500 m. Points 3, 5, 8 and 10 km along a
                // straight path trigger searches at 5 km and 10 km, because each gap from the last
                // sample reaches 4500 m, so counter becomes 2.
                if (distance >= radius / 2) {
                    startFragmentLatLang = latLngList.get(j);
                    counter++;

                    onGetLocalitiesList(startFragmentLatLang, radius);
                }
            }
        }

        // No point reached half the radius from the start, so one search runs at the start and one
        // at the final point.
        if (counter == 0) {
            //one fragment
            onGetLocalitiesList(startFragmentLatLang, radius);
            onGetLocalitiesList(finishAndStampLatlang, radius);
        }
    }

    /**
     * Great-circle distance in metres between two lat/lng pairs given in degrees. One degree of
     * latitude along a meridian gives c ≈ 0.0174533 and a result of about 111,227 m.
     */
    private double haversine(double lat1, double lon1, double lat2, double lon2) {

        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.pow(Math.sin(dLat / 2), 2) +
                Math.pow(Math.sin(dLon / 2), 2) * Math.cos(lat1) * Math.cos(lat2);
        // c is the central angle in radians between the two points.
        double c = 2 * Math.asin(Math.sqrt(a));

        // Earth radius in meters
        return 6.372795E06 * c;
    }

    @Override
    public void onClickedMapGeocode(final LatLng latLng, final String languageCode) {
        // Taps are ignored outside edit mode or once the route type's point limit is reached.
        if (canAddAdr() && isEditMode) {
            // The geocoding service receives the tapped point as "lat,lng" text together with the
            // language code.
            final String coord = latLng.latitude + "," + latLng.longitude;
            String key = "YOUR_GOOGLE_API_KEY";
            restClient.getGoogleService().geoConvert("https://maps.googleapis.com/maps/api/geocode/json", key, languageCode, coord)
                    .enqueue(new Callback<GeocodeResult>() {
                        @Override
                        public void onResponse(Call<GeocodeResult> call, Response<GeocodeResult> response) {
                            // Address fields come from the first geocode result; a reply with
                            // no results is ignored. A component with several matching types fills
                            // each matching field, and later components overwrite earlier ones.
                            if (response.body() == null || response.body().getResults() == null
                                    || response.body().getResults().isEmpty()) {
                                Logger.e(CourierRoutePresenter.class.getSimpleName() + " geocode no results");
                                return;
                            }
                            GeoInfo geoInfo = new GeoInfo();
                            //place id
                            geoInfo.setPlaceId(response.body().getResults().get(0).getPlaceId());
                            //full adr
                            geoInfo.setFormattedAddress(
                                    response.body().getResults().get(0).getFormattedAddress());
                            //geometry
                            geoInfo.setLat(response.body().getResults().get(0).getGeometry().getLocation().getLat());
                            geoInfo.setLng(response.body().getResults().get(0).getGeometry().getLocation().getLng());

                            Set<PlacesTypes> placesTypesSet = new HashSet<>();
                            List<GeocodeResult.AddressComponent> adrComp = response.body().getResults().get(0).getAddressComponents();
                            for (GeocodeResult.AddressComponent addressComponent : adrComp) {
                                List<String> type = addressComponent.getTypes();
                                for (String typeName : type) {
                                    if (typeName.equals(PlacesTypes.street_number.name())) {
                                        geoInfo.setStreetNumber(addressComponent.getLongName());
                                        placesTypesSet.add(PlacesTypes.street_number);
                                    }
                                    if (typeName.equals(PlacesTypes.route.name())) {
                                        geoInfo.setRouteName(addressComponent.getLongName());
                                        placesTypesSet.add(PlacesTypes.route);
                                    }
                                    if (typeName.equals(PlacesTypes.sublocality.name())) {
                                        geoInfo.setSublocality(addressComponent.getLongName());
                                        placesTypesSet.add(PlacesTypes.sublocality);
                                    }
                                    if (typeName.equals(PlacesTypes.administrative_area_level_2.name())) {
                                        geoInfo.setAdministrativeAreaLevel2(addressComponent.getLongName());
                                        placesTypesSet.add(PlacesTypes.administrative_area_level_2);
                                    }
                                    if (typeName.equals(PlacesTypes.locality.name())) {
                                        geoInfo.setCity(addressComponent.getLongName());
                                        placesTypesSet.add(PlacesTypes.locality);
                                    }
                                    if (typeName.equals(PlacesTypes.administrative_area_level_1.name())) {
                                        placesTypesSet.add(PlacesTypes.administrative_area_level_1);
                                        geoInfo.setState(addressComponent.getLongName());
                                    }
                                    if (typeName.equals(PlacesTypes.country.name())) {
                                        placesTypesSet.add(PlacesTypes.country);
                                        geoInfo.setCountryName(addressComponent.getLongName());
                                        geoInfo.setCountryCode(addressComponent.getShortName());
                                    }
                                }
                            }
                            geoInfo.setPlacesTypes(placesTypesSet);

                            List<GeocodeResult.Result> resultsList = response.body().getResults();
                            // Scans all results and takes the place id of the first one typed both
                            // locality and political as the point's locality id, which
                            // convertGeoToPlaces saves. If none matches, it stays unset.
                            detectLocality:
                            for (GeocodeResult.Result res : resultsList) {
                                boolean existedLocality = false;
                                boolean existedPolitical = false;
                                List<String> typesName = res.getTypes();
                                for (String mark : typesName) {
                                    if (mark.equals(PlacesTypes.locality.name())) {
                                        existedLocality = true;
                                    } else if (mark.equals(PlacesTypes.political.name())) {
                                        existedPolitical = true;
                                    }
                                }
                                if (existedLocality && existedPolitical) {
                                    geoInfo.setLocalityId(res.getPlaceId());
                                    break detectLocality;
                                }
                            }

                            // The view receives the built GeoInfo and current route type;
                            // routeItems changes only when the view later calls onAddPoint.
                            _view.onCreateAddMarker(geoInfo, manageRouteType(schedule.getRouteType()));
                        }

                        @Override
                        public void onFailure(Call<GeocodeResult> call, Throwable t) {
                            // Failure is only logged; no point is offered to the view.
                            Logger.e(CourierRoutePresenter.class.getSimpleName() + " geocode onFailure");
                            t.printStackTrace();
                        }
                    });
        }
    }

    @Override
    public void onMapAreaChanged() {
        // Called after the map area changes; an intercity route with two or more points has its
        // bounds redrawn with the stored radius.
        RouteTypes routeTypes = manageRouteType(schedule.getRouteType());

        if (routeTypes.equals(RouteTypes.intercity) && (routeItems != null && routeItems.size() >= 2)) {
            _view.onRedrawIntercityBounds(Integer.parseInt(schedule.getRadius()));
        }
    }

    /**
     * Maps a stored type name to RouteTypes, defaulting to local. Enum.valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null, and both are
     * caught and logged.
     */
    private RouteTypes manageRouteType(final String type) {
        RouteTypes routeTypes = RouteTypes.local;

        try {
            routeTypes = RouteTypes.valueOf(type);
        } catch (IllegalArgumentException e) {
            Logger.e(OrderCourierPresenter.class.getSimpleName() + "  unknown route type");
        } catch (NullPointerException e) {
            Logger.e(OrderCourierPresenter.class.getSimpleName() + "  null route routeType");
        }

        return routeTypes;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Reacts only when the sender's class is exactly CalendarObservable, then rereads the
        // schedule from this presenter's own observable.
        if (o.getClass().equals(CalendarObservable.class)) {
            schedule = observable.getSchedule();
        }
    }
}
