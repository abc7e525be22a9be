/*
 * Shows one delivery order read-only: its description, pickup and delivery addresses and contacts,
 * pictures, an options grid, and, for product orders, a product list with a price breakdown. A
 * caller creates the fragment with newInstance and must hand it the order through setOrder before
 * the view is built, because initView reads currentOrder only once, when the view is created.
 * onCreateView loads the signed-in user from stored preferences and then runs initView, which
 * fills every view from the order and the helper methods below. The toolbar's back arrow leaves
 * through navigateBack.
 */
package ua.com.telbetia.boosik.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.MainActivity;
import ua.com.telbetia.boosik.adapters.OrderDetailGridAdapter;
import ua.com.telbetia.boosik.adapters.OrderDetailsProductsAdapter;
import ua.com.telbetia.boosik.adapters.OrderImagePagerAdapter;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.models.pojo.ProductOptionRequest;
import ua.com.telbetia.boosik.ui.elements.ViewPagerIndicator;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.OrderPaymentTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelRequirementsTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelSizeTypes;
import ua.com.telbetia.boosik.utils.enums.UserRole;

/**
 * Holds the order and display settings in plain fields, not in the arguments bundle, so whoever
 * shows the fragment sets them through the setters.
 */
public class OrderDetailsFragment extends Fragment {
    /**
     * Stays null if no context is attached when the view is created, because the lookup in
     * onCreateView catches that failure and only logs it.
     */
    private User authUserData = null;
    /**
     * Source of everything initView shows; when it is null the layout keeps its defaults and only
     * an error is logged.
     */
    private OrderPojo currentOrder = null;
    /**
     * Defaults to without_loading when setLoadingType is never called.
     */
    private LoadingTypes loadingType = LoadingTypes.without_loading;

