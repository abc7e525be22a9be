/*
 * Declares the REST endpoints for stores, products, bonus wallets, promo codes and order creation,
 * together with the one Retrofit instance they run on. Interface fields are implicitly static and
 * final, so gson and RETROFIT are built once when Api is first initialized, and Network turns
 * RETROFIT into a single Api proxy. Each method returns an unexecuted Call that the caller must
 * execute or enqueue.
 */
package ua.com.telbetia.boosik.net.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import ua.com.telbetia.boosik.models.pojo.BonusCode;
import ua.com.telbetia.boosik.models.pojo.BonusTransaction;
import ua.com.telbetia.boosik.models.pojo.BonusWallet;
import ua.com.telbetia.boosik.models.pojo.CodeActivationError;
import ua.com.telbetia.boosik.models.pojo.OrderCreationResponse;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.PromoCode;
import ua.com.telbetia.boosik.models.pojo.PurchaseResponse;
import ua.com.telbetia.boosik.models.pojo.Store;

public interface Api {
    Gson gson = new GsonBuilder()
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create();

    static OkHttpClient okClient() {
        // Each phase is capped at 60 s, and callTimeout also limits the whole call, from
        // connecting to reading the body.
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    Retrofit RETROFIT = new Retrofit.Builder()
            .baseUrl(Config.BASE_URL)
            .client(okClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

    /**
     * Paths have no leading slash, so they resolve under the api/v1/ segment of Config.BASE_URL;
     * each map entry is sent as a query parameter.
     */
    @GET("stores/search/{type}")
    Call<List<Store>> getStoreList(@Path("type") final String type, @QueryMap final Map<String, String> map);

    @GET("store/{id}")
    Call<Store> getStoreById(@Path("id") final int storeId);

    @GET("products/search/{id}")
    Call<Store> getProductList(@Path("id") final int storeId, @QueryMap final Map<String, String> map);

    @GET("users/bonus")
    Call<BonusWallet> getUserBonus(@Header("csrftoken") final String token);

    /**
     * The header map adds the caller's headers to the request, and the body object is serialized
     * with the Gson above.
     */
    @POST("users/purchase")
    Call<PurchaseResponse> purchaseBonuses(@HeaderMap final Map<String, String> headers,
                                           @Body final BonusTransaction bonusTransaction);

    @POST("users/promo_code")
    Call<BonusCode> getBonusCode(@HeaderMap final Map<String, String> headers);

    @POST("addorder.php")
    Call<OrderCreationResponse> createOrder(@HeaderMap final Map<String, String> headers,
                                            @Body final OrderNewModel orderNewModel);

    @POST("users/promo_code/activate")
    Call<CodeActivationError> activateBonusCode(@HeaderMap final Map<String, String> headers,
                                                @Body final PromoCode promoCode);

    @POST("users/account2card")
    Call<PurchaseResponse> bonusesToCardTransaction(@HeaderMap final Map<String, String> headers,
                                                    @Body final BonusTransaction bonusTransaction);

}
