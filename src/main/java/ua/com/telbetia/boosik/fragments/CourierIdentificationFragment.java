/*
 * A fragment in the courier-creation flow that gathers the courier's identity: an avatar, two
 * document photos, first and last name, email, a read-only phone number and a personal-transport
 * switch. It fills the fields from the stored user profile, merges them into the CourierCreation
 * held by the activity's CourierCreationObservable, and writes edits and picked photos back into
 * that same object. It observes two sources: the application's PersonalTransportObservable, whose
 * flag chooses the documents label, and the activity's CourierCreationObservable, whose current
 * model it re-reads on each update. Photo picks come back through onActivityResult, and each
 * SingleImageView is handed the result along with its own tag. Observers are added in initView,
 * which onCreateView runs, and removed in onDestroyView.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.CourierCreationActivity;
import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.ui.imagepicker.view.SingleImageView;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.routing.observe.CourierCreationObservable;
import ua.com.telbetia.boosik.utils.routing.observe.PersonalTransportObservable;

public class CourierIdentificationFragment extends Fragment implements Observer, View.OnClickListener {

    /**
     * Each tag is the class's simple name plus a different suffix, so the three strings are
     * distinct; onClick stores one on the view that starts a pick, and onActivityResult passes
     * each back to its own view.
     */
    public static final String AVATAR_TAG = CourierIdentificationFragment.class.getSimpleName() + "AVATAR_TAG";
    public static final String DOC_0_TAG = CourierIdentificationFragment.class.getSimpleName() + "DOC_0_TAG";
    public static final String DOC_1_TAG = CourierIdentificationFragment.class.getSimpleName() + "DOC_1_TAG";

    /**
     * Set from outside through setPageSwiped; while it is null the forward button does nothing.
     */
    private PageSwiped pageSwiped;

    /**
     * Local copy of the observable's flag, refreshed in initView and in update().
     */
    private boolean usePersonalTransport;
    private TextView documentsLabelTextView;

    private PersonalTransportObservable transportObservable;

    private CourierCreationObservable courierCreationObservable;

    /**
     * Shared model taken from courierCreationObservable; text watchers and onActivityResult change
     * it in place.
     */
    private CourierCreation courierCreation;

    // UI
    private SingleImageView avaSingleImageView;
    private SingleImageView courierDoc0;
    private SingleImageView courierDoc1;

    private TextInputLayout firstNameInputLayout;
    private TextInputLayout lastNameInputLayout;
    private TextInputLayout emailInputLayout;

    private User mUser;
    private BoosikSP mBoosikSP;

    /**
     * The arguments bundle stays empty, and nothing in this fragment reads it.
     */
    public static CourierIdentificationFragment newInstance() {
        CourierIdentificationFragment fragment = new CourierIdentificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 7 dp at
     * density 1.5 gives 10.5 + 0.5 = 11.0, so 11 px.
     */
    public static int dpToPx(Context ctx,int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setPageSwiped(PageSwiped pageSwiped) {
        this.pageSwiped = pageSwiped;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new courier creation starts with personal transport on; a restored screen keeps the
        // user's choice.
        if (savedInstanceState == null) {
            ((BoosikApp) getContext().getApplicationContext()).getPersonalTransportObservable().setUsePersonalTransport(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_courier_identification, container, false);
        initView(view);
        return view;
    }

    /**
     * Order matters here: mBoosikSP must be set before getUserData, the fields must be filled
     * before their watchers are attached, and documentsLabelTextView must exist before the
     * transport observer can fire.
     */
    private void initView(View view) {
        avaSingleImageView = view.findViewById(R.id.avatar);
        avaSingleImageView.setOnClickListener(this);
        courierDoc0 = view.findViewById(R.id.courier_doc_0);
        courierDoc0.setOnClickListener(this);
        courierDoc1 = view.findViewById(R.id.courier_doc_1);
        courierDoc1.setOnClickListener(this);

        mBoosikSP = BoosikSP.getInstance(getContext().getApplicationContext());
        // mUser can stay null, so every later use of it checks for null first.
        getUserData();

        if (mUser != null && !TextUtils.isEmpty(mUser.getLink())) {
            String url = "https://images.example/AppClient_1.0_App/getimg.php/?img=" + mUser.getLink();
            avaSingleImageView.setImageURI(url);
        }
        EditText generalTelEditText = view.findViewById(R.id.general_tel_edit_text);
        // The phone is shown only; nothing here copies it into GeneralInfo.
        generalTelEditText.setEnabled(false);
        generalTelEditText.setFocusable(false);
        if (mUser != null && !TextUtils.isEmpty(mUser.getPhone())) {
            String formattedPhone = PhoneNumberUtils.formatNumber(
                    mUser.getPhone(),
                    Locale.getDefault().getCountry());
            generalTelEditText.setText(formattedPhone);
        }
        EditText generalFirstNameEditText = view.findViewById(R.id.general_first_name_edit_text);
        if (mUser != null && !TextUtils.isEmpty(mUser.getFirstName())) {
            generalFirstNameEditText.setText(mUser.getFirstName());
        }
        // The watcher is added after setText so the prefill does not run afterTextChanged; at this
        // point courierCreation has not been assigned yet, and the watcher dereferences it.
        generalFirstNameEditText.addTextChangedListener(new GenericTextWatcher(generalFirstNameEditText));
        EditText generalLastNameEditText = view.findViewById(R.id.general_last_name_edit_text);
        if (mUser != null && !TextUtils.isEmpty(mUser.getLastName())) {
            generalLastNameEditText.setText(mUser.getLastName());
        }
        generalLastNameEditText.addTextChangedListener(new GenericTextWatcher(generalLastNameEditText));

        EditText generalEmailEditText = view.findViewById(R.id.general_email_edit_text);
        if (mUser != null && !TextUtils.isEmpty(mUser.getEmail())) {
            generalEmailEditText.setText(mUser.getEmail());
        }
        generalEmailEditText.addTextChangedListener(new GenericTextWatcher(generalEmailEditText));

        documentsLabelTextView = view.findViewById(R.id.courier_documents_label_text_view);
        Switch personalTransportSwitch = view.findViewById(R.id.courier_personal_transport_switch);
        // The switch only writes to the shared observable; the label changes through update() and
        // the direct updateTransportUi call below.
        personalTransportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                transportObservable.setUsePersonalTransport(checked);
            }
        });
        Button forwardButton = view.findViewById(R.id.courier_identification_forward_button);
        forwardButton.setOnClickListener(this);

        firstNameInputLayout = view.findViewById(R.id.general_first_name_input_layout);
        lastNameInputLayout = view.findViewById(R.id.general_last_name_input_layout);
        emailInputLayout = view.findViewById(R.id.general_email_input_layout);

        transportObservable = ((BoosikApp) getContext().getApplicationContext())
                .getPersonalTransportObservable();
        // Registering here means the setUsePersonalTransport call below reaches update(),
        // which sets the documents label.
        transportObservable.addObserver(this);
        // This reads the stored flag and applies it to the switch, the observable and the label.
        usePersonalTransport = transportObservable.isUsePersonalTransport();
        // The listener is already attached, so if this changes the switch state it writes the same
        // flag back to the observable.
        personalTransportSwitch.setChecked(usePersonalTransport);
        transportObservable.setUsePersonalTransport(usePersonalTransport);
        // Called directly so the label matches the flag without depending on update().
        updateTransportUi(usePersonalTransport);

        // The host activity must be a CourierCreationActivity, otherwise this cast throws.
        courierCreationObservable = ((CourierCreationActivity) getActivity()).getCourierCreationObservable();
        courierCreationObservable.addObserver(this);
        courierCreation = courierCreationObservable.getCourierCreation();
        CourierCreation.GeneralInfo generalInfo = courierCreation.getGeneralInfo();
        // A GeneralInfo is created when it is missing, because the watchers and onActivityResult
        // call getGeneralInfo() without a null check.
        if (generalInfo == null) {
            generalInfo = new CourierCreation.GeneralInfo();
        }
        // Profile values replace whatever GeneralInfo already held each time the view is built, so
        // a name typed earlier gives way to the stored profile name.
        if (mUser != null) {
            generalInfo.setEmail(mUser.getEmail());
            generalInfo.setFirstName(mUser.getFirstName());
            generalInfo.setLastName(mUser.getLastName());
            generalInfo.setAvatarLinkPart(mUser.getLink());
        }
        courierCreation.setGeneralInfo(generalInfo);
        // Pushes the merged model back; this fragment is already registered, so a notification
        // lands in update() and re-reads courierCreation.
        courierCreationObservable.setCourierCreation(courierCreation);


    }

    /**
     * Inflates the picker background layout, measures it at its natural size with UNSPECIFIED
     * specs, renders it into an ARGB bitmap of that size, then draws the text in white bold,
     * centred horizontally.
     */
    private Bitmap getBitmapWithText(Context ctx, String text) {
        LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = vi.inflate(R.layout.background_image_picker, null);
        myView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        myView.layout(0, 0,
                myView.getMeasuredWidth(), myView.getMeasuredHeight());
        myView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(myView.getMeasuredWidth(), myView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = myView.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }
        //draw the view on the canvas
        myView.draw(canvas);

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dpToPx(ctx,16));
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        // The size is checked once: e.g. on a 200 px canvas, text 198 px wide meets 198 >= 196 and
        // drops to 7 dp, and the smaller size is not measured again.
        if (textRect.width() >= (canvas.getWidth() - 4)) //the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(dpToPx(ctx,7));
        //Calculate the positions
        int xPos = (canvas.getWidth() / 2) - 0;
        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2) - 12);
        // Vertical centring: with ascent -38 and descent 10, (10 - 38) / 2 = -14, so on a 100 px
        // canvas yPos = 50 + 14 - 12 = 52.
        canvas.drawText(text, xPos, yPos, paint);
        return bitmap;
    }

    /**
     * A NullPointerException from reading the stored user is swallowed, which leaves mUser null.
     */
    private void getUserData() {
        try {
            mUser = mBoosikSP.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; all three views get the same result, each with its
        // own tag.
        if (resultCode == Activity.RESULT_OK) {
            avaSingleImageView.onParentResult(requestCode, data, AVATAR_TAG);
            courierDoc0.onParentResult(requestCode, data, DOC_0_TAG);
            courierDoc1.onParentResult(requestCode, data, DOC_1_TAG);
            Logger.e(CourierIdentificationFragment.class.getSimpleName() + " onActivityResult ava local url " + avaSingleImageView.getLocalUrl());
            // The local avatar uri is copied even when it is empty; once it is non-empty the link
            // part is cleared, so the model holds the new local image instead of the profile link.
            courierCreation.getGeneralInfo().setAvatarLocalUri(avaSingleImageView.getLocalUrl());
            if (!TextUtils.isEmpty(avaSingleImageView.getLocalUrl())) {
                courierCreation.getGeneralInfo().setAvatarLinkPart(null);
            }
            // The list is rebuilt from scratch and empty slots are skipped, e.g. if only doc 1 was
            // picked the list has one entry at index 0, so a position does not tell which slot it
            // came from.
            List<String> docsUris = new ArrayList<>();
            if (!TextUtils.isEmpty(courierDoc0.getLocalUrl())) {
                docsUris.add(courierDoc0.getLocalUrl());
            }
            if (!TextUtils.isEmpty(courierDoc1.getLocalUrl())) {
                docsUris.add(courierDoc1.getLocalUrl());
            }
            courierCreation.setDocumentsUris(docsUris);
            courierCreationObservable.setCourierCreation(courierCreation);
        }
    }

    /**
     * True selects the driver-licence label, false the passport label.
     */
    private void updateTransportUi(boolean usePersonalTransport) {
        if (usePersonalTransport) {
            documentsLabelTextView.setText(getString(R.string.driver_licence_photos_label));
        } else {
            documentsLabelTextView.setText(getString(R.string.passport_photos_label));
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o.getClass().equals(PersonalTransportObservable.class)) {
            usePersonalTransport = transportObservable.isUsePersonalTransport();
            updateTransportUi(usePersonalTransport);
        } else if (o.getClass().equals(CourierCreationObservable.class)) {
            courierCreation = courierCreationObservable.getCourierCreation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addObserver calls in initView; otherwise the observables keep this
        // fragment and update() could reach the label of a destroyed view.
        transportObservable.deleteObserver(this);
        courierCreationObservable.deleteObserver(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar:
                // The tag is set on the view just before its pick starts, which is the same string
                // onActivityResult later passes back for it.
                avaSingleImageView.setTag(AVATAR_TAG);
                avaSingleImageView.doUpLoadPhotoClick();
                break;
            case R.id.courier_doc_0:
                courierDoc0.setTag(DOC_0_TAG);
                courierDoc0.doUpLoadPhotoClick();
                break;
            case R.id.courier_doc_1:
                courierDoc1.setTag(DOC_1_TAG);
                courierDoc1.doUpLoadPhotoClick();
                break;
            case R.id.courier_identification_forward_button:
                // Advancing is not gated on the field errors; the button only calls the callback.
                if (pageSwiped != null) pageSwiped.onPageSwipedRight();
                break;
            default:
                break;
        }
    }

    /**
     * Empty text shows the generic empty-field message, and setErrorEnabled is toggled with it, so
     * a filled field also clears the error area.
     */
    private void manageError(Editable s, TextInputLayout layout) {
        String error = null;
        if (TextUtils.isEmpty(String.valueOf(s))) {
            error = getString(R.string.general_empty_error_label);
        }
        layout.setError(error);
        layout.setErrorEnabled(error != null);
    }

    private void manageEmailError(Editable s, TextInputLayout layout) {
        String error = null;
        if (TextUtils.isEmpty(String.valueOf(s))
        || !isValidMail(String.valueOf(s))) {
            error = getString(R.string.general_empty_error_label);
        }
        layout.setError(error);
    }

    private boolean isValidMail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * One class serves all three fields; the watched view's id chooses the branch in
     * afterTextChanged.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;
        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the first-name branch calls setCourierCreation; the last-name and email
            // branches change the shared GeneralInfo in place without notifying.
            switch (view.getId()){
                case R.id.general_first_name_edit_text:
                    manageError(s, firstNameInputLayout);
                    courierCreation.getGeneralInfo().setFirstName(String.valueOf(s));
                    courierCreationObservable.setCourierCreation(courierCreation);
                    break;
                case R.id.general_last_name_edit_text:
                    courierCreation.getGeneralInfo().setLastName(String.valueOf(s));
                    manageError(s, lastNameInputLayout);
                    break;
                case R.id.general_email_edit_text:
                    courierCreation.getGeneralInfo().setEmail(String.valueOf(s));
                    manageEmailError(s, emailInputLayout);
                    break;
                default:
                    break;
            }
        }
    }

}
