package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

public class PersonalTransportObservable extends Observable {
    private boolean usePersonalTransport = false;

    public boolean isUsePersonalTransport() {
        return usePersonalTransport;
    }

    /**
     * False by default. Every call notifies observers, even when the value does not change.
     */
    public void setUsePersonalTransport(boolean usePersonalTransport) {
        this.usePersonalTransport = usePersonalTransport;
        setChanged();
        notifyObservers();
    }
}
