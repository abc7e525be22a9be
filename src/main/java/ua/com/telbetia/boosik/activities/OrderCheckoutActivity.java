/*
 * Runs the checkout screen for an order assembled from one store. It reads products and options
 * from the global OrderFromStore.ORDER, the route and price from the application's shared
 * OrderModel, and the signed-in user from BoosikSP. Prices are recomputed by setupPrice from the
 * current tariffs each time setTextViewsData or prepareOrder runs, and that method writes the
 * route type and price back into the shared OrderModel. Switch and button events change the
 * payment type, an added delivery amount and the courier search time, then redraw through
 * setTextViewsData. The checkout button validates the form, turns the state into an OrderNewModel
 * and posts it as JSON. initViews must run before any method that writes to a view.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.BoosikApp;
import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.dialog.OrderCreationSuccessfulDialog;
import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderFromStore;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.Price;
import ua.com.telbetia.boosik.models.Promocode;
import ua.com.telbetia.boosik.models.PromocodeResponse;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.BonusWallet;
import ua.com.telbetia.boosik.models.pojo.DeliveryPrice;
import ua.com.telbetia.boosik.models.pojo.OrderCreationResponse;
import ua.com.telbetia.boosik.models.pojo.OrderNewModel;
import ua.com.telbetia.boosik.models.pojo.Product;
import ua.com.telbetia.boosik.models.pojo.ProductOption;
import ua.com.telbetia.boosik.models.pojo.ProductOptionRequest;
import ua.com.telbetia.boosik.models.pojo.Store;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.DeliveryTypes;
import ua.com.telbetia.boosik.utils.enums.OrderPaymentTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelRequirementsTypes;
import ua.com.telbetia.boosik.utils.enums.ParcelSizeTypes;
import ua.com.telbetia.boosik.utils.enums.RouteTypes;

/**
 * The activity is its own listener for the payment and recipient switches and for every button;
 * onCheckedChanged and onClick dispatch on the view id.
 */
public class OrderCheckoutActivity extends AppCompatActivity implements Switch.OnCheckedChangeListener, View.OnClickListener {

    private EditText phoneNumberEditText, firstNameEditText, lastNameEditText, promocodeEditText;
    private Switch payWithCardSwitch, payWithCashSwitch, payWithBonusesSwitch;
    private TextView orderPriceTextView, deliveryPriceTextView, totalPriceTextView, courierSearchTimeTextView;
    private ImageButton courierSearchTimeMinusButton, deliveryPriceMinusButton;
    private Button orderCheckoutButton;
    /**
     * Shared client whose orders service is used both for the tariff request and for order
     * creation.
     */
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Starts as cash even though no switch is checked at start. Checkout still refuses until one
     * of the three payment switches is on, and unchecking a switch never resets this value.
     */
    private OrderPaymentTypes paymentType = OrderPaymentTypes.cash;
    private User mAuthUserData;
    /**
     * searchCourierMinutes stays within 30 to 120 in steps of 30. deliveryPrice is the amount the
     * user adds on top of the tariff's main price; it changes in steps of 5, and the minus button
     * keeps it at zero or above. discount is the promo amount subtracted from the shown total.
     */
    private int searchCourierMinutes, discount, deliveryPrice;
    /**
     * Shared with the rest of the order flow through the application object; setupPrice replaces
     * its price and route type in place.
     */
    private OrderModel orderModel;
    /**
     * Null until getTariffs runs. While it is null, or while its tariff list is null, setupPrice
     * keeps the price it was given.
     */
    private DeliveryPrice currentTariffs;
    /**
     * Null until the bonus request succeeds; while it is null, the bonus payment switch cannot
     * stay on.
     */
    private BonusWallet bonus;
    /**
     * Sent as the language for requests; it keeps this default if reading the user data throws
     * first.
     */
    private String mLanguageCode = "en";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so strings and layouts resolve in
        // the language that LocaleHelper keeps.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Autofill exists from API 26. Here the whole window and its descendants are excluded, so
        // the system does not fill the phone and name fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        setContentView(R.layout.activity_order_checkout);
        // Defaults are the shortest search time and no added delivery amount. The order model read
        // from the application is used below without a null check.
        this.searchCourierMinutes = 30;
        this.deliveryPrice = 0;
        this.orderModel = ((BoosikApp) getApplicationContext()).getOrderCreationObservable().getOrder();

