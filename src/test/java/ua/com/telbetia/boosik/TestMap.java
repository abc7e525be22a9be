package ua.com.telbetia.boosik;

import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The map Play services would hand to a screen (it never does under Robolectric): a GoogleMap of
 * play-services-maps 17.0.0 whose drawing calls are taken and answered with empty values. The
 * marker-click listener the screen sets last can be tapped.
 */
public final class TestMap implements InvocationHandler {
    public final GoogleMap map;
    private Object markerClick;
    private int markerListeners;

    public TestMap() {
        map = new GoogleMap(proxy(IGoogleMapDelegate.class));
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(proxy(zze.class));
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        if (method.getName().equals("equals")) return self == args[0];
        if (method.getName().equals("hashCode")) return System.identityHashCode(self);
        if (method.getName().equals("toString")) return "TestMap";
        if (method.getName().equals("setOnMarkerClickListener")) {
            markerClick = args[0];
            markerListeners++;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return type.isInterface() ? proxy(type) : null;
    }

    /** How many times a screen has set a marker-click listener. */
    public int markerListeners() {
        return markerListeners;
    }

    /** A tap on a marker, as the map reports it to the listener set last. */
    public void tapMarker() throws Exception {
        for (Method method : com.google.android.gms.maps.internal.zzar.class.getMethods()) { // the map's marker-click callback
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == zzt.class) {
                method.invoke(markerClick, proxy(zzt.class));
                return;
            }
        }
        throw new AssertionError("no marker listener");
    }
}
