/*
 * Holds a courier creation object that the constructor creates empty, so the getter returns an
 * object before any set; each set, including a null argument, replaces it and notifies observers.
 */
package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

import ua.com.telbetia.boosik.models.CourierCreation;

public class CourierCreationObservable extends Observable {
    private CourierCreation courierCreation;

    public CourierCreationObservable() {
        this.courierCreation = new CourierCreation();
    }

    public CourierCreation getCourierCreation() {
        return courierCreation;
    }

    public void setCourierCreation(CourierCreation courierCreation) {
        this.courierCreation = courierCreation;
        setChanged();
        notifyObservers();
    }
}
