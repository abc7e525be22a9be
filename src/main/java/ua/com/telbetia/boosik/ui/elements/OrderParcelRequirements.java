/*
 * Shows five toggle buttons for parcel requirements and keeps the chosen ones in a set. Each
 * change recolours the button and is reported to an optional RequirementsListener. Packed, fragile
 * and refrigerator toggle at once through refreshItem. Loaders and protection open a dialog
 * fragment that gets this view as its callback target, and the choice is applied when the dialog
 * calls one of the confirm or deny methods. Callers set the listener, loading type and initial
 * access value before a dialog opens. setRequirementsTypes replays a saved selection through the
 * same toggle path, so the listener also hears those replays.
 */
package ua.com.telbetia.boosik.ui.elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.dialog.DeliveryProtectionFragment;
import ua.com.telbetia.boosik.fragments.dialog.LoadingOptionsFragment;
import ua.com.telbetia.boosik.fragments.dialog.RequirementsConfirmation;
import ua.com.telbetia.boosik.fragments.dialog.ValueConfirmation;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelRequirementsTypes;

public class OrderParcelRequirements extends LinearLayout implements View.OnClickListener, ValueConfirmation,
        RequirementsConfirmation {


    /**
     * Receives the live selection set after each change, the access value from the protection
     * dialog (0 when it is denied) and the loading type confirmed in the loaders dialog.
     */
    public interface RequirementsListener {
        void onRequirementsSetChanged(Set<ParcelRequirementsTypes> items);

        void onAccessChanged(Integer accessValue);

        void onLoadingTypeChanged(LoadingTypes types);

    }

    private RequirementsListener requirementsListener;
    private Context context;


    private AttributeSet attrs;
    private int styleAttr;
    private View view;

    private FloatingActionButton packedFab;
    private FloatingActionButton fragileFab;
    private FloatingActionButton refrigeratorFab;
    private FloatingActionButton protectionFab;
    private FloatingActionButton loadersFab;

    /**
     * Current selection, changed by refreshItem and the dialog callbacks; the listener is handed
     * this same object, not a copy, so later toggles change the set it holds.
     */
    private Set<ParcelRequirementsTypes> requirementsTypes = new HashSet<>();
    /**
     * Selection to restore, given by setRequirementsTypes and read only by recreateInitConditions.
     */
    private Set<ParcelRequirementsTypes> initRequirementsTypes = new HashSet<>();
    /**
     * Filled by initView with one button per requirement type; refreshItem and the callbacks look
     * buttons up here, so a type without an entry would make get return null.
     */
    private Map<ParcelRequirementsTypes, FloatingActionButton> fabMap;

    /**
     * Preselects an option in the loaders dialog by its ordinal, and is replaced when the dialog
     * confirms a new type.
     */
    private LoadingTypes loadingType = LoadingTypes.without_loading;
    /**
     * Starting value for the protection dialog; only values above 0 are passed on, so the default
     * -1 and 0 both mean no initial value.
     */
    private int initAccess = -1;

    /**
     * Read from the nonActiveColor and activeColor attributes in initView, or replaced through
     * setColor.
     */
    private int nonActiveColor;
    private int pressedColor;

    public OrderParcelRequirements(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public OrderParcelRequirements(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        initView();
    }

    public OrderParcelRequirements(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = styleAttr;
        initView();
    }

    public void setRequirementsListener(RequirementsListener requirementsListener) {
        this.requirementsListener = requirementsListener;
    }

    /**
     * Replays the given set: each contained type goes through refreshItem in the order packed,
     * fragile, refrigerator, protection, loaders, and the listener is called once per type.
     * Because refreshItem toggles, a type already selected in this view becomes unselected. A null
     * or empty set changes nothing.
     */
    public void setRequirementsTypes(Set<ParcelRequirementsTypes> initRequirementsTypes) {
        this.initRequirementsTypes = initRequirementsTypes;
        recreateInitConditions();
    }


    @Override
    public void setClickable(boolean enable) {
        if (enable) {
            packedFab.setOnClickListener(this);
            fragileFab.setOnClickListener(this);
            refrigeratorFab.setOnClickListener(this);
            protectionFab.setOnClickListener(this);
            loadersFab.setOnClickListener(this);
        }
    }


    /**
     * Stored for the next loaders dialog and not reported to the listener; null leaves that dialog
     * without an initial index.
     */
    public void setLoadingType(LoadingTypes loadingType) {
        this.loadingType = loadingType;
    }

    public void setInitAccess(int initAccess) {
        this.initAccess = initAccess;
    }


    /**
     * Inflates the layout into this view and reads the two colours, falling back to primaryLight
     * and colorPrimary. It then finds each button, maps it to its type and makes this view its
     * click listener. The map must be filled before any refreshItem call, which is why each
     * constructor runs this last.
     */
    private void initView() {
        this.view = this;
        inflate(context, R.layout.view_order_parcel_requirements, this);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.OrderParcelRequirements, styleAttr, 0);
        requirementsTypes = new HashSet<>();
        fabMap = new HashMap<>();
        nonActiveColor = ta.getColor(R.styleable.OrderParcelRequirements_nonActiveColor, ContextCompat.getColor(context, R.color.primaryLight));
        pressedColor = ta.getColor(R.styleable.OrderParcelRequirements_activeColor, ContextCompat.getColor(context, R.color.colorPrimary));
        // The TypedArray is recycled once both colours are read, and must not be used afterwards.
        ta.recycle();
        packedFab = findViewById(R.id.packed_fab);
        packedFab.setOnClickListener(this);
        fabMap.put(ParcelRequirementsTypes.packed, packedFab);
        fragileFab = findViewById(R.id.fragile_fab);
        fabMap.put(ParcelRequirementsTypes.fragile, fragileFab);
        fragileFab.setOnClickListener(this);
        refrigeratorFab = findViewById(R.id.refrigerator_fab);
        fabMap.put(ParcelRequirementsTypes.refrigerator, refrigeratorFab);
        refrigeratorFab.setOnClickListener(this);
        protectionFab = findViewById(R.id.protection_fab);
        fabMap.put(ParcelRequirementsTypes.protection, protectionFab);
        protectionFab.setOnClickListener(this);
        loadersFab = findViewById(R.id.loaders_fab);
        fabMap.put(ParcelRequirementsTypes.loaders, loadersFab);
        loadersFab.setOnClickListener(this);

    }


    /**
     * Toggles one type. If the type is in the set, it is removed and its button gets a white
     * background with an icons_new tint. Otherwise the button gets the accent background with a
     * white icon and the type is added. Example: with selection {fragile}, refreshItem(fragile)
     * leaves an empty set and a white fragile button; a second call restores {fragile}. The
     * listener then gets the updated set.
     */
    private void refreshItem(final ParcelRequirementsTypes type) {
        if (requirementsTypes.contains(type)) {
            requirementsTypes.remove(type);
            fabMap.get(type).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white_background_color)));
            fabMap.get(type).setColorFilter(ContextCompat.getColor(context, R.color.icons_new));
        } else {
            fabMap.get(type).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
            fabMap.get(type).setColorFilter(ContextCompat.getColor(context, R.color.white_background_color));
            requirementsTypes.add(type);
        }

        if (requirementsListener != null) {
            requirementsListener.onRequirementsSetChanged(requirementsTypes);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.loaders_fab:

                // A selected loaders button is cleared at once, without a dialog.
                if (requirementsTypes.contains(ParcelRequirementsTypes.loaders)) {
                    fabMap.get(ParcelRequirementsTypes.loaders).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white_background_color)));
                    fabMap.get(ParcelRequirementsTypes.loaders).setColorFilter(ContextCompat.getColor(context, R.color.icons_new));
                    requirementsTypes.remove(ParcelRequirementsTypes.loaders);
                    if (requirementsListener != null) {
                        requirementsListener.onRequirementsSetChanged(requirementsTypes);
                    }
                } else {
                    // Loaders are only selected after the loading options dialog is confirmed
                    Bundle bundle = new Bundle();

                    bundle.putString(LoadingOptionsFragment.WARNING_TEXT, context.getString(R.string.order_choose_loading_option_label));
                    bundle.putString(LoadingOptionsFragment.ACCEPT_TEXT, context.getString(R.string.dialog_yes_label));
                    bundle.putString(LoadingOptionsFragment.DENY_TEXT, context.getString(R.string.dialog_no_label));

                    // The ordinal lets the dialog preselect the current loading type,
                    // without_loading unless changed.
                    if (loadingType != null) {
                        bundle.putInt(LoadingOptionsFragment.INITIAL_LOADING_INDEX, loadingType.ordinal());
                    }

                    LoadingOptionsFragment fragment = new LoadingOptionsFragment();
                    fragment.setDelegate(this);

                    fragment.setRequirementsConfirmation(this);
                    fragment.setArguments(bundle);

                    // The cast requires the context to be a FragmentActivity, or a
                    // ClassCastException is thrown; the outcome comes back through the callbacks
                    // this view implements.
                    fragment.show(((FragmentActivity) context).getFragmentManager(), "atr2");
                }
                break;

            case R.id.fragile_fab:
                refreshItem(ParcelRequirementsTypes.fragile);
                break;

            // Protection opens the value dialog whether or not it is selected; the selection
            // changes only when the dialog calls back.
            case R.id.
                    protection_fab:

                Bundle bundle = new Bundle();

                bundle.putString(DeliveryProtectionFragment.WARNING_TEXT, context.getString(R.string.order_put_assessed_value_label));
                bundle.putString(DeliveryProtectionFragment.ACCEPT_TEXT, context.getString(R.string.dialog_yes_label));
                bundle.putString(DeliveryProtectionFragment.DENY_TEXT, context.getString(R.string.dialog_no_label));
                // Only a positive initAccess is handed to the dialog; otherwise the dialog starts
                // without an initial value and just a log line is written.
                if (initAccess > 0) {
                    bundle.putInt(DeliveryProtectionFragment.INIT_ACCESS_VALUE, initAccess);
                    Logger.e(getClass().getSimpleName() + " Init val " + initAccess);
                } else {
                    Logger.e(getClass().getSimpleName() + " initAccess <=0");
                }


                DeliveryProtectionFragment fragment = new DeliveryProtectionFragment();
                fragment.setDelegate(this);

                fragment.setConfirmationListener(this);
                fragment.setArguments(bundle);

                // Same FragmentActivity requirement as the loaders dialog.
                fragment.show(((FragmentActivity) context).getFragmentManager(), "atr");


                break;


            case R.id.packed_fab:
                refreshItem(ParcelRequirementsTypes.packed);

                break;
            case R.id.
                    refrigerator_fab:

                refreshItem(ParcelRequirementsTypes.refrigerator);
                break;

        }
    }

    @Override
    public void onConfirmAccess() {
        refreshItem(ParcelRequirementsTypes.protection);
    }

    @Override
    public void onConfirmLoadingOptions(LoadingTypes loadingType) {
        this.loadingType = loadingType;
        if (requirementsListener != null) {
            requirementsListener.onLoadingTypeChanged(loadingType);
            requirementsListener.onRequirementsSetChanged(requirementsTypes);
        }

    }

    @Override
    public void onDenyAccessValue() {
        if (requirementsTypes.contains(ParcelRequirementsTypes.protection)) {
            fabMap.get(ParcelRequirementsTypes.protection).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white_background_color)));
            fabMap.get(ParcelRequirementsTypes.protection).setColorFilter(ContextCompat.getColor(context, R.color.icons_new));
            requirementsTypes.remove(ParcelRequirementsTypes.protection);
        }
        if (requirementsListener != null) {
            requirementsListener.onAccessChanged(0);
            requirementsListener.onRequirementsSetChanged(requirementsTypes);
        }

    }

    @Override
    public void onConfirmAccessValue(Integer accessValue) {
        if (requirementsListener != null) {
            Logger.e("Change access " + accessValue);
            if (!requirementsTypes.contains(ParcelRequirementsTypes.protection)) {
                fabMap.get(ParcelRequirementsTypes.protection).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)));
                fabMap.get(ParcelRequirementsTypes.protection).setColorFilter(ContextCompat.getColor(context, R.color.white_background_color));
                requirementsTypes.add(ParcelRequirementsTypes.protection);
            }
            requirementsListener.onAccessChanged(accessValue);
            requirementsListener.onRequirementsSetChanged(requirementsTypes);
        }

    }

    private void recreateInitConditions() {
        // Runs only for a non-null, non-empty set; types other than these five are not looked at.
        if (initRequirementsTypes != null && initRequirementsTypes.size() > 0) {

            Logger.e("Init req " + Arrays.toString(initRequirementsTypes.toArray()));
            if (initRequirementsTypes.contains(ParcelRequirementsTypes.packed)) {
                refreshItem(ParcelRequirementsTypes.packed);
            }

            if (initRequirementsTypes.contains(ParcelRequirementsTypes.fragile)) {
                refreshItem(ParcelRequirementsTypes.fragile);
            }
            if (initRequirementsTypes.contains(ParcelRequirementsTypes.refrigerator)) {
                refreshItem(ParcelRequirementsTypes.refrigerator);
            }
            if (initRequirementsTypes.contains(ParcelRequirementsTypes.protection)) {
                refreshItem(ParcelRequirementsTypes.protection);
            }
            if (initRequirementsTypes.contains(ParcelRequirementsTypes.loaders)) {
                refreshItem(ParcelRequirementsTypes.loaders);
            }
        }
    }

    @Override
    public void onConfirmLoaders() {
        refreshItem(ParcelRequirementsTypes.loaders);
    }


    /**
     * Only stores the two values; no button is recoloured by this call.
     */
    public void setColor(int activeColor, int nonActiveColor) {
        this.pressedColor = activeColor;
        this.nonActiveColor = nonActiveColor;
    }
}
