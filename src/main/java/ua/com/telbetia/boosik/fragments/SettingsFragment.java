/*
 * Shows and saves two user settings: whether push messages are sent, and the app language. Both
 * are read from BoosikSP when the view is built and written back when the user changes them.
 * Flipping the switch saves the flag and reports it, with the user's token and current language,
 * to the push-receiving service; a progress dialog stays up until the call ends. Choosing a
 * language stores its code and hands it to the app-wide LanguageObservable, on which this fragment
 * registers in onCreateView and unregisters in onDestroyView. Its update callback then relabels
 * the views in the chosen locale.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.Languages;
import ua.com.telbetia.boosik.utils.routing.observe.LanguageObservable;

public class SettingsFragment extends Fragment implements Observer {

    /**
     * Defaults to true, and stays true if reading the stored flag throws NullPointerException.
     */
    private boolean isSentPush = true;
    /**
     * The same flag as 1 or 0, the form the push-receiving service takes.
     */
    private int isSentPushInt = 1;
    /**
     * Stays null if reading the stored user throws; onChangePushReceiving then sends nothing.
     */
    private User mUserData;
    private RESTClient restClient = RESTClient.getInstance();
    private Switch mSendSmsSwitch;
    private RadioButton mEnRb;
    private RadioButton mUkRb;
    private RadioButton mRuRb;
    private TextView mChooseLanguageLabelTv;
    private BoosikSP mBoosikSP;
    private ProgressDialog progress;
    /**
     * Starts as the device locale's language and is replaced by any stored LANGUAGE_KEY; it is
     * sent with the push request and read again when relabelling.
     */
    private String currentLanguageStr = Locale.getDefault().getLanguage();
    private LanguageObservable languageObservable;
    private TextView toolbarTextView;


    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
       // Passes the context returned by LocaleHelper.onAttach to the superclass instead of the raw
       // one.
       super.onAttach(LocaleHelper.onAttach(context));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The observable belongs to the application, so it outlives this view; the matching
        // deleteObserver in onDestroyView keeps it from holding this fragment after the views are
        // gone.
        languageObservable = ((BoosikApp) getContext().getApplicationContext()).getLanguageObservable();
        languageObservable.addObserver(SettingsFragment.this);


        mChooseLanguageLabelTv = view.findViewById(R.id.choose_language_label_tv);
        mEnRb = view.findViewById(R.id.en_rb);
        mUkRb = view.findViewById(R.id.uk_rb);
        mRuRb = view.findViewById(R.id.ru_rb);
        mSendSmsSwitch = view.findViewById(R.id.send_sms_switch);
        mSendSmsSwitch.setText(getString(R.string.settings_send_sms_label));

        RadioGroup radioGroup = view.findViewById(R.id.language_rg);
        // The radio group gets its starting selection below before its listener is attached, so
        // that selection neither stores a language nor notifies observers.
        radioGroup.clearCheck();

        mBoosikSP = BoosikApp.getBoosikSP();

        try {
            // Any other failure than NullPointerException is not caught here.
            isSentPush = mBoosikSP.getBoolean("SEND_PUSH_KEY");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
           mUserData = mBoosikSP.getUserData();
        } catch (NullPointerException e) {
            Logger.e(MainMapFragment.class.getSimpleName() + " onCreateView " + "Null user data");
        }

        toolbarTextView = view.findViewById(R.id.toolbar_text_view);
        toolbarTextView.setText(getString(R.string.action_settings));

        // Set before the listener is attached, so showing the stored state does not send a
        // request.
        mSendSmsSwitch.setChecked(isSentPush);
        mSendSmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For example, switching on gives isSentPush true and isSentPushInt 1.
                isSentPushInt = isChecked ? 1 : 0 ;
                isSentPush = isChecked;
                // Saved before the request is sent, so the local setting is kept even if the call
                // fails.
                mBoosikSP.putBoolean("SEND_PUSH_KEY", isSentPush);
                onChangePushReceiving(isSentPushInt);
            }
        });

        // A null result means no language has been stored, and the device language is kept.
        if (mBoosikSP.getString("LANGUAGE_KEY") != null) {
            currentLanguageStr = mBoosikSP.getString("LANGUAGE_KEY");
        }

        // Any code other than the three listed, for example "de", checks the English button but
        // leaves currentLanguageStr as "de".
        switch (currentLanguageStr){
            case "en":
                radioGroup.check(mEnRb.getId());
                break;
            case "uk":
                radioGroup.check(mUkRb.getId());
                break;
            case "ru":
                radioGroup.check(mRuRb.getId());
                break;
            default:
                radioGroup.check(mEnRb.getId());
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // name() of an enum constant is its identifier, so the stored codes are "en", "uk"
                // or "ru".
                switch (checkedId){
                    case R.id.en_rb:
                        currentLanguageStr = Languages.en.name();
                        break;
                    case R.id.uk_rb:
                        currentLanguageStr = Languages.uk.name();
                        break;
                    case R.id.ru_rb:
                        currentLanguageStr = Languages.ru.name();
                        break;
                    default:
                        currentLanguageStr = Languages.en.name();
                }

                // The field is set before the observable is told, because update relabels from
                // currentLanguageStr rather than from the value passed along.
                languageObservable.setLanguage(currentLanguageStr);

                if (mBoosikSP.getString("LANGUAGE_KEY") != null) {
                    mBoosikSP.remove(("LANGUAGE_KEY"));
                }

                // Any previous entry is removed first, so one value is kept under the key.
                mBoosikSP.putString("LANGUAGE_KEY", currentLanguageStr);
            }
        });

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_new_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses replace without addToBackStack, so Back from the map screen does not return
                // here.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new MainMapFragment());
                transaction.commit();


            }
        });
        return view;
    }

    /**
     * Needs a user with a non-empty token; otherwise it logs the problem and returns without
     * showing the dialog or sending a request.
     */
    private void onChangePushReceiving(int isPushOn) {

        if (mUserData == null || TextUtils.isEmpty(mUserData.getToken())) {
            Logger.e(SettingsFragment.class.getSimpleName() + " onChangePushReceiving " + "null user ");
             return;
        }
        onOpenProgress();

        Call <StatusResult> call = restClient.getPushReceivingService()
                .pushOn(mUserData.getToken(), currentLanguageStr, isPushOn);

        call.enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                // A status of "true" leads to no extra action; with either outcome the dialog is
                // hidden.
                if (response.isSuccessful() && response.body().getStatus() != null) {
                    String status = response.body().getStatus();
                    if (status.equals(String.valueOf(true))) {
                        //DO NOTHING
                    }
                }
                onHideProgress();
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
                // A failed call also hides the dialog, so it does not stay on screen after an
                // error.
                onHideProgress();
            }
        });
    }
    /**
     * Builds a context for the new language with LocaleHelper.setLocale and reads every label from
     * that context's resources, so the screen changes language without being rebuilt. It does
     * nothing when the fragment is detached.
     */
    private void updateViews(String newLanguageCode) {
        if (getContext() != null) {
            Context context = LocaleHelper.setLocale(getContext(), newLanguageCode);
            Resources resources = context.getResources();
            toolbarTextView.setText(resources.getString(R.string.action_settings));
            mSendSmsSwitch.setText(resources.getString(R.string.settings_send_sms_label));
            mChooseLanguageLabelTv.setText(resources.getString(R.string.language_choice_label));
            mEnRb.setText(resources.getString(R.string.en_label));
            mUkRb.setText(resources.getString(R.string.uk_label));
            mRuRb.setText(resources.getString(R.string.ru_label));
        }
    }



    /**
     * The dialog is created once, spins with no progress value and can be closed with Back but not
     * by a touch outside; later calls only show it again.
     */
    public void onOpenProgress(){
        if (progress == null){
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

    public void onHideProgress(){
        if (progress != null) {
            // cancel hides the dialog but keeps the instance, so onOpenProgress can show it again.
            progress.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {       super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The null check covers the case where onCreateView never ran and so never registered.
        if (languageObservable != null) {
            languageObservable.deleteObserver(SettingsFragment.this);
        }
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object arg) {

        // Only notices from a LanguageObservable are acted on.
        if (observable.getClass().equals(LanguageObservable.class)) {
            updateViews(currentLanguageStr);
        }
    }
}
