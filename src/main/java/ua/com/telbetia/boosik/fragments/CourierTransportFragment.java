/*
 * Collects a courier's transport details. It shows either a pedestrian panel or a vehicle form,
 * depending on a personal-transport flag held by an app-wide observable. The chosen vehicle type,
 * four text fields and picked photo URIs are written into the CourierCreation owned by the host
 * activity's observable. initView wires the views, registers this fragment as an observer of both
 * observables, makes sure a Transport exists and then applies the flag through updateTransportUi.
 * After that, text watchers, clicks and activity results each change the same Transport and push
 * the same object back with setCourierCreation. Every handler relies on fields that initView sets.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.CourierCreationActivity;
import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.ui.imagepicker.view.ImagePickerInvisible;
import ua.com.telbetia.boosik.utils.enums.WayToTravel;
import ua.com.telbetia.boosik.utils.routing.observe.CourierCreationObservable;
import ua.com.telbetia.boosik.utils.routing.observe.PersonalTransportObservable;

/**
 * Acts as its own click listener for the vehicle, photo and forward buttons. It also observes both
 * observables, so toggle changes from elsewhere redraw this form.
 */
public class CourierTransportFragment extends Fragment implements Observer, View.OnClickListener {
    // region FIELDS


    public static final String IMAGE_GRID_TAG =
            CourierTransportFragment.class.getSimpleName() + "TRANSPORT_IMAGE_GRID_TAG";

    // wayToTravel dependent fields region
    private List<String> localUrls;
    /**
     * Shown only when personal transport is off; carLayout is its opposite, and updateTransportUi
     * always sets the two to opposite visibility.
     */
    private View pedestrianLayout;
    private View carLayout;
    /**
     * Built in initView in the same order as editTextList (brand, model, body type, plate), so
     * both loops cover the same four fields.
     */
    private List<TextInputLayout> inputLayoutList;
    private List<EditText> editTextList;
    /**
     * Holds one button per vehicle type; on_foot has no entry, so refreshImageMap(on_foot) paints
     * every button in the unselected colours.
     */
    private Map<WayToTravel, FloatingActionButton> imageMap;
    private FloatingActionButton cameraImageView;
    private FloatingActionButton galleryImageView;
    /**
     * Image grid capped at five pictures in initView; its URI list is copied into localUrls after
     * each successful pick.
     */
    private ImagePickerInvisible mSelectedGrid;
    // end wayToTravel dependent fields region

    private boolean clean;

    // input fields region
    private TextInputLayout carBrandInputLayout;
    private TextInputLayout modelInputLayout;
    private TextInputLayout bodyTypeInputLayout;
    private TextInputLayout licensePlateInputLayout;
    // end input fields region

    private boolean usePersonalTransport;
    /**
     * Default pick when personal transport is on; updateTransportUi resets it to scooter when
     * the toggle turns on after being off.
     */
    private WayToTravel wayToTravel = WayToTravel.scooter;

    /**
     * Receives the forward-button press; if it was never set, the forward button does nothing.
     */
    private PageSwiped pageSwiped;


