/*
 * Headless activity that hands off to a photo source and turns the photos it returns into local
 * image files. onCreate starts either UserCameraActivity or the system content picker, once.
 * onActivityResult collects the files, crops each to the requested ratio, wraps each as an Image
 * with its own timestamp and returns them together with the caller's view id. An IOException drops
 * the whole batch, and an empty batch sets no result, so in those cases the caller receives the
 * default RESULT_CANCELED.
 */
package ua.com.telbetia.boosik.ui.imagepicker.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.ui.imagepicker.model.Image;
import ua.com.telbetia.boosik.utils.Logger;

/**
 * Invisible screen that gets photos from the camera or the system gallery, copies them into app
 * files, optionally centre-crops them to a width:height ratio, and returns them as an
 * ArrayList of Image under "extra_photos_url".
 */
public class AlbumActivity extends Activity {
    public static final String EXTRA_PHOTOS_URL = "extra_photos_url";
    public static final String EXTRA_VIEW_ID = "view_id";
    public static final String EXTRA_MODE = "album_mode";
    public static final String EXTRA_MAX_COUNT = "max_count";
    public static final String EXTRA_CROP_WIDTH = "crop_width";
    public static final String EXTRA_CROP_HEIGHT = "crop_height";
    public static final String EXTRA_JPEG_QUALITY = "jpeg_quality";
    public static final int MODE_CAMERA = 1;
    public static final int MODE_ALBUM = 2;
    /**
     * The only request this activity starts, so onActivityResult handles any result without
     * checking the code.
     */
    private static final int REQUEST_PICK = 1;
    /** Longest side of a cropped photo; larger sources are decoded down by powers of two. */
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the picker has already been started, and starting it again would open a
        // second one. Its result still arrives through onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent;
        // Any mode other than MODE_CAMERA, including a missing extra, goes to the gallery.
        if (getIntent().getIntExtra(EXTRA_MODE, MODE_ALBUM) == MODE_CAMERA) {
            intent = new Intent(this, UserCameraActivity.class);
        } else {
            // Multiple selection is on unless exactly one photo is wanted; a count of 0 means no
            // limit, so it allows multiple selection too.
            intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX_COUNT, 0) != 1);
        }
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Image> photos = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            try {
                // Three photos get the times t, t+1 and t+2 milliseconds.
                long time = System.currentTimeMillis();
                for (File file : collectFiles(data)) {
                    cropToRatio(file);
                    // Distinct times give the photos distinct keys in the pickers.
                    photos.add(new Image(file.getAbsolutePath(), file.getName(), time++));
                }
            } catch (IOException e) {
                Logger.e(AlbumActivity.class.getSimpleName() + " " + e);
                // One bad file discards every photo, including those already copied and cropped,
                // so the caller never receives a partial set.
                photos.clear();
            }
        }
        if (!photos.isEmpty()) {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_PHOTOS_URL, photos)
                    .putExtra(EXTRA_VIEW_ID, getIntent().getIntExtra(EXTRA_VIEW_ID, -1)));
        }
        finish();
    }

    /**
     * The camera's file itself, or gallery picks (at most max count) copied into new files.
     */
    private List<File> collectFiles(Intent data) throws IOException {
        List<File> files = new ArrayList<>();
        // A camera result carries a file path rather than content URIs, and that file is used in
        // place without copying.
        String cameraPath = data.getStringExtra(UserCameraActivity.EXTRA_PHOTO_URL);
        if (cameraPath != null) {
            files.add(new File(cameraPath));
            return files;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // Multiple picks arrive in ClipData, while a single pick may arrive only through getData.
        // Both are checked, ClipData first.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, 0);
        for (Uri uri : uris) {
            // The maximum count is applied here as well, because the picker's multiple selection
            // has no count limit. With a maximum of 3 and five picks, only the first three are
            // copied.
            if (max > 0 && files.size() >= max) {
                break;
            }
            // Each pick is copied to a file from UserCameraActivity.newImageFile, so cropToRatio
            // works on a file path rather than a content URI.
            File file = UserCameraActivity.newImageFile(this);
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                // openInputStream can return null, and that is treated as a read failure, which
                // fails the batch.
                if (in == null) {
                    throw new IOException("No stream for " + uri);
                }
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, and the > 0 test stops on that.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            files.add(file);
        }
        return files;
    }

    /**
     * Rewrites the file as the largest centred part with the requested ratio, turned upright by
     * its EXIF orientation. Does nothing without a ratio.
     */
    private void cropToRatio(File file) throws IOException {
        int ratioW = getIntent().getIntExtra(EXTRA_CROP_WIDTH, 0);
        int ratioH = getIntent().getIntExtra(EXTRA_CROP_HEIGHT, 0);
        // Zero or negative sides, as in plain gallery picks, leave the file untouched.
        if (ratioW <= 0 || ratioH <= 0) {
            return;
        }
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while half the current size still reaches MAX_SIDE. For a 5000-pixel
        // side: 5000/2 = 2500 ≥ 2048 gives sample 2, then 5000/4 = 1250 < 2048 stops, so the image
        // decodes at 2500.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        // decodeFile returns null for data it cannot read, which becomes an IOException and fails
        // the batch.
        if (source == null) {
            throw new IOException("Not an image: " + path);
        }
        int degrees;
        // Only the three plain rotations are mapped; every other orientation value, mirrored ones
        // included, falls to 0 degrees.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        // A quarter turn swaps the sides, so the ratio is applied swapped to the unrotated source.
        if (degrees % 180 != 0) {
            int swap = ratioW;
            ratioW = ratioH;
            ratioH = swap;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int cropW = w;
        int cropH = h;
        // Cross-multiplied in long so that w/h and ratioW/ratioH are compared without division or
        // overflow. For 4000x3000 at 1:1, 4000 > 3000, so cropW = 3000 and the crop is 3000x3000.
        if ((long) w * ratioH > (long) h * ratioW) {
            cropW = (int) ((long) h * ratioW / ratioH);
        } else {
            cropH = (int) ((long) w * ratioH / ratioW);
        }
        Matrix matrix = new Matrix();
        // The rotation is applied by createBitmap together with the crop. Bitmap.compress writes
        // no EXIF, so the rewritten file has no orientation tag and is stored upright.
        matrix.postRotate(degrees);
        // The offsets centre the crop: for 4000x3000 cut to 3000x3000, x = 500 and y = 0. Filter
        // true smooths the rotated pixels.
        Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH, matrix, true);
        try (OutputStream out = new FileOutputStream(file)) {
            // Overwrites the source file in place, at quality 90 when the launcher passed no
            // quality.
            cropped.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra(EXTRA_JPEG_QUALITY, 90), out);
        }
    }
}
