/*
 * Covers an order from creation through listing and lookup, courier suggestions, handover and
 * completion with a photo, rating and payment. Two header styles sit side by side: some methods
 * take a map that the caller fills with csrftoken and language headers, and others take those two
 * as separate arguments. Several scripts are reached through overloads that differ only in body or
 * response type. Retrofit builds the request from the annotations of whichever overload the caller
 * picks.
 */
package ua.com.telbetia.boosik.net.services;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import ua.com.telbetia.boosik.models.pojo.CourierSuggestion;
import ua.com.telbetia.boosik.models.pojo.CouriersList;
import ua.com.telbetia.boosik.models.pojo.DeliveryPrice;
import ua.com.telbetia.boosik.models.pojo.GetWayCardResult;
import ua.com.telbetia.boosik.models.pojo.OrderById;
import ua.com.telbetia.boosik.models.pojo.OrderCreationResponse;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.OrderRating;
import ua.com.telbetia.boosik.models.pojo.OrdersResult;
import ua.com.telbetia.boosik.models.pojo.PhotoResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;

public interface OrdersService {
    /**
     * Two createOrder overloads post different models as a converter-serialised body, and
     * createStrOrder posts a ready-made string in new_order; all three go to addorder.php. Every
     * header map entry is sent, and a null key or value makes Retrofit throw.
     */
    @POST("addorder.php")
    Call<OrderCreationResponse> createOrder(@HeaderMap Map<String, String> headers,
                                            @Body OrderPojo order);

    @POST("addorder.php")
    Call<OrderCreationResponse> createOrder(@HeaderMap Map<String, String> headers,
                                            @Body OrderNewModel order);

    @FormUrlEncoded
    @POST("addorder.php")
    Call<OrderCreationResponse> createStrOrder(@HeaderMap Map<String, String> headers,
                                               @Field("new_order") String order);

    /**
     * The cost travels as a string form field, so the caller decides how it is formatted.
     */
    @FormUrlEncoded
    @POST("updateaditionalcost.php")
    Call<OrderCreationResponse> updateAdditionalCost(@Header("csrftoken") String header,
                                                     @Header("language_code") String language,
                                                     @Field("order_id") String orderId,
                                                     @Field("additional_cost") String cost);

    /**
     * getOrders, getOrdersWithoutCompleted and getOrdersByDescription all call orders.php; the
     * latter two each add one query parameter.
     */
    @GET("orders.php")
    Call<OrdersResult> getOrders(@HeaderMap Map<String, String> headers);

    /**
     * getOrder and both getOrderById overloads send id as a query parameter to order.php. Only the
     * response class, or the way headers are passed, differs.
     */
    @GET("order.php")
    Call<OrderPojo> getOrder(@HeaderMap Map<String, String> headers,
                         @Query("id") String id);

    @GET("order.php")
    Call<OrderById> getOrderById(@HeaderMap Map<String, String> headers,
                             @Query("id") String id);

    @GET("order.php")
    Call<OrderById> getOrderById(@Header("csrftoken") String header,
                             @Header("language_code") String language,
                             @Query("id") String id);

    /**
     * withoutCompleted is a primitive int, so the parameter is always present, for example
     * without_completed=1.
     */
    @GET("orders.php")
    Call<OrdersResult> getOrdersWithoutCompleted(@HeaderMap Map<String, String> headers,
                                                  @Query("without_completed") int withoutCompleted);

    @GET("orders.php")
    Call<OrdersResult> getOrdersByDescription(@HeaderMap Map<String, String> headers,
                                                  @Query("search") String search);

    /**
     * This overload sends a named description part and takes its headers from a map. The
     * sendingPackage overload below carries order_id and code as headers and sends only the file
     * part.
     */
    @Multipart
    @POST("sendingpackage.php")
    Call<StatusResult> sendingPackage(@Part("description") RequestBody description,
                                                     @Part MultipartBody.Part file,
                                                     @HeaderMap Map<String, String> headers);


