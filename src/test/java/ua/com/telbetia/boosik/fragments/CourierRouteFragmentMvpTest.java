/*
 * Exercises the courier's route editor, opened from the schedule screen, with the MapStandIn map
 * passed to the fragment's onMapReady. openRoute finds the fragment by type and waits for edit
 * mode. select and layout force measure and layout passes so that spinner selections reach the
 * fragment. addPoint taps the map and then the marker that appears there. Results are read back
 * through kept(), the schedule held by the app's calendar observable.
 */
package ua.com.telbetia.boosik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.MapStandIn;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.activities.CalendarActivity;
import ua.com.telbetia.boosik.activities.CalendarActivityTest;
import ua.com.telbetia.boosik.models.pojo.CalendarPojoUnix;

@RunWith(RobolectricTestRunner.class)
public class CourierRouteFragmentMvpTest {
    private CalendarActivity activity;
    private CourierRouteFragmentMvp route;
    /**
     * There is one map per test instance, and it must be the same map that is passed to
     * onMapReady, because addPoint counts that map's marker listeners.
     */
    private final MapStandIn map = new MapStandIn();

    /** The schedule's route button; the map comes ready and, with no route kept yet, the screen is in edit mode. */
    private void openRoute() throws Exception {
        StandIn.signUpCourier("Yurii", "Moroz");
        activity = CalendarActivityTest.openSchedule();
        activity.findViewById(R.id.calendar_route_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click does not return the fragment, so it is found by type; if none was added, route
        // stays null and the onMapReady call below throws.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CourierRouteFragmentMvp) route = (CourierRouteFragmentMvp) f;
        }
        route.onMapReady(map.map);
        Spinner radius = activity.findViewById(R.id.route_radius_spinner);
        StandIn.await(() -> radius.getSelectedItemPosition() == radius.getCount() - 1); // edit mode: the widest radius
    }

    /**
     * Layout runs both before and after setSelection, so the spinner is laid out when it changes
     * and the following pass reports the new position to its listener.
     */
    private void select(int spinner, int position) {
        layout();
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        layout();
    }

    /** A frame's layout pass, which reports the spinners' selections. */
    private void layout() {
        View root = activity.getWindow().getDecorView();
        // Exact 1080 by 1920 specs force a full measure of every view in the window at a fixed
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Idling the main looper runs whatever the layout pass posted, such as selection
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the map (geocoded at the stand-in), then on the marker it puts there. */
    private void addPoint(double lat, double lng) throws Exception {
        // The listener count is taken before the tap, so the wait below ends only once this tap's
        // marker is added, however many markers already exist.
        int listeners = map.markerListeners();
        route.onMapClick(new LatLng(lat, lng));
        StandIn.await(() -> map.markerListeners() > listeners);
        map.tapMarker();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the schedule from the application's calendar observable, so assertions check what the
     * fragment kept rather than what the views show.
     */
    private static CalendarPojoUnix kept() {
        return ((BoosikApp) RuntimeEnvironment.getApplication()).getCalendarObservable().getSchedule();
    }

    @Test
    public void localRouteAroundATappedPointIsKeptForTheSchedule() throws Exception {
        openRoute();
        select(R.id.route_radius_spinner, 1);
        // The geocode count is taken first, so the wait below ends only after the steppe tap's own
        // geocode request is logged.
        long geocoded = StandIn.logged("geocode/json");
        route.onMapClick(new LatLng(46.0, 40.0)); // open steppe: the geocoder finds no address there
        StandIn.await(() -> StandIn.logged("geocode/json") > geocoded);
        addPoint(50.4487, 30.5215);
        // Only the second tap yields a stop; the steppe tap, which has no address, adds nothing to
        // the list.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.route_adr_recycler_view)).getAdapter().getItemCount());
        activity.findViewById(R.id.courier_route_save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.calendar_route_button).isShown());
        assertFalse(activity.findViewById(R.id.calendar_route_error_text_view).isShown());
        assertEquals("local", kept().getRouteType());
        assertEquals("9000", kept().getRadius());
        assertEquals("22", kept().getPlaces().get(0).getStreetNumber());
    }

    @Test
    public void shuttleStopsTakeTheirTimesNeedTwoStopsAndCanBeDeleted() throws Exception {
        openRoute();
        select(R.id.route_type_spinner, 2);
        assertFalse(activity.findViewById(R.id.courier_route_radius_layout).isShown());
        addPoint(50.4501, 30.5234);
        // Each stop takes two confirmed times, arrival and then departure, as the later 09:00:00
        // and 09:20:00 checks show.
        CalendarActivityTest.confirmTime(8, 0);
        CalendarActivityTest.confirmTime(8, 10);
        activity.findViewById(R.id.courier_route_save_button).performClick();
        // One stop is not enough for a shuttle route, so save shows the missing-address toast.
        assertEquals(activity.getString(R.string.courier_route_missing_adr_warning), ShadowToast.getTextOfLatestToast());

        addPoint(50.5113, 30.7907);
        CalendarActivityTest.confirmTime(9, 0);
        CalendarActivityTest.confirmTime(9, 20);
        // Both stops are already in the kept schedule before any save, so edits reach it as they
        // are made.
        assertEquals(2, kept().getPlaces().size());
        layout();
        RecyclerView stops = activity.findViewById(R.id.route_adr_recycler_view);
        // Deleting the first row leaves only the second stop, whose 9:00 and 9:20 times are
        // checked below.
        stops.getChildAt(0).findViewById(R.id.route_del_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, kept().getPlaces().size());
        assertEquals("09:00:00", kept().getPlaces().get(0).getTime().getArrivalTime());
        assertEquals("09:20:00", kept().getPlaces().get(0).getTime().getDepartureTime());
        // The toast record is reset so that the next check cannot pass on the earlier warning.
        ShadowToast.reset();
        activity.findViewById(R.id.courier_route_save_button).performClick();
        assertEquals(activity.getString(R.string.courier_route_missing_adr_warning), ShadowToast.getTextOfLatestToast());
    }
}
