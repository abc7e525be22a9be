package ua.com.telbetia.boosik;

import com.google.firebase.FirebaseApp;

/**
 * BoosikApp as Robolectric hosts it. On a device the manifest's FirebaseInitProvider makes the
 * default FirebaseApp before Application.onCreate; Robolectric 4.18 installs no content providers,
 * so this does the provider's one step first.
 */
public class RobolectricHostApp extends BoosikApp {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
