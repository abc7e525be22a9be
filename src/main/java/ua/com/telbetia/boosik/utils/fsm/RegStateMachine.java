/*
 * Tracks a registration and login flow as one process-wide status. Each RegistrationEventListener
 * callback sets the current status and, for most events, a fixed previous status, then pushes the
 * current status to the single RegistrationStateListener. decrementState steps back to that
 * recorded previous status, and cleanState resets to UNDEF; both also notify. The listener has to
 * be set before events fire, because refreshState skips notification when none is set.
 */
package ua.com.telbetia.boosik.utils.fsm;

import ua.com.telbetia.boosik.utils.enums.RegistrationStatuses;

public class RegStateMachine implements RegistrationEventListener {

    /**
     * Lazily created shared instance that getInstance returns.
     */
    private static RegStateMachine instance;

    /**
     * Single receiver of status changes; setting a new one replaces the old one.
     */
    private RegistrationStateListener delegate;

    private RegistrationStatuses registrationStatus = RegistrationStatuses.UNDEF;

    /**
     * A fixed predecessor written by each event handler, not a history stack, so calling
     * decrementState twice gives the same status both times. It stays null until the first handler
     * that writes it runs, so decrementState before that sets the status to null.
     */
    private RegistrationStatuses previousRegistrationStatus;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static RegStateMachine getInstance() {
        if (instance == null) {
            instance = new RegStateMachine();
        }
        return instance;
    }

    public void setRegistrationStateListener(RegistrationStateListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Sends the current status again without changing it, so calling it after
     * setRegistrationStateListener delivers the present status to the new listener.
     */
    public void refreshState() {
        if (delegate != null) {
            delegate.stateChanged(registrationStatus);
        }
    }

    @Override
    public void onPhoneChecked() {
        registrationStatus = RegistrationStatuses.CHECK_PHONE;
        previousRegistrationStatus = RegistrationStatuses.UNDEF;
        refreshState();
    }

    @Override
    public void onUnregisteredDetected() {
        registrationStatus = RegistrationStatuses.UNREGISTERED;
        previousRegistrationStatus = RegistrationStatuses.CHECK_PHONE;
        refreshState();
    }

    @Override
    public void onCompletedInfo() {
        registrationStatus = RegistrationStatuses.COMPLETED_INFO;
        previousRegistrationStatus = RegistrationStatuses.UNREGISTERED;
        refreshState();
    }

    @Override
    public void onSendInfo() {
        registrationStatus = RegistrationStatuses.SENT_INFO;
        previousRegistrationStatus = RegistrationStatuses.COMPLETED_INFO;
        refreshState();
    }

    @Override
    public void onFirstServerRequest() {
        registrationStatus = RegistrationStatuses.FIRST_SERVER_REQUEST;
        previousRegistrationStatus = RegistrationStatuses.SENT_INFO;
        refreshState();
    }

    /**
     * Leaves previousRegistrationStatus as the last handler set it. For example, after
     * onFirstServerRequest (previous SENT_INFO) and then this, decrementState returns to
     * SENT_INFO.
     */
    @Override
    public void onCompletedSms() {
        registrationStatus = RegistrationStatuses.COMPLETED_SMS;
        refreshState();
    }

    @Override
    public void onSentSmsCode() {
        registrationStatus = RegistrationStatuses.SENT_CODE;
        previousRegistrationStatus = RegistrationStatuses.COMPLETED_SMS;
        refreshState();
    }

    @Override
    public void onSecondServerRequest() {
        registrationStatus = RegistrationStatuses.SECOND_SERVER_REQUEST;
        previousRegistrationStatus = RegistrationStatuses.SENT_CODE;
        refreshState();

    }

    @Override
    public void onRegistered() {
        registrationStatus = RegistrationStatuses.REGISTERED;
        previousRegistrationStatus = RegistrationStatuses.SECOND_SERVER_REQUEST;
        refreshState();
    }

    @Override
    public void onRegisteredDetected() {
        registrationStatus = RegistrationStatuses.EXISTING_USER;
        previousRegistrationStatus = RegistrationStatuses.CHECK_PHONE;
        refreshState();
    }

    @Override
    public void onForgotSms() {
        registrationStatus = RegistrationStatuses.FORGOT_SMS;
        previousRegistrationStatus = RegistrationStatuses.EXISTING_USER;
        refreshState();
    }

    @Override
    public void onForgotSmsFirstRequest() {
        registrationStatus = RegistrationStatuses.FORGOT_SMS_FIRST_REQUEST;
        previousRegistrationStatus = RegistrationStatuses.FORGOT_SMS;
        refreshState();
    }

    @Override
    public void onAuthorized() {
        registrationStatus = RegistrationStatuses.AUTHORIZED;
        previousRegistrationStatus = RegistrationStatuses.SECOND_SERVER_REQUEST;
        refreshState();
    }

    @Override
    public void onRecreatedPassword() {
        registrationStatus = RegistrationStatuses.RECREATED_PASSWORD;
        previousRegistrationStatus = RegistrationStatuses.SECOND_SERVER_REQUEST;
        refreshState();
    }

    /**
     * Like onCompletedSms, keeps the previous status from the last handler that wrote it.
     */
    @Override
    public void wrongPassword() {
        registrationStatus = RegistrationStatuses.WRONG_PASSWORD;
        refreshState();
    }

    /**
     * Also keeps the previous status unchanged.
     */
    @Override
    public void onCreditCardBounded() {
        registrationStatus = RegistrationStatuses.CREDIT_CARD_BOUNDED;
        refreshState();
    }

    /**
     * Example: after onSentSmsCode the status is SENT_CODE and the previous one is COMPLETED_SMS,
     * so this sets COMPLETED_SMS and notifies.
     */
    public void decrementState() {
        registrationStatus = previousRegistrationStatus;
        refreshState();
    }

    /**
     * Resets only the current status; the previous status keeps its last value.
     */
    public void cleanState() {
        registrationStatus = RegistrationStatuses.UNDEF;
        refreshState();
    }

    public RegistrationStatuses getRegistrationStatus() {
        return registrationStatus;
    }
}