    /**
     * Passes an empty argument bundle; all state comes from the observables during initView.
     */
    public static CourierTransportFragment newInstance() {
        CourierTransportFragment fragment = new CourierTransportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setPageSwiped(PageSwiped pageSwiped) {
        this.pageSwiped = pageSwiped;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, as fragments require, because the fragment manager
        // attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_courier_transport, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Order matters: the views and lists are filled first, then the observers and courierCreation,
     * and updateTransportUi runs last because it touches all of them.
     */
    private void initView(View view) {
        pedestrianLayout = view.findViewById(R.id.courier_pedestrian_layout);
        carLayout = view.findViewById(R.id.courier_travel_way_layout);

        // Starts empty rather than null, so the first clearImageGrid call finds nothing to delete.
        localUrls = new ArrayList<>();

        editTextList = new ArrayList<>();
        inputLayoutList = new ArrayList<>();
        carBrandInputLayout = view.findViewById(R.id.courier_car_brand_input_layout);
        inputLayoutList.add(carBrandInputLayout);
        EditText carBrandEditText = view.findViewById(R.id.courier_car_brand_edit_text);
        editTextList.add(carBrandEditText);
        // Each watcher keeps its own EditText so afterTextChanged can tell the fields apart by
        // view id.
        carBrandEditText.addTextChangedListener(new GenericTextWatcher(carBrandEditText));
        modelInputLayout = view.findViewById(R.id.courier_model_input_layout);
        inputLayoutList.add(modelInputLayout);
        EditText modelEditText = view.findViewById(R.id.courier_model_edit_text);
        editTextList.add(modelEditText);
        modelEditText.addTextChangedListener(new GenericTextWatcher(modelEditText));
        bodyTypeInputLayout = view.findViewById(R.id.courier_body_type_input_layout);
        inputLayoutList.add(bodyTypeInputLayout);
        EditText bodyTypeEditText = view.findViewById(R.id.courier_body_type_edit_text);
        editTextList.add(bodyTypeEditText);
        bodyTypeEditText.addTextChangedListener(new GenericTextWatcher(bodyTypeEditText));
        licensePlateInputLayout = view.findViewById(R.id.courier_license_plate_input_layout);
        inputLayoutList.add(licensePlateInputLayout);
        EditText licensePlateEditText = view.findViewById(R.id.courier_license_plate_edit_text);
        editTextList.add(licensePlateEditText);
        licensePlateEditText.addTextChangedListener(new GenericTextWatcher(licensePlateEditText));

        imageMap = new HashMap<>();
        FloatingActionButton scooterImage = view.findViewById(R.id.courier_transport_scooter_fab);
        scooterImage.setOnClickListener(this);
        imageMap.put(WayToTravel.scooter, scooterImage);
        FloatingActionButton carImage = view.findViewById(R.id.courier_transport_car_fab);
        carImage.setOnClickListener(this);
        imageMap.put(WayToTravel.car, carImage);
        FloatingActionButton vanImage = view.findViewById(R.id.courier_transport_van_fab);
        vanImage.setOnClickListener(this);
        imageMap.put(WayToTravel.van, vanImage);
        FloatingActionButton busImage = view.findViewById(R.id.courier_transport_bus_fab);
        busImage.setOnClickListener(this);
        imageMap.put(WayToTravel.bus, busImage);

        cameraImageView = view.findViewById(R.id.camera_fab);
        cameraImageView.setOnClickListener(this);
        galleryImageView = view.findViewById(R.id.gallery_fab);
        galleryImageView.setOnClickListener(this);

        mSelectedGrid = view.findViewById(R.id.image_picker_view);
        mSelectedGrid.setActivity(getActivity());
        mSelectedGrid.setMaxImageNum(5);

        Button save = view.findViewById(R.id.courier_transport_forward_button);
        save.setOnClickListener(this);

        // Assumes the application object is a BoosikApp, which owns the personal-transport toggle
        // shared across screens.
        transportObservable = ((BoosikApp) getContext().getApplicationContext()).getPersonalTransportObservable();
        transportObservable.addObserver(this);
        usePersonalTransport = transportObservable.isUsePersonalTransport();

        // Assumes the host is a CourierCreationActivity; any other host fails this cast.
        courierCreationObservable = ((CourierCreationActivity) getActivity()).getCourierCreationObservable();
        courierCreationObservable.addObserver(this);
        courierCreation = courierCreationObservable.getCourierCreation();
        CourierCreation.Transport transport = courierCreation.getTransport();
        // Guarantees a non-null Transport, so the watchers and click handlers call getTransport()
        // without checking for null.
        if (transport == null) {
            transport = new CourierCreation.Transport();
        }
        courierCreation.setTransport(transport);
        courierCreationObservable.setCourierCreation(courierCreation);

        // Applies the toggle state read above, which also writes the initial transport type into
        // courierCreation.
        updateTransportUi(usePersonalTransport);
    }

    // region TEXT WATCHER

    private PersonalTransportObservable transportObservable;
    private CourierCreationObservable courierCreationObservable;
    /**
     * Refreshed by update() whenever the creation observable notifies, so writes go to the latest
     * shared object.
     */
    private CourierCreation courierCreation;

    // input logic region
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Copies the new text into the matching Transport field and republishes. The empty-field
         * error is skipped while clean is true. For example, when cleanEditTexts sets "" in each
         * field, every call writes "" but shows no "empty" error.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.courier_body_type_edit_text:
                    if (!clean) manageError(editable, bodyTypeInputLayout);

                    courierCreation.getTransport().setCarBody(String.valueOf(editable));
                    courierCreationObservable.setCourierCreation(courierCreation);

                    break;
                case R.id.courier_car_brand_edit_text:
                    if (!clean) manageError(editable, carBrandInputLayout);

                    courierCreation.getTransport().setCarBrand(String.valueOf(editable));
                    courierCreationObservable.setCourierCreation(courierCreation);

                    break;
                case R.id.courier_license_plate_edit_text:
                    if (!clean) manageError(editable, licensePlateInputLayout);

                    courierCreation.getTransport().setLicensePlate(String.valueOf(editable));
                    courierCreationObservable.setCourierCreation(courierCreation);

                    break;
                case R.id.courier_model_edit_text:
                    if (!clean) manageError(editable, modelInputLayout);

                    courierCreation.getTransport().setModel(String.valueOf(editable));
                    courierCreationObservable.setCourierCreation(courierCreation);

                    break;
            }
        }
    }

    // end input logic region
    // end TEXT WATCHER region

    // region ENABLE/DISABLE UI

    private void updateTransportUi(boolean usePersonalTransport) {
        // When turned on, it shows the vehicle form and keeps the previous vehicle choice unless
        // that was on_foot. For example, on_foot becomes scooter and the scooter button is
        // highlighted. When turned off, it shows the pedestrian panel, forces on_foot, and empties
        // the fields and photos. Either way the type is then stored and the inputs are enabled or
        // disabled to match.
        if (usePersonalTransport) {
            // Re-enables empty-field errors that were muted by cleanEditTexts while the toggle was
            // off.
            clean = false;

            pedestrianLayout.setVisibility(View.GONE);
            carLayout.setVisibility(View.VISIBLE);
            if (wayToTravel == WayToTravel.on_foot) {
                wayToTravel = WayToTravel.scooter;
            }
            refreshImageMap(wayToTravel);
        } else {
            pedestrianLayout.setVisibility(View.VISIBLE);
            carLayout.setVisibility(View.GONE);
            wayToTravel = WayToTravel.on_foot;
            // Runs after wayToTravel is set to on_foot; its setText calls fire the watchers, which
            // store empty strings in the transport.
            cleanEditTexts();
            clearImageGrid();
        }

        // Stores the enum constant's name, so the transport type becomes text such as "scooter" or
        // "on_foot".
        courierCreation.getTransport().setTransportType(wayToTravel.name());
        courierCreationObservable.setCourierCreation(courierCreation);

        refreshEditTexts(usePersonalTransport);
        enablePhotosButtons(usePersonalTransport);
    }

    /**
     * Builds one index per stored URI, so three photos give [0, 1, 2], and asks the grid to delete
     * them all. It then sets localUrls to null and stores null as the transport's URIs. With no
     * photos, the grid receives an empty list.
     */
    private void clearImageGrid() {
        ArrayList<Integer> attachments = new ArrayList<>();
        if (localUrls != null && localUrls.size() > 0) {
            for (int i = 0; i < localUrls.size(); i++) {
                attachments.add(i);
            }

            localUrls = null;
            courierCreation.getTransport().setLocalUris(localUrls);
            courierCreationObservable.setCourierCreation(courierCreation);
        }
        mSelectedGrid.deletePhotos(attachments);
    }

    /**
     * Disables typing and hides the floating hints when personal transport is off, and re-enables
     * both when it is on.
     */
    private void refreshEditTexts(boolean usePersonalTransport) {
        for (EditText editText : editTextList) {
            editText.setEnabled(usePersonalTransport);
        }

        for (TextInputLayout inputLayout : inputLayoutList) {
            inputLayout.setHintEnabled(usePersonalTransport);
        }
    }

    /**
     * Only changes clickability; the camera and gallery buttons stay visible while disabled.
     */
    private void enablePhotosButtons(boolean usePersonalTransport) {
        cameraImageView.setClickable(usePersonalTransport);
        galleryImageView.setClickable(usePersonalTransport);
    }

    private void cleanEditTexts() {
        // Set before the texts are cleared so that the watchers fired by setText("") skip
        // manageError.
        clean = true;

        for (EditText editText : editTextList) {
            editText.setText("");
        }
        for (TextInputLayout textInputLayout : inputLayoutList) {
            // Removes any errors that were shown before the fields were cleared.
            textInputLayout.setError(null);
        }
    }

    // end ENABLE/DISABLE UI region

    // region LIFECYCLE

    @Override
    public void update(Observable observable, Object o) {
        // Compares exact classes, so an instance of a subclass of either observable matches
        // neither branch.
        if (observable.getClass().equals(PersonalTransportObservable.class)) {
            usePersonalTransport = transportObservable.isUsePersonalTransport();
            updateTransportUi(usePersonalTransport);
        } else if (observable.getClass().equals(CourierCreationObservable.class)) {
            // Only swaps the reference; the form is not redrawn from the new data.
            courierCreation = courierCreationObservable.getCourierCreation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registration happens in initView each time a view is created, so removing both observers
        // here prevents a destroyed view from receiving updates.
        transportObservable.deleteObserver(this);
        courierCreationObservable.deleteObserver(this);
    }

    // end LIFECYCLE region

    // region CLICK LISTENER

    @Override
    public void onClick(View v) {
        // Each vehicle case accepts two ids and sets the same choice, stores its enum name and
        // republishes; the keyboard is hidden first so it does not cover the buttons.
        switch (v.getId()) {
            case R.id.courier_transport_scooter:
            case R.id.courier_transport_scooter_fab:
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.scooter;
                courierCreation.getTransport().setTransportType(wayToTravel.name());
                courierCreationObservable.setCourierCreation(courierCreation);
                break;
            case R.id.courier_transport_car:
            case R.id.courier_transport_car_fab:
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.car;
                courierCreation.getTransport().setTransportType(wayToTravel.name());
                courierCreationObservable.setCourierCreation(courierCreation);
                break;
            case R.id.courier_transport_van:
            case R.id.courier_transport_van_fab:
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.van;
                courierCreation.getTransport().setTransportType(wayToTravel.name());
                courierCreationObservable.setCourierCreation(courierCreation);
                break;
            case R.id.courier_transport_bus:
            case R.id.courier_transport_bus_fab:
                hideVirtualKeyboard();
                wayToTravel = WayToTravel.bus;
                courierCreation.getTransport().setTransportType(wayToTravel.name());
                courierCreationObservable.setCourierCreation(courierCreation);
                break;
            case R.id.camera_fab:
                // Tags the grid with the same tag that onActivityResult passes to onParentResult,
                // so the returned picture is routed to this grid.
                mSelectedGrid.setTag(IMAGE_GRID_TAG);
                mSelectedGrid.setVisibility(View.VISIBLE);
                mSelectedGrid.startCamera();
                break;
            case R.id.gallery_fab:
                mSelectedGrid.setTag(IMAGE_GRID_TAG);
                mSelectedGrid.setVisibility(View.VISIBLE);
                mSelectedGrid.openGallery();
                break;
            case R.id.courier_transport_forward_button:
                if (pageSwiped != null) {
                    // Hands control to the host pager; nothing is validated here before moving on.
                    pageSwiped.onPageSwipedRight();
                }
                break;
        }
        // Runs after every click, including photo and forward clicks, repainting the buttons from
        // the current wayToTravel.
        refreshImageMap(wayToTravel);
    }


    /**
     * Paints the selected type with an accent background and a white icon, and every other button
     * with a white background and the icon colour.
     */
    private void refreshImageMap(WayToTravel currentTarget) {
        for (Map.Entry<WayToTravel, FloatingActionButton> entry : imageMap.entrySet()) {
            if (entry.getKey().equals(currentTarget)) {
                entry.getValue().setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
                entry.getValue().setColorFilter(ContextCompat.getColor(getContext(), R.color.white_background_color));
            } else {
                entry.getValue().setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                entry.getValue().setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
            }
        }
    }

    // end CLICK LISTENER region

    // region CAMERA LOGIC

    private void hideVirtualKeyboard() {
        // Acts only when an EditText has focus; otherwise no keyboard call is made.
        View view = getActivity().getCurrentFocus();
        if (view != null && view instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so the grid and the transport keep their earlier
        // state.
        if (resultCode == Activity.RESULT_OK) {
            mSelectedGrid.onParentResult(requestCode, data, IMAGE_GRID_TAG);
            // Replaces localUrls with the grid's list, so a later clearImageGrid deletes exactly
            // these entries.
            localUrls = mSelectedGrid.getLocalUrls();
            if (localUrls != null && localUrls.size() >= 1) {
                mSelectedGrid.setVisibility(View.VISIBLE);

                courierCreation.getTransport().setLocalUris(localUrls);
                courierCreationObservable.setCourierCreation(courierCreation);
            } else {
                // An empty or null list hides the grid but leaves the previously stored transport
                // URIs in place.
                mSelectedGrid.setVisibility(View.GONE);
            }
        }
    }

    // end CAMERA LOGIC region

    private void manageError(Editable editable, TextInputLayout textInputLayout) {
        // A blank field, such as "", sets the empty-field message and turns the error on. Any
        // other text passes null and turns the error off, which clears an earlier message.
        String errorString = null;

        if (TextUtils.isEmpty(String.valueOf(editable))) {
            errorString = getString(R.string.general_empty_error_label);
        }

        textInputLayout.setError(errorString);
        textInputLayout.setErrorEnabled(errorString != null);
    }
}
