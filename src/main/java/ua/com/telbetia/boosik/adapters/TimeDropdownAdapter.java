/*
 * Feeds a dropdown with HourTime entries. Each row's label is a resource text for a MOCK entry, or
 * an hour and zero-padded minute for a NORMAL one. The constructor's context supplies both the
 * inflater and that label string.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.HourTime;

public class TimeDropdownAdapter extends BaseAdapter {

    private Context context;
    private List<HourTime> timeList;
    private LayoutInflater inflter;

    public TimeDropdownAdapter(Context applicationContext, List<HourTime> timeList) {
        this.context = applicationContext;
        this.timeList = timeList;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return timeList.size();
    }

    @Override
    public Object getItem(int i) {
        return timeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated with no parent on each call, and the passed-in view argument is
        // overwritten.
        view = inflter.inflate(R.layout.item_dropdown_time_calendar, null);
        TextView timeTextView = view.findViewById(R.id.calendar_time_text_view);

        String timeText = "";
        // With a null or empty list the label keeps the layout's own text. A type other than MOCK
        // or NORMAL sets it to an empty string.
        if (timeList != null && timeList.size() > 0) {
                switch (timeList.get(i).getType()) {
                    case MOCK:
                        timeText = context.getString(R.string.calendar_time_not_selected_label);
                        break;
                    case NORMAL:
                        HourTime time = timeList.get(i);
                        // The hour prints as the getter returns it; a single-digit minute is
                        // padded with a leading zero, so 9 and 5 give "9:05".
                        String min = String.valueOf(time.getMin());
                        timeText = String.format("%1$s:%2$s", time.getHour(), min.length() < 2 ? "0" + min : min);
                        break;
                    default:
                        break;
                }
                timeTextView.setText(timeText);
        }
        return view;
    }

}
