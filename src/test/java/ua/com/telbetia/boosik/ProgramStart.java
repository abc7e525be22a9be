/*
 * Runs one launch of the app as a single JUnit test. It first seeds StartActivity's first-run flag
 * from a marker file, then creates StartActivity. It then repeatedly lets the main looper run for
 * a second and builds whatever activity the current one asked to start, until an activity starts
 * nothing else. The last activity's decor view is walked for visible text and drawn into a PNG.
 */
package ua.com.telbetia.boosik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ua.com.telbetia.boosik.activities.StartActivity;

/**
 * Starts the program under Robolectric, its host here (scripts/start): BoosikApp, the launcher
 * StartActivity, then the app's own navigation. Prints the visible texts of the screen it lands on
 * and saves its picture to target/screen.png. A marker file makes later starts "later runs".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {

    @Test
    public void start() throws Exception {
        File marker = new File("target/boosik-started");
        // On any run after the first, the flag is set to false before StartActivity is created, so
        // StartActivity reads it as not a first run.
        if (marker.exists()) { // StartActivity's own getPreferences() file
            RuntimeEnvironment.getApplication().getSharedPreferences("activities.StartActivity", Context.MODE_PRIVATE)
                    .edit().putBoolean("isFirstRun", false).commit();
        }
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next;
        while ((next = nextStarted(activity)) != null) {
            // Each requested activity is built fresh from its Intent and taken through setup();
            // the previous activity is left as it is.
            Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(target, next).setup().get();
        }
        // The marker is written only after navigation ends, so a start that throws earlier leaves
        // the next start still a first run.
        marker.createNewFile();
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(decor);
        // Bitmap.createBitmap throws if the decor view has a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static Intent nextStarted(Activity activity) {
        // Idling one second of simulated time runs main-thread tasks posted or delayed within that
        // second before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void printTexts(View view) {
        // A view that is hidden or wholly off-screen is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
