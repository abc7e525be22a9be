/*
 * Holds one process-wide Retrofit instance configured for the app's client API and hands out typed
 * service proxies from it. The constructor builds a Gson converter and an OkHttp client from
 * getClient, then wires both into Retrofit against BASE_URL. Every get…Service method calls
 * retrofit.create on that shared instance, so all services share the same base URL, JSON rules and
 * timeouts. Callers reach it only through getInstance.
 */
package ua.com.telbetia.boosik.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ua.com.telbetia.boosik.BuildConfig;

import ua.com.telbetia.boosik.net.services.AuthService;
import ua.com.telbetia.boosik.net.services.CalendarService;
import ua.com.telbetia.boosik.net.services.ChatService;
import ua.com.telbetia.boosik.net.services.CourierCreationService;
import ua.com.telbetia.boosik.net.services.CourierService;
import ua.com.telbetia.boosik.net.services.CreditCardService;
import ua.com.telbetia.boosik.net.services.GoogleApiService;
import ua.com.telbetia.boosik.net.services.OrdersService;
import ua.com.telbetia.boosik.net.services.PushReceivingService;
import ua.com.telbetia.boosik.net.services.SupportService;

public class RESTClient {
    /**
     * Retrofit requires a base URL ending in a slash; service paths without a leading slash are
     * appended after AppClient_1.0/.
     */
    private static final String BASE_URL ="https://service.example/AppClient_1.0/";

    /**
     * Created eagerly during class initialization, so getInstance needs no locking and never sees
     * the field unassigned.
     */
    private static RESTClient instance = new RESTClient();
    private Retrofit retrofit;

    private RESTClient() {
        // Only fields marked with Gson's @Expose are read or written by this converter; lenient
        // mode lets the parser accept JSON that strict mode rejects, and pretty printing only
        // changes the layout of request bodies.
        Gson gson = new GsonBuilder()
                .setLenient()
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .enableComplexMapKeySerialization()
                .setPrettyPrinting()
                .create();
        try {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(getClient())
                    .build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

    }

    public static RESTClient getInstance() {
        return instance;
    }

    /**
     * Builds a new client on every call. Connections time out after 20 s and reads after 60 s. The
     * logging interceptor writes headers and full bodies to the log in debug builds only.
     */
    public OkHttpClient getClient() throws NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        builder.addInterceptor(loggingInterceptor);
            builder.connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);

        return builder.build();

    }



    /**
     * Each getter returns a new proxy from the shared Retrofit, so all services use the same
     * converter, client and base URL.
     */
    public AuthService getAuthService() {
        return retrofit.create(AuthService.class);
    }
    public OrdersService getOrdersService() {
        return retrofit.create(OrdersService.class);
    }
    public GoogleApiService getGoogleService() {
        return retrofit.create(GoogleApiService.class);
    }
    public CalendarService getCalendarService() {
        return retrofit.create(CalendarService.class);
    }
    public PushReceivingService getPushReceivingService() {
        return retrofit.create(PushReceivingService.class);
    }
    public SupportService getSupportService() {
        return retrofit.create(SupportService.class);
    }
    public CreditCardService getCreditCardService() {
        return retrofit.create(CreditCardService.class);
    }
    public ChatService getChatService() {
        return retrofit.create(ChatService.class);
    }
    public CourierCreationService getCourierCreationService() {
        return retrofit.create(CourierCreationService.class);
    }
    public CourierService getCourierService() {
        return retrofit.create(CourierService.class);
    }
}
