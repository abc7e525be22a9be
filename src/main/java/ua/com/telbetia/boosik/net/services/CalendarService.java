/*
 * Reads and saves calendars through two scripts, each reached by overloads that differ only in
 * response type or in how the calendar is encoded.
 */
package ua.com.telbetia.boosik.net.services;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import ua.com.telbetia.boosik.models.pojo.CalendarPojoUnix;
import ua.com.telbetia.boosik.models.pojo.GetCalendarUResult;
import ua.com.telbetia.boosik.models.pojo.GetCalendarsResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;

public interface CalendarService {
    /**
     * getCalendarU and getCalendars send an identical request; only the class the response is
     * converted into differs.
     */
    @GET("calendars.php")
    Call<GetCalendarUResult> getCalendarU(@Header("language_code") String lang, @Header("csrftoken") String csrftoken);

    @GET("calendars.php")
    Call<GetCalendarsResult> getCalendars(@Header("language_code") String lang, @Header("csrftoken") String csrftoken);

    /**
     * This overload sends the calendar as a ready-made string in the new_calendar form field. The
     * next overload posts a CalendarPojoUnix body through the converter instead.
     */
    @FormUrlEncoded
    @POST("addcalendar.php")
    Call<StatusResult> saveCalendar(@Header("language_code") String lang,
                                    @Header("csrftoken") String header,
                                    @Field("new_calendar") String calendar);

    @POST("addcalendar.php")
    Call<StatusResult> saveCalendar(@Header("language_code") String lang,
                                    @Header("csrftoken") String header,
                                    @Body CalendarPojoUnix calendar);

}
