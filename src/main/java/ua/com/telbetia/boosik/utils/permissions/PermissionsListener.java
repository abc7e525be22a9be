/*
 * Outcome callbacks for one permission request, delivered by
 * PermissionChecker.getRequestPermissionsResult.
 */
package ua.com.telbetia.boosik.utils.permissions;

public interface PermissionsListener {

    void onPermissionsAccepted();

    void onPermissionsDenied(String[] denied);
}