    /**
     * Attaches an empty arguments bundle; the order itself comes later through setOrder.
     */
    public static OrderDetailsFragment newInstance() {
        Bundle args = new Bundle();
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOrder(OrderPojo currentOrder) {
        this.currentOrder = currentOrder;
    }

    public void setLoadingType(LoadingTypes loadingType) {
        this.loadingType = loadingType;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        try {
            // requireNonNull throws when getContext() is null; the catch below logs that case and
            // leaves authUserData null instead of failing view creation.
            authUserData = BoosikSP.getInstance(Objects.requireNonNull(getContext()).getApplicationContext()).getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        initView(view);
        return view;
    }

    /**
     * Looks up all views first, then fills them only when currentOrder is set.
     */
    private void initView(View view) {
        TextView descriptionTextView = view.findViewById(R.id.order_details_description_text_view);
        TextView depAdrTextView = view.findViewById(R.id.order_details_departure_adr_text_view);
        TextView depPersonTextView = view.findViewById(R.id.order_details_departure_person_text_view);
        TextView depPhoneTextView = view.findViewById(R.id.order_details_departure_phone_text_view);
        TextView delAdrTextView = view.findViewById(R.id.order_details_delivery_adr_text_view);
        TextView delPersonTextView = view.findViewById(R.id.order_details_delivery_person_text_view);
        TextView delPhoneTextView = view.findViewById(R.id.order_details_delivery_phone_text_view);
        FrameLayout otherImagesFrameLayout = view.findViewById(R.id.order_details_other_images_frame);
        LinearLayout detailedPricingLinearLayout = view.findViewById(R.id.order_details_products_pricing_liniear);
        RecyclerView productsRecyclerView = view.findViewById(R.id.order_details_products_recycler);
        TextView sumPriceTextView = view.findViewById(R.id.order_details_sum_text_view);
        TextView discountPriceTextView = view.findViewById(R.id.order_details_discount_text_view);
        TextView deliveryPriceTextView = view.findViewById(R.id.order_details_delivery_price_text_view);
        TextView totalPriceTextView = view.findViewById(R.id.order_details_total_price_text_view);


        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        GridView optionsGrid = view.findViewById(R.id.options_grid);
        List<OrderDetailGridAdapter.Item> optionsList = new ArrayList<>();
        ViewPager otherImagesViewPager = view.findViewById(R.id.order_image_pager);
        ViewPagerIndicator tabs = view.findViewById(R.id.view_pager_indicator);


        // Without an order, the views stay as the layout defines them and the else branch at the
        // end only logs.
        if (currentOrder != null) {
            // Product orders need both the flag and a non-empty product list; otherwise the image
            // frame is shown in place of the product list and price block.
            if (currentOrder.isHasProduct() && !currentOrder.getProductList().isEmpty()) {
                otherImagesFrameLayout.setVisibility(View.GONE);
                detailedPricingLinearLayout.setVisibility(View.VISIBLE);
                productsRecyclerView.setVisibility(View.VISIBLE);
                productsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                productsRecyclerView.setAdapter(new OrderDetailsProductsAdapter(currentOrder.getProductList()));
                //fill prices:
                double delSum = currentOrder.getDeliveryPrice().getReal() + currentOrder.getDeliveryPrice().getAddition();
                // The full product price comes from options and units (see getProductsSumPrice),
                // while getProductsPrice is used as the already-discounted amount.
                double sumPrice = getProductsSumPrice(currentOrder.getProductList());
                double discountPrice = currentOrder.getProductsPrice();
                // With delivery 50, product sum 200 and discounted price 180, the discount reads
                // "-20.00" and the total reads "230.00", because the total uses the discounted
                // price.
                double totalPrice = delSum + discountPrice;
                deliveryPriceTextView.setText(roundedPriceString(delSum, 2));
                sumPriceTextView.setText(roundedPriceString(sumPrice, 2));
                // With no saving the text is a plain "0", not a two-decimal value.
                discountPriceTextView.setText(sumPrice > discountPrice ? "-" + roundedPriceString(sumPrice - discountPrice, 2) : "0");
                totalPriceTextView.setText(roundedPriceString(totalPrice, 2));
            } else {
                otherImagesFrameLayout.setVisibility(View.VISIBLE);
                detailedPricingLinearLayout.setVisibility(View.GONE);
                productsRecyclerView.setVisibility(View.GONE);
            }

            descriptionTextView.setText(currentOrder.getParcelDescription());

            // The image pager is set up in both branches, even when its frame is hidden for
            // product orders.
            OrderImagePagerAdapter orderImagePagerAdapter = new OrderImagePagerAdapter(getFragmentManager());
            orderImagePagerAdapter.setPicturesLinks(currentOrder.getPicturesList());
            otherImagesViewPager.setAdapter(orderImagePagerAdapter);
            tabs.setupWithViewPager(otherImagesViewPager);

            OrderPojo.Adr fromAdr = currentOrder.getRoute().getFrom();
            depAdrTextView.setText(String.format("%1$s, %2$s, %3$s", fromAdr.getCity(), fromAdr.getRouteName(), fromAdr.getStreetNumber()));
            OrderPojo.OrderPerson sendingPerson = currentOrder.getPersons().getSent();
            depPersonTextView.setText(String.format("%1$s %2$s", sendingPerson.getFirstName(), sendingPerson.getLastName()));
            // formatPhone returns "" for a null or empty number, so replace cannot throw here; the
            // catch covers a null result from the formatter and then shows the raw number.
            String phoneSendingPerson = formatPhone(sendingPerson.getPhone());
            try {
                depPhoneTextView.setText(phoneSendingPerson.replace("+", ""));
            } catch (Exception e) {
                depPhoneTextView.setText(sendingPerson.getPhone());

            }
            // The dial URI uses the raw stored number with "+" removed, not the formatted text
            // shown in the view.
            depPhoneTextView.setOnClickListener(view1 -> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                try {
                    // A null phone makes replace throw; the catch then dials only when the number
                    // is non-null, so a missing phone opens no dialer.
                    intent.setData(Uri.parse("tel:" + sendingPerson.getPhone().replace("+", "")));
                    startActivity(intent);
                } catch (Exception e) {
                    if (sendingPerson.getPhone() != null) {
                        intent.setData(Uri.parse("tel:" + sendingPerson.getPhone()));
                        startActivity(intent);
                    }
                }
            });

            OrderPojo.Adr toAdr = currentOrder.getRoute().getTo();
            delAdrTextView.setText(String.format("%1$s, %2$s, %3$s", toAdr.getCity(), toAdr.getRouteName(), toAdr.getStreetNumber()));
            OrderPojo.OrderPerson receivingPerson = currentOrder.getPersons().getGet();
            delPersonTextView.setText(String.format("%1$s %2$s", receivingPerson.getFirstName(), receivingPerson.getLastName()));
            // Unlike the sender's number, the receiver's number is shown unformatted, with only
            // "+" removed.
            String phoneReceivingPerson = receivingPerson.getPhone();
            try {
                // A null phone throws here, and the catch then sets null text on the view.
                delPhoneTextView.setText(phoneReceivingPerson.replace("+", ""));
            } catch (Exception e) {
                delPhoneTextView.setText(phoneReceivingPerson);

            }
            delPhoneTextView.setOnClickListener(view1 -> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                try {
                    intent.setData(Uri.parse("tel:" + receivingPerson.getPhone().replace("+", "")));
                    startActivity(intent);
                } catch (Exception e) {
                    if (receivingPerson.getPhone() != null) {
                        intent.setData(Uri.parse("tel:" + receivingPerson.getPhone()));
                        startActivity(intent);
                    }
                }
            });
            //fill options grid
            OrderDetailGridAdapter.Item sizeOfParcelItem = new OrderDetailGridAdapter.Item(R.string.order_small_size_label, R.drawable.ic_small_size);
            // With no size, the grid keeps the small-size item created above and only logs; a
            // non-empty size must match a ParcelSizeTypes constant name exactly, or valueOf
            // throws.
            if (currentOrder.getParcelSize()!=null && currentOrder.getParcelSize().length()>0) {
                ParcelSizeTypes parcelSize = ParcelSizeTypes.valueOf(currentOrder.getParcelSize());
                switch (parcelSize) {
                    case small:
                        sizeOfParcelItem = new OrderDetailGridAdapter.Item(R.string.order_small_size_label, R.drawable.ic_small_size);
                        break;
                    case middle:
                        sizeOfParcelItem = new OrderDetailGridAdapter.Item(R.string.order_middle_size_label, R.drawable.ic_middle_size);
                        break;
                    case big:
                        sizeOfParcelItem = new OrderDetailGridAdapter.Item(R.string.order_big_size_label, R.drawable.ic_big_size);
                        break;
                    case overall:
                        sizeOfParcelItem = new OrderDetailGridAdapter.Item(R.string.order_overall_size_label, R.drawable.ic_overall_size);
                        break;

                }
            } else  {
                Logger.e("currentOrder.getParcelSize() = null");
            }
            // The size item always comes first in the grid; requirement and payment items follow.
            optionsList.add(sizeOfParcelItem);
            if (currentOrder.getParcelRequirements() != null && currentOrder.getParcelRequirements().size() > 0) {
                // A set merges repeated entries, so each option shows at most once; for example
                // "loaders" together with a loading type still shows one loaders item. Because
                // HashSet has no defined order, these items may appear in any order.
                Set<ParcelRequirementsTypes> parcelRequirementsSet = new HashSet<>();
                for (String req: currentOrder.getParcelRequirements()) {
                    // A string that names a requirement constant is used as is; a string that
                    // names a loading type other than without_loading becomes the loaders option;
                    // any other string is ignored.
                    if (requirementsEnumContains(req)) parcelRequirementsSet.add(ParcelRequirementsTypes.valueOf(req));
                    else if (loadingEnumContains(req)) {
                        if (!req.equals(LoadingTypes.without_loading.name())) parcelRequirementsSet.add(ParcelRequirementsTypes.loaders);
                    }
                }
                for (ParcelRequirementsTypes pr : parcelRequirementsSet) {
                    switch (pr) {
                        case packed:
                            optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_parcel_packed_label, R.drawable.ic_packed));
                            break;
                        case fragile:
                            optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_parcel_fragile_label, R.drawable.ic_fragile));
                            break;
                        case refrigerator:
                            optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_parcel_refrigerator_label, R.drawable.ic_refrigerator));
                            break;
                        case loaders:
                            optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_parcel_loaders_label, R.drawable.ic_loaders));
                            break;
                        case protection:
                            optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_parcel_transportation_protection_label, R.drawable.ic_protection));
                            break;
                    }
                }
            }

            // The payment type is compared against the enum names; an unmatched type adds no
            // payment item, and a null type throws on equals.
            if (currentOrder.getPaymentType().equals(OrderPaymentTypes.card.toString())) optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_creation_credit_card_label, R.drawable.ic_credit_card));
            else if (currentOrder.getPaymentType().equals(OrderPaymentTypes.cash.toString())) optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_creation_credit_cash_label, R.drawable.ic_cash));
            else if (currentOrder.getPaymentType().equals(OrderPaymentTypes.bonus.toString())) optionsList.add(new OrderDetailGridAdapter.Item(R.string.order_creation_credit_bonus_label, R.drawable.ic_bonus));



            OrderDetailGridAdapter gridAdapter = new OrderDetailGridAdapter(optionsList);
            // The adapter gets the context separately, after construction.
            gridAdapter.setContext(getContext());
            optionsGrid.setAdapter(gridAdapter);
            switch (loadingType) {
                case without_loading:
                    break;
            }
            // A null or unknown category falls back to sending after logging.
            OrderCategories category = OrderCategories.sending;
            try {
                category = OrderCategories.valueOf(currentOrder.getCategory());
            } catch (IllegalArgumentException e) {
                Logger.e(OrderControlFragment.class.getSimpleName() + "  unknown order category");
            } catch (NullPointerException e) {
                Logger.e(OrderControlFragment.class.getSimpleName() + "  null order category");
            }
            // A null or unknown user role falls back to average after logging.
            UserRole userRole = UserRole.average;
            try{
                userRole = UserRole.valueOf(currentOrder.getUserRole());
            } catch (IllegalArgumentException e) {
                Logger.e(OrderDetailsFragment.class.getSimpleName() + "  unknown userRole");
            } catch (NullPointerException e) {
                Logger.e(OrderDetailsFragment.class.getSimpleName() + "  null userRole");
            }
            // Sending orders hide both phone numbers; every other category shows them.
            if (category.equals(OrderCategories.sending)) {
                depPhoneTextView.setVisibility(View.GONE);
                delPhoneTextView.setVisibility(View.GONE);
            } else {
                depPhoneTextView.setVisibility(View.VISIBLE);
                delPhoneTextView.setVisibility(View.VISIBLE);
            }

        } else {
            Logger.e("currentOrder == null");
        }
    }

    /**
     * Formats with the device locale's country code and returns "" for a null or empty number, so
     * callers never get null for missing input.
     */
    private String formatPhone(String phone) {
        String result = "";
        if (phone != null && !TextUtils.isEmpty(phone)) {
            String m_phoneNumber = phone;
            // formatNumber expects a two-letter ISO 3166-1 country code
            String m_CountryCode = Locale.getDefault().getCountry();
            // PhoneNumberUtils.formatNumber returns null when it cannot format the number, and the
            // caller's catch handles that.
            result = PhoneNumberUtils.formatNumber(m_phoneNumber, m_CountryCode);
        }
        return result;
    }

    /**
     * HALF_UP at the given scale always yields exactly that many decimals; for example 3.14159
     * gives "3.14" and 5 gives "5.00". new BigDecimal(double) keeps the exact binary value, so
     * 2.675, stored as slightly less than that, rounds to "2.67".
     */
    private String roundedPriceString(double value, int places) {
        BigDecimal roundedPrice = new BigDecimal(value);
        roundedPrice = roundedPrice.setScale(places, RoundingMode.HALF_UP);
        return roundedPrice.toString();
    }

    /**
     * Adds each option's price times its count, then the product's cost times its count; for
     * example an option at 5 × 2 plus a product at 3 × 4 gives 22. Every product needs non-null
     * options and a non-null unit, since both are dereferenced without checks.
     */
    private double getProductsSumPrice(List<OrderNewModel.ParcelDescription> productsList) {
        double result = 0;
        for (OrderNewModel.ParcelDescription productModel : productsList) {
            for (ProductOptionRequest option : productModel.getProductOptions()) {
                result = result + (option.getPrice() * option.getCount());
            }
            // For unit "kg" the count is multiplied by ten before cost is applied, so cost 3 with
            // count 2 adds 60 rather than 6.
            if (productModel.getUnit().equals("kg")) result = result + (productModel.getCost() * (productModel.getCount() * 10));
            else result = result + (productModel.getCost() * productModel.getCount());
        }
        return result;
    }

    /**
     * Matches exact constant names, so the caller can use valueOf without an
     * IllegalArgumentException; case differs and null both give false.
     */
    private boolean requirementsEnumContains(String test) {
        for (ParcelRequirementsTypes parcelRequirementsTypes : ParcelRequirementsTypes.values()) {
            if (parcelRequirementsTypes.name().equals(test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same exact-name check against LoadingTypes, used to turn loading entries in the requirements
     * list into the loaders option.
     */
    private boolean loadingEnumContains(String test) {
        for (LoadingTypes loadingTypes : LoadingTypes.values()) {
            if (loadingTypes.name().equals(test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries three exits in order: pop this fragment's back stack if it has entries, else hand the
     * back press to the host activity, else, with no activity attached, start MainActivity.
     */
    private void navigateBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Logger.i("OrderControlFragment", "popping backstack");
            fragmentManager.popBackStack();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            Logger.i("OrderControlFragment", "nothing on backstack");
            Intent intent = new Intent(getContext(),MainActivity.class);
            startActivity(intent);
        }
    }
}
