/*
 * Presenter for a schedule screen that edits one CalendarPojoUnix shared through a
 * CalendarObservable. The constructor registers as an observer and makes sure the observable holds
 * a schedule. The time and date handlers change that schedule in place, store it back with
 * setSchedule and update the view. update() re-reads the schedule and recomputes the days, route
 * and blank-schedule flags. onGetSchedule replaces the schedule with the server's copy, and
 * onSaveSchedule posts it. deleteCalendarObserver removes the registration made in the
 * constructor.
 */
package ua.com.telbetia.boosik.fragments.presenters;

import android.text.TextUtils;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.fragments.views.IScheduleMainView;
import ua.com.telbetia.boosik.models.pojo.CalendarPojoUnix;
import ua.com.telbetia.boosik.models.pojo.GetCalendarUResult;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;
import ua.com.telbetia.boosik.utils.routing.observe.CalendarObservable;

public class ScheduleMainPresenter implements IScheduleMainPresenter, Observer {
    private RESTClient restClient;
    private IScheduleMainView _view;
    /**
     * Working schedule. The handlers change it in place, while update() and a successful load
     * replace it.
     */
    private CalendarPojoUnix schedule;
    private CalendarObservable observable;

    public ScheduleMainPresenter(IScheduleMainView view, CalendarObservable observable){
        restClient = RESTClient.getInstance();
        this._view = view;
        this.observable = observable;
        // Registration comes before the schedule is read, so later setSchedule calls can reach
        // update().
        this.observable.addObserver(this);
        this.schedule = this.observable.getSchedule();
        // With no stored schedule, an empty one is created and stored, so the handlers below never
        // dereference null.
        if(this.schedule == null){
            this.schedule = new CalendarPojoUnix();
            this.observable.setSchedule(this.schedule);
        }
    }

    public void deleteCalendarObserver(){
        observable.deleteObserver(this);
    }

    /**
     * Left empty; the refresh work happens in update().
     */
    @Override
    public void onUpdateSchedule() {
    }

    @Override
    public void onStartTimeSelected(HourTime hourTime) {
        String startTime;
        // A null HourTime or a blank hour or minute clears the start time to null. Otherwise the
        // parts are joined as given with no padding, so hour "9" and minute "5" give "9:5".
        if(hourTime == null || TextUtils.isEmpty(hourTime.getHour()) || TextUtils.isEmpty(hourTime.getMin())){
            startTime = null;
        }else {
            startTime = String.format(Locale.getDefault(), "%1$s:%2$s",hourTime.getHour(),hourTime.getMin());
        }
        schedule.setShiftStart(startTime);
        observable.setSchedule(schedule);
        // This is checked after the store, so the flag reflects the new value. It stays true while
        // either end of the shift is empty.
        _view.onShowWorkingTimeError(isShiftTimeError(schedule));
        _view.onShowShiftStartText(startTime);
    }

    @Override
    public void onFinishTimeSelected(HourTime hourTime) {
        String endTime;
        // Same rule as the start time, applied to the shift end.
        if(hourTime == null || TextUtils.isEmpty(hourTime.getHour()) || TextUtils.isEmpty(hourTime.getMin())){
            endTime = null;
        }else {
            endTime = String.format(Locale.getDefault(), "%1$s:%2$s",hourTime.getHour(),hourTime.getMin());
        }
        schedule.setShiftEnd(endTime);
        observable.setSchedule(schedule);
        _view.onShowWorkingTimeError(isShiftTimeError(schedule));
        _view.onShowShiftEndText(endTime);

    }

    @Override
    public void onDateSetSelected(List<CalendarDay> list) {
        // A null or empty selection yields an empty list rather than null, so isEmptyDates reports
        // it as no dates.
        List<Long> daysLong = new ArrayList<>();
        if (list != null && list.size() > 0 ){
            for (CalendarDay day: list){
                // Integer division turns epoch milliseconds into seconds and drops the remainder,
                // so 86400500 ms becomes 86400.
                daysLong.add(day.getCalendar().getTimeInMillis() / 1000) ;//get seconds
            }
        }

        schedule.setDaysLong(daysLong);
        observable.setSchedule(schedule);
    }

