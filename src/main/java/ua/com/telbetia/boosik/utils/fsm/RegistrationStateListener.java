/*
 * Receives each status that RegStateMachine publishes through refreshState.
 */
package ua.com.telbetia.boosik.utils.fsm;

import ua.com.telbetia.boosik.utils.enums.RegistrationStatuses;

public interface RegistrationStateListener {

    void stateChanged(RegistrationStatuses state);
}
