/*
 * Submits feedback text as the new_feedback query parameter of a GET request with language and
 * token headers; Retrofit URL-encodes the text into the query string.
 */
package ua.com.telbetia.boosik.net.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import ua.com.telbetia.boosik.models.pojo.SupportResultPojo;

public interface SupportService {
    @GET("addfeedback.php")
    Call<SupportResultPojo> addFeedback(@Header("language_code") String lang,
                                        @Header("csrftoken") String csrf,
                                        @Query("new_feedback") String feedback);
}
