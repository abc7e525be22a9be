/*
 * First step of a two-step date-and-time pick: the user chooses a day in a CalendarView, and on
 * confirmation a default time is set on that day and TimePickerUnixFragment is opened with the
 * listener, the view index and the resulting Calendar. The view index, START_TIME or FINISH_TIME,
 * travels in the arguments and decides which default time is applied. Declining reports onDeny
 * with the same index.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Date;

import ua.com.telbetia.boosik.R;

public class DateTimePicker extends DialogFragment {

    /**
     * Callers pass one of these as the view index; any other value skips the default-time step,
     * and the date goes to the time picker with the current time of day.
     */
    public static final int START_TIME = 1;
    public static final int FINISH_TIME = 2;

    private static final String VIEW_INDEX_KEY = DateTimePicker.class.getSimpleName() + "VIEW_INDEX_KEY";

    public static DateTimePicker newInstance(DateTimeConformer conformer, int viewIndex) {
        final Bundle bundle = new Bundle();
        bundle.putInt(VIEW_INDEX_KEY, viewIndex);
        final DateTimePicker dtPicker = new DateTimePicker();
        // The listener is a plain field, not part of the arguments, so it is not restored if the
        // system recreates the fragment.
        dtPicker.setListener(conformer);
        dtPicker.setArguments(bundle);

        return dtPicker;
    }

    private DateTimeConformer listener;

    public void setListener(DateTimeConformer listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // -1 when absent, which matches neither constant.
        final int viewIndex = bundle.getInt(VIEW_INDEX_KEY, -1);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_day_picker, null);

        // Starts at the current date and time, so until the user taps a day the confirmation uses
        // today, and its time of day feeds the defaults below.
        final Calendar date = Calendar.getInstance();

        final CalendarView calendarView = view.findViewById(R.id.calendarView2);
        // Days before today can't be picked.
        calendarView.setMinDate(System.currentTimeMillis() - 1000);
        // CalendarView months are zero-based like Calendar.MONTH, so the values are stored without
        // adjustment.
        calendarView.setOnDateChangeListener((calendarView1, year, month, day) -> {
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DATE, day);
        });

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                // Add action buttons
                .setPositiveButton(view.getContext().getString(R.string.dialog_yes_label), (dialog, id) -> {
                    final long startTimeMillis = date.getTimeInMillis();

                    if(viewIndex == DateTimePicker.START_TIME) {
                        // The default start is the current time plus 30 minutes, e.g. 14:50 gives
                        // 15:20. If that time on the chosen day is already past (today at 23:45
                        // gives 00:15), it is taken on the next day.
                        final Date date1 = new Date(startTimeMillis + (30 * 60 * 1000));
                        date.set(Calendar.HOUR_OF_DAY, date1.getHours());
                        date.set(Calendar.MINUTE, date1.getMinutes());
                        if (date.getTimeInMillis() < System.currentTimeMillis()) {
                            date.setTime(date1);
                        }
                    }

                    if(viewIndex == DateTimePicker.FINISH_TIME) {
                        // The default finish is the current time plus 90 minutes, e.g. 14:50 gives
                        // 16:20. A time already past on the chosen day is taken on the next day.
                        final Date date2 = new Date(startTimeMillis + (90 * 60 * 1000));
                        date.set(Calendar.HOUR_OF_DAY, date2.getHours());
                        date.set(Calendar.MINUTE, date2.getMinutes());
                        if (date.getTimeInMillis() < System.currentTimeMillis()) {
                            date.setTime(date2);
                        }
                    }

                    // The time picker gets the same listener and index plus the Calendar holding
                    // the date and default time, and it is shown before this dialog is cancelled.
                    final TimePickerUnixFragment timePicker = TimePickerUnixFragment.newInstance(listener, viewIndex, date);
                    timePicker.show(((FragmentActivity)view.getContext()).getFragmentManager(), "atr");

                    dialog.cancel();
                });
        // Declining reports only the index; no time is passed.
        builder.setNegativeButton(R.string.dialog_no_label, (dialog, id) -> {
            if(listener != null) {
                listener.onDeny(viewIndex);
            }
            dialog.cancel();
        });
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface DateTimeConformer {
        void onConfirm(int viewIndex, long time);
        void onDeny(int viewIndex);
    }
}