        // A NullPointerException while reading the user or the language is recorded and swallowed.
        // mAuthUserData then stays null, which sends the screen down the authorization branch
        // below.
        try {
            mAuthUserData = BoosikSP.getInstance(getApplicationContext()).getUserData();
            mLanguageCode = LocaleHelper.getLanguage(this);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        setupToolbar();

        // Without a token the tariff and bonus requests are skipped, since both need it. The views
        // are still filled, then authorization is opened in this screen's place. The open is posted
        // with a 50 ms delay, so it runs after onCreate has returned.
        if (mAuthUserData == null || mAuthUserData.getToken() == null || mAuthUserData.getToken().length() <= 0) {
            initViews();
            prepareOrder();
            setTextViewsData();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(OrderCheckoutActivity.this, AuthorizationActivity.class);
                    intent.putExtra("ORDER_CREATION_ACT_KEY", "ORDER_CREATION_ACT_KEY_PRODUCTS");
                    startActivity(intent);
                    finish();
                }
            }, 50);
        } else {
            // getTariffs installs a built-in tariff set synchronously before starting its request,
            // so the first setTextViewsData call already prices with a courier tariff; the
            // response later replaces it and redraws. The bonus result arrives later and is read
            // only when the bonus switch is turned on.
            getTariffs();
            loadUserBonus();
            initViews();
            prepareOrder();
            setTextViewsData();
        }

    }

    /**
     * Sets the toolbar's back icon; pressing it just closes the screen.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.checkout_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_new_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Loads the signed-in user's bonus wallet using the token. A successful response with a body
     * is kept in bonus. Any other outcome leaves bonus as it was and shows a toast, and a
     * transport failure is also recorded.
     */
    private void loadUserBonus() {
        Network.API.getUserBonus(mAuthUserData.getToken())
                .enqueue(new Callback<BonusWallet>() {
                    @Override
                    public void onResponse(Call<BonusWallet> call, Response<BonusWallet> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            bonus = response.body();
                        } else {
                            Toast.makeText(OrderCheckoutActivity.this, getString(R.string.promo_load_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BonusWallet> call, Throwable t) {
                        Toast.makeText(OrderCheckoutActivity.this, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                        FirebaseCrashlytics.getInstance().recordException(t);
                    }
                });
    }

    /**
     * Looks up every view, wires the listeners and shows the products price. It assigns the view
     * fields that setTextViewsData and prepareOrder read, so it must run before them.
     */
    private void initViews() {
        Switch iAmRecipientSwitch = findViewById(R.id.checkout_i_am_recipient_switch);

        // Without a token the recipient switch is disabled, because it would copy fields from an
        // absent user. With a token, this activity becomes its listener.
        if (mAuthUserData == null || mAuthUserData.getToken() == null || mAuthUserData.getToken().length() <= 0) {
            iAmRecipientSwitch.setEnabled(false);
        } else {
            iAmRecipientSwitch.setOnCheckedChangeListener(this);
        }

        phoneNumberEditText = findViewById(R.id.checkout_your_number_edit_text);
        firstNameEditText = findViewById(R.id.checkout_name_edit_text);
        lastNameEditText = findViewById(R.id.checkout_last_name_edit_text);
        promocodeEditText = findViewById(R.id.checkout_promocode_edit_text);

        // Each edit that leaves text in the field sends its own promo request. Typing a six-letter
        // code sends up to six requests, and whichever successful response is applied last sets
        // the discount.
        promocodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field sends nothing, so erasing the code by hand leaves the last
                // discount in place; only the recipient switch resets it.
                if (s.length() > 0) {
                    sendPromoCode(s.toString());
                }
            }
        });

        payWithCardSwitch = findViewById(R.id.checkout_payment_card_switch);
        payWithCashSwitch = findViewById(R.id.checkout_payment_cash_switch);
        payWithBonusesSwitch = findViewById(R.id.checkout_payment_bonuses_switch);

        payWithCardSwitch.setOnCheckedChangeListener(this);
        payWithCashSwitch.setOnCheckedChangeListener(this);
        payWithBonusesSwitch.setOnCheckedChangeListener(this);

        orderPriceTextView = findViewById(R.id.checkout_order_price_text_view);
        // Concatenating a double prints it without trailing zeros, so a price of 12.5 shows as
        // 12.5, not 12.50.
        orderPriceTextView.setText(roundDouble(getProductsPrice(), 2) + "");

        deliveryPriceMinusButton = findViewById(R.id.checkout_delivery_price_minus_btn);
        deliveryPriceTextView = findViewById(R.id.checkout_delivery_price_count_text_view);

        ImageButton deliveryPricePlusButton = findViewById(R.id.checkout_delivery_price_plus_btn);

        deliveryPriceMinusButton.setOnClickListener(this);
        deliveryPricePlusButton.setOnClickListener(this);

        totalPriceTextView = findViewById(R.id.checkout_total_price_text_view);

        courierSearchTimeMinusButton = findViewById(R.id.checkout_courier_search_time_minus_btn);
        courierSearchTimeTextView = findViewById(R.id.checkout_courier_search_time_text_view);
        ImageButton courierSearchTimePlusButton = findViewById(R.id.checkout_courier_search_time_plus_btn);

        courierSearchTimeMinusButton.setOnClickListener(this);
        courierSearchTimePlusButton.setOnClickListener(this);

        orderCheckoutButton = findViewById(R.id.checkout_order_button);

        orderCheckoutButton.setOnClickListener(this);
        // Enabled here. It is disabled while an order request runs and enabled again when that
        // request fails.
        orderCheckoutButton.setEnabled(true);
    }

    /**
     * Sends the code together with the products price rounded to two places and the store id. Gson
     * serialises them and the JSON is posted as the single form field promocode, with the token
     * and language as headers. A new OkHttpClient is built on each call, and results arrive on an
     * OkHttp worker thread.
     */
    private void sendPromoCode(final String code) {
        OkHttpClient client = new OkHttpClient();

        Gson gson = new Gson();
        Promocode promocode = new Promocode(code, roundDouble(getProductsPrice(), 2), OrderFromStore.ORDER.getStore().getId());
        String jsonString = gson.toJson(promocode);

        FormBody body = new FormBody.Builder()
                .add("promocode", jsonString)
                .build();


        Request request = new Request.Builder()
                .url("https://shop.example/app/promocode.php")
                .addHeader("csrftoken", mAuthUserData.getToken())
                .addHeader("language_code", mLanguageCode)
                .post(body)
                .build();

        // A transport failure is ignored: no toast is shown, and the discount and prices stay as
        // they were.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // body().string() reads the whole body and closes it, so only the unsuccessful
                // branch needs an explicit close. A successful response whose status is false
                // changes nothing.
                if (response.isSuccessful()) {
                    PromocodeResponse promocodeResponse = new Gson().fromJson(response.body().string(), PromocodeResponse.class);
                    if (promocodeResponse.isStatus()) {
                        Promocode promocode = promocodeResponse.getPromocode();
                        // The amount is cast to int, which drops any fraction; the new amount and
                        // the discount already arrive as ints. They are copied into final locals
                        // so the UI runnable can read them.
                        final int amount = (int) promocode.getAmount();
                        final int newAmount = promocode.getNew_amount();
                        final int discount = promocode.getDiscount();

                        // OkHttp calls back on a worker thread; views must be updated on the main thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUI(amount, newAmount, discount);
                            }
                        });
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Applies a promo result. It stores the discount, shows the server's new amount as the order
     * price and recomputes the total without calling setupPrice, so the main price already in
     * orderModel is used. Example: products 200, added delivery 10, discount 20 and main price 60
     * give a delivery label of 70 and a total of 250.
     */
    private void updateUI(final int amount, final int newAmount, int discount) {
        setDiscount(discount);
        orderPriceTextView.setText(roundDouble(newAmount, 2) + "");
        double totalPrice = getTotalPrice();
        double newTotalPrice = totalPrice - getDiscount();
        // The sum is numeric, because the empty string is added last; only the result becomes
        // text.
        deliveryPriceTextView.setText(deliveryPrice + orderModel.getPrice().getMain() + "");
        totalPriceTextView.setText(roundDouble((newTotalPrice + orderModel.getPrice().getMain()), 2) + "");
    }

    /**
     * The three payment switches act as a radio group: turning one on switches the other two off.
     * Those setChecked(false) calls re-enter this method with isChecked false, which every payment
     * branch ignores, so the calls do not loop.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkout_payment_card_switch:
                if (isChecked) {
                    // Card payment needs saved card info on the user. Without it, the switch turns
                    // itself back off and a toast is shown.
                    if (mAuthUserData.getPaymentCardInfo() != null) {
                        paymentType = OrderPaymentTypes.card;
                        payWithCashSwitch.setChecked(false);
                        payWithBonusesSwitch.setChecked(false);
                    } else {
                        payWithCardSwitch.setChecked(false);
                        Toast.makeText(this, getString(R.string.credit_card_error), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.checkout_payment_cash_switch:
                if (isChecked) {
                    paymentType = OrderPaymentTypes.cash;
                    payWithCardSwitch.setChecked(false);
                    payWithBonusesSwitch.setChecked(false);
                }
                break;
            case R.id.checkout_payment_bonuses_switch:
                if (isChecked) {
                    // Bonus payment is allowed only when the wallet covers getTotalPrice, which is
                    // the products price plus the added delivery amount, without the tariff main
                    // price or the discount. Example: a bonus of 250 against products 200 and an
                    // added 10 passes, since 250 is at least 210.
                    if (bonus != null && bonus.getBonus() >= getTotalPrice()) {
                        paymentType = OrderPaymentTypes.bonus;
                        payWithCardSwitch.setChecked(false);
                        payWithCashSwitch.setChecked(false);
                    } else {
                        payWithBonusesSwitch.setChecked(false);
                        Toast.makeText(this, getString(R.string.checkout_not_enouth_bonus), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // When checked, fills the recipient fields from the user and locks them. When
            // unchecked, clears and unlocks them. Clearing the promo code fires its watcher with
            // empty text, which sends no request, so the discount and order price are reset below.
            case R.id.checkout_i_am_recipient_switch:
                //add my personal info to checkout info form.
                if (mAuthUserData != null && isChecked) {
                    phoneNumberEditText.setText(mAuthUserData.getPhone());
                    firstNameEditText.setText(mAuthUserData.getFirstName());
                    lastNameEditText.setText(mAuthUserData.getLastName());
                    promocodeEditText.setText("");
                    phoneNumberEditText.setEnabled(false);
                    firstNameEditText.setEnabled(false);
                    lastNameEditText.setEnabled(false);
                    promocodeEditText.setEnabled(true);

                } else {
                    phoneNumberEditText.setText("");
                    firstNameEditText.setText("");
                    lastNameEditText.setText("");
                    promocodeEditText.setText("");
                    phoneNumberEditText.setEnabled(true);
                    firstNameEditText.setEnabled(true);
                    lastNameEditText.setEnabled(true);
                    promocodeEditText.setEnabled(true);
                }
                setDiscount(0);
                orderPriceTextView.setText(roundDouble(getProductsPrice(), 2) + "");
                // Redraws the delivery label, the total and the search time, with the discount now
                // zero.
                setTextViewsData();
                break;
        }
    }

    /**
     * Each button changes one counter or submits the order. Every click, whichever button, ends in
     * setTextViewsData, which recomputes the price and redraws the labels.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkout_delivery_price_minus_btn:
                // The condition reduces to deliveryPrice being above zero. Example: at 5 a press
                // drops it to 0, and the check below grays the minus icon; at 0 nothing changes
                // and the icon stays gray.
                if ((deliveryPrice + orderModel.getPrice().getMain()) > orderModel.getPrice().getMain()) {
                    deliveryPrice -= 5;
                } else {
                    deliveryPriceMinusButton.setImageDrawable(getDrawable(R.drawable.ic_minus_gray));
                }
                if ((deliveryPrice + orderModel.getPrice().getMain()) == orderModel.getPrice().getMain()) {
                    deliveryPriceMinusButton.setImageDrawable(getDrawable(R.drawable.ic_minus_gray));
                }
                break;
            case R.id.checkout_delivery_price_plus_btn:
                // The added amount has no upper limit.
                deliveryPrice += 5;
                deliveryPriceMinusButton.setImageDrawable(getDrawable(R.drawable.ic_minus_colored));
                break;

            case R.id.checkout_courier_search_time_minus_btn:
                // Example: at 60 a press gives 30 and the icon turns gray. At 30 the value stays
                // and the icon stays gray.
                if (searchCourierMinutes > 30) {
                    searchCourierMinutes -= 30;
                } else {
                    courierSearchTimeMinusButton.setImageDrawable(getDrawable(R.drawable.ic_minus_gray));
                }
                if (searchCourierMinutes == 30) {
                    courierSearchTimeMinusButton.setImageDrawable(getDrawable(R.drawable.ic_minus_gray));
                }
                break;

            case R.id.checkout_courier_search_time_plus_btn:
                // At 120 the value stays, but the minus icon is still set to its colored form.
                if (searchCourierMinutes < 120) {
                    searchCourierMinutes += 30;
                }
                courierSearchTimeMinusButton.setImageDrawable(getDrawable(R.drawable.ic_minus_colored));

                break;

            case R.id.checkout_order_button:
                // Without a token, checkout opens authorization in this screen's place, as
                // onCreate does.
                if (mAuthUserData == null || mAuthUserData.getToken() == null || mAuthUserData.getToken().length() <= 0) {
                    Intent intent = new Intent(this, AuthorizationActivity.class);
                    intent.putExtra("ORDER_CREATION_ACT_KEY", "ORDER_CREATION_ACT_KEY_PRODUCTS");
                    startActivity(intent);
                    finish();
                } else {
                    // Checks run in order, and only the first missing item gets an error: phone,
                    // then first name, then last name, then a payment switch.
                    if (TextUtils.isEmpty(phoneNumberEditText.getText())) {
                        phoneNumberEditText.setError(getString(R.string.required_error_phone));
                    } else if (TextUtils.isEmpty(firstNameEditText.getText())) {
                        firstNameEditText.setError(getString(R.string.required_error_first_name));
                    } else if (TextUtils.isEmpty(lastNameEditText.getText()))
                        lastNameEditText.setError(getString(R.string.required_error_last_name));
                    else if (!payWithBonusesSwitch.isChecked() && !payWithCashSwitch.isChecked() && !payWithCardSwitch.isChecked()) {
                        Toast.makeText(this, R.string.required_choose_payment, Toast.LENGTH_SHORT).show();
                    } else {
                        // Send order request
                        orderCheckoutButton.setEnabled(false);
                        // The button stays disabled until the request fails, which blocks a second
                        // submit. prepareOrder reads the form, the counters and the payment type
                        // as they are now.
                        createOrderRequest(prepareOrder());
                    }
                }
                break;
        }

        // This also runs after the checkout branch, so the labels are redrawn while the order
        // request is still pending.
        setTextViewsData();
    }

    /**
     * new BigDecimal(double) takes the double's exact binary value and then rounds half up.
     * BigDecimal.valueOf, used in getProductsPrice, starts from the double's decimal text instead.
     * Example: roundDouble(1.005, 2) gives 1.0, because 1.005 is stored slightly below itself.
     */
    private double roundDouble(double value, int places) {
        return new BigDecimal(value).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    /**
     * Sums every entry of the global options list, repeats included, then every product entry, and
     * rounds to two places half up. Example: two entries of a kg product with final cost 120 add
     * 12 each, and one piece product with share cost 50 adds 50, which gives 74 before options.
     * getUnit must be non-null for every product.
     */
    private double getProductsPrice() {
        double price = 0;

        List<ProductOption> opList = OrderFromStore.ORDER.getOptionsList();
        for (ProductOption op : opList) {
            price += op.getPrice();
        }

        List<Product> pList = OrderFromStore.ORDER.getProductList();
        for (Product p : pList) {
            // A product marked shared or share-open is priced by its share cost, anything else by
            // its final cost. Each list entry is one unit (0.1 kg of a kg product, at a tenth of
            // the cost), so repeated entries add up.
            boolean usesShareCost = ((p.getIsShare() == 1) || (p.getIsShareOpen() == 1));

            if (usesShareCost) {
                if (p.getUnit().equals("kg")) {
                    price += p.getShareCost() * 0.1d;
                } else {
                    price += p.getShareCost();
                }

            } else if (p.getUnit().equals("kg")) {
                price += p.getFinalCost() * 0.1d;
            } else {
                price += p.getFinalCost();
            }
        }

        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Recomputes the tariff price into orderModel. It then shows the main price plus the added
     * amount as the delivery label, and as the total shows products plus the added amount plus the
     * main price, less the discount, rounded to two places. The search time label starts at the
     * thirty-minute text and is replaced for 60, 90 and 120.
     */
    private void setTextViewsData() {
        orderModel.setPrice(setupPrice(orderModel.getPrice()));
        double totalPrice = getTotalPrice();
        double newTotalPrice = totalPrice - getDiscount();
        deliveryPriceTextView.setText(deliveryPrice + orderModel.getPrice().getMain() + "");
        totalPriceTextView.setText(roundDouble(newTotalPrice + orderModel.getPrice().getMain(), 2) + "");

        courierSearchTimeTextView.setText("30 минут");

        if (searchCourierMinutes == 60) {
            courierSearchTimeTextView.setText("1 час");
        }

        if (searchCourierMinutes == 90) {
            courierSearchTimeTextView.setText("1.5 часа");
        }

        if (searchCourierMinutes == 120) {
            courierSearchTimeTextView.setText("2 часа");

        }
    }

    /**
     * Builds the request body from the current state. It calls setupPrice first, so the delivery
     * price and route carry the latest tariff. In onCreate only this side effect is used and the
     * result is dropped. It needs a store on OrderFromStore.ORDER with a non-null phone.
     */
    private OrderNewModel prepareOrder() {
        Store s = OrderFromStore.ORDER.getStore();
        orderModel.setPrice(setupPrice(orderModel.getPrice()));

        OrderNewModel.Route route = createRoute();

        float  dKm = orderModel.getLengthKm();
        List<OrderNewModel.ParcelDescription> listOfProductsInOrder = getProductsParcelList();
        OrderNewModel.DeliveryPrice dPrice = new OrderNewModel.DeliveryPrice(orderModel.getPrice().getMain(), deliveryPrice);
        // Whitespace is stripped from the store phone, so "12 34" becomes 1234. The sender's
        // fourth field is empty, while the receiver's carries the promo code text.
        OrderNewModel.Person senderPerson = new OrderNewModel.Person(s.getType(), s.getName(), s.getPhone().replaceAll("\\s+", ""), "");
        OrderNewModel.Person receiverPerson = new OrderNewModel.Person(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(),
                phoneNumberEditText.getText().toString(), promocodeEditText.getText().toString());
        OrderNewModel.Persons persons = new OrderNewModel.Persons(senderPerson, receiverPerson);
        // Parcel size and parcel requirements are fixed for store orders.
        String courierCostCode = ParcelSizeTypes.small.toString();
        String parcelRequirements = ParcelRequirementsTypes.packed.toString();
        // Minutes are sent as seconds, so 90 becomes 5400.
        int msc = searchCourierMinutes * 60;
        String paymentTypeStr = paymentType.toString();

        return new OrderNewModel(route, dKm, listOfProductsInOrder, dPrice, courierCostCode, parcelRequirements, 0, persons, msc, paymentTypeStr);
    }

    /**
     * Products price plus the amount the user added. Callers add the tariff main price and
     * subtract the discount themselves.
     */
    private double getTotalPrice() {
        return getProductsPrice() + deliveryPrice;
    }

    /**
     * Turns the product list, where each entry is one unit, into one parcel line per product id,
     * with its count, unit price and the options attached to it. The map is keyed by the id alone,
     * so repeated entries overwrite each other with the same values. The returned order follows
     * HashMap iteration, not the list.
     */
    private List<OrderNewModel.ParcelDescription> getProductsParcelList() {
        Map<String, OrderNewModel.ParcelDescription> data = new HashMap<>();
        List<Product> pList = OrderFromStore.ORDER.getProductList();

        for (Product p : pList) {
            OrderNewModel.ParcelDescription parcelDescription;
            List<ProductOptionRequest> options = new ArrayList<>();

            // Each distinct option whose product id matches is attached once, with its count taken
            // from the full options list.
            for (ProductOption op : getUniqueOrderOptionItemsList()) {
                if (op.getProductId() == p.getId()) {
                    options.add(new ProductOptionRequest(op.getId(), op.getName(), op.getPrice(), getOptionCount(op), op.getProductId()));
                }
            }

            // The shared or share-open flag picks the share cost here. In both branches, kg items
            // use a tenth of the cost.
            if ((p.getIsShare() == 1) || (p.getIsShareOpen() == 1)) {
                if (p.getUnit().equals("kg")) {
                    // Example for a kg product: three entries with share cost 100 give a count of
                    // 0.3 and a unit price of 10.
                    parcelDescription = new OrderNewModel.ParcelDescription(p.getId(), getProductCount(p), (p.getShareCost() * 0.1d), p.getCode(), p.getStoreId(), options);
                } else {
                    parcelDescription = new OrderNewModel.ParcelDescription(p.getId(), getProductCount(p), p.getShareCost(), p.getCode(), p.getStoreId(), options);
                }

            } else {
                if (p.getUnit().equals("kg")) {
                    parcelDescription = new OrderNewModel.ParcelDescription(p.getId(), getProductCount(p), (p.getFinalCost() * 0.1d), p.getCode(), p.getStoreId(), options);
                } else {
                    parcelDescription = new OrderNewModel.ParcelDescription(p.getId(), getProductCount(p), p.getFinalCost(), p.getCode(), p.getStoreId(), options);
                }

            }
            data.put(String.valueOf(p.getId()), parcelDescription);
        }

        List<OrderNewModel.ParcelDescription> parcelDescriptionList = new ArrayList<>();
        for (String key : data.keySet()) {
            parcelDescriptionList.add(data.get(key));
        }

        return parcelDescriptionList;
    }

    /**
     * Keeps the first option seen for each id, in first-seen order. It does a linear search of the
     * options already kept, so the cost grows with the square of the list size.
     */
    private List<ProductOption> getUniqueOrderOptionItemsList() {
        List<ProductOption> uniqueOptionItems = new ArrayList<>();
        List<ProductOption> opList = OrderFromStore.ORDER.getOptionsList();

        for (ProductOption op : opList) {
            boolean isUnique = true;

            for (ProductOption item : uniqueOptionItems) {
                if (item.getId() == op.getId()) {
                    isUnique = false;
                    break;
                }
            }

            if (isUnique) {
                uniqueOptionItems.add(op);
            }
        }

        return uniqueOptionItems;
    }

    /**
     * Counts every entry of the options list that has the same id, whatever product it belongs to.
     * An option absent from the list gives 0.
     */
    private int getOptionCount(ProductOption productOption) {
        int count = 0;
        List<ProductOption> opList = OrderFromStore.ORDER.getOptionsList();

        for (ProductOption op : opList) {
            if (op.getId() == productOption.getId()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Sends the order JSON together with a map holding the token and language. Success needs a
     * body whose status text equals "true"; a dialog with the returned id is then shown unless the
     * activity is finishing, and the button stays disabled. Any other reply, or a transport
     * failure, shows a toast and enables the button again.
     */
    private void createOrderRequest(OrderNewModel orderRequest) {
        Map<String, String> options = new HashMap<>();
        options.put("csrftoken", mAuthUserData.getToken());
        options.put("language_code", mLanguageCode);
        String jsonOrder = new Gson().toJson(orderRequest);
        restClient.getOrdersService().createStrOrder(options, jsonOrder).enqueue(new Callback<OrderCreationResponse>() {
            @Override
            public void onResponse(Call<OrderCreationResponse> call, Response<OrderCreationResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                    String orderId = response.body().getId();
                    OrderCreationSuccessfulDialog dialog = OrderCreationSuccessfulDialog.newInstance(orderId);

                    if (!OrderCheckoutActivity.this.isFinishing()) {
                        dialog.show(getFragmentManager(), "atr2");
                    }

                } else {
                    Toast.makeText(OrderCheckoutActivity.this, "Не удалось создать заказ!", Toast.LENGTH_SHORT).show();
                    Logger.e("Unsuccessful order creation ");
                    orderCheckoutButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<OrderCreationResponse> call, Throwable t) {
                Toast.makeText(OrderCheckoutActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                FirebaseCrashlytics.getInstance().recordException(t);
                orderCheckoutButton.setEnabled(true);
            }
        });
    }

    /**
     * Counts entries with both the same id and the same store id. For a kg product it returns
     * tenths of a kilogram rounded to one place, so three entries give 0.3. Other units return the
     * plain count, and no match gives 0.
     */
    private double getProductCount(Product product) {
        List<Product> pList = OrderFromStore.ORDER.getProductList();
        int count = 0;

        for (Product p : pList) {
            if (p.getId() == product.getId() && p.getStoreId() == product.getStoreId()) {
                count++;
            }
        }

        if (pList.isEmpty() || count == 0) {
            return 0d;
        }

        if (product.getUnit().equals("kg")) {
            return roundDouble(count * 0.1d, 1);
        }

        return count;
    }

    /**
     * Chooses the route type and, when tariffs are loaded, recomputes the kilometre part of
     * orderModel's price from the courier tariff. getPrice edits orderModel's own Price and
     * returns it, so newPrice is that same object. When both route ends are null, both ids are
     * empty and the route is local.
     */
    private Price setupPrice(Price price) {
        String from = "";
        if (orderModel.getFrom() != null) {
            from = orderModel.getFrom().getLocalityId();
        }
        String toLocalityId = "";
        if (orderModel.getTo() != null) {
            toLocalityId = orderModel.getTo().getLocalityId();
        }
        double lengthKm = orderModel.getLengthKm();
        RouteTypes routeType = RouteTypes.local;
        // Both conditions are needed for intercity. Example: different localities at 40 km give
        // intercity, while the same locality at 100 km stays local.
        if (!from.equals(toLocalityId) && lengthKm > 34) {
            routeType = RouteTypes.intercity;

        }
        orderModel.setRouteType(routeType);

        Logger.e(getClass().getSimpleName() + " setupPrice routeType " + routeType.name());
        Price newPrice;
        DeliveryPrice.Tariff courierTariff = new DeliveryPrice.Tariff();

        if (currentTariffs != null) {
            if (currentTariffs.getTariffs() != null) {
                // The loop does not stop at a match, so the last tariff of courier type wins. With
                // no match, a default Tariff is used.
                for (DeliveryPrice.Tariff tr : currentTariffs.getTariffs()) {
                    if (tr.getType().equals(DeliveryTypes.courier.name())) {
                        courierTariff = tr;
                    }
                }


                newPrice = getPrice(lengthKm, routeType, courierTariff.getLocalMinPrice(), courierTariff.getLocalMinKm(),
                        courierTariff.getPriceLocalPerKm(), courierTariff.getIntercityMinPrice(), courierTariff.getIntercityMinKm(),
                        courierTariff.getPriceIntercityPerKm());


                // Only local routes look up a locality coefficient, using the first entry whose id
                // equals the start locality; no match leaves 1. Intercity routes keep 1, which
                // getPrice also sets.
                double locationKof = 1;

                if (routeType.equals(RouteTypes.local)) {
                    List<DeliveryPrice.LocalityCoefficient> coefficients = currentTariffs.getLocalityCoefficients();
                    if (coefficients != null) {
                        if (coefficients.size() > 0) {
                            for (DeliveryPrice.LocalityCoefficient coeff : coefficients) {
                                if (coeff.getLocalityId().equals(from)) {
                                    locationKof = coeff.getCoefficients();// коэффициент местоположения
                                    break;
                                }
                            }
                        }
                    }
                }

                newPrice.setLocalityCoefficient(locationKof);
                newPrice.getMain();

                orderModel.setPrice(newPrice);

            } else {
                newPrice = price;
            }
        } else {
            newPrice = price;
        }

        return newPrice;
    }

    /**
     * Sets the kilometre part to the route's minimum price alone, and for intercity forces the
     * coefficient to 1. It writes into orderModel's Price and returns it.
     */
    private Price getCourierPrice(RouteTypes route, int localMinPrice, int intercityMinPrice) {
        Price price = orderModel.getPrice();

        switch (route) {
            case local:
                price.setKmPart(localMinPrice);
                break;
            case intercity:
                price.setKmPart(intercityMinPrice);
                price.setLocalityCoefficient(1d);
                break;
        }

        return price;
    }

    /**
     * Writes the kilometre part into orderModel's existing Price: the minimum price covers
     * distances up to the minimum, and the per-kilometre rate applies to the rest. Example: a
     * minimum of 50 up to 3 km at 3 per km gives 50 + 4 × 3 = 62 for a 7 km local route. A route
     * of exactly the minimum distance pays only the minimum.
     */
    private Price getPrice(double lengthKm, RouteTypes route, int localMinPrice, int localMinKm, double priceLocalPerKm,
                           int intercityMinPrice, int intercityMinKm, double priceIntercityPerKm) {
        Price price = orderModel.getPrice();

        switch (route) {
            case local:
                if (lengthKm <= localMinKm) {
                    price.setKmPart(localMinPrice);
                } else {
                    double kmPart = localMinPrice + ((lengthKm - localMinKm) * priceLocalPerKm);
                    price.setKmPart(kmPart);
                }
                break;
            case intercity:
                if (lengthKm <= intercityMinKm) {
                    price.setKmPart(intercityMinPrice);
                } else {
                    double kmPart = intercityMinPrice + ((lengthKm - intercityMinKm) * priceIntercityPerKm);
                    price.setKmPart(kmPart);
                }

                price.setLocalityCoefficient(1d);
                break;
        }

        return price;
    }

    /**
     * Installs a built-in tariff set at once, so prices can be computed before the network
     * answers, then requests tariffs from the server. A successful reply replaces the set with its
     * body and redraws; a null body makes setupPrice keep the price it was given. An unsuccessful
     * reply is only logged and a failure shows a toast; both keep the built-in set.
     */
    private void getTariffs() {
        DeliveryPrice deliveryPrice = new DeliveryPrice();
        deliveryPrice.setFragile(2);
        deliveryPrice.setRefrigerator(1);
        deliveryPrice.setLoadersHour(50);

        List<DeliveryPrice.LocalityCoefficient> localityCoefficients = new ArrayList<>();
        DeliveryPrice.LocalityCoefficient coefficient = new DeliveryPrice.LocalityCoefficient();
        coefficient.setLocalityId("ChIJBUVa4U7P1EAR_kYBF9IxSXY");
        // On local routes starting from this locality, this coefficient is applied.
        coefficient.setCoefficients(2);

        localityCoefficients.add(coefficient);
        deliveryPrice.setLocalityCoefficients(localityCoefficients);

        List<DeliveryPrice.Tariff> tariffs = new ArrayList<>();

        // The courier entry is the one setupPrice uses; only its two minimum prices are set here,
        // and its minimum distances and per-kilometre rates are not set.
        DeliveryPrice.Tariff courierTariff = new DeliveryPrice.Tariff();
        courierTariff.setType(DeliveryTypes.courier.name());
        courierTariff.setLocalMinPrice(60);
        courierTariff.setIntercityMinPrice(80);

        tariffs.add(courierTariff);

        DeliveryPrice.Tariff taxiTariff = new DeliveryPrice.Tariff();
        taxiTariff.setType(DeliveryTypes.passenger_car.name());
        taxiTariff.setLocalMinPrice(50);
        taxiTariff.setLocalMinKm(3);
        taxiTariff.setPriceLocalPerKm(3);
        taxiTariff.setIntercityMinPrice(80);
        taxiTariff.setIntercityMinKm(35);
        taxiTariff.setPriceIntercityPerKm(0.1d);

        tariffs.add(taxiTariff);

        DeliveryPrice.Tariff truckTariff = new DeliveryPrice.Tariff();
        truckTariff.setType(DeliveryTypes.passenger_car.name());
        truckTariff.setLocalMinPrice(110);
        truckTariff.setLocalMinKm(10);
        truckTariff.setPriceLocalPerKm(5);
        truckTariff.setIntercityMinPrice(250);
        truckTariff.setIntercityMinKm(50);
        truckTariff.setPriceIntercityPerKm(2.0);

        tariffs.add(truckTariff);

        deliveryPrice.setTariffs(tariffs);
        currentTariffs = deliveryPrice;

        restClient.getOrdersService().getTariffs("mock").enqueue(new Callback<DeliveryPrice>() {
            @Override
            public void onResponse(Call<DeliveryPrice> call, Response<DeliveryPrice> response) {
                if (response.isSuccessful()) {
                    currentTariffs = response.body();
                    setTextViewsData();
                } else {
                    Logger.e(getClass().getSimpleName() + " getTariffs  !response.isSuccessful()");
                }
            }

            @Override
            public void onFailure(Call<DeliveryPrice> call, Throwable t) {
                Toast.makeText(OrderCheckoutActivity.this, getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    /**
     * True for a non-null, non-empty string; createRoute uses it to skip blank fields.
     */
    private boolean checkNotNull(String string) {
        return string != null && string.length() > 0;
    }

    /**
     * Inclusive range from minus bound to bound. With a bound of 180, a longitude of 180 passes
     * and 200 fails; NaN fails both comparisons.
     */
    private boolean isWithinBounds(double coord, double bound) {
        return coord >= (0 - bound) && coord <= bound;
    }

    /**
     * Copies the start and end places from orderModel into the request route. Empty or null
     * strings are skipped, a missing state becomes a single space, and the location is set only
     * when both latitude and longitude are in range. A null place leaves that end of the route
     * unset.
     */
    private OrderNewModel.Route createRoute() {
        OrderNewModel.Route route = new OrderNewModel.Route();

        GeoInfo fromPlace = orderModel.getFrom();
        if (fromPlace != null) {
            OrderNewModel.Adr fromAdr = new OrderNewModel.Adr();
            // The start street number is copied as it is, even when empty, while the end street
            // number below is checked first.
            fromAdr.setStreetNumber(fromPlace.getStreetNumber());

            if (checkNotNull(fromPlace.getRouteName())) {
                fromAdr.setRouteName(fromPlace.getRouteName());
            }

            if (checkNotNull(fromPlace.getCity())) {
                fromAdr.setCity(fromPlace.getCity());
            }

            if (checkNotNull(fromPlace.getLocalityId())) {
                fromAdr.setLocalityId(fromPlace.getLocalityId());
            }

            if (checkNotNull(fromPlace.getState())) {
                fromAdr.setState(fromPlace.getState());
            } else {
                fromAdr.setState(" ");
            }

            if (checkNotNull(fromPlace.getCountryName())) {
                fromAdr.setCountryName(fromPlace.getCountryName());
            }

            if (checkNotNull(fromPlace.getPlaceId())) {
                fromAdr.setPlaceId(fromPlace.getPlaceId());
            }

            if (isWithinBounds(fromPlace.getLat(), 90) && isWithinBounds(fromPlace.getLng(), 180)) {
                OrderNewModel.Location location = new OrderNewModel.Location();
                location.setLat(fromPlace.getLat());
                location.setLng(fromPlace.getLng());
                fromAdr.setLocation(location);
            }

            route.setFrom(fromAdr);
        }

        GeoInfo toPlace = orderModel.getTo();
        if (toPlace != null) {
            OrderNewModel.Adr toAdr = new OrderNewModel.Adr();

            if (checkNotNull(toPlace.getStreetNumber())) {
                toAdr.setStreetNumber(toPlace.getStreetNumber());
            }

            if (checkNotNull(toPlace.getRouteName())) {
                toAdr.setRouteName(toPlace.getRouteName());
            }

            if (checkNotNull(toPlace.getCity())) {
                toAdr.setCity(toPlace.getCity());
            }

            if (checkNotNull(toPlace.getLocalityId())) {
                toAdr.setLocalityId(toPlace.getLocalityId());
            }

            if (checkNotNull(toPlace.getState())) {
                toAdr.setState(toPlace.getState());
            } else {
                toAdr.setState(" ");
            }

            if (checkNotNull(toPlace.getCountryName())) {
                toAdr.setCountryName(toPlace.getCountryName());
            }

            if (checkNotNull(toPlace.getPlaceId())) {
                toAdr.setPlaceId(toPlace.getPlaceId());
            }

            if (isWithinBounds(toPlace.getLat(), 90) && isWithinBounds(toPlace.getLng(), 180)) {
                OrderNewModel.Location location = new OrderNewModel.Location();
                location.setLat(toPlace.getLat());
                location.setLng(toPlace.getLng());
                toAdr.setLocation(location);
            }

            route.setTo(toAdr);
        }

        return route;
    }

    /**
     * Promo discount in whole currency units, subtracted from the shown total.
     */
    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
