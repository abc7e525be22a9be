/*
 * Application subclass that builds the app-wide shared objects once per process and keeps the
 * Firebase push token in step with local storage and the server. attachBaseContext runs first,
 * wrapping the base context with the device's default language; onCreate then creates the
 * preferences store, the registration state machine and one instance of each observable, sets up
 * Fresco, and asks Firebase for the current token. The token arrives asynchronously in
 * refreshFirebaseToken, which saves it and, when a logged-in user and a stored device record both
 * exist, forwards it to the push service.
 */
package ua.com.telbetia.boosik;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.MobileDevice;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.fsm.RegStateMachine;
import ua.com.telbetia.boosik.utils.routing.observe.AuthStatusObservable;
import ua.com.telbetia.boosik.utils.routing.observe.CalendarObservable;
import ua.com.telbetia.boosik.utils.routing.observe.CreditCardsObservable;
import ua.com.telbetia.boosik.utils.routing.observe.LanguageObservable;
import ua.com.telbetia.boosik.utils.routing.observe.LocationObservable;
import ua.com.telbetia.boosik.utils.routing.observe.OrderCreationObservable;
import ua.com.telbetia.boosik.utils.routing.observe.PersonalTransportObservable;
import ua.com.telbetia.boosik.utils.routing.observe.RouteStatusObservable;

/**
 * Screens reach the shared observables by casting the application context to this class; each
 * getter returns the single instance built in onCreate, so every screen observes the same object.
 */
public class BoosikApp extends Application {

    private Context context;
    private LanguageObservable languageObservable;
    private RegStateMachine regStateMachine;
    private AuthStatusObservable authStatusObservable;
    private LocationObservable locationObservable;
    private RouteStatusObservable routeStatusObservable;
    private OrderCreationObservable orderCreationObservable;
    private CreditCardsObservable creditCardsObservable;
    private PersonalTransportObservable personalTransportObservable;
    private CalendarObservable calendarObservable;
    /**
     * Static so code without an application reference can read it through getBoosikSP; it stays
     * null until onCreate assigns it.
     */
    private static BoosikSP boosikSP;

    public static BoosikSP getBoosikSP() {
        return boosikSP;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        context = this;
        boosikSP = BoosikSP.getInstance(this);
        regStateMachine = RegStateMachine.getInstance();
        languageObservable = new LanguageObservable();
        authStatusObservable = new AuthStatusObservable();
        locationObservable = new LocationObservable();
        routeStatusObservable = new RouteStatusObservable();
        orderCreationObservable = new OrderCreationObservable();
        creditCardsObservable = new CreditCardsObservable();
        personalTransportObservable = new PersonalTransportObservable();
        calendarObservable = new CalendarObservable();

        // Fresco must be initialized before its views load images; downsampling lets the pipeline
        // decode large images at reduced size.
        Fresco.initialize(this,
                ImagePipelineConfig.newBuilder(getApplicationContext())
                        .setDownsampleEnabled(true)
                        .build());

        // The fetch is asynchronous and only a successful result reaches refreshFirebaseToken, so
        // nothing is stored until the listener fires.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(this::refreshFirebaseToken);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Logger.e(BoosikApp.class.getSimpleName() + " attachBaseContext Locale.getDefault().getLanguage() " + Locale.getDefault().getLanguage());
        // The attached context is whatever LocaleHelper.onAttach returns for the device's current
        // default language.
        super.attachBaseContext(LocaleHelper.onAttach(base, Locale.getDefault().getLanguage()));
        // MultiDex.install runs after super.attachBaseContext because it needs the attached
        // context to load the secondary dex files.
        MultiDex.install(this);
    }

    public Context getContext() {
        return context;
    }

    public LanguageObservable getLanguageObservable() {
        return languageObservable;
    }

    public RegStateMachine getRegStateMachine() {
        return regStateMachine;
    }

    public AuthStatusObservable getAuthStatusObservable() {
        return authStatusObservable;
    }

    public LocationObservable getLocationObservable() {
        return locationObservable;
    }

    public RouteStatusObservable getRouteStatusObservable() {
        return routeStatusObservable;
    }

    public OrderCreationObservable getOrderCreationObservable() {
        return orderCreationObservable;
    }

    public CreditCardsObservable getCreditCardsObservable() {
        return creditCardsObservable;
    }

    public PersonalTransportObservable getPersonalTransportObservable() {
        return personalTransportObservable;
    }

    public CalendarObservable getCalendarObservable() {
        return calendarObservable;
    }

    /**
     * The token is always saved under "fb_token" first, even when nothing is sent to the server.
     */
    public void refreshFirebaseToken(String token) {
        BoosikSP boosikSP = BoosikSP.getInstance(this);
        boosikSP.putString("fb_token", token);
        User user = null;

        MobileDevice device = null;

        // Each read is guarded separately, so a NullPointerException from one leaves only that
        // variable null and the send below is skipped instead of crashing.
        try {
            user = boosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e(BoosikApp.this.getClass().getSimpleName() + "  onTokenRefresh null user");
        }

        try {
            device = boosikSP.getMobileDevice();
        } catch (NullPointerException e) {
            Logger.e(BoosikApp.this.getClass().getSimpleName() + "  onTokenRefresh null MobileDevice");
        }

        // The server call needs the user's auth token, so the device record is updated and sent
        // only when both records exist and that token is non-empty.
        if (device != null && user != null && !TextUtils.isEmpty(user.getToken())) {
            device.setToken(token);
            boosikSP.putMobileDevice(device);
            // The device is persisted with the new token before the request, so the stored copy
            // changes even if the request fails.
            onRefreshServerPushInfo(user.getToken(), device);
        }

        Logger.e(BoosikApp.class.getSimpleName() + " registerGCM token refreshed");
    }

    /**
     * Sends the device record under the user's token with language fixed to "en" and returns at
     * once; the outcome is only logged, never retried.
     */
    private void onRefreshServerPushInfo(String token, MobileDevice device) {
        RESTClient.getInstance().getPushReceivingService()
                .refreshFirebaseToken(token, "en", device).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {

                // Counts as success only when the HTTP status is successful, a body exists and its
                // status string equals "true"; every other case just logs.
                if (!response.isSuccessful() || response.body() == null || !response.body().getStatus().equals(String.valueOf(true))) {
                    Logger.e(BoosikApp.class.getSimpleName() + " is not Successful onRefreshServerPushInfo ");
                }
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                Logger.e(BoosikApp.class.getSimpleName() + " onFailure onRefreshServerPushInfo ");
                t.printStackTrace();
                // Network or conversion failures are also reported to Crashlytics as non-fatal
                // exceptions.
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }
}
