/*
 * Builds a map from each weekday to its opening and closing hours, read from a Store's start and
 * end getters in the constructor. Days with matching hours can be compared, and getConvertedData
 * reports how many day entries the map holds as text.
 */
package ua.com.telbetia.boosik.utils.convertes;

import java.util.EnumMap;

import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.utils.OpenCloseHours;
import ua.com.telbetia.boosik.utils.enums.DayOfWeek;

public class StoreScheduleConverter {

    /**
     * EnumMap iterates in DayOfWeek declaration order, Monday to Sunday; the constructor puts all
     * seven entries.
     */
    private EnumMap<DayOfWeek, OpenCloseHours> scheduleMap = new EnumMap<>(DayOfWeek.class);

    public StoreScheduleConverter(Store store) {

        scheduleMap.put(DayOfWeek.MONDAY, new OpenCloseHours(store.getMondayStart(), store.getMondayEnd()));
        scheduleMap.put(DayOfWeek.TUESDAY, new OpenCloseHours(store.getTuesdayStart(), store.getTuesdayEnd()));
        scheduleMap.put(DayOfWeek.WEDNESDAY, new OpenCloseHours(store.getWednesdayStart(), store.getWednesdayEnd()));
        scheduleMap.put(DayOfWeek.THURSDAY, new OpenCloseHours(store.getThursdayStart(), store.getThursdayEnd()));
        scheduleMap.put(DayOfWeek.FRIDAY, new OpenCloseHours(store.getFridayStart(), store.getFridayEnd()));
        scheduleMap.put(DayOfWeek.SATURDAY, new OpenCloseHours(store.getSaturdayStart(), store.getSaturdayEnd()));
        scheduleMap.put(DayOfWeek.SUNDAY, new OpenCloseHours(store.getSundayStart(), store.getSundayEnd()));
    }

    private boolean isHoursOfDaysEqual(DayOfWeek day1, DayOfWeek day2) {

        // Both OPENS and CLOSE must be equal by equals; each day must still be in the map, or get
        // returns null.
        return scheduleMap.get(day1).OPENS.equals(scheduleMap.get(day2).OPENS)
                && scheduleMap.get(day1).CLOSE.equals(scheduleMap.get(day2).CLOSE);
    }

    private void compareDays() {
        // Dropping Tuesday when it matches Monday shrinks the map from seven entries to six.
        if (isHoursOfDaysEqual(DayOfWeek.MONDAY, DayOfWeek.TUESDAY))
            scheduleMap.remove(DayOfWeek.TUESDAY);
    }

    public String getConvertedData() {

        // Appending "" turns the int size into a string, giving "7" right after construction.
        return scheduleMap.size() + "";
    }
}
