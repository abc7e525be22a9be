/*
 * Wraps Android runtime permission checks and requests for one Activity. checkPermissions reads
 * whether a permission is granted, and requestPermissions asks the system using a per-permission
 * request code from a static table. getRequestPermissionsResult maps the Activity's result
 * callback back onto a PermissionsListener. setCtx must be called before checking or requesting.
 */
package ua.com.telbetia.boosik.utils.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import ua.com.telbetia.boosik.utils.Logger;

public class PermissionChecker {

    private Activity ctx;

    /**
     * Request codes for the three supported permissions; the same numbers are the case labels in
     * getRequestPermissionsResult, so both must change together.
     */
    private static Map<String, Integer> codes;

    static {
        codes = new HashMap<>();
        codes.put(Manifest.permission.ACCESS_FINE_LOCATION, 271);
        codes.put(Manifest.permission.CAMERA, 328);
        codes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 159);
    }

    public void setCtx(Activity ctx) {
        this.ctx = ctx;
    }

    public PermissionChecker() {
    }

    public boolean checkPermissions(String permission) {
        if (ContextCompat.checkSelfPermission(ctx, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else return false;
    }

    public void requestPermissions(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission)) {
            Logger.e("shouldShowRequestPermissionRationale");
            // Only permissions present in codes can be requested; for any other, codes.get yields
            // null and unboxing it to int throws.
            ActivityCompat.requestPermissions(ctx, new String[]{permission}, codes.get(permission));
        } else {
            // Below API level M this branch makes no request, and Activity.requestPermissions is
            // only available from M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.e("!shouldShowRequestPermissionRationale, requestPermissions");
                ctx.requestPermissions(new String[]{permission}, codes.get(permission));
            }
        }
    }

    /**
     * Only the first grant result is inspected, which decides accepted versus denied when one
     * permission is requested at a time, as requestPermissions does. Request codes not in the
     * table are ignored.
     */
    public void getRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                            PermissionsListener listener) {
        switch (requestCode) {
            case 159:
            case 271:
            case 328:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listener.onPermissionsAccepted();
                } else {
                    listener.onPermissionsDenied(permissions);
                }
                break;
        }
    }
}
