/*
 * Holds the current user role, starting as unauthorized, and notifies registered observers on
 * every set call, even when the value is unchanged.
 */
package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

import ua.com.telbetia.boosik.utils.enums.UserRole;

public class AuthStatusObservable extends Observable {
    private UserRole authStatus = UserRole.unauthorized;

    public UserRole getUserRole() {
        return authStatus;
    }

    public void setAuthStatus(UserRole authStatus) {
        this.authStatus = authStatus;
        setChanged();
        notifyObservers();
    }
}
