/*
 * Robolectric tests of the courier's schedule screen. keepRoute first saves a route through the
 * REST client. openSchedule then opens the schedule from the map screen, and the test picks a day
 * and a shift. The result is checked both on the server and by reopening the screen. keepRoute,
 * openSchedule and confirmTime are public and static, so other test classes can call them. Time
 * pickers are found in Robolectric's list of shown dialogs, and the main looper is idled by hand
 * so clicks and dialogs take effect.
 */
package ua.com.telbetia.boosik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.StandIn;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CalendarPojoUnix;
import ua.com.telbetia.boosik.net.RESTClient;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /** A route kept at the stand-in, as the route screen leaves it for the schedule's Save: places with their times. */
    public static void keepRoute(User courier, String type, String... times) throws Exception {
        CalendarPojoUnix calendar = new CalendarPojoUnix();
        calendar.setRouteType(type);
        calendar.setRadius("9000");
        List<CalendarPojoUnix.Place> places = new ArrayList<>();
        // times holds arrival and departure pairs, two entries per place, so an odd count makes
        // times[i + 1] throw; passing null, null gives one place with no times, as the first test
        // does.
        for (int i = 0; i < times.length; i += 2) {
            CalendarPojoUnix.Place place = new CalendarPojoUnix.Place();
            place.setCity("Kyiv");
            place.setPlacesTypes(List.of("locality"));
            CalendarPojoUnix.Location location = new CalendarPojoUnix.Location();
            // The latitude grows by i / 100 so each place differs: for the second pair i is 2 and
            // the latitude 50.47.
            location.setLat(String.valueOf(50.45 + i / 100.0));
            location.setLng("30.52");
            place.setLocation(location);
            CalendarPojoUnix.Time time = new CalendarPojoUnix.Time();
            time.setArrivalTime(times[i]);
            time.setDepartureTime(times[i + 1]);
            place.setTime(time);
            places.add(place);
        }
        calendar.setPlaces(places);
        // execute() runs the call synchronously, so the route is saved before the test goes on;
        // the response is not checked.
        RESTClient.getInstance().getCalendarService().saveCalendar("en", courier.getToken(), calendar).execute();
    }

    /** The map screen's schedule button, enabled for a courier. */
    public static CalendarActivity openSchedule() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(R.id.schedule_linear_layout);
        assertTrue(button.isEnabled());
        button.performClick();
        // Reads the started intent without launching it and builds the schedule activity from that
        // same intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        StandIn.awaitNoProgress(activity); // the loading's progress
        return activity;
    }

    /**
     * Depth-first search of the view tree for the first enabled, visible CheckedTextView; returns
     * null when the subtree holds none.
     */
    private static CheckedTextView firstOpenDay(View view) {
        if (view instanceof CheckedTextView && view.isEnabled() && view.getVisibility() == View.VISIBLE) return (CheckedTextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            CheckedTextView day = firstOpenDay(((ViewGroup) view).getChildAt(i));
            if (day != null) return day;
        }
        return null;
    }

    private static void pickTime(CalendarActivity activity, int layout, int hour, int minute) {
        activity.findViewById(layout).performClick();
        confirmTime(hour, minute);
    }

    /** Sets and confirms the time picker that is showing (a loading's progress dialog may show beside it). */
    public static void confirmTime(int hour, int minute) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = null;
        // Only showing dialogs that contain a time picker count, so a progress dialog beside it is
        // passed over; the last match wins, and if none matches dialog stays null and the next
        // line throws.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing() && shown.findViewById(R.id.timePicker) != null) dialog = (AlertDialog) shown;
        }
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courierSavesDaysAndShiftAndFindsThemNextTime() throws Exception {
        User courier = StandIn.signUpCourier("Pavlo", "Tkachenko");
        // A local route with one place and no times.
        keepRoute(courier, "local", null, null);
        CalendarActivity activity = openSchedule();
        MaterialCalendarView calendar = activity.findViewById(R.id.calendarView);
        firstOpenDay(calendar).performClick();
        pickTime(activity, R.id.start_time_layout, 8, 0);
        pickTime(activity, R.id.finish_time_layout, 18, 30);
        View save = activity.findViewById(R.id.calendar_save_button);
        assertTrue(save.isEnabled());
        save.performClick();
        // peek waits without taking the intent off the queue, so the get below still finds it.
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        CalendarPojoUnix saved = RESTClient.getInstance().getCalendarService().getCalendarU("en", courier.getToken()).execute().body().getCalendars().get(0);
        // Days are stored as Unix seconds: the selected date's milliseconds divided by 1000.
        assertEquals(List.of(calendar.getSelectedDates().get(0).getCalendar().getTimeInMillis() / 1000), saved.getDaysLong());
        assertEquals("local", saved.getRouteType());
        assertEquals(1, saved.getPlaces().size());
        // Reopening loads the saved schedule, which must bring back the shift times and the one
        // selected day.
        CalendarActivity again = openSchedule();
        assertEquals("08:00", ((TextView) again.findViewById(R.id.start_time_text)).getText().toString());
        assertEquals("18:30", ((TextView) again.findViewById(R.id.finish_time_text)).getText().toString());
        assertEquals(1, ((MaterialCalendarView) again.findViewById(R.id.calendarView)).getSelectedDates().size());
    }

    @Test
    public void shuttleStopWithoutDepartureIsARouteErrorAndBlocksSave() throws Exception {
        User courier = StandIn.signUpCourier("Roman", "Savchuk");
        // Two places: the first from 08:00:00 to 08:10:00, the second arriving at 09:00:00 with no
        // departure, which the screen must report as a route error.
        keepRoute(courier, "shuttle", "08:00:00", "08:10:00", "09:00:00", null);
        CalendarActivity activity = openSchedule();
        firstOpenDay(activity.findViewById(R.id.calendarView)).performClick();
        pickTime(activity, R.id.start_time_layout, 8, 0);
        pickTime(activity, R.id.finish_time_layout, 18, 0);

        assertTrue(activity.findViewById(R.id.calendar_route_error_text_view).isShown());
        assertFalse(activity.findViewById(R.id.calendar_save_button).isEnabled());
    }
}
