/*
 * Shows a 24-hour picker that edits the hour and minute of a Calendar supplied by the caller, then
 * reports that Calendar's epoch milliseconds to a DateTimeConformer. The Calendar is changed in
 * place, so the caller's object holds the new time, and its date and seconds are left as they
 * were. Yes calls onConfirm with the index and the milliseconds, and No calls onDeny with the
 * index.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.Logger;

public class TimePickerUnixFragment extends DialogFragment implements TimePicker.OnTimeChangedListener {

    private static final String VIEW_INDEX_KEY = TimePickerUnixFragment.class.getSimpleName() + "VIEW_INDEX_KEY";
    private DateTimePicker.DateTimeConformer listener;
    private Calendar calendar;

    /**
     * The calendar and listener are kept in fields and the index goes into the arguments. Changes
     * and Yes both read the calendar, so it must not be null.
     */
    public static TimePickerUnixFragment newInstance(DateTimePicker.DateTimeConformer conformer, int viewIndex, Calendar calendar) {
        Bundle args = new Bundle();
        args.putInt(VIEW_INDEX_KEY, viewIndex);
        TimePickerUnixFragment timePickerFragment = new TimePickerUnixFragment();
        timePickerFragment.setArguments(args);
        timePickerFragment.setCalendar(calendar);
        timePickerFragment.setListener(conformer);
        return timePickerFragment;
    }

    private void setListener(DateTimePicker.DateTimeConformer listener) {
        this.listener = listener;
    }

    private void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int currentViewIndex = getArguments().getInt(VIEW_INDEX_KEY, -1);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_time_picker, null);
        TimePicker timePicker = view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        // Opens the picker at the calendar's hour and minute; with no calendar, the picker's own
        // default is used.
        if (calendar != null) {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
        timePicker.setOnTimeChangedListener((timePicker1, hours, minutes) -> {
            // With index -1, changes are not written to the calendar, and Yes reports its original
            // time.
            if (currentViewIndex != -1) {
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, minutes);
            } else {
                Logger.e("Something is null");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setPositiveButton(view.getContext().getString(R.string.dialog_yes_label), ((dialogInterface, i) -> {
                    if (listener != null) {
                        // Seconds and milliseconds come from the supplied calendar: a calendar at
                        // 10:15:42 changed to 11:00 gives 11:00:42.
                        listener.onConfirm(currentViewIndex, calendar.getTimeInMillis());
                    }
                }));
        builder.setNegativeButton(R.string.dialog_no_label, ((dialog, id) -> {
            if (listener != null) {
                listener.onDeny(currentViewIndex);
            }
            dialog.cancel();
        }));
        builder.setView(view);

        return builder.create();
    }

    /**
     * The picker is given the lambda above as its listener, so time changes are handled there and
     * not here.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {

    }
}
