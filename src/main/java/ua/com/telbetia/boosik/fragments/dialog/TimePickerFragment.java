/*
 * Shows a 24-hour time picker and reports the chosen time to a TimeConformer as a zero-padded
 * HourTime, along with the caller's view index. The picker starts at the current time, and each
 * change replaces mTime with the new value. Yes passes mTime to the listener and No passes null.
 * The listener is only ever set through newInstance.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Locale;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.DropdownItemType;

public class TimePickerFragment extends DialogFragment {

    /**
     * Arguments key under which newInstance stores the caller's view index.
     */
    private static final String VIEW_INDEX_KEY = "TimePickerFragment_VIEW_INDEX_KEY";
    public static final int START_TIME = 1;
    public static final int FINISH_TIME = 2;
    private TimeConformer listener;
    private HourTime mTime;

    /**
     * viewIndex is returned unchanged as the index in onConfirmTime. START_TIME and FINISH_TIME
     * are the values defined here.
     */
    public static TimePickerFragment newInstance(TimeConformer conformer, int viewIndex) {
        // The index goes into the arguments Bundle, while the listener is kept only in a field.
        Bundle args = new Bundle();
        args.putInt(VIEW_INDEX_KEY, viewIndex);
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(conformer);
        timePickerFragment.setArguments(args);
        return timePickerFragment;
    }

    private void setListener(TimeConformer listener) {
        this.listener = listener;
    }

    public interface TimeConformer {
        void onConfirmTime(int index, HourTime time);
    }

    /**
     * Adds a leading zero to values below 10: (7, 5) gives "07" and "05", and (14, 30) gives "14"
     * and "30".
     */
    private HourTime formatStringTime(int hour, int minute) {
        String hourString, minuteString;

        if (hour < 10) {
            hourString = String.format(Locale.getDefault(), "0%1$d", hour);
        } else hourString = String.valueOf(hour);
        if (minute < 10) {
            minuteString = String.format(Locale.getDefault(), "0%1$d", minute);
        } else minuteString = String.valueOf(minute);

        return new HourTime(hourString, minuteString);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to -1 when no index was supplied. Picker changes are then only logged, and
        // Yes reports the starting time.
        final int currentViewIndex = getArguments().getInt(VIEW_INDEX_KEY, -1);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_time_picker, null);
        Calendar calendar = Calendar.getInstance();
        // The starting value gets no type here; only times produced by a picker change are marked
        // NORMAL.
        mTime = formatStringTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        TimePicker timePicker = view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hours, int minutes) {
                if (currentViewIndex != -1) {
                    mTime = formatStringTime(hours, minutes);
                    mTime.setType(DropdownItemType.NORMAL);
                } else {
                    Logger.e("Something is null");
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setPositiveButton(view.getContext().getString(R.string.dialog_yes_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null) {
                            // If the picker was never moved, this is the time the dialog opened
                            // at.
                            listener.onConfirmTime(currentViewIndex, mTime);
                        }
                    }
                });
        builder.setNegativeButton(R.string.dialog_no_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    // Null tells the listener the choice was cancelled.
                    listener.onConfirmTime(currentViewIndex, null);
                }
                dialog.cancel();
            }
        });
        builder.setView(view);

        return builder.create();
    }
}
