/*
 * Builds and edits a courier profile. General info and transport are posted as
 * converter-serialised bodies to separate scripts, edits go to updatecourierdata.php, and files go
 * through a multipart upload. Each body call takes the token header first and the language header
 * second.
 */
package ua.com.telbetia.boosik.net.services;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.pojo.AddTransportResult;
import ua.com.telbetia.boosik.models.pojo.CourierEditing;
import ua.com.telbetia.boosik.models.pojo.PhotoResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;

public interface CourierCreationService {
    @POST("addcourier.php")
    Call<StatusResult> addCourierGeneralInfo(@Header("csrftoken") String header,
                                             @Header("language_code") String language,
                                               @Body CourierCreation.GeneralInfo info);

    /**
     * It returns AddTransportResult rather than the StatusResult that the other body posts here
     * return.
     */
    @POST("addtransport.php")
    Call<AddTransportResult> addCourierTransport(@Header("csrftoken") String header,
                                                 @Header("language_code") String language,
                                               @Body CourierCreation.Transport info);

    @POST("updatecourierdata.php")
    Call<StatusResult> editCourier(@Header("csrftoken") String header,
                                   @Header("language_code") String language,
                                   @Body CourierEditing info);

    /**
     * This posts to tempFileUpload.php, not the fileUpload.php that AuthService.uploadAvatar uses.
     * Headers come only from the map, so the caller must put the token and language in it, and a
     * null key or value makes Retrofit throw.
     */
    @Multipart
    @POST("tempFileUpload.php")
    Call<PhotoResult> uploadFile(@Part("description") RequestBody description,
                                          @Part MultipartBody.Part file,
                                          @HeaderMap Map<String, String> header);
}
