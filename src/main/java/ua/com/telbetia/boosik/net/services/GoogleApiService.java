/*
 * Calls external map web services whose endpoint URL the caller passes through @Url, so an
 * absolute URL bypasses the Retrofit base URL. Each call adds the API key as the key query
 * parameter next to its own parameters. Retrofit URL-encodes every value and drops any null object
 * argument.
 */
package ua.com.telbetia.boosik.net.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import ua.com.telbetia.boosik.models.pojo.Autocomplete;
import ua.com.telbetia.boosik.models.pojo.Details;
import ua.com.telbetia.boosik.models.pojo.GeocodeResult;
import ua.com.telbetia.boosik.models.pojo.MassSearchResult;
import ua.com.telbetia.boosik.models.pojo.MassSearchSimpleResult;

public interface GoogleApiService {
    /**
     * latlng is a single string that carries both coordinates; a null locale leaves out the
     * language parameter.
     */
    @GET
    Call<GeocodeResult> geoConvert(@Url String url, @Query("key") String key, @Query("language") String locale, @Query("latlng") String location);

    /**
     * radius is a primitive int, so it is always sent, for example radius=500.
     */
    @GET
    Call<MassSearchSimpleResult> massSearchSimple(@Url String url,
                                            @Query("key") String key,
                                            @Query("location") String location,
                                            @Query("radius") int radius,
                                            @Query("type") String type);

    /**
     * It builds the same query as massSearchSimple; only the response is converted into
     * MassSearchResult instead.
     */
    @GET
    Call<MassSearchResult> massSearch(@Url String url,
                                            @Query("key") String key,
                                            @Query("location") String location,
                                            @Query("radius") int radius,
                                            @Query("type") String type);

    /**
     * Each argument becomes a query parameter appended to the given URL, and a null argument is
     * omitted.
     */
    @GET
    Call<Autocomplete> autocomplete(@Url String url, @Query("key") String key,
                                    @Query("components") String components,
                                    @Query("types") String types,
                                    @Query("input") String input);

    @GET
    Call<Details> placeDetail(@Url String url, @Query("key") String key, @Query("language") String locale, @Query("placeid") String placeId);

}
