package ua.com.telbetia.boosik.ui.imagepicker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * Launch context of the picker screens and the options they open with. Results go to the
 * activity behind the given context.
 */
public class Album {
    private final Context context;
    private Options options = new Options();

    public Album(Context context) {
        this.context = context;
    }

    public void withOptions(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts the screen from the activity that the (possibly wrapped) context belongs to.
     */
    public void startForResult(Intent intent, int requestCode) {
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        ((Activity) c).startActivityForResult(intent, requestCode);
    }

    public static class Options {
        /** JPEG quality (0-100) of photos the album rewrites, e.g. cropped ones. */
        public int jpegQuality = 90;
    }
}
