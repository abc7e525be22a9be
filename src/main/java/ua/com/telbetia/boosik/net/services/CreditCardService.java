/*
 * Lists, adds, checks and deletes the user's payment cards, chooses which card is used for
 * payments and which for salary, and lists transactions. Every call sends csrftoken and
 * language_code headers. The card-action calls post a single form field each.
 */
package ua.com.telbetia.boosik.net.services;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ua.com.telbetia.boosik.models.pojo.GetCreditCardsResult;
import ua.com.telbetia.boosik.models.pojo.GetWayCardResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.models.pojo.TransactionsResult;

public interface CreditCardService {
    /**
     * mock_field is sent as a query parameter with whatever value the caller gives; a null
     * argument leaves it out of the URL.
     */
    @GET("getccard.php")
    Call<GetCreditCardsResult> getCreditCards(@Header("csrftoken") String header,
                                              @Header("language_code") String language,
                                              @Query("mock_field") String mocker);

    /**
     * It returns the same GetWayCardResult type as OrdersService.orderChargeParams.
     * checkCardResult takes a register_card_id value for its own query.
     */
    @FormUrlEncoded
    @POST("addcreditcard.php")
    Call<GetWayCardResult> addCreditCard(@Header("csrftoken") String header,
                                         @Header("language_code") String language,
                                         @Field("mock_field") String mocker);

    @FormUrlEncoded
    @POST("checkCreateCardResult.php")
    Call<StatusResult> checkCardResult(@Header("csrftoken") String header,
                                         @Header("language_code") String language,
                                         @Field("register_card_id") String id);

    /**
     * deleteCreditCard, setPaymentCard and setSalaryCard share one shape: a card_id form field
     * posted to a different script each.
     */
    @FormUrlEncoded
    @POST("deleteccard.php")
    Call<StatusResult> deleteCreditCard(@Header("csrftoken") String header,
                                         @Header("language_code") String language,
                                         @Field("card_id") String cardId);

    @FormUrlEncoded
    @POST("setpaymentcard.php")
    Call<StatusResult> setPaymentCard(@Header("csrftoken") String header,
                                         @Header("language_code") String language,
                                         @Field("card_id") String cardId);

    @FormUrlEncoded
    @POST("setsalarycard.php")
    Call<StatusResult> setSalaryCard(@Header("csrftoken") String header,
                                         @Header("language_code") String language,
                                         @Field("card_id") String cardId);

    /**
     * This is a POST with no body parameter, so Retrofit sends an empty body with only the two
     * headers.
     */
    @POST("gettransactions.php")
    Call<TransactionsResult> getUserTransactions(@Header("csrftoken") String header,
                                                 @Header("language_code") String language);

}
