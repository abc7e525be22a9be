package ua.com.telbetia.boosik;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Locale;

import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.fsm.RegStateMachine;

/**
 * BoosikApp as Robolectric hosts it. On a device the manifest's FirebaseInitProvider makes the
 * default FirebaseApp before Application.onCreate; Robolectric 4.18 installs no content providers,
 * so this does the provider's one step first. Retrofit posts its callbacks to the main thread, as on a
 * device, only on the platform it takes for Android (java.vm.name "Dalvik"), so that is what it sees.
 * Each test is a new process on a device, but Robolectric keeps the classes' static state from test
 * to test, so the app's process-wide singletons are dropped first, and the default locale (which the
 * language switch sets) is the device's again.
 */
public class RobolectricHostApp extends BoosikApp {
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    @Override
    public void onCreate() {
        for (Class<?> singleton : new Class<?>[]{BoosikSP.class, RegStateMachine.class}) {
            try {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Locale.setDefault(DEVICE_LOCALE);
        FirebaseApp.initializeApp(this);
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