    @Override
    public void onSaveSchedule(String languageCode, String accessToken) {
        // Only this branch sends a request; the else branch just logs.
        if(schedule != null) {
            _view.onOpenProgress();
            restClient.getCalendarService().saveCalendar(languageCode, accessToken, schedule).enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    // The status string must equal "true" before the main screen opens. Progress
                    // is hidden on every response, successful or not.
                    if (response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                        _view.onStartMainActivity();
                    }
                    _view.onHideProgress();
                }
                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    // A network failure hides progress and passes the Throwable to the view.
                    _view.onHideProgress();
                    _view.onShowOfflineWarning(t);
                }
            });
        }else {
            Logger.e(ScheduleMainPresenter.class.getSimpleName()+" onSaveSchedule null schedule ");
        }
    }

    @Override
    public void onGetSchedule(String languageCode, String accessToken) {
        Logger.e(ScheduleMainPresenter.class.getSimpleName()+" onGetSchedule ");
        _view.onOpenProgress();
        restClient.getCalendarService().getCalendarU(languageCode,accessToken).enqueue(new Callback<GetCalendarUResult>() {
            @Override
            public void onResponse(Call<GetCalendarUResult> call, Response<GetCalendarUResult> response) {
                Logger.e(ScheduleMainPresenter.class.getSimpleName()+" onGetSchedule response "+response.raw());
                // Only the first calendar in the response is used, and any further entries are
                // ignored. If the status is "true" but the list is empty, nothing changes and
                // nothing is logged.
                if (response.body()!= null && response.body().getStatus()!= null && response.body().getStatus().equals(String.valueOf(true))){
                    if (response.body().getCalendars() != null && response.body().getCalendars().size()>0&& response.body().getCalendars().get(0) != null){
                        schedule = response.body().getCalendars().get(0);
                        if (schedule.getDaysLong() != null && schedule.getDaysLong().size() > 0){
                            // When days exist they go to the calendar widget; when there are none,
                            // the days error is shown instead.
                            _view.onSetCalendarDate(schedule.getDaysLong());
                            _view.onShowDaysError(false);
                        }else {
                            _view.onShowDaysError(true);
                        }
                        _view.onShowShiftStartText(schedule.getShiftStart());
                        _view.onShowShiftEndText(schedule.getShiftEnd());
                        _view.onShowWorkingTimeError(isShiftTimeError(schedule));
                        _view.onShowRouteError(isRouteError(schedule));
                        // The loaded schedule is stored last, after the view has been filled.
                        observable.setSchedule(schedule);
                    }
                }else{
                    Logger.e(ScheduleMainPresenter.class.getSimpleName()+" onGetSchedule  null server calendar");
                }
                _view.onHideProgress();
            }
            @Override
            public void onFailure(Call<GetCalendarUResult> call, Throwable t) {
                _view.onHideProgress();
                _view.onShowOfflineWarning(t);
            }
        });
    }

    /**
     * A shift is incomplete when the start or the end is null or "".
     */
    private boolean isShiftTimeError(CalendarPojoUnix schedule){
        return TextUtils.isEmpty(schedule.getShiftStart()) || TextUtils.isEmpty(schedule.getShiftEnd());
    }

    /**
     * True if any of the route, shift time or days is incomplete; update() uses it to block
     * saving.
     */
    private boolean isBlankSchedule(CalendarPojoUnix schedule){
        return isRouteError(schedule) ||
                isShiftTimeError(schedule) ||
                isEmptyDates(schedule);
    }

    /**
     * Parses the route type by its exact enum name. An unknown name such as "SHUTTLE" throws
     * IllegalArgumentException, and null throws NullPointerException. Both fall back to local.
     */
    private RouteTypes manageRouteType(String strRouteType){
        RouteTypes selectedType = RouteTypes.local;
        try{
            selectedType = RouteTypes.valueOf(strRouteType);
        }catch (IllegalArgumentException e){
            Logger.e(ScheduleMainPresenter.class.getSimpleName()+"  unknown route type");
        }catch (NullPointerException ne){
            Logger.e(ScheduleMainPresenter.class.getSimpleName()+"  null route routeType");
        }
        return selectedType;
    }

    // Route is invalid when it has too few places for its type or a shuttle place lacks an arrival or departure time
    private boolean isRouteError(CalendarPojoUnix schedule){
        RouteTypes selectedType = manageRouteType(this.schedule.getRouteType());
        List<CalendarPojoUnix.Place> places = this.schedule.getPlaces();
        // A null or empty place list is always an error.
        if(places != null && places.size() > 0){
            boolean nullArrival = false;
            for (CalendarPojoUnix.Place place: places){
                 // For shuttle routes, a single place without an arrival or departure time marks
                 // the whole route as invalid.
                 if(selectedType.equals(RouteTypes.shuttle) && (TextUtils.isEmpty(place.getTime().getArrivalTime()) || TextUtils.isEmpty(place.getTime().getDepartureTime()))){
                     nullArrival = true;
                 }
            }

            // Valid means local has at least one place, intercity and shuttle have at least two,
            // and no shuttle time is missing. For example, an intercity route with one place is an
            // error, and a shuttle with two fully timed places is valid.
            if( !((selectedType.equals(RouteTypes.local) && places.size() < 1) ||
                    ((selectedType.equals(RouteTypes.intercity) || selectedType.equals(RouteTypes.shuttle)) && places.size()<2) || nullArrival)) {
                return false;
            }
        }
        return true;
    }

    private boolean isEmptyDates(CalendarPojoUnix schedule){
        return schedule.getDaysLong() == null || schedule.getDaysLong().size() <= 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Acts only on notifications from a CalendarObservable. The shift-time error is not
        // recomputed here; the time handlers set it.
        if(o.getClass().equals(CalendarObservable.class)){
            schedule = observable.getSchedule();
            _view.onShowDaysError(isEmptyDates(schedule));
            _view.onShowRouteError(isRouteError(schedule));
            _view.onBlockSaveButton(isBlankSchedule(schedule));
        }
    }
}
