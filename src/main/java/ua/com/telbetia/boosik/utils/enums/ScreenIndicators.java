/*
 * An enum type with no constants, so values() returns an empty array.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum ScreenIndicators {
}
