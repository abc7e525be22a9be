package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

import ua.com.telbetia.boosik.models.Schedule;

public class RouteStatusObservable extends Observable {
    private Schedule schedule = new Schedule();

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * The schedule starts as a new empty Schedule. Every call notifies observers, even with the
     * same or a null value.
     */
    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
        setChanged();
        notifyObservers();
    }
}
