/*
 * Plain constants for a user's role; toString and name() give lowercase names such as courier.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum UserRole {
    unauthorized,
    average,
    courier
}
