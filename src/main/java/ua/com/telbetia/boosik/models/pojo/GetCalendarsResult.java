package ua.com.telbetia.boosik.models.pojo;

/**
 * Answer type of the older calendars request, which nothing calls; GetCalendarUResult is the one
 * in use.
 */
public class GetCalendarsResult {
}
