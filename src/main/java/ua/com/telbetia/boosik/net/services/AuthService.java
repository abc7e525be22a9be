/*
 * Declares the Retrofit calls for registration, SMS-code login, password reset, logout, profile
 * reading and editing, and avatar upload and download. Relative paths such as register.php resolve
 * against the base URL of the Retrofit instance that builds this interface. Registration and
 * password reset each come as a pair of calls to the same script, where the second call adds
 * sms_code. Most calls send a language_code header, and the calls that act for a logged-in user
 * also send csrftoken.
 */
package ua.com.telbetia.boosik.net.services;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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
import retrofit2.http.Url;

import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.pojo.PhotoResult;
import ua.com.telbetia.boosik.models.pojo.Register;
import ua.com.telbetia.boosik.models.pojo.SearchPhone;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.models.pojo.UserInfo;

public interface AuthService {
    @FormUrlEncoded
    @POST("register.php")
    Call<Register> firstRegister(@Header("language_code") String language,
                                 @Field("phone") String phone,
                                 @Field("email") String email,
                                 @Field("first_name") String firstName,
                                 @Field("last_name") String lastName,
                                 @Field("device") String device);

    @FormUrlEncoded
    @POST("register.php")
    Call<Register> secondRegister(@Header("language_code") String language,
                                  @Field("phone") String phone,
                                  @Field("email") String email,
                                  @Field("first_name") String firstName,
                                  @Field("last_name") String lastName,
                                  @Field("sms_code") String smsCode,
                                  @Field("device") String device);

    /**
     * forgotPassword is written as true or false, and null omits forgot_password. This overload
     * sends no device field; the next overload adds one.
     */
    @FormUrlEncoded
    @POST("login.php")
    Call<Register> auth(@Header("language_code") String language,
                        @Field("phone") String phone,
                        @Field("sms_code") String smsCode,
                        @Field("forgot_password") Boolean forgotPassword);

    @FormUrlEncoded
    @POST("login.php")
    Call<Register> auth(@Header("language_code") String language,
                        @Field("phone") String phone,
                        @Field("sms_code") String smsCode,
                        @Field("forgot_password") Boolean forgotPassword,
                        @Field("device") String device);


    /**
     * This is the first reset step and sends no sms_code; forgotPasswordSecond repeats the same
     * post with the code added.
     */
    @FormUrlEncoded
    @POST("login.php")
    Call<Register> forgotPasswordFirst( @Header("language_code") String language,
                                        @Field("phone") String phone,
                                        @Field("forgot_password") Boolean forgotPassword,
                                        @Field("device") String device);

    @FormUrlEncoded
    @POST("login.php")
    Call<Register> forgotPasswordSecond( @Header("language_code") String language,
                                         @Field("phone") String phone,
                                         @Field("sms_code") String smsCode,
                                         @Field("forgot_password") Boolean forgotPassword,
                                         @Field("device") String device);

    /**
     * Unlike the other account calls, this one sends only the token header and has no
     * language_code.
     */
    @FormUrlEncoded
    @POST("logout.php")
    Call<StatusResult> logout(@Header("csrftoken") String token,
                              @Field("phone") String phone);

    @GET("mypage.php")
    Call<UserInfo> userInfo(@Header("language_code") String lang, @Header("csrftoken") String token);

    /**
     * The description part is named by the annotation, while the file part carries its own name
     * and filename. Every map entry becomes a request header, and Retrofit throws on a null key or
     * value.
     */
    @Multipart
    @POST("fileUpload.php")
    Call<PhotoResult> uploadAvatar(@Part("description") RequestBody description,
                                     @Part MultipartBody.Part file,
                                     @HeaderMap Map<String, String> header);

    @POST("updateuserdata.php")
    Call<StatusResult> updateUserData(@Header("language_code") String lang,
                                      @Header("csrftoken") String token,
                                      @Body CourierCreation.GeneralInfo info);

    @GET("search-user-by-phone.php")
    Call<SearchPhone> searchUserByPhone(@Header("language_code") String lang, @Query("phone") String phone);

    @GET
    Call<ResponseBody> downloadAvatar(@Url String fileUrl);


}
