/*
 * Runs the pricing step of order creation. It loads the shared order from the application's
 * OrderCreationObservable and restores its description, photos, parcel size, requirements and
 * price into the views, then writes every user change back through refreshOrder. setupPrice
 * computes the price: it picks a tariff by parcel size and route type, adds the fragile,
 * refrigerator, insurance, locality and loader parts, and stores the result on the order's own
 * Price object. Default tariffs are set synchronously by getTariffs and replaced when the server
 * answers, which reprices the order. The fragment observes the shared order, pulls its latest
 * price into the price button on each update, and unregisters in onDestroyView.
 */
package ua.com.telbetia.boosik.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.AuthorizationActivity;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.Price;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.BonusWallet;
import ua.com.telbetia.boosik.models.pojo.DeliveryPrice;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.ui.elements.IncrementPriceButton;
import ua.com.telbetia.boosik.ui.elements.OrderParcelRequirements;
import ua.com.telbetia.boosik.ui.elements.OrderParcelSize;
import ua.com.telbetia.boosik.ui.imagepicker.view.ImagePickerInvisible;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.DeliveryTypes;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.OrderPaymentTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelRequirementsTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelSizeTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;
import ua.com.telbetia.boosik.utils.routing.observe.OrderCreationObservable;

/**
 * The parcel size and requirements views call back through the listener interfaces, the fragment's
 * own buttons through OnClickListener, and the shared order observable through Observer.
 */
