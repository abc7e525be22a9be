/*
 * Two plain constants choosing a light or dark status bar look.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum StatusBarState {
    Light,
    Dark
}
