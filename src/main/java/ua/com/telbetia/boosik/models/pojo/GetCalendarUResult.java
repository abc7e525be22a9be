package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the courier calendars request; the callers use the first calendar only.
 */
public class GetCalendarUResult {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("calendars")
    @Expose
    private List<CalendarPojoUnix> calendars;

    public String getStatus() {
        return status;
    }

    public List<CalendarPojoUnix> getCalendars() {
        return calendars;
    }
}
