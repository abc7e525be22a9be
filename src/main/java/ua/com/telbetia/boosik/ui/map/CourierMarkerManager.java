/*
 * Draws courier route markers and search-area circles on a GoogleMap, and turns a picked location
 * into a temporary add marker through the Google Geocoding web service. createAddMarker starts an
 * asynchronous reverse geocode, and on success the callback builds a GeoInfo and draws a
 * TEMP_ADD_MARK marker; tapping that marker hands the place to PointsBehaviour.onAddPoint.
 * createRouteMarkers and createLocalMarker draw COURIER_ROUTE markers directly. Each entry point
 * writes the shared fields geoInfo, mMarkerLocation, currentOrderPoint and isAddMarker just before
 * setupMarker reads them, so setContext (with an Activity) and setPointsBehaviour must be called
 * before any marker is drawn or tapped.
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

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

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
import ua.com.telbetia.boosik.adapters.CourierRouteAdapter;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.pojo.GeocodeResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;
import ua.com.telbetia.boosik.utils.enums.PlacesTypes;

public class CourierMarkerManager {

    /**
     * True while the marker being shown is the temporary add marker; in setupMarker it decides
     * whether the previous marker is removed, whether the info window opens, and which click
     * listener is installed.
     */
    private boolean isAddMarker = false;
    private boolean canAddPoint;

    private Context mContext;
    private BoosikSP boosikSP;
    private PointsBehaviour pointsBehaviour;
    private OrderPoint currentOrderPoint;
    private GoogleMap map;

    /**
     * Most recently added marker; it is removed before the next one is added only while
     * isAddMarker is true, so route markers accumulate.
     */
    private Marker clickedMapMarker;
    /**
     * Position of the next marker; setupMarker adds nothing while this is null.
     */
    private LatLng mMarkerLocation;
    /**
     * Place data for the next marker's title and snippet; setupMarker calls contains on its
     * places-type set, so that set must be non-null.
     */
    private GeoInfo geoInfo;


    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Language sent to the geocoder; stays "ru" until setContext replaces it with the LocaleHelper
     * language.
     */
    private String mLanguageCode = "ru";


    public CourierMarkerManager(GoogleMap mMap) {
        this.map = mMap;
    }

    /**
     * Needed before any drawing: setupMarker casts this context to Activity for runOnUiThread,
     * getMarkerBitmapFromView inflates with it and createLocalMarker reads a colour from it.
     */
    public void setContext(Context context) {
        this.mContext = context;
        this.mLanguageCode = LocaleHelper.getLanguage(context);
        boosikSP = BoosikSP.getInstance(context);
    }

    public void setPointsBehaviour(PointsBehaviour pointsBehaviour) {
        this.pointsBehaviour = pointsBehaviour;
    }

    /**
     * The switch is over a constant, so the result is always COURIER_ROUTE; setupMarker uses it so
     * the add-marker click check at the COURIER_ROUTE comparison passes.
     */
    private OrderPointTypes managePointType() {
        switch (OrderPointTypes.COURIER_ROUTE) {
            case COURIER_ROUTE:
                return OrderPointTypes.COURIER_ROUTE;
        }
        return null;
    }

    /**
     * pointType is not used; a marker appears only after the geocode succeeds, and nothing is
     * drawn when the response is empty or the call fails.
     */
    public void createAddMarker(LatLng latLng, OrderPointTypes pointType) {
        mMarkerLocation = latLng;
        geocode(mMarkerLocation);
    }

    /**
     * Wraps each route item's GeoInfo as a COURIER_ROUTE point and draws one marker per point.
     */
    public void createRouteMarkers(List<CourierRouteAdapter.RouteItem> list) {
            List<OrderPoint> pointList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                OrderPoint orderPoint = new OrderPoint(list.get(i).getGeoInfo(), OrderPointTypes.COURIER_ROUTE);
                pointList.add(orderPoint);
            }

            // With two or more points the map is not cleared, so markers are added to whatever is
            // shown; the loop relies on setupMarker consuming the shared fields before the next
            // iteration overwrites them, which holds on the UI thread where runOnUiThread runs at
            // once.
            if (pointList.size() > 1) {
                for (OrderPoint point : pointList) {
                    geoInfo = point.getGeoInfo();
                    currentOrderPoint = point;
                    mMarkerLocation = new LatLng(point.getGeoInfo().getLat(), point.getGeoInfo().getLng());
                    setupMarker(point.getPointType());
                }
            } else if (pointList.size() == 1) {
                map.clear();
                geoInfo = pointList.get(0).getGeoInfo();
                currentOrderPoint = pointList.get(0);
                mMarkerLocation = new LatLng(pointList.get(0).getGeoInfo().getLat(), pointList.get(0).getGeoInfo().getLng());
                setupMarker(pointList.get(0).getPointType());
            } else {
                // An empty list just clears the map.
                map.clear();
            }
    }

    /**
     * Clears the map, draws a circle of radius metres around the point with its marker, then fits
     * the camera to that circle.
     */
    public void createLocalMarker(GeoInfo orderPoint, int radius) {
        map.clear();
        // The same colour is used for stroke and fill, so the area is filled in the route colour.
        int strokeColor = ContextCompat.getColor(mContext, R.color.courierRouteColor);

        this.geoInfo = orderPoint;
        mMarkerLocation = new LatLng(orderPoint.getLat(), orderPoint.getLng());
        map.addCircle(new CircleOptions()
                .center(mMarkerLocation)
                .radius(radius)
                .strokeColor(strokeColor)
                .fillColor(strokeColor)
        );
        setupMarker(OrderPointTypes.COURIER_ROUTE);
        // newLatLngBounds with zero padding needs the map view to have been laid out already.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(toBounds(mMarkerLocation, radius), 0));
        // Cleared so the next setupMarker keeps this marker instead of removing it as an add
        // marker.
        isAddMarker = false;
    }

    /**
     * Corners lie radius·√2 away at bearings 225° and 45°, the diagonal of the square around the
     * circle; for radius 1000 m each corner is about 1414 m out, giving a box about 2000 m on each
     * side that the circle touches.
     */
    private LatLngBounds toBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8; a null body gives an empty
     * string and an IOException gives a fixed message.
     */
    private String bodyToString(final RequestBody request) {
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            if (copy != null)
                copy.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    //todo сделать постоянное создание Bitmap
    private Bitmap getMarkerBitmapFromView(OrderPointTypes type) {

        // Inflated without a parent, then measured with UNSPECIFIED so the view takes its natural
        // size.
        View customMarkerView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_vector_marker, null);
        int imageId = R.drawable.ic_add_location_black_24dp;
        // Besides choosing the icon, this sets isAddMarker for the type, which setupMarker reads
        // after building the bitmap; other types keep the default icon and leave the flag
        // unchanged.
        switch (type) {
            case COURIER_ROUTE:
                imageId = R.drawable.ic_marker_courier;
                isAddMarker = false;
                break;
            case TEMP_ADD_MARK:
                isAddMarker = true;
                break;
        }
        ImageView markerImageView = customMarkerView.findViewById(R.id.vector_marker_view);
        // Context.getDrawable exists from API 21; older versions use the Resources method.
        if (Build.VERSION.SDK_INT >= 21)
            markerImageView.setImageDrawable(mContext.getDrawable(imageId));
        else
            markerImageView.setImageDrawable(mContext.getResources().getDrawable(imageId));
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        // A blank ARGB_8888 bitmap of the measured size; a zero width or height would make
        // createBitmap throw.
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawBitmap(returnedBitmap, 0, 0, paint);

        // The view's background is painted first, then the view itself, into the bitmap.
        Drawable background = customMarkerView.getBackground();
        if (background != null)
            background.draw(canvas);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    private void geocode(LatLng latLng) {
        // Coordinates are joined as "lat,lng", e.g. 50.45 and 30.52 give "50.45,30.52".
        String lat_lng = latLng.latitude + "," + latLng.longitude;

        restClient.getGoogleService()
                .geoConvert(
                        "https://maps.googleapis.com/maps/api/geocode/json",
                        "YOUR_GOOGLE_API_KEY",
                        mLanguageCode,
                        lat_lng)
                .enqueue(new Callback<GeocodeResult>() {
                    @Override
                    public void onResponse(Call<GeocodeResult> call, Response<GeocodeResult> response) {
                        // Without a body or at least one result, no marker is drawn and the shared
                        // fields stay as they were.
                        if (response.body() == null || response.body().getResults() == null || response.body().getResults().isEmpty()) {
                            Logger.e("geocode no result");
                            return;
                        }
                        // Only the first result fills the GeoInfo; the marker is still placed at
                        // mMarkerLocation, the picked point, not at the result's geometry.
                        geoInfo = new GeoInfo();
                        geoInfo.setPlaceId(response.body().getResults().get(0).getPlaceId());
                        geoInfo.setFormattedAddress(response.body().getResults().get(0).getFormattedAddress());
                        geoInfo.setLat(response.body().getResults().get(0).getGeometry().getLocation().getLat());
                        geoInfo.setLng(response.body().getResults().get(0).getGeometry().getLocation().getLng());

                        Set<PlacesTypes> placesTypes = new HashSet<>();

                        // A component with several types can fill several fields, and a later
                        // component with the same type overwrites an earlier value.
                        for (GeocodeResult.AddressComponent component : response.body().getResults().get(0).getAddressComponents()) {
                            for (String type : component.getTypes()) {
                                if (type.equals(PlacesTypes.street_number.name())) {
                                    geoInfo.setStreetNumber(component.getLongName());
                                    placesTypes.add(PlacesTypes.street_number);
                                }
                                if (type.equals(PlacesTypes.route.name())) {
                                    geoInfo.setRouteName(component.getLongName());
                                    placesTypes.add(PlacesTypes.route);
                                }
                                if (type.equals(PlacesTypes.sublocality.name())) {
                                    geoInfo.setSublocality(component.getLongName());
                                    placesTypes.add(PlacesTypes.sublocality);
                                }
                                if (type.equals(PlacesTypes.administrative_area_level_2.name())) {
                                    geoInfo.setAdministrativeAreaLevel2(component.getLongName());
                                    placesTypes.add(PlacesTypes.administrative_area_level_2);
                                }
                                if (type.equals(PlacesTypes.locality.name())) {
                                    geoInfo.setCity(component.getLongName());
                                    placesTypes.add(PlacesTypes.locality);
                                }
                                if (type.equals(PlacesTypes.administrative_area_level_1.name())) {
                                    placesTypes.add(PlacesTypes.administrative_area_level_1);
                                    geoInfo.setState(component.getLongName());
                                }
                                if (type.equals(PlacesTypes.country.name())) {
                                    placesTypes.add(PlacesTypes.country);
                                    geoInfo.setCountryName(component.getLongName());
                                    geoInfo.setCountryCode(component.getShortName());
                                }
                            }
                        }
                        // setupMarker uses this set to choose sublocality over
                        // administrative_area_level_2 for the title.
                        geoInfo.setPlacesTypes(placesTypes);

                        // We must loop around because first <long_name> could be sublocality or administrative_area_level_2
                        for (GeocodeResult.Result result : response.body().getResults()) {
                            // Scans every result for the first one typed both locality and
                            // political; its place id becomes localityId, and if none matches
                            // localityId is left unset.
                            boolean isLocality = false;
                            boolean isPolitical = false;

                            for (String placeTypes : result.getTypes()) {
                                if (placeTypes.equals(PlacesTypes.locality.name())) {
                                    isLocality = true;
                                } else if (placeTypes.equals(PlacesTypes.political.name())) {
                                    isPolitical = true;
                                }
                            }

                            if (isLocality && isPolitical) {
                                String localityId = result.getPlaceId();
                                geoInfo.setLocalityId(localityId);
                                break;
                            }
                        }

                        // Marked TEMP_ADD_MARK so getMarkerBitmapFromView uses the add icon and
                        // sets isAddMarker before setupMarker branches on it.
                        currentOrderPoint = new OrderPoint(geoInfo, OrderPointTypes.TEMP_ADD_MARK);
                        setupMarker(currentOrderPoint.getPointType());
                        isAddMarker = true;
                    }

                    @Override
                    public void onFailure(Call<GeocodeResult> call, Throwable t) {
                        Logger.e("geocode onFailure");
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Builds the title "city sublocality" and the snippet "state, country"; for city X and
     * sublocality Y the title is "X Y", and String.format writes null values as "null".
     */
    private void setupMarker(final OrderPointTypes pointType) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String _subLoc = "";
                if (geoInfo.getPlacesTypes().contains(PlacesTypes.sublocality)) {
                    _subLoc = geoInfo.getSublocality();
                } else if (geoInfo.getPlacesTypes().contains(PlacesTypes.administrative_area_level_2)) {
                    _subLoc = geoInfo.getAdministrativeAreaLevel2();
                }

                String title = String.format("%1$s %2$s", geoInfo.getCity(), _subLoc);
                String snippet = String.format("%1$s, %2$s", geoInfo.getState(), geoInfo.getCountryName());

                // This reads isAddMarker before getMarkerBitmapFromView resets it for the new
                // type, so a route marker drawn after an add marker still removes the add marker.
                if (clickedMapMarker != null && isAddMarker) {
                    clickedMapMarker.remove();
                }

                if (mMarkerLocation != null) {
                    clickedMapMarker = map.addMarker(new MarkerOptions()
                            .position(mMarkerLocation)
                            .title(title)
                            .snippet(snippet)
                            .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(pointType)))
                    );
                    // isAddMarker now reflects the type of the marker just added.
                    if (isAddMarker) {
                        clickedMapMarker.showInfoWindow();
                        // Replaced with a COURIER_ROUTE point so the tap handler below accepts it.
                        currentOrderPoint = new OrderPoint(geoInfo, managePointType());
                        // The map holds one click listener, so this replaces any earlier one; taps
                        // on other markers return false and get the map's default handling.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                if (!marker.equals(clickedMapMarker)) {
                                    return false;
                                }
                                if (currentOrderPoint.getPointType() != null) {
                                    if (currentOrderPoint.getPointType().equals(OrderPointTypes.COURIER_ROUTE)) {
                                        // Passes geoInfo as it stands when tapped, then the marker
                                        // is removed.
                                        pointsBehaviour.onAddPoint(geoInfo);
                                        isAddMarker = false;
                                    }
                                }
                                marker.remove();
                                return false;
                            }
                        });
                    } else {
                        clickedMapMarker.hideInfoWindow();
                        // Whatever marker is tapped, the info window shown is that of the last
                        // marker added, and only when currentOrderPoint is COURIER_ROUTE.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                if (currentOrderPoint != null) {
                                    if (currentOrderPoint.getPointType() != null) {
                                        if (currentOrderPoint.getPointType().equals(OrderPointTypes.COURIER_ROUTE)) {
                                            clickedMapMarker.showInfoWindow();
                                        }
                                    }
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
     * Only onAddPoint is invoked by the code here.
     */
    public interface PointsBehaviour {
        void onAddPoint(GeoInfo orderPoint);

        void onDelPoint(GeoInfo orderPoint, int position);

        void onRemoveAllPoints();
    }

}
