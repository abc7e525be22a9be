/*
 * Shows a read-only profile of one courier. newInstance stores the courier item as a JSON string
 * in the fragment arguments, and onCreateView inflates the layout and calls initViews. initViews
 * parses that JSON and fills the avatar, rating, registration date, name, phone and transport
 * section. manageTransport fills the vehicle details and photo grid, uses refreshImageMap to
 * highlight the matching transport button, and hides the vehicle details when the courier travels
 * on foot. The toolbar's back arrow pops the back stack, falls back to the activity's back
 * handling, or opens MainActivity.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.models.pojo.CouriersList;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.ui.imagepicker.view.ImagePickerInvisible;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.WayToTravel;

public class CourierInfoFragment extends Fragment {
    /**
     * The key is the class's simple name with a suffix, so it is
     * "CourierInfoFragmentCOURIER_INFO_KEY". newInstance writes it and initViews reads it, so the
     * two must stay in step.
     */
    private static final String COURIER_INFO_KEY = CourierInfoFragment.class.getSimpleName() + "COURIER_INFO_KEY";

    /** Transport part. */
    private TextView carBrandTextView;
    private TextView modelTextView;
    private TextView bodyTypeTextView;
    private TextView licensePlateTextView;
    private LinearLayout transportLayout;
    /**
     * Maps each travel mode to its round button. initViews fills it before manageTransport runs,
     * and refreshImageMap styles every entry.
     */
    private Map<WayToTravel, FloatingActionButton> imageMap;
    /**
     * Starts as scooter and keeps that value when the transport type is empty or matches no enum
     * constant, so the scooter button is then highlighted and the transport layout is shown.
     */
    private WayToTravel wayToTravel = WayToTravel.scooter;
    private ImagePickerInvisible mSelectedGrid;

    /** Progress. */
    private ProgressDialog progress;

    /**
     * The courier goes through Gson into a plain string argument. Arguments are kept when the
     * fragment is recreated, so the view can be rebuilt from the same data.
     */
    public static Fragment newInstance(CouriersList.CourierItem courier) {

        Bundle bundle = new Bundle();
        bundle.putString(COURIER_INFO_KEY, new Gson().toJson(courier));
        Fragment courierInfoFragment = new CourierInfoFragment();
        courierInfoFragment.setArguments(bundle);
        return courierInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_courier_info, container, false);

        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        /** Toolbar init. */
        Toolbar toolbarLayout = rootView.findViewById(R.id.toolbar);
        toolbarLayout.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbarLayout.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        Locale locale = Locale.getDefault();
        Gson gson = new Gson();
        // This needs the fragment to have been built through newInstance. Without the argument,
        // getArguments() returns null and this line throws.
        String courierInfoJson = getArguments().getString(COURIER_INFO_KEY);
        CouriersList.CourierItem courier = gson.fromJson(courierInfoJson, CouriersList.CourierItem.class);

        SimpleDraweeView defaultAvatar = rootView.findViewById(R.id.avatar_simple_drawee_view);
        if (!TextUtils.isEmpty(courier.getAvatar())) {
            // The courier's avatar value is appended as the img query value of the image service
            // URL.
            defaultAvatar.setImageURI("https://images.example/client/getimg.php/?img=" + courier.getAvatar());
        } else {
            Logger.e(CourierInfoFragment.class.getSimpleName() + " null courier avatar link ");
        }

        RatingBar courierRatingBar = rootView.findViewById(R.id.courier_rating_bar);
        // Indicator mode makes the bar display-only, so the user cannot change the courier's
        // rating.
        courierRatingBar.setIsIndicator(true);
        if (!TextUtils.isEmpty(courier.getRating())) {
            // The rating arrives as text, and "4.5" sets a rating of 4.5f. Text that is not a
            // number throws NumberFormatException here.
            courierRatingBar.setRating(Float.parseFloat(courier.getRating()));
        } else {
            Logger.e(CourierInfoFragment.class.getSimpleName() + " null courier rating ");
        }


        TextView registrationDate = rootView.findViewById(R.id.courier_registration_date_text_view);
        String registerDateString = courier.getRegisterDate();
        if (!TextUtils.isEmpty(registerDateString)) {
            // The stored date is in seconds since the epoch, and Date expects milliseconds. So
            // "86400" becomes 86,400,000 ms, one day after the epoch.
            Date date = new Date(Long.parseLong(registerDateString) * 1000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", locale);
            registrationDate.setText(getString(R.string.general_registration_label, dateFormat.format(date)));
        } else {
            Logger.e(CourierInfoFragment.class.getSimpleName() + " null courier RegisterDate");
        }

        TextView firstNameTextView = rootView.findViewById(R.id.courier_first_name_text_view);
        // Both names are required. If either is empty, the view keeps its layout text and only a
        // log line is written.
        if (!TextUtils.isEmpty(courier.getFirstName()) && !TextUtils.isEmpty(courier.getLastName())) {
            firstNameTextView.setText(String.format(Locale.getDefault(), "%1$s %2$s", courier.getFirstName(), courier.getLastName()));
        } else {
            Logger.e(CourierInfoFragment.class.getSimpleName() + " null courier first name or last name ");
        }

        TextView phoneTextView = rootView.findViewById(R.id.courier_phone_text_view);
        if (!TextUtils.isEmpty(courier.getPhone())) {
            // Formats the number using the ISO country code of the device's default locale.
            phoneTextView.setText(PhoneNumberUtils.formatNumber(courier.getPhone(), Locale.getDefault().getCountry()));

            // The number is visible only when isChosen parses as "true", ignoring case. Any other
            // value, null included, hides it.
            phoneTextView.setVisibility(Boolean.parseBoolean(courier.getIsChosen()) ? View.VISIBLE : View.GONE);
        } else {
            Logger.e(CourierInfoFragment.class.getSimpleName() + " null courier phone ");
        }

        /** Transport part. */
        imageMap = new HashMap<>();
        FloatingActionButton scooterButton = rootView.findViewById(R.id.courier_transport_scooter);
        imageMap.put(WayToTravel.scooter, scooterButton);
        FloatingActionButton carButton = rootView.findViewById(R.id.courier_transport_car);
        imageMap.put(WayToTravel.car, carButton);
        FloatingActionButton vanButton = rootView.findViewById(R.id.courier_transport_van);
        imageMap.put(WayToTravel.van, vanButton);
        FloatingActionButton busButton = rootView.findViewById(R.id.courier_transport_bus);
        imageMap.put(WayToTravel.bus, busButton);
        FloatingActionButton onFootButton = rootView.findViewById(R.id.courier_transport_on_foot);
        imageMap.put(WayToTravel.on_foot, onFootButton);
        transportLayout = rootView.findViewById(R.id.courier_transport_layout);

        // The grid gets the activity, hides its delete buttons and caps the count at five, so it
        // only displays the courier's photos.
        mSelectedGrid = rootView.findViewById(R.id.image_picker_view);
        mSelectedGrid.setActivity(getActivity());
        mSelectedGrid.setShowDelButton(false);
        mSelectedGrid.setMaxImageNum(5);

        carBrandTextView = rootView.findViewById(R.id.transport_car_brand_text_view);
        modelTextView = rootView.findViewById(R.id.transport_model_text_view);
        bodyTypeTextView = rootView.findViewById(R.id.transport_body_type_text_view);
        licensePlateTextView = rootView.findViewById(R.id.transport_license_plate_text_view);

        /** Init Transport. */
        if (courier.getTransport() != null) {
            manageTransport(courier.getTransport());
        } else {
            Logger.e(CourierInfoFragment.class.getSimpleName() + " null courier transport");
        }


    }

    /**
     * A true flag shows the vehicle details and photos, and false removes them from the layout
     * with GONE.
     */
    private void updateTransportUi(boolean yes) {
        if (yes) {
            transportLayout.setVisibility(View.VISIBLE);
        } else {
            transportLayout.setVisibility(View.GONE);
        }
    }

    /*
     *  back to group list fragment
     */
    private void navigateBack() {
        // Order of fallbacks: pop this fragment if any back stack entry exists. Otherwise let the
        // activity handle back, and only when there is no activity start MainActivity.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.i(this.getClass().getSimpleName() + " popping backstack");
            fragmentManager.popBackStack();
        } else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            } else {
                Logger.i(this.getClass().getSimpleName() + " nothing in backstack");
                startMainActivity();
            }
        }

    }

    /**
     * ******************************************************************
     *  Transport part
     * ******************************************************************
     */
    private void manageTransport(UserInfo.Transport transport) {
        // Nothing is filled while the fragment is detached, because getString and the color
        // lookups need a context.
        if (getActivity() != null) {
            if (!TextUtils.isEmpty(transport.getTransportType())) {
                try {
                    // valueOf needs the exact constant name, such as "car" or "on_foot". An
                    // unknown name is caught and logged, and wayToTravel keeps its earlier value.
                    wayToTravel = WayToTravel.valueOf(transport.getTransportType());
                    refreshImageMap(wayToTravel);
                } catch (IllegalArgumentException e) {
                    Logger.e(AuthFragment.class.getSimpleName() + "  unknown transport type");
                }
            }

            Locale locale = Locale.getDefault();

            if (!TextUtils.isEmpty(transport.getCarBrand())) {
                // The brand is HTML-escaped before it goes into the bold markup, so "A&B" becomes
                // "A&amp;B" and Html.fromHtml shows it as "A&B" instead of reading it as a tag.
                // The model, body and plate lines below follow the same pattern.
                String carBrand = String.format(locale, "%1$s: <b> %2$s</b>", getString(R.string.general_car_brand_label), TextUtils.htmlEncode(transport.getCarBrand()));
                carBrandTextView.setText(Html.fromHtml(carBrand));
            }
            if (!TextUtils.isEmpty(transport.getModel())) {
                String model = String.format(locale, "%1$s: <b> %2$s</b>", getString(R.string.general_car_model_label), TextUtils.htmlEncode(transport.getModel()));
                modelTextView.setText(Html.fromHtml(model));
            }
            if (!TextUtils.isEmpty(transport.getCarBody())) {
                String bodyType = String.format(locale, "%1$s: <b> %2$s</b>", getString(R.string.general_car_body_label), TextUtils.htmlEncode(transport.getCarBody()));
                bodyTypeTextView.setText(Html.fromHtml(bodyType));
            }
            if (!TextUtils.isEmpty(transport.getLicensePlate())) {
                String licensePlate = String.format(locale, "%1$s: <b> %2$s</b>", getString(R.string.general_car_license_label), TextUtils.htmlEncode(transport.getLicensePlate()));
                licensePlateTextView.setText(Html.fromHtml(licensePlate));
            }

            // Each photo part gets the same image-service prefix as the avatar, so part "p1"
            // becomes the prefix followed by "p1". The full list then goes to the grid.
            if (transport.getPhotosUrlParts() != null && transport.getPhotosUrlParts().size() > 0) {
                List<String> selectedPhotos = new ArrayList<>();
                Logger.e(ProfileEditingFragment.class.getSimpleName() + " transport photos size " + transport.getPhotosUrlParts().size());
                for (int i = 0; i < transport.getPhotosUrlParts().size(); i++) {
                    selectedPhotos.add("https://images.example/client/getimg.php/?img=" + transport.getPhotosUrlParts().get(i));
                }
                mSelectedGrid.updateNetPhotos(selectedPhotos);
            }

            // Runs again after the try block so a default or earlier value still gets highlighted
            // when the type was empty or unknown.
            refreshImageMap(wayToTravel);
            // Only on_foot hides the vehicle section, and every other mode shows it.
            updateTransportUi(!wayToTravel.equals(WayToTravel.on_foot));
        }
    }


    /**
     * The matching button gets an accent background with a white icon, and every other button gets
     * a white background with the icons_new tint. Each entry is styled on its own, so the
     * HashMap's iteration order does not matter.
     */
    private void refreshImageMap(WayToTravel wayToTravel) {
        for (Map.Entry<WayToTravel, FloatingActionButton> entry : imageMap.entrySet()) {
            if (entry.getKey().equals(wayToTravel)) {
                entry.getValue().setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
                entry.getValue().setColorFilter(ContextCompat.getColor(getContext(), R.color.white_background_color));
            } else {
                entry.getValue()
                        .setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                entry.getValue().setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            }
        }
    }

    /**
     * ******************************************************************
     *  progress dialog management
     * ******************************************************************
     */
    private void createProgressDialog() {
        // The dialog is built and shown once. Later calls do nothing while the field is non-null.
        if (progress == null) {
            progress = new ProgressDialog(getContext());
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);

            // Neither the back key nor a touch outside closes the spinner.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }
    }

    private void startMainActivity() {
        // Opens MainActivity with an explicit intent built from this fragment's context.
        startActivity(new Intent(getContext(), MainActivity.class));
    }

}
