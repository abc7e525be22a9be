/*
 * Runs a single capture with the system camera app. On first creation it either asks for the
 * CAMERA permission or starts capture, and the permission callback starts capture on a grant.
 * capture creates an empty JPEG file, remembers its path in photoPath and hands the camera a
 * FileProvider URI to write into. onActivityResult returns that path only when the camera reported
 * success and the file is no longer empty; every other outcome deletes the file and finishes with
 * RESULT_CANCELED. photoPath is kept in the instance state because the activity can be recreated
 * while the camera runs.
 */
package ua.com.telbetia.boosik.ui.imagepicker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.ui.imagepicker.utils.PermissionUtils;

/**
 * Invisible screen that takes one photo with the system camera into an app file and returns its
 * path as "extra_photo_url".
 */
public class UserCameraActivity extends Activity {
    public static final String EXTRA_PHOTO_URL = "extra_photo_url";
    private static final String PHOTO_PATH_KEY = "photo_path";
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the camera is already open; only the target path is restored.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
        } else if (cameraPermissionMissing()) {
            // Capture continues from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            capture();
        }
    }

    /**
     * A camera intent needs the CAMERA grant only when the app declares that permission.
     */
    private boolean cameraPermissionMissing() {
        try {
            // requestedPermissions lists the manifest's uses-permission entries and is null when
            // there are none.
            String[] requested = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).contains(Manifest.permission.CAMERA)
                    && !PermissionUtils.hasSelfPermissions(this, Manifest.permission.CAMERA);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info can't be read, capture goes ahead without asking.
            return false;
        }
    }

    private void capture() {
        try {
            File file = newImageFile(this);
            // Recorded before launching so that onActivityResult, even in a recreated instance,
            // knows which file to check.
            photoPath = file.getAbsolutePath();
            // The authority is the package name plus ".fileprovider"; getUriForFile accepts it
            // only if a provider with that authority is declared in the manifest.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (IOException | ActivityNotFoundException e) {
            // If no file can be made or no camera app exists, the caller gets a canceled result at
            // once.
            cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as a refusal.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            capture();
        } else {
            Toast.makeText(this, R.string.camera_permission_setting_reject, Toast.LENGTH_SHORT).show();
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file = photoPath == null ? null : new File(photoPath);
        // createTempFile leaves the file empty, so length 0 means the camera returned without
        // writing a photo.
        if (resultCode == RESULT_OK && file != null && file.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PHOTO_URL, photoPath));
            finish();
        } else {
            if (file != null) {
                // Removes the empty or unwanted file so cancelled shots leave nothing behind.
                file.delete();
            }
            cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PHOTO_PATH_KEY, photoPath);
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * New empty JPEG file in the app's Pictures folder (external if mounted), shared through the
     * FileProvider paths of res/xml/image_picker_paths.xml.
     */
    static File newImageFile(Context context) throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files dir is used then.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // createTempFile creates the file on disk now, with a unique name between the IMG_ prefix
        // and the .jpg suffix.
        return File.createTempFile("IMG_", ".jpg", dir);
    }
}
