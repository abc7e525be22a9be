/*
 * Callbacks for each step of the registration, login, password recovery and card binding flow;
 * RegStateMachine implements each one by setting one RegistrationStatuses value.
 */
package ua.com.telbetia.boosik.utils.fsm;

public interface RegistrationEventListener {

    void onPhoneChecked();

    void onUnregisteredDetected();

    void onCompletedInfo();

    void onSendInfo();

    void onFirstServerRequest();

    void onCompletedSms();

    void onSentSmsCode();

    void onSecondServerRequest();

    void onRegistered();

    void onRegisteredDetected();

    void onForgotSms();

    void onForgotSmsFirstRequest();

    void onAuthorized();

    void onRecreatedPassword();

    void wrongPassword();

    void onCreditCardBounded();

}