public class OrderPriceFragment extends Fragment implements OrderParcelSize.ParcelSizeChangeListener, OrderParcelRequirements.RequirementsListener,
        View.OnClickListener, Observer {
    /**
     * Singleton client used only for the tariff request. The bonus request goes through
     * Network.API instead.
     */
    private RESTClient restClient = RESTClient.getInstance();
    private IncrementPriceButton mIncrementPriceButton;
    /**
     * Mirrors orderModel.getPrice(). Methods reassign it whenever the model's Price changes, and
     * the bonus payment check compares the wallet against its main value.
     */
    private Price mOrderPrice;
    private OrderParcelRequirements parcelRequirementsView;
    /**
     * User read from preferences in onCreateView. When it is null or has no token, the forward
     * action opens authorization and no bonus request is made.
     */
    private User mAuthUserData;
    /**
     * Shared order taken from the observable. refreshPrice replaces this reference with whatever
     * order the observable currently holds.
     */
    private OrderModel orderModel;
    /**
     * Tariffs that setupPrice reads. They are the defaults until a successful server response
     * replaces them, and they become null if that response has no body, in which case setupPrice
     * prices nothing.
     */
    private DeliveryPrice currentTariffs;
    /**
     * Wallet loaded asynchronously. It stays null until loadUserBonus succeeds, so bonus payment
     * is refused until then.
     */
    private BonusWallet bonus;
    private List<String> localUrls;
    private OrderCreationObservable orderCreationObservable;
    private EditText descriptionEditText;
    /**
     * Callback for moving to the next page. It must be set through setPageSwiped before a
     * signed-in user clicks the forward action.
     */
    private PageSwiped pageSwiped;
    private FloatingActionButton paymentCash;
    private FloatingActionButton paymentCard;
    private FloatingActionButton paymentBonus;
    private ImagePickerInvisible mSelectedGrid;

    /**
     * Public no-argument constructor, so the framework can recreate the fragment.
     */
    public OrderPriceFragment() {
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
        Logger.e(getClass().getSimpleName() + " onCreateView ");
        View rootView = inflater.inflate(R.layout.fragment_order_price, container, false);

        // Installs the default tariffs before setupPrice can run below. The Retrofit callback
        // arrives later on the main thread, after this method returns, so it sees orderModel
        // already assigned.
        getTariffs();

        ///observable
        orderCreationObservable = ((BoosikApp) getContext().getApplicationContext()).getOrderCreationObservable();
        // Registers now so updates from other steps reach refreshPrice. java.util.Observable
        // ignores an observer that is already registered, so the repeated calls in onResume and
        // setupPrice add no duplicates.
        orderCreationObservable.addObserver(this);

        orderModel = orderCreationObservable.getOrder();
        // Guarantees the order carries a Price. getCourierPrice, getPrice and onAccessChanged all
        // change orderModel.getPrice() in place and rely on it being non-null.
        mOrderPrice = orderModel.getPrice() != null ? orderModel.getPrice() : new Price();
        orderModel.setPrice(mOrderPrice);

        descriptionEditText = rootView.findViewById(R.id.order_description_edit_text);
        // Each change stores the whole current text on the order and republishes it. Both
        // callbacks make the same write, so the final text wins.
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is stored too, so clearing the field clears the description in the
                // model.
                String text = String.valueOf(s);
                if (text != null) {
                    orderModel.setOrderDescription(text);
                    refreshOrder();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = String.valueOf(descriptionEditText.getText());
                if (text != null) {
                    orderModel.setOrderDescription(text);
                    refreshOrder();
                }
            }
        });
        // Setting the restored text fires the watcher above, which writes the same description
        // back to the model.
        if (orderModel.getOrderDescription() != null && orderModel.getOrderDescription().length() > 0) {
            descriptionEditText.setText(orderModel.getOrderDescription());
            refreshOrder();
        }
        mSelectedGrid = rootView.findViewById(R.id.image_picker_view);
        // The picker needs the activity to start the camera and gallery, and its results come back
        // through onActivityResult.
        mSelectedGrid.setActivity(getActivity());
        if (orderModel.getPhotoLocalUrls() != null && orderModel.getPhotoLocalUrls().size() > 0) {
            mSelectedGrid.updateLocalPhotos(orderModel.getPhotoLocalUrls());
            localUrls = orderModel.getPhotoLocalUrls();
            refreshOrder();
        }

        rootView.findViewById(R.id.order_camera_fab).setOnClickListener(this);
        rootView.findViewById(R.id.order_gallery_fab).setOnClickListener(this);
        mIncrementPriceButton = rootView.findViewById(R.id.order_increment_price_button);
        mIncrementPriceButton.setDimenLabel(getString(R.string.order_grn_label));
        // A positive main price means one was already calculated, so it is shown as is here; it
        // is recalculated once the server tariffs arrive.
        if (mOrderPrice.getMain() > 0) {
            mIncrementPriceButton.setPrice(mOrderPrice);
            Logger.e(OrderPriceFragment.class.getSimpleName() + " onCreateView order price " + new Gson().toJson(mOrderPrice, Price.class));
        } else {
            setupPrice();
        }
        // Tips are the gap between the button value and the main price. For example, a main price
        // of 65 and a new value of 75 give tips of 10, and a value below main gives negative tips.
        // The Price is re-read from the order because setupPrice or refreshPrice may have replaced
        // it.
        mIncrementPriceButton.setOnValueChangeListener(new IncrementPriceButton.OnValueChangeListener() {
            @Override
            public void onValueChange(View view, int newValue) {
                mOrderPrice = orderModel.getPrice();
                int valueTips = newValue - mOrderPrice.getMain();
                mOrderPrice.setTips(valueTips);
                orderModel.setPrice(mOrderPrice);
                refreshOrder();
            }
        });

        OrderParcelSize parcelSizeView = rootView.findViewById(R.id.order_parcel_size_view);
        // Restores the previously chosen size only when one exists. Otherwise the view keeps its
        // own initial selection and setupPrice prices nothing until a size is chosen.
        if (orderModel.getParcelSizeType() != null) {
            parcelSizeView.setInitType(orderModel.getParcelSizeType());
        }
        parcelSizeView.setListener(this);
        parcelSizeView.setClickable(true);

        parcelRequirementsView = rootView.findViewById(R.id.order_parcel_requirements_view);
        parcelRequirementsView.setRequirementsListener(this);
        parcelRequirementsView.setClickable(true);
        if (orderModel.getLoadingType() != null) {
            parcelRequirementsView.setLoadingType(orderModel.getLoadingType());
        }
        if (orderModel.getParcelRequirement() != null && orderModel.getParcelRequirement().size() > 0) {
            parcelRequirementsView.setRequirementsTypes(orderModel.getParcelRequirement());
            parcelRequirementsView.setInitAccess(mOrderPrice.getInsurancePart() * 100);
        } else {
            // With no stored requirements, the order defaults to packed alone and that default is
            // published right away.
            Set<ParcelRequirementsTypes> types = new HashSet<>();
            types.add(ParcelRequirementsTypes.packed);
            orderModel.setParcelRequirement(types);
            parcelRequirementsView.setRequirementsTypes(orderModel.getParcelRequirement());
            refreshOrder();
        }

        // A NullPointerException here, for example from a missing context, leaves mAuthUserData
        // null, and the fragment then behaves as if no user is signed in.
        try {
            mAuthUserData = BoosikSP.getInstance(getContext().getApplicationContext()).getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        rootView.findViewById(R.id.order_price_forward_button).setOnClickListener(this);
        rootView.findViewById(R.id.order_price_forward_text).setOnClickListener(this);

        paymentCash = rootView.findViewById(R.id.order_payment_cash_fab);
        paymentCard = rootView.findViewById(R.id.order_payment_card_fab);
        paymentBonus = rootView.findViewById(R.id.order_payment_bonus_fab);
        paymentCash.setOnClickListener(this);
        paymentCard.setOnClickListener(this);
        paymentBonus.setOnClickListener(this);

        // Every newly created view resets the order's payment type to cash, whatever was chosen on
        // an earlier visit.
        orderModel.setPaymentTypes(OrderPaymentTypes.cash);
        refreshOrder();

        // The wallet is requested only with a token, because the bonus call sends that token.
        if (mAuthUserData != null && mAuthUserData.getToken() != null) {
            loadUserBonus();
        }

        return rootView;
    }

    /**
     * Recomputes the whole price from currentTariffs and the order, then stores it on the field,
     * the order and the button. It does nothing unless the tariffs, their list and a parcel size
     * are all present, and in that case the Price keeps its earlier parts.
     */
    private void setupPrice() {
        orderCreationObservable = ((BoosikApp) getContext().getApplicationContext()).getOrderCreationObservable();
        orderCreationObservable.addObserver(this);

        // This is the same Price instance the order holds. The helper methods also mutate and
        // return it, so every part accumulates on one object.
        Price price = orderModel.getPrice();

        // Empty ids make two unknown ends compare equal, so a route with neither end set counts as
        // local.
        String localityFrom = "";
        String localityTo = "";
        if (orderModel.getFrom() != null) {
            localityFrom = orderModel.getFrom().getLocalityId();
        }
        if (orderModel.getTo() != null) {
            localityTo = orderModel.getTo().getLocalityId();
        }
        double km = orderModel.getLengthKm();
        RouteTypes routeType = RouteTypes.local;
        // For example, different localities 40 km apart are intercity, while the same locality at
        // any distance, or different localities 34 km apart, stay local.
        if (!localityFrom.equals(localityTo) && km > 34) {
            routeType = RouteTypes.intercity;
        }
        ParcelSizeTypes parcelSizeType = orderModel.getParcelSizeType();

        DeliveryPrice.Tariff tariffPassengerLight = new DeliveryPrice.Tariff();
        DeliveryPrice.Tariff tariffPassengerHard = new DeliveryPrice.Tariff();
        DeliveryPrice.Tariff tariffTruck = new DeliveryPrice.Tariff();

        if (currentTariffs != null && currentTariffs.getTariffs() != null && parcelSizeType != null) {
            // Picks the passenger_car and truck entries by their type string, and a later entry of
            // the same type replaces an earlier one. A type missing from the list keeps an empty
            // Tariff, and both passenger variables refer to the single passenger_car entry.
            for (DeliveryPrice.Tariff t : currentTariffs.getTariffs()) {
                if (t.getType().equals(DeliveryTypes.passenger_car.name())) {
                    tariffPassengerLight = t;
                    tariffPassengerHard = tariffPassengerLight;
                } else if (t.getType().equals(DeliveryTypes.truck.name())) {
                    tariffTruck = t;
                }
            }
            // parcelSizeType is non-null here (checked above), because a switch on a null enum
            // throws NullPointerException. Small and middle use the flat courier price, big uses
            // passenger distance pricing and overall uses truck distance pricing.
            switch (parcelSizeType) {
                case small:
                case middle:
                    // With the default tariffs, a small or middle parcel costs 50 locally and 80
                    // intercity, whatever the distance.
                    price = getCourierPrice(routeType,
                            tariffPassengerLight.getLocalMinPrice(),
                            tariffPassengerLight.getIntercityMinPrice()
                    );
                    break;
                case big:
                    // With the defaults, a big parcel on an 8 km local route costs 50 + (8 - 3) ×
                    // 3 = 65.
                    price = getPrice(km, routeType,
                            tariffPassengerHard.getLocalMinPrice(),
                            tariffPassengerHard.getLocalMinKm(),
                            tariffPassengerHard.getPriceLocalPerKm(),
                            tariffPassengerHard.getIntercityMinPrice(),
                            tariffPassengerHard.getIntercityMinKm(),
                            tariffPassengerHard.getPriceIntercityPerKm()
                    );
                    break;
                case overall:
                    // With the defaults, an overall parcel costs 110 + (12 - 10) × 5 = 120 on a 12
                    // km local route, and 250 + (60 - 50) × 2 = 270 on a 60 km intercity route.
                    price = getPrice(km, routeType,
                            tariffTruck.getLocalMinPrice(),
                            tariffTruck.getLocalMinKm(),
                            tariffTruck.getPriceLocalPerKm(),
                            tariffTruck.getIntercityMinPrice(),
                            tariffTruck.getIntercityMinKm(),
                            tariffTruck.getPriceIntercityPerKm());
                    break;
            }

            // The fragile and refrigerator surcharges are percentages of the kilometre part only.
            // With the default 2 percent, a kilometre part of 65 adds 1.3 for fragile, and the
            // default 1 percent adds 0.65 for refrigerator.
            double percentForFragile = currentTariffs.getFragile();
            Set<ParcelRequirementsTypes> parcelRequirements = orderModel.getParcelRequirement();
            if (orderModel.getParcelRequirement() != null && parcelRequirements.contains(ParcelRequirementsTypes.fragile)) {
                price.setFragilePart(price.getKmPart() * percentForFragile / 100);
            } else {
                price.setFragilePart(0.0);
            }
            double percentForRefrigerator = currentTariffs.getRefrigerator();
            if (orderModel.getParcelRequirement() != null && parcelRequirements.contains(ParcelRequirementsTypes.refrigerator)) {
                price.setRefrigeratorPart(price.getKmPart() * percentForRefrigerator / 100);
            } else {
                price.setRefrigeratorPart(0.0);
            }
            if (parcelRequirements != null) {
                Logger.e(getClass().getSimpleName() + " parcelRequirements " + Arrays.toString(parcelRequirements.toArray()));
            }
            Logger.e(getClass().getSimpleName() + " orderModel.getAccessedValue() " + orderModel.getAccessedValue());
            // With no declared value, neither this block nor the next runs, so the insurance part
            // stays as onAccessChanged last set it.
            if (orderModel.getAccessedValue() > 0 && parcelRequirements != null && !parcelRequirements.contains(ParcelRequirementsTypes.protection)) {
                Logger.e(getClass().getSimpleName() + " setup price price.setInsurancePart(0) ");
                price.setInsurancePart(0);
            }

            // The insurance part is kept only while a declared value exists and protection is
            // selected. When protection is deselected it is reset above; otherwise the value
            // already on the Price is left as it is.
            if (orderModel.getAccessedValue() > 0 && parcelRequirements!= null && parcelRequirements.contains(ParcelRequirementsTypes.protection)) {
                price.setInsurancePart(orderModel.getPrice().getInsurancePart());
            }


            // Only local routes look up a coefficient, by origin locality, using the first
            // matching entry. Intercity routes and unmatched origins get 1. With the defaults, an
            // origin matching the single listed locality gets 2.0.
            double localityCoefficient = 1;
            if (routeType.equals(RouteTypes.local)) {
                List<DeliveryPrice.LocalityCoefficient> localityCoefficients = currentTariffs.getLocalityCoefficients();
                if (localityCoefficients != null && localityCoefficients.size() > 0) {
                    for (DeliveryPrice.LocalityCoefficient coefficient : localityCoefficients) {
                        if (coefficient.getLocalityId().equals(localityFrom)) {
                            localityCoefficient = coefficient.getCoefficients();
                            break;
                        }
                    }
                }
            }
            price.setLocalityCoefficient(localityCoefficient);

            // One loading side costs one loaders hour and both sides cost two. For example, a rate
            // of 50 gives 100 for both_sides_loading. A null loadingTypes adds no loaders cost.
            int loadersCost = 0;
            LoadingTypes loadingTypes = orderModel.getLoadingType();
            if (loadingTypes != null) {
            switch (loadingTypes) {
                case shipment_loading:
                case delivery_loading:
                    loadersCost = currentTariffs.getLoadersHour();
                    break;
                case both_sides_loading:
                    loadersCost = 2 * currentTariffs.getLoadersHour();
                    break;
                default:
                    loadersCost = 0;
                    break;
            }
            }
            // The loader cost is recorded first and then cleared when the requirement set lacks
            // loaders, so a loading type alone adds nothing. When the set is null, the cost stays.
            price.setLoadersPart(loadersCost);
            if (orderModel.getParcelRequirement() != null && !parcelRequirements.contains(ParcelRequirementsTypes.loaders)) {
                price.setLoadersPart(0);
            }
            // The result goes to the field, the order and the button, so the next bonus check and
            // tips calculation use the new main price.
            mOrderPrice = price;
            orderModel.setPrice(price);
            mIncrementPriceButton.setPrice(price);
        }
    }

    /**
     * Sets a flat kilometre part by route type, with no distance term. Intercity also forces the
     * locality coefficient to 1, while local leaves it for setupPrice to set afterwards.
     */
    private Price getCourierPrice(RouteTypes routeType, int localPrice, int intercityPrice) {
        Price price = orderModel.getPrice();
        switch (routeType) {
            case local:
                price.setKmPart(localPrice);
                break;
            case intercity:
                price.setKmPart(intercityPrice);
                price.setLocalityCoefficient(1.0);
                break;
        }
        return price;
    }

    /**
     * Distance pricing: the minimum price covers distances up to and including the minimum
     * kilometres, and each further kilometre adds the per-kilometre rate. With the default
     * passenger values, 3 km or less costs 50 and 10 km costs 50 + 7 × 3 = 71.
     */
    private Price getPrice(double km, RouteTypes routeType,
                           int localMinPrice, int localMinKm, double localPerKm,
                           int intercityMinPrice, int intercityMinKm, double intercityPerKm) {
        Price price = orderModel.getPrice();
        switch (routeType) {
            case local:
                if (km <= localMinKm) {
                    price.setKmPart(localMinPrice);
                } else {
                    double priceForKm = localMinPrice + (km - localMinKm) * localPerKm;
                    price.setKmPart(priceForKm);
                }
                break;
            case intercity:
                if (km <= intercityMinKm) {
                    price.setKmPart(intercityMinPrice);
                } else {
                    double priceForKm = intercityMinPrice + (km - intercityMinKm) * intercityPerKm;
                    price.setKmPart(priceForKm);
                }
                //  только в локальном
                price.setLocalityCoefficient(1.0);

                break;
        }
        return price;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_camera_fab:
                mSelectedGrid.startCamera();
                break;
            case R.id.order_gallery_fab:
                mSelectedGrid.openGallery();
                break;
            case R.id.order_price_forward_button:
            case R.id.order_price_forward_text:
                // A null, missing or empty token opens authorization with a marker extra instead
                // of advancing. pageSwiped is used only when a token is present.
                if (mAuthUserData == null || mAuthUserData.getToken() == null || mAuthUserData.getToken().length() <= 0) {
                    Intent intent = new Intent(getActivity(), AuthorizationActivity.class);
                    intent.putExtra("ORDER_CREATION_ACT_KEY", "ORDER_CREATION_ACT_KEY");
                    startActivity(intent);
                } else {
                    pageSwiped.onPageSwipedRight();
                }
                break;

            case R.id.order_payment_cash_fab:
                // The chosen payment button gets the accent tint and a white icon, and the other
                // two get a white background, so the selection is shown by colour alone.
                paymentCard.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                paymentCard.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
                paymentBonus.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                paymentBonus.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
                paymentCash.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
                paymentCash.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_white));
                orderModel.setPaymentTypes(OrderPaymentTypes.cash);
                refreshOrder();
                break;
            case R.id.order_payment_card_fab:
                // Card payment needs stored card info on the user. Without it, only a toast
                // appears and both the tints and the payment type stay as they were.
                if (mAuthUserData != null && mAuthUserData.getPaymentCardInfo() != null) {
                    paymentCash.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                    paymentCash.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
                    paymentBonus.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                    paymentBonus.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
                    paymentCard.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
                    paymentCard.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_white));
                    orderModel.setPaymentTypes(OrderPaymentTypes.card);
                    refreshOrder();
                } else {
                    Toast.makeText(getContext(), getString(R.string.credit_card_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.order_payment_bonus_fab:
                // Bonus payment needs a loaded wallet holding at least the main price. For
                // example, a wallet of 100 covers a main price of 100 but not 101.
                if (bonus != null && bonus.getBonus() >= mOrderPrice.getMain()) {
                    paymentCash.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                    paymentCash.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
                    paymentCard.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white_background_color)));
                    paymentCard.setColorFilter(ContextCompat.getColor(getContext(), R.color.icons_new));
                    paymentBonus.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
                    paymentBonus.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_white));
                    orderModel.setPaymentTypes(OrderPaymentTypes.bonus);
                    refreshOrder();
                } else {
                    Toast.makeText(getContext(), getString(R.string.checkout_not_enouth_bonus), Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    /**
     * Hands the current model to the shared observable, so other steps reading the order see this
     * change.
     */
    private void refreshOrder() {
        orderCreationObservable.setOrder(orderModel);
    }

    /**
     * Fetches the wallet with the stored token. A failed call, an unsuccessful response or an
     * empty body leaves bonus as it was.
     */
    private void loadUserBonus() {
        Call<BonusWallet> call = Network.API.getUserBonus(mAuthUserData.getToken());
        call.enqueue(new Callback<BonusWallet>() {
            @Override
            public void onResponse(Call<BonusWallet> call, Response<BonusWallet> response) {
                if (response.isSuccessful() && response.body() != null) {
                    bonus = response.body();
                }
            }

            @Override
            public void onFailure(Call<BonusWallet> call, Throwable t) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results reach the picker, which then reports its full list of local paths. A
        // non-empty list is stored on the order, while an empty or null list hides the grid and
        // clears the photos on the order.
        if (resultCode == Activity.RESULT_OK) {
            mSelectedGrid.onParentResult(requestCode, data);
            mSelectedGrid.setVisibility(View.VISIBLE);
            localUrls = mSelectedGrid.getLocalUrls();
            if (localUrls != null && localUrls.size() > 0) {
                orderModel.setPhotoLocalUrls(localUrls);
                refreshOrder();
                for (String s : orderModel.getPhotoLocalUrls()) {

                }
            } else {
                mSelectedGrid.setVisibility(View.GONE);
                orderModel.setPhotoLocalUrls(null);
                refreshOrder();
            }

        }
    }

    @Override
    public void onSizeChanged(ParcelSizeTypes sizeType) {
        // The size must reach the model before setupPrice, which reads it from there to choose the
        // tariff.
        orderModel.setParcelSizeType(sizeType);
        refreshOrder();
        setupPrice();
    }

    @Override
    public void onAccessChanged(Integer value) {
        Logger.e(getClass().getSimpleName() + " onAccessChanged " + value);
        // Stores the declared value and the insurance part taken from it, and shows the price at
        // once. Protection is then added to or removed from the existing requirement set depending
        // on whether the value is positive. setupPrice is not called, so the other price parts
        // keep their previous values.
        Price price = orderModel.getPrice();
        // Integer division drops the remainder: 250 gives 2 and 99 gives 0. setInitAccess receives
        // the raw value, while onCreateView rebuilds it as part * 100.
        price.setInsurancePart(value / 100);
        Logger.e(getClass().getSimpleName() + " InsurancePart " + price.getInsurancePart());
        parcelRequirementsView.setInitAccess(value);
        mIncrementPriceButton.setPrice(price);
        orderModel.setAccessedValue(value);
        orderModel.setPrice(price);
        Set<ParcelRequirementsTypes> parcelRequirements = orderModel.getParcelRequirement();
        if (parcelRequirements != null && value > 0) {
            parcelRequirements.add(ParcelRequirementsTypes.protection);
        } else if (parcelRequirements != null && parcelRequirements.contains(ParcelRequirementsTypes.protection) && value <= 0) {
            parcelRequirements.remove(ParcelRequirementsTypes.protection);
        }
        orderModel.setParcelRequirement(parcelRequirements);
        refreshOrder();
    }

    @Override
    public void onRequirementsSetChanged(Set<ParcelRequirementsTypes> requirementsSet) {
        // setupPrice reads the requirements from the model, so they are stored before repricing.
        orderModel.setParcelRequirement(requirementsSet);
        setupPrice();
        refreshOrder();
    }

    @Override
    public void onLoadingTypeChanged(LoadingTypes loadingType) {
        // The loading type is stored before setupPrice because that method reads it from the model
        // to compute the loaders part.
        orderModel.setLoadingType(loadingType);
        refreshOrder();
        setupPrice();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.e(getClass().getSimpleName() + " onPause ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.e(getClass().getSimpleName() + " onStop ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e(getClass().getSimpleName() + " onResume ");
        // Registers again when the fragment returns to the foreground.
        orderCreationObservable = ((BoosikApp) getContext().getApplicationContext()).getOrderCreationObservable();
        orderCreationObservable.addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Reacts only when the notifier's class is exactly OrderCreationObservable, not a
        // subclass.
        if (o.getClass().equals(OrderCreationObservable.class)) {
            refreshPrice();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.e(OrderPriceFragment.class.getSimpleName() + " onDestroyView  deleteObservers ");
        // Unregisters so the shared observable stops calling into a fragment whose view is gone.
        // onCreateView or onResume registers it again.
        orderCreationObservable.deleteObserver(this);
    }

    /**
     * Pulls the shared order and shows its price. Nothing happens before the observable is known,
     * and the button is updated only once it exists and the order has a Price.
     */
    public void refreshPrice() {
        if (orderCreationObservable != null) {
            this.orderModel = orderCreationObservable.getOrder();
            if (mIncrementPriceButton != null && orderModel.getPrice() != null) {
                mOrderPrice = orderModel.getPrice();
                mIncrementPriceButton.setPrice(mOrderPrice);
            }
        }
    }

    /**
     * Builds default tariffs used until the request succeeds. A successful response replaces them
     * and reprices the order.
     * A failed response only logs, and a network failure shows a toast, so the defaults remain in
     * both cases.
     */
    private void getTariffs() {
        DeliveryPrice defaultTariffs = new DeliveryPrice();
        // The defaults charge 2 percent of the kilometre part for fragile, 1 percent for
        // refrigerator, and 50 per loaders hour.
        defaultTariffs.setFragile(2);
        defaultTariffs.setRefrigerator(1);
        defaultTariffs.setLoadersHour(50);
        // The defaults list one locality with a coefficient of 2.0, which applies only on local
        // routes.
        List<DeliveryPrice.LocalityCoefficient> coefList = new ArrayList<>();
        DeliveryPrice.LocalityCoefficient coefficient = new DeliveryPrice.LocalityCoefficient();
        coefficient.setLocalityId("ChIJBUVa4U7P1EAR_kYBF9IxSXY");
        coefficient.setCoefficients(2.0);
        coefList.add(coefficient);
        defaultTariffs.setLocalityCoefficients(coefList);

        // Three tariff types are listed, but setupPrice only looks up the passenger_car and truck
        // entries.
        List<DeliveryPrice.Tariff> tariffList = new ArrayList<>();
        DeliveryPrice.Tariff tariff;
        tariff = new DeliveryPrice.Tariff();
        tariff.setType(DeliveryTypes.courier.name());
        tariff.setLocalMinPrice(60);
        tariff.setIntercityMinPrice(80);
        tariffList.add(tariff);
        tariff = new DeliveryPrice.Tariff();
        tariff.setType(DeliveryTypes.passenger_car.name());
        tariff.setLocalMinPrice(50);
        tariff.setLocalMinKm(3);
        tariff.setPriceLocalPerKm(3.0);
        tariff.setIntercityMinPrice(80);
        tariff.setIntercityMinKm(35);
        tariff.setPriceIntercityPerKm(0.1);
        tariffList.add(tariff);
        tariff = new DeliveryPrice.Tariff();
        tariff.setType(DeliveryTypes.truck.name());
        tariff.setLocalMinPrice(110);
        tariff.setLocalMinKm(10);
        tariff.setPriceLocalPerKm(5.0);
        tariff.setIntercityMinPrice(250);
        tariff.setIntercityMinKm(50);
        tariff.setPriceIntercityPerKm(2.0);
        tariffList.add(tariff);
        defaultTariffs.setTariffs(tariffList);

        // Set before the request, so the setupPrice call in onCreateView can price right away.
        currentTariffs = defaultTariffs;

        Call<DeliveryPrice> call = restClient.getOrdersService().getTariffs("mock");
        call.enqueue(new Callback<DeliveryPrice>() {
            @Override
            public void onResponse(Call<DeliveryPrice> call, Response<DeliveryPrice> response) {
                if (response.isSuccessful()) {
                    // Later price calculations use the server tariffs, and the price already shown
                    // is recalculated with them.
                    currentTariffs = response.body();
                    // isAdded stops repricing after the fragment has left its activity, because
                    // setupPrice needs getContext.
                    if (isAdded()) {
                        setupPrice();
                    }
                } else {
                    Logger.e(getClass().getSimpleName() + " getTariffs  !response.isSuccessful()");
                }
            }

            @Override
            public void onFailure(Call<DeliveryPrice> call, Throwable t) {
                serverError(t);
            }
        });

    }

    private void serverError(Throwable t) {
        // When the fragment is detached, both the toast and the Crashlytics record are skipped,
        // because getString and the toast need a context.
        if (!isAdded() || getContext() == null) {
            return;
        }
        Toast.makeText(getContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        FirebaseCrashlytics.getInstance().recordException(t);
    }
}
