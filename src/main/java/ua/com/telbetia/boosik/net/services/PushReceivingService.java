/*
 * Confirms push delivery, lists notifications, switches pushes on or off, and sends the device
 * token to the server. pushDelivered sends no headers at all, only the push_id form field.
 */
package ua.com.telbetia.boosik.net.services;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import ua.com.telbetia.boosik.models.pojo.MobileDevice;
import ua.com.telbetia.boosik.models.pojo.NotificationsResult;
import ua.com.telbetia.boosik.models.pojo.Register;
import ua.com.telbetia.boosik.models.pojo.StatusResult;

public interface PushReceivingService {
    @FormUrlEncoded
    @POST("push_confirm.php")
    Call<Register> pushDelivered(@Field("push_id") String id);

    @POST("getnotifications.php")
    Call<NotificationsResult> getNotifications(@Header("csrftoken") String csrf,
                                               @Header("language_code") String lang);

    /**
     * on is a primitive int, so the push field is always sent, for example push=1.
     */
    @FormUrlEncoded
    @POST("pushonoff.php")
    Call<StatusResult> pushOn(@Header("csrftoken") String csrf,
                              @Header("language_code") String lang,
                       @Field("push") int on);

    /**
     * The MobileDevice object is serialised into the request body by the converter registered on
     * the Retrofit instance.
     */
    @POST("devicetokenrefresh.php")
    Call<StatusResult> refreshFirebaseToken(@Header("csrftoken") String csrf,
                                            @Header("language_code") String lang,
                                           @Body MobileDevice mobileDevice);
}
