/*
 * Lets a signed-in user pick working days on a multi-select calendar, choose a shift start and end
 * time, and save them, acting as the view half of a presenter pair. User input (date taps, time
 * picker results, save taps) is forwarded to the presenter. The presenter calls back through the
 * IScheduleMainView methods to mark dates, show or hide error labels, enable the save button, show
 * progress and change screens. The presenter is created once per fragment instance with the app's
 * calendar observable, and its observer is removed in onDestroyView. Loading and saving both need
 * the stored user's token; without one, only a log line is written.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.List;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.fragments.dialog.TimePickerFragment;
import ua.com.telbetia.boosik.fragments.presenters.IScheduleMainPresenter;
import ua.com.telbetia.boosik.fragments.presenters.ScheduleMainPresenter;
import ua.com.telbetia.boosik.fragments.views.IScheduleMainView;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.HourTime;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

/**
 * The fragment is also the time picker's confirm target, so chosen times come back through
 * onConfirmTime.
 */
public class ScheduleMainFragmentMvp extends Fragment implements IScheduleMainView, View.OnClickListener, OnDateSelectedListener,
        TimePickerFragment.TimeConformer {

    private MaterialCalendarView calendarView;
    private IScheduleMainPresenter _presenter;
    private TextView mErrorCalendarTextView;
    private TextView mErrorTimeTextView;
    private TextView mCalendarRouteErrorTextView;
    private Button mCalendarSaveButton;
    private TextView mStartTimeText;
    private TextView mFinishTimeText;
    private ProgressDialog progress;
    private User authUserData;
    /**
     * Stays "en" until initView reads the current language from LocaleHelper; the value is sent
     * with every presenter request.
     */
    private String mLanguageCode = "en";

    public static Fragment newInstance() {
        Bundle args = new Bundle();
        ScheduleMainFragmentMvp fragment = new ScheduleMainFragmentMvp();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {

        mLanguageCode = LocaleHelper.getLanguage(getContext());

        BoosikSP boosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        // False is stored for courier moderation each time the view is built, before the schedule
        // is requested.
        boosikSP.putCourierModeration(false);

        // The presenter is created only when absent, so a recreated view reuses the same presenter
        // for this fragment instance.
        if (_presenter == null) {
            BoosikApp app = (BoosikApp) getContext().getApplicationContext();

            _presenter = new ScheduleMainPresenter(this, app.getCalendarObservable());
        }

        // If getUserData throws NullPointerException, the error is logged and authUserData stays
        // null, which later stops loading and saving.
        try {
            authUserData = boosikSP.getUserData();

        } catch (NullPointerException e) {
            Logger.e(getClass().getSimpleName() + " initView null user");
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        mErrorCalendarTextView = view.findViewById(R.id.error_calendar_text_view);
        // All three error labels start visible; the presenter hides each one by calling its
        // matching onShow...Error method with false.
        mErrorCalendarTextView.setVisibility(View.VISIBLE);

        mErrorTimeTextView = view.findViewById(R.id.error_time_text_view);
        mErrorTimeTextView.setVisibility(View.VISIBLE);

        mCalendarRouteErrorTextView = view.findViewById(R.id.calendar_route_error_text_view);
        mCalendarRouteErrorTextView.setVisibility(View.VISIBLE);

        mCalendarSaveButton = view.findViewById(R.id.calendar_save_button);
        mCalendarSaveButton.setOnClickListener(this);

        view.findViewById(R.id.start_time_layout).setOnClickListener(this);
        mStartTimeText = view.findViewById(R.id.start_time_text);

        view.findViewById(R.id.finish_time_layout).setOnClickListener(this);
        mFinishTimeText = view.findViewById(R.id.finish_time_text);

        calendarView = view.findViewById(R.id.calendarView);
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        // Days before today cannot be selected, and weeks start on Monday.
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setMinimumDate(CalendarDay.today())
                .commit();

        calendarView.setOnDateChangedListener(this);
        calendarView.setDynamicHeightEnabled(true);

        Button mCalendarRouteButton = view.findViewById(R.id.calendar_route_button);
        mCalendarRouteButton.setOnClickListener(this);

        // Loading the saved schedule needs a non-empty token; without one, only a log line is
        // written.
        if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken())) {

            Logger.e(getClass().getSimpleName() + " initView onGetSchedule call ");
            _presenter.onGetSchedule(mLanguageCode, authUserData.getToken());
        } else {
            Logger.e(getClass().getSimpleName() + " initView onGetSchedule null user ");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cast to ScheduleMainPresenter is needed to reach deleteCalendarObserver, which
        // removes the presenter's observer from the app-wide calendar observable when the view
        // goes away.
        if (_presenter != null) {
            ((ScheduleMainPresenter) _presenter).deleteCalendarObserver();
        }

        // The dialog is dismissed and dropped together with the view, so onOpenProgress builds a
        // new one next time.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Reports offline when there is no active network or the active network is not connected.
        return networkInfo == null || !networkInfo.isConnected();
    }

    @Override
    public void onShowOfflineWarning(Throwable throwable) {

        if (isAdded() && getContext() != null) {//message can only be shown when fragment is attached
            Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    @Override
    public void onSetCalendarDate(List<Long> timeStamps) {

        // timestamps come in seconds
        for (long day : timeStamps) {
            Calendar calendar = Calendar.getInstance();
            // Server timestamps are in seconds and Calendar needs milliseconds; for example, 86400
            // becomes 86,400,000.
            calendar.setTimeInMillis(day * 1000);

            calendarView.setDateSelected(calendar,true);
        }
    }

    @Override
    public void onShowDaysError(boolean isError) {
        int visibility = (isError) ? View.VISIBLE : View.GONE;
        // The null check covers calls that arrive before initView has looked up the label; the two
        // handlers below use the same guard.
        if (mErrorCalendarTextView != null) {
            mErrorCalendarTextView.setVisibility(visibility);
        }
    }

    @Override
    public void onShowWorkingTimeError(boolean isError) {
        int visibility = (isError) ? View.VISIBLE : View.GONE;
        if (mErrorTimeTextView != null) {
            mErrorTimeTextView.setVisibility(visibility);
        }
    }

    @Override
    public void onShowRouteError(boolean isError) {
        int visibility = (isError) ? View.VISIBLE : View.GONE;
        if (mCalendarRouteErrorTextView != null) {
            mCalendarRouteErrorTextView.setVisibility(visibility);
        }
    }

    @Override
    public void onShowShiftStartText(String startText) {

        // A null or empty time shows the not-selected label instead.
        if (TextUtils.isEmpty(startText)) {
            startText = getString(R.string.calendar_time_not_selected_label);
        }

        if (mStartTimeText != null) {
            mStartTimeText.setText(startText);
        }
    }

    @Override
    public void onShowShiftEndText(String endTimeText) {

        if (TextUtils.isEmpty(endTimeText)) {
            endTimeText = getString(R.string.calendar_time_not_selected_label);
        }

        if (mFinishTimeText != null) {
            mFinishTimeText.setText(endTimeText);
        }
    }

    @Override
    public void onStartMainActivity() {

        Intent startUpActivityWithMainFragmentIntent = new Intent(getContext(), MainActivity.class);
        startActivity(startUpActivityWithMainFragmentIntent);
    }

    @Override
    public void onBlockSaveButton(boolean isError) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A blocked save button is disabled and greyed with the divider colour; otherwise it is
        // enabled and drawn with the white colour.
        if (isError) {
            if (mCalendarSaveButton != null) {
                mCalendarSaveButton.setEnabled(false);
                mCalendarSaveButton.setTextColor(ContextCompat.getColor(activity, R.color.divider_new));
            }
        } else {
            if (mCalendarSaveButton != null) {
                mCalendarSaveButton.setEnabled(true);
                mCalendarSaveButton.setTextColor(ContextCompat.getColor(activity, R.color.white_background_color));
            }
        }
    }

    @Override
    public void onOpenProgress() {
        // One dialog is reused across calls; once it exists, a later call only shows it again.
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        } else {
            progress.show();
        }
    }

    @Override
    public void onHideProgress() {
        if (progress != null) {
            // cancel hides the dialog but keeps the reference, so onOpenProgress can show the same
            // dialog again.
            progress.cancel();
        }
    }

    /**
     * Goes back by popping the fragment back stack first, otherwise through the activity's back
     * handling, and starts MainActivity only when there is no activity.
     */
    private void navigateBack() {

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            onStartMainActivity();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.calendar_route_button:
                setupCourierRouteFragment();
                break;

            case R.id.calendar_save_button:
                // Saving also needs a non-empty token; without one, the tap only writes a log
                // line.
                if (authUserData != null && !TextUtils.isEmpty(authUserData.getToken())) {
                    _presenter.onSaveSchedule(mLanguageCode, authUserData.getToken());
                } else {
                    Logger.e(ScheduleMainFragmentMvp.class.getSimpleName() + " calendar save null user");
                }
                break;

            case R.id.start_time_layout:
                // The codes must match the cases in onConfirmTime.
                setupTimePickerDialog(TimePickerFragment.START_TIME);
                break;

            case R.id.finish_time_layout:
                setupTimePickerDialog(TimePickerFragment.FINISH_TIME);
                break;
        }
    }

    // timeCode: START_TIME - shift start, FINISH_TIME - shift end
    private void setupTimePickerDialog(int timeCode) {

        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(this, timeCode);
        // The host context must be a FragmentActivity, because the picker is shown through that
        // activity's framework fragment manager under the tag "atr".
        timePickerFragment.show(((FragmentActivity) getContext()).getFragmentManager(), "atr");
    }

    private void setupCourierRouteFragment() {

        // The route screen is added inside calendar_main_container and this fragment is hidden;
        // because of the back stack entry, popping it removes the route screen and shows this
        // fragment again.
        Fragment courierRouteFragment = CourierRouteFragmentMvp.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.calendar_main_container, courierRouteFragment);
        fragmentTransaction.hide(this);
        fragmentTransaction.addToBackStack(ScheduleMainFragmentMvp.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

        // The presenter receives the whole current selection, not just the tapped day, so a
        // deselection is reported the same way.
        _presenter.onDateSetSelected(calendarView.getSelectedDates());
    }

    @Override
    public void onConfirmTime(int timeCode, HourTime hourTime) {

        // Any code other than START_TIME or FINISH_TIME is ignored.
        switch (timeCode) {
            case TimePickerFragment.START_TIME:
                _presenter.onStartTimeSelected(hourTime);
                break;
            case TimePickerFragment.FINISH_TIME:
                _presenter.onFinishTimeSelected(hourTime);
                break;
        }
    }
}
