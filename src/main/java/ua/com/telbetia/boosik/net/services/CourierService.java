/*
 * Reads a courier's suggestion for an order, reports the courier's coordinates, and fetches a
 * courier location for an order. Every call sends the token and language headers.
 */
package ua.com.telbetia.boosik.net.services;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ua.com.telbetia.boosik.models.pojo.CourierById;
import ua.com.telbetia.boosik.models.pojo.CourierLocation;
import ua.com.telbetia.boosik.models.pojo.StatusResult;

public interface CourierService {
    /**
     * Both ids go in as query parameters, and a null id is left out of the URL.
     */
    @GET("getusersuggestion.php")
    Call<CourierById> getCourierById(@Header("csrftoken") String csrf,
                              @Header("language_code") String lang,
                              @Query("order_id") String orderId,
                              @Query("courier_id") String courierId);

    /**
     * lat and lng are primitive doubles, so both are always sent, written by String.valueOf, for
     * example lat=50.45 and lng=30.52.
     */
    @FormUrlEncoded
    @POST("addcourierlocation.php")
    Call<StatusResult> addCourierLocation(@Header("csrftoken") String csrf,
                                               @Header("language_code") String lang,
                                               @Field("lat") double lat,
                                               @Field("lng") double lng);

    @GET("getcourierlocation.php")
    Call<CourierLocation> getCourierLocation(@Header("csrftoken") String csrf,
                                              @Header("language_code") String lang,
                                              @Query("order_id") String orderId);
}
