/*
 * Holds a language string, null until first set, and notifies registered observers on every set
 * call.
 */
package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

public class LanguageObservable extends Observable {
    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
        setChanged();
        notifyObservers();
    }
}
