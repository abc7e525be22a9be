package ua.com.telbetia.boosik;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Google map, which never renders under Robolectric (no Play services): a GoogleMap that
 * keeps the markers the app adds and gives them back as Markers a test can tap. Every other call
 * answers nothing.
 */
public final class PlayedMap {
    public final GoogleMap map;
    public final List<Marker> markers = new ArrayList<>();

    public PlayedMap() {
        install(CameraUpdateFactory.class);
        install(BitmapDescriptorFactory.class);
        map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, null));
    }

    /** The factories get their delegate from Play services; here they get one that answers nothing. */
    private void install(Class<?> factory) {
        for (Method method : factory.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && types.length == 1 && types[0].isInterface()) {
                try {
                    method.invoke(null, proxy(types[0], null));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private Object proxy(Class<?> type, MarkerOptions marker) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (marker != null && method.getName().equals("getTitle")) return marker.getTitle();
            if (marker != null && method.getName().equals("getPosition")) return marker.getPosition();
            if (method.getName().equals("addMarker")) {
                Object delegate = proxy(method.getReturnType(), (MarkerOptions) args[0]);
                markers.add(Marker.class.getConstructor(method.getReturnType()).newInstance(delegate));
                return delegate;
            }
            if (method.getName().equals("equals")) return self == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(self);
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            if (result == long.class) return 0L;
            if (result == float.class) return 0f;
            if (result == double.class) return 0d;
            return result.isInterface() ? proxy(result, null) : null;
        });
    }
}
