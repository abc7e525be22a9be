/*
 * Names four marker kinds for the map: start, finish, delivery, add.
 */
package ua.com.telbetia.boosik.ui.map;

public enum MarkerType {
    START, FINISH, DELIVERY, ADD
}
