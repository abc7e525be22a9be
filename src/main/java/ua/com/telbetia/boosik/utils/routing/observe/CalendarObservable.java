/*
 * Holds a schedule object, null until first set, and notifies registered observers on every set
 * call, because setChanged runs before each notifyObservers.
 */
package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

import ua.com.telbetia.boosik.models.pojo.CalendarPojoUnix;

public class CalendarObservable extends Observable {
    private CalendarPojoUnix schedule;

    public CalendarPojoUnix getSchedule() {
        return schedule;
    }

    public void setSchedule(CalendarPojoUnix schedule) {
        this.schedule = schedule;
        setChanged();
        notifyObservers();
    }
}
