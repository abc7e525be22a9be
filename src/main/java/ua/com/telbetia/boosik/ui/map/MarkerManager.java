/*
 * Places and manages the markers on a GoogleMap while an order route is built. A tapped location
 * is reverse geocoded through the REST client, turned into a GeoInfo and shown as a temporary
 * marker; clicking that marker stores it as the order's from or to point. Route points are redrawn
 * as fixed markers, and a separate car marker follows the courier. setupMarker reads shared fields
 * (geoInfo, mMarkerLocation, currentOrderPoint, isAddMarker), so callers must set them before it
 * runs. setContext must come first, because drawing icons, posting to the UI thread and showing
 * toasts all use mContext, which must be an Activity.
 */
package ua.com.telbetia.boosik.ui.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.pojo.GeocodeResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.ui.behaviour.OrderPointsBehaviour;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;
import ua.com.telbetia.boosik.utils.enums.PlacesTypes;

public class MarkerManager {

    /**
     * Set by setContext and cast to Activity in setupMarker and setupCarMarker, so it must be an
     * Activity.
     */
    private Context mContext;
    private GoogleMap map;
    /**
     * clickedMapMarker is the last order marker added and is removed on the next add only while
     * isAddMarker is true; carMarker is replaced on each setupCarMarker call.
     */
    private Marker clickedMapMarker, carMarker;

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
        // Refreshes the language sent with each geocode request, so the returned address text
        // follows the app locale.
        mLanguageCode = LocaleHelper.getLanguage(mContext);
    }


    /**
     * Position of the next marker; setupMarker adds nothing while it is null.
     */
    private LatLng mMarkerLocation;
    private OrderModel orderModel;
    /**
     * Address of the next marker; setupMarker builds the title from its route name and street
     * number and the snippet from its city, so it must be set first.
     */
    private GeoInfo geoInfo;
    private OrderPoint currentOrderPoint;
    /**
     * isAddMarker is true while the latest marker is a temporary add marker; it decides whether
     * the previous marker is removed and which click listener is installed.
     */
    private boolean canAddPoint , isAddMarker = false;
    private RESTClient restClient = RESTClient.getInstance();
    private OrderPointsBehaviour pointsBehaviour;

    /**
     * Used until setContext replaces it with the app's language.
     */
    private String mLanguageCode = "ru";
    private List<OrderPoint> orderPointList;
    private OrderPointTypes currentPointType = OrderPointTypes.TEMP_ADD_MARK;


    public void setPointsBehaviour(OrderPointsBehaviour pointsBehaviour) {
        this.pointsBehaviour = pointsBehaviour;
    }

    /**
     * Picks the role that a new point should take from the order's free slots, and rebuilds
     * orderPointList on each call; orderModel must be set. Example: from set and to null gives one
     * FROM entry, so TO is returned; both set gives TEMP_ADD_MARK, meaning no slot is free.
     */
    private OrderPointTypes managePointType() {

        OrderPointTypes type = currentPointType;
        orderPointList = new ArrayList<>();
        if (orderModel.getFrom() != null) {
            orderPointList.add(new OrderPoint(orderModel.getFrom(), OrderPointTypes.FROM));
        }

        if (orderModel.getTo() != null) {
            orderPointList.add(new OrderPoint(orderModel.getTo(), OrderPointTypes.TO));
        }


        // The list holds at most two entries, so these cases cover every size it can have.
        switch (orderPointList.size()) {
            case 0: {
                type = OrderPointTypes.FROM;
                break;
            }
            case 1: {
                if (orderPointList.get(0).getPointType().equals(OrderPointTypes.FROM)) {
                    type = OrderPointTypes.TO;
                } else if (orderPointList.get(0).getPointType().equals(OrderPointTypes.TO)) {
                    type = OrderPointTypes.FROM;
                }
                break;
            }
            case 2: {
                type = OrderPointTypes.TEMP_ADD_MARK;
                break;
            }
        }

        return type;
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8; a null body gives an empty
     * string and an IOException gives the fixed text "did not work".
     */
    private String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }


    }

    /**
     * The marker only appears after the asynchronous geocode returns at least one result; if
     * nothing comes back, no marker is added.
     */
    public void createAddMarker(LatLng location, OrderModel model) {
        mMarkerLocation = location;
        orderModel = model;
        geocode(location);


    }

    /**
     * With two or more points the markers are added on top of what the map already shows; a single
     * point clears the map first, and a null or empty list only clears it.
     */
    public void createRouteMarkers(List<OrderPoint> points, OrderModel model) {
        orderModel = model;

        if (points != null && points.size() > 1) {
            for (OrderPoint point : points) {
                geoInfo = point.getGeoInfo();
                currentOrderPoint = point;
                mMarkerLocation = new LatLng(point.getGeoInfo().getLat(), point.getGeoInfo().getLng());
                setupMarker(point.getPointType());
                // Drawing a TEMP_ADD_MARK icon sets the flag, so it is cleared here to keep the
                // next point from removing this marker or getting the add-marker click listener.
                isAddMarker = false;

            }
        } else if (points != null && points.size() == 1) {
            // GoogleMap.clear removes every marker, the car marker included.
            map.clear();
            geoInfo = points.get(0).getGeoInfo();
            currentOrderPoint = points.get(0);
            mMarkerLocation = new LatLng(points.get(0).getGeoInfo().getLat(), points.get(0).getGeoInfo().getLng());
            setupMarker(points.get(0).getPointType());
        }

        if (points == null || points.size() == 0) {
            map.clear();
        }
    }

    /**
     * Inflates the marker layout, sets the icon for the type, lets the view take its own content
     * size, lays it out at that size and draws its background and then the view into a bitmap of
     * the same size.
     */
    private Bitmap getMarkerBitmapFromView(OrderPointTypes type) {

        View customMarkerView = ((LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_vector_marker, null);
        // Starting icon for any type the switch does not name.
        int imageId = R.drawable.ic_add_marker;
        switch (type) {
            case FROM:
                imageId = R.drawable.ic_from_marker;
                break;
            case TO:
                imageId = R.drawable.ic_to_marker;
                break;
            case TEMP_ADD_MARK:
                imageId = R.drawable.ic_add_marker;
                // setupMarker checks this flag after adding the marker, so a TEMP_ADD_MARK icon
                // puts it in add mode.
                isAddMarker = true;
                break;
            case COURIER_CAR:
                imageId = R.drawable.ic_directions_car_red_24dp;
                break;
        }
        ImageView markerImage = customMarkerView.findViewById(R.id.vector_marker_view);
        // Context.getDrawable(int) exists from API 21; older releases go through Resources.
        if (Build.VERSION.SDK_INT >= 21) {
            markerImage.setImageDrawable(mContext.getDrawable(imageId));
        } else {
            markerImage.setImageDrawable(mContext.getResources().getDrawable(imageId));
        }
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        // The bitmap takes the measured size, and Bitmap.createBitmap throws if the width or
        // height is zero.
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(returnedBitmap, 0, 0, paint);
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Sends the position as "lat,lng" text, so 50.45 and 30.52 become "50.45,30.52", and handles
     * the reply in the enqueued Retrofit callback.
     */
    private void geocode(LatLng mPositionOnMap) {
        String latLngString = mPositionOnMap.latitude + "," + mPositionOnMap.longitude;
        restClient.getGoogleService().geoConvert
                ("https://maps.googleapis.com/maps/api/geocode/json", "YOUR_GOOGLE_API_KEY",
                        mLanguageCode, latLngString).enqueue(new Callback<GeocodeResult>() {
            @Override
            public void onResponse(Call<GeocodeResult> call, Response<GeocodeResult> response) {
                // No address found for this point
                if (response.body() == null || response.body().getResults() == null
                        || response.body().getResults().isEmpty()) {
                    return;
                }
                // Only the first result becomes the address; its coordinates go into geoInfo, but
                // the marker is placed at the tapped mMarkerLocation.
                geoInfo = new GeoInfo();
                geoInfo.setPlaceId(response.body().getResults().get(0).getPlaceId());
                geoInfo.setFormattedAddress(response.body().getResults().get(0).getFormattedAddress());
                geoInfo.setLat(response.body().getResults().get(0).getGeometry().getLocation().getLat());
                geoInfo.setLng(response.body().getResults().get(0).getGeometry().getLocation().getLng());


                Set<PlacesTypes> placesTypesSet = new HashSet<>();

                for (GeocodeResult.AddressComponent component : response.body().getResults().get(0).getAddressComponents()) {
                    // Only the first type of each component is compared, so a component whose
                    // first type is something else is skipped.
                    String res = component.getTypes().get(0);


                    if (res.equals(PlacesTypes.street_number.name())) {
                        geoInfo.setStreetNumber(component.getLongName());
                        placesTypesSet.add(PlacesTypes.street_number);
                    }
                    if (res.equals(PlacesTypes.route.name())) {
                        geoInfo.setRouteName(component.getLongName());
                        placesTypesSet.add(PlacesTypes.route);
                    }
                    if (res.equals(PlacesTypes.locality.name())) {
                        geoInfo.setCity(component.getLongName());
                        placesTypesSet.add(PlacesTypes.locality);
                    }
                    if (res.equals(PlacesTypes.administrative_area_level_1.name())) {
                        placesTypesSet.add(PlacesTypes.administrative_area_level_1);
                        geoInfo.setState(component.getLongName());
                    }
                    if (res.equals(PlacesTypes.country.name())) {
                        placesTypesSet.add(PlacesTypes.country);
                        geoInfo.setCountryName(component.getLongName());
                        geoInfo.setCountryCode(component.getShortName());
                    }
                }
                geoInfo.setPlacesTypes(placesTypesSet);

                // The locality id comes from the first result whose types include both locality
                // and political; if no result has both, it stays unset.
                for (GeocodeResult.Result adrRes : response.body().getResults()) {
                    boolean isLocality = false;
                    boolean isPolitical = false;
                    for (String res : adrRes.getTypes()) {

                        if (res.equals(PlacesTypes.locality.name())) {
                            isLocality = true;
                        } else if (res.equals(PlacesTypes.political.name())) {
                            isPolitical = true;
                        }
                    }
                    if (isLocality && isPolitical) {
                        String id = adrRes.getPlaceId();
                        geoInfo.setLocalityId(id);
                        break;
                    }
                }

                // Typed TEMP_ADD_MARK so the icon drawn for it is the add marker, which also puts
                // setupMarker in add mode.
                currentOrderPoint = new OrderPoint(geoInfo, OrderPointTypes.TEMP_ADD_MARK);
                setupMarker(currentOrderPoint.getPointType());

                isAddMarker = true;

            }

            @Override
            public void onFailure(Call<GeocodeResult> call, Throwable t) {
                // A failed request is only logged; no marker is added and the stored location
                // stays.
                Logger.e("geocode onFailure");
                t.printStackTrace();
            }
        });
    }

    /**
     * Marker and listener changes are posted to the UI thread through the Activity cast of
     * mContext.
     */
    private void setupMarker(final OrderPointTypes type) {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String title = geoInfo.getRouteName() + " " + geoInfo.getStreetNumber();
                String snippet = geoInfo.getCity();
                // In add mode a new tap replaces the previous temporary marker instead of stacking
                // a second one.
                if (clickedMapMarker != null && isAddMarker) {
                    clickedMapMarker.remove();
                }
                if (mMarkerLocation != null) {
                    clickedMapMarker = map.addMarker(new MarkerOptions().position(mMarkerLocation).title(title).snippet(snippet)
                            .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(type))));

                    if (isAddMarker) {
                        clickedMapMarker.showInfoWindow();
                        // The marker keeps the icon of the type passed in, while the stored point
                        // takes the role from managePointType that a click will commit.
                        currentOrderPoint = new OrderPoint(geoInfo, managePointType());
                        // GoogleMap keeps a single click listener, so this one replaces any
                        // earlier one and handles clicks on any marker.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // FROM or TO writes the address into the order and refreshes the
                                // address list; TEMP_ADD_MARK means both slots are taken, so the
                                // limit message is shown.
                                if (currentOrderPoint.getPointType().equals(OrderPointTypes.FROM) ||
                                        currentOrderPoint.getPointType().equals(OrderPointTypes.TO)) {

                                    switch (currentOrderPoint.getPointType()) {
                                        case FROM: {
                                            orderModel.setFrom(currentOrderPoint.getGeoInfo());
                                            break;
                                        }
                                        case TO: {
                                            orderModel.setTo(currentOrderPoint.getGeoInfo());
                                            break;
                                        }
                                    }

                                    pointsBehaviour.onRefreshAdrList();

                                } else if (currentOrderPoint.getPointType().equals(OrderPointTypes.TEMP_ADD_MARK)) {
                                    pointsBehaviour.onShowMaxAdrLimitation();
                                } else {
                                    // For any other role, a toast is shown when the geocoded
                                    // address has no street number.
                                    if (!currentOrderPoint.getGeoInfo().getPlacesTypes().contains(PlacesTypes.street_number)) {
                                        Toast.makeText(mContext, mContext.getString(R.string.order_unable_to_find_adr_label), Toast.LENGTH_LONG).show();
                                    }
                                }
                                // The clicked marker is removed on every branch; returning false
                                // lets the map run its default handling, which centers on the
                                // marker and opens its info window.
                                marker.remove();

                                return false;
                            }
                        });

                    } else {
                        // Route markers hide the info window; a click reopens the window of the
                        // last added marker when the current point is a from or to point.
                        clickedMapMarker.hideInfoWindow();
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                if (currentOrderPoint.getPointType().equals(OrderPointTypes.FROM) ||
                                        currentOrderPoint.getPointType().equals(OrderPointTypes.TO)) {
                                    clickedMapMarker.showInfoWindow();
                                }


                                return false;
                            }
                        });

                    }
                }
            }
        });
    }


    /**
     * Replaces the previous car marker with one at the new position; a null position leaves the
     * existing marker in place.
     */
    public void setupCarMarker(final LatLng markerPosition) {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (markerPosition != null) {
                    if (carMarker != null) {
                        carMarker.remove();

                    }
                    carMarker = map.addMarker(new MarkerOptions()
                            .position(markerPosition)
                            .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(OrderPointTypes.COURIER_CAR))));


                }
            }
        });
    }


}
