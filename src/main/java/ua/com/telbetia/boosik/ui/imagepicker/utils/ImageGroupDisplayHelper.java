/*
 * Both public methods turn their input into a Uri, either a parsed URL or a file Uri, and hand it
 * to show. show builds one Fresco request resized to the given box and swaps it into the view's
 * controller.
 */
package ua.com.telbetia.boosik.ui.imagepicker.utils;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

/**
 * Loads picker photos into drawee views through Fresco, decoded down to the given size.
 */
public final class ImageGroupDisplayHelper {

    private ImageGroupDisplayHelper() {
    }

    /**
     * A null url leaves only the placeholder; 0 keeps the view's own placeholder.
     */
    public static void displayImage(SimpleDraweeView view, String url, int placeholderRes, int width, int height) {
        if (placeholderRes != 0) {
            // The resource is set on the view's hierarchy, so it stays for later loads too.
            view.getHierarchy().setPlaceholderImage(placeholderRes);
        }
        show(view, url == null ? null : Uri.parse(url), width, height);
    }

    public static void displayImageLocal(SimpleDraweeView view, String path, int width, int height) {
        show(view, Uri.fromFile(new File(path)), width, height);
    }

    private static void show(SimpleDraweeView view, Uri uri, int width, int height) {
        // A null Uri yields a null request, so the controller loads nothing and the placeholder
        // shows.
        ImageRequest request = uri == null ? null : ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build());
    }
}