    /**
     * It uploads to the same fileUpload.php as AuthService.uploadAvatar but passes language, token
     * and ImageType as separate headers; a null header argument is dropped.
     */
    @Multipart
    @POST("fileUpload.php")
    Call<PhotoResult> uploadIImage(@Part("description") RequestBody description,
                                                @Part MultipartBody.Part file,
                                                @Header("language_code") String language,
                                                @Header("csrftoken") String token,
                                                @Header("ImageType") String imageType);

    /**
     * Only the file is a multipart part, while order_id and code go as HTTP headers. If file is
     * null, Retrofit skips the part and OkHttp then refuses to build a multipart body with no
     * parts.
     */
    @Multipart
    @POST("compliteorder.php")
    Call<StatusResult> compliteOrder(@Header("csrftoken") String csrftoken,
                                     @Header("language_code") String language,
                                     @Header("order_id") String orderId,
                                     @Header("code") String code,
                                     @Part MultipartBody.Part file);

    @Multipart
    @POST("sendingpackage.php")
    Call<StatusResult> sendingPackage(@Header("csrftoken") String csrftoken,
                                     @Header("language_code") String language,
                                     @Header("order_id") String orderId,
                                     @Header("code") String code,
                                     @Part MultipartBody.Part file);

    /**
     * rating is a primitive int sent as a header, for example rating: 5, and a null description
     * header is dropped. The overload below posts an OrderRating body with no file.
     */
    @Multipart
    @POST("setrating.php")
    Call<StatusResult> setOrderRating(@Header("csrftoken") String csrftoken,
                                      @Header("language_code") String language,
                                      @Header("order_id") String orderId,
                                      @Header("rating") int rating,
                                      @Header("description") String description,
                                      @Part MultipartBody.Part file);

    @POST("setrating.php")
    Call<StatusResult> setOrderRating(@Header("csrftoken") String csrftoken,
                                      @Header("language_code") String language,
                                      @Body OrderRating rating);

    /**
     * The suggestion is posted as a converter body, while the refuse and remove calls below post
     * only order_id as a form field.
     */
    @POST("addsuggestion.php")
    Call<StatusResult> addCourierSuggestion(@Header("csrftoken") String csrf,
                                              @Header("language_code") String lang,
                                              @Body CourierSuggestion order);
    @FormUrlEncoded
    @POST("refusefromcourier.php")
    Call<StatusResult> refuseFromCourier(@Header("csrftoken") String csrf,
                                         @Header("language_code") String lang,
                                         @Field("order_id") String id);

    /**
     * The courier_id field is filled from the userId argument.
     */
    @FormUrlEncoded
    @POST("choosecouriersugestion.php")
    Call<StatusResult> chooseCourierSuggestion(@Header("csrftoken") String csrf,
                                         @Header("language_code") String lang,
                                         @Field("order_id") String id,
                                         @Field("courier_id") String userId);

    @FormUrlEncoded
    @POST("removesuggestion.php")
    Call<StatusResult> removeCourierSuggestion(@Header("csrftoken") String csrf,
                                         @Header("language_code") String lang,
                                         @Field("order_id") String id);

    /**
     * This is the only call here without headers; mock is a plain query parameter and is omitted
     * when null.
     */
    @GET("getpaymentconstant.php")
    Call<DeliveryPrice> getTariffs(@Query("mock") String mock);

    @FormUrlEncoded
    @POST("getusersugestions.php")
    Call<CouriersList> getCouriersSuggestions(@Header("csrftoken") String csrftoken,
                                              @Header("language_code") String lang,
                                              @Field("order_id") String id);

    /**
     * orderChargeParams and checkChargeResult post the same order_id field to charge.php and
     * checkChargeResult.php. The first returns the same GetWayCardResult type as
     * CreditCardService.addCreditCard.
     */
    @FormUrlEncoded
    @POST("charge.php")
    Call<GetWayCardResult> orderChargeParams(@Header("csrftoken") String csrftoken,
                                             @Header("language_code") String lang,
                                             @Field("order_id") String id);

    @FormUrlEncoded
    @POST("checkChargeResult.php")
    Call<StatusResult> checkChargeResult(@Header("csrftoken") String csrftoken,
                                         @Header("language_code") String lang,
                                         @Field("order_id") String id);
}
