/*
 * Seven weekdays, Monday to Sunday, used as the keys of the store schedule map.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum DayOfWeek {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
    ;
}
