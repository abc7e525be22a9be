package ua.com.telbetia.boosik.models.pojo;

import ua.com.telbetia.boosik.utils.enums.DropdownItemType;

/**
 * A time of day as hour and minute strings, as the pickers produce them, with the kind of dropdown
 * row it stands for.
 */
public class HourTime {

    private String hour;
    private String min;
    private DropdownItemType type;

    public HourTime(String hour, String min) {
        this.hour = hour;
        this.min = min;
    }

    public String getHour() {
        return hour;
    }

    public String getMin() {
        return min;
    }

    public DropdownItemType getType() {
        return type;
    }

    public void setType(DropdownItemType type) {
        this.type = type;
    }
}
