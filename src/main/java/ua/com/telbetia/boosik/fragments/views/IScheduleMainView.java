/*
 * Callbacks ScheduleMainPresenter uses to show error flags, shift times, progress, offline
 * warnings, loaded calendar days, navigation to the main screen and save blocking.
 */
package ua.com.telbetia.boosik.fragments.views;

import java.util.List;

public interface IScheduleMainView {

    void onShowDaysError(boolean show);

    void onShowShiftStartText(String startTime);

    void onShowShiftEndText(String endTime);

    void onShowWorkingTimeError(boolean show);

    void onShowRouteError(boolean show);

    void onHideProgress();

    void onShowOfflineWarning(Throwable t);

    void onOpenProgress();

    boolean isOffline();

    void onStartMainActivity();

    void onSetCalendarDate(List<Long> daysLong);

    void onBlockSaveButton(boolean isBlankSchedule);
}
