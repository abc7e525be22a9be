/*
 * Declares the schedule screen's presenter actions: picking a set of calendar dates and a start
 * and finish hour, then saving or loading the schedule with a language code and access token.
 */
package ua.com.telbetia.boosik.fragments.presenters;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.List;

import ua.com.telbetia.boosik.models.pojo.HourTime;

public interface IScheduleMainPresenter {

    void onDateSetSelected(List<CalendarDay> selectedDates);

    void onStartTimeSelected(HourTime startTime);

    void onFinishTimeSelected(HourTime finishTime);

    void onSaveSchedule(String languageCode, String accessToken);

    void onGetSchedule(String languageCode, String accessToken);

    void onUpdateSchedule();
}
