package ua.com.telbetia.boosik;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The map that Play services would hand a map screen (Robolectric has none, so the map callback
 * never comes): a renderer stand-in of play-services-maps 17.0.0 that draws nothing, keeps the
 * markers the screen adds (title, position, tag, removal) and lets a test tap a marker as the map
 * reports it to the listener set last. Tests hand it to the screen's onMapReady, as Play services do.
 */
public final class MapStandIn {
    public final GoogleMap map;
    /** The markers on the map, as the screen got them. */
    public final List<Marker> markers = new ArrayList<>();
    private Object markerClick;
    private int markerListeners;
    private zzt lastAdded;

    public MapStandIn() {
        CameraUpdateFactory.zza(answering(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(answering(com.google.android.gms.internal.maps.zze.class));
        map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(MapStandIn.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addMarker")) return add((MarkerOptions) args[0]);
                    if (method.getName().equals("setOnMarkerClickListener")) {
                        markerClick = args[0];
                        markerListeners++;
                    }
                    return answer(method.getReturnType(), proxy, args);
                }));
    }

    /** A new map handed to the screen. */
    public static MapStandIn ready(OnMapReadyCallback screen) {
        MapStandIn map = new MapStandIn();
        screen.onMapReady(map.map);
        return map;
    }

    private zzt add(MarkerOptions options) {
        IObjectWrapper[] tag = {ObjectWrapper.wrap(null)};
        zzt marker = (zzt) Proxy.newProxyInstance(MapStandIn.class.getClassLoader(), new Class<?>[]{zzt.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "remove":
                    markers.removeIf(shown -> shown.equals(new Marker((zzt) proxy)));
                    return null;
                case "getTitle":
                    return options.getTitle();
                case "getPosition":
                    return options.getPosition();
                case "zze": // the tag
                    tag[0] = (IObjectWrapper) args[0];
                    return null;
                case "zzk":
                    return tag[0];
                case "zzj": // equals, hashCode
                    return args != null ? proxy == args[0] : (Object) System.identityHashCode(proxy);
                default:
                    return answer(method.getReturnType(), proxy, args);
            }
        });
        markers.add(new Marker(marker));
        lastAdded = marker;
        return marker;
    }

    /** The marker with the title. */
    public Marker marker(String title) {
        for (Marker marker : markers) if (marker.getTitle().equals(title)) return marker;
        throw new AssertionError("no marker " + title);
    }

    /** How many times a screen has set a marker-click listener. */
    public int markerListeners() {
        return markerListeners;
    }

    /** A tap on the marker added last, as the map reports it to the listener set last. */
    public void tapMarker() {
        for (Method method : com.google.android.gms.maps.internal.zzar.class.getMethods()) { // the map's marker-click callback
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == zzt.class) {
                try {
                    method.invoke(markerClick, lastAdded);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                return;
            }
        }
        throw new AssertionError("no marker listener");
    }

    /** An object of the interface whose methods answer an empty value of their type. */
    private static <T> T answering(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer(method.getReturnType(), proxy, args)));
    }

    private static Object answer(Class<?> result, Object proxy, Object[] args) {
        if (result == boolean.class) return false;
        if (result == int.class) return 0;
        if (result == long.class) return 0L;
        if (result == float.class) return 0f;
        if (result == double.class) return 0d;
        if (result == String.class) return "";
        return result.isInterface() ? answering(result) : null;
    }
}
