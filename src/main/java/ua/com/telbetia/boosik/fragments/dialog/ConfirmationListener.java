/*
 * Receives which button of ConfirmationFragment was pressed, one method for each.
 */
package ua.com.telbetia.boosik.fragments.dialog;

public interface ConfirmationListener {
    void onConfirm();
    void onDeny();
}
