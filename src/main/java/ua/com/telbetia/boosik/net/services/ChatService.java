/*
 * Sends, reads and counts chat messages for one order, given as order_id. Every call passes
 * csrftoken before language, which is the reverse of the order in AuthService.userInfo.
 */
package ua.com.telbetia.boosik.net.services;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ua.com.telbetia.boosik.models.pojo.ChatUnreadMessages;
import ua.com.telbetia.boosik.models.pojo.GetChatRes;
import ua.com.telbetia.boosik.models.pojo.StatusResult;

public interface ChatService {
    @FormUrlEncoded
    @POST("sendChatMessage.php")
    Call<StatusResult> sendChatMessage(@Header("csrftoken") String csrftoken,
                                       @Header("language_code") String language,
                                       @Field("order_id") String orderId,
                                       @Field("message") String message);

    /**
     * Reading messages puts order_id in the URL query, while sending and counting post it as a
     * form field. A null orderId leaves the parameter out.
     */
    @GET("getchatmessage.php")
    Call<GetChatRes> getChatMessage(@Header("csrftoken") String csrftoken,
                                    @Header("language_code") String language,
                                    @Query("order_id") String orderId);

    /**
     * Counting unread messages is a form POST rather than a GET, so order_id travels in the
     * request body.
     */
    @FormUrlEncoded
    @POST("getunreadchatmessagecount.php")
    Call<ChatUnreadMessages> countUnreadMessages(@Header("csrftoken") String csrftoken,
                                                @Header("language_code") String language,
                                                @Field("order_id") String orderId);

}
