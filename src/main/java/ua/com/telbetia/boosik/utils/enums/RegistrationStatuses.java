/*
 * Plain constants for registration and sign-in progress; ordinal() follows declaration order, from
 * UNDEF to CREDIT_CARD_BOUNDED.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum RegistrationStatuses {
    UNDEF,
    CHECK_PHONE,
    UNREGISTERED,
    COMPLETED_INFO,
    SENT_INFO,
    FIRST_SERVER_REQUEST,
    COMPLETED_SMS,
    SENT_CODE,
    SECOND_SERVER_REQUEST,
    REGISTERED,
    EXISTING_USER,
    FORGOT_SMS,
    FORGOT_SMS_FIRST_REQUEST,
    AUTHORIZED,
    RECREATED_PASSWORD,
    WRONG_PASSWORD,
    CREDIT_CARD_BOUNDED
}
