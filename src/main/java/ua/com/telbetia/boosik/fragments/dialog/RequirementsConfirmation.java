/*
 * Confirmation callbacks; LoadingOptionsFragment calls onConfirmLoaders after a loading type is
 * accepted.
 */
package ua.com.telbetia.boosik.fragments.dialog;

public interface RequirementsConfirmation {
    void onConfirmLoaders();
    void onConfirmAccess();
}
