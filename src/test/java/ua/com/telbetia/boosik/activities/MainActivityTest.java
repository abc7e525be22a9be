/*
 * Checks MainActivity's navigation. The screen starts with MainMapFragment in main_container and
 * the start drawer closed, the toolbar's navigation button opens the drawer, and the settings menu
 * item replaces the map with SettingsFragment. The navigation button is found among the toolbar's
 * children by matching its drawable against the toolbar's navigation icon. Time is then advanced
 * by hand so the drawer's animation and the fragment transaction complete.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.MainMapFragment;
import ua.com.telbetia.boosik.fragments.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mapToolbarOpensDrawerAndSettingsReplacesTheMap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainMapFragment);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Identity comparison: only the ImageButton holding the very drawable object of the
            // navigation icon is clicked.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        // Robolectric draws no frames; the drawer slides in computeScroll(), which each frame's draw calls.
        for (int frame = 0; frame < 20; frame++) {
            // Twenty steps of 50 ms give the drawer one simulated second to finish opening.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView menuView = activity.findViewById(R.id.custom_nav_view);
        // performIdentifierAction fires the menu's item-selected handling as a tap would, with no
        // flags.
        menuView.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // A second of idling lets the fragment replacement and any drawer closing run before the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SettingsFragment);
    }
}
