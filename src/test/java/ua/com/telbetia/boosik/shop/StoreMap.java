package ua.com.telbetia.boosik.shop;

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

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The map Play services would hand a map screen (Robolectric has none): it draws nothing but keeps the
 * markers the screen adds (title, tag, removed), so the screen's marker code can be followed.
 */
final class StoreMap {
    /** The markers on the map, as the screen got them. */
    final List<Marker> markers = new ArrayList<>();

    static StoreMap ready(OnMapReadyCallback screen) {
        StoreMap map = new StoreMap();
        CameraUpdateFactory.zza(answering(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(answering(com.google.android.gms.internal.maps.zze.class));
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(StoreMap.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addMarker")) return map.add((MarkerOptions) args[0]);
                    return answer(method.getReturnType(), proxy, args);
                });
        screen.onMapReady(new GoogleMap(delegate));
        return map;
    }

    private zzt add(MarkerOptions options) {
        IObjectWrapper[] tag = {ObjectWrapper.wrap(null)};
        zzt marker = (zzt) Proxy.newProxyInstance(StoreMap.class.getClassLoader(), new Class<?>[]{zzt.class}, (proxy, method, args) -> {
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
        return marker;
    }

    /** The marker with the title. */
    Marker marker(String title) {
        for (Marker marker : markers) if (marker.getTitle().equals(title)) return marker;
        throw new AssertionError("no marker " + title);
    }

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
