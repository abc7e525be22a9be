package ua.com.telbetia.boosik;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Proxy;

/**
 * The map that Play services would hand a map screen (Robolectric has none, so the map callback
 * never comes): a renderer stand-in that takes every call and draws nothing. Tests hand it to the
 * screen's onMapReady, as Play services do, so the code that follows the map runs.
 */
public final class MapStandIn {

    public static void ready(OnMapReadyCallback screen) {
        CameraUpdateFactory.zza(answering(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(answering(com.google.android.gms.internal.maps.zze.class));
        screen.onMapReady(new GoogleMap(answering(IGoogleMapDelegate.class)));
    }

    /** An object of the interface whose methods answer an empty value of their type. */
    private static <T> T answering(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            if (result == long.class) return 0L;
            if (result == float.class) return 0f;
            if (result == double.class) return 0d;
            if (result == String.class) return "";
            if (method.getName().equals("equals")) return proxy == args[0];
            return result.isInterface() ? answering(result) : null;
        }));
    }

    private MapStandIn() {
    }
}
