/*
 * Shows a payment page for an order in a WebView and, once the charge is confirmed, sends the
 * chosen courier to the server and moves on to the orders screen. onCreate reads the order and
 * courier ids from the launching intent and loads the saved user. When both a token and an order
 * id exist, it requests the payment form fields and starts a single-thread poller that checks the
 * charge status. getPaymentParams passes those fields to loadPostWebView, which posts them as a
 * form body to the returned url. A successful poll and the local charge broadcast both lead to
 * serverAcceptCourier, and its success opens the orders screen and finishes this activity.
 */
package ua.com.telbetia.boosik.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.fragments.CouriersListFragment;
import ua.com.telbetia.boosik.fragments.ProfileEditingFragment;
import ua.com.telbetia.boosik.fragments.dialog.AddCreditCardWarningFragment;
import ua.com.telbetia.boosik.fragments.dialog.DialogDismissToMainScreen;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.GetWayCardResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikConstants;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class PaymentOrderActivity extends AppCompatActivity{
    private WebView paymentWebView;
    /**
     * Shared client whose orders service makes all three network calls here: charge parameters,
     * charge status and the courier choice.
     */
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Extra keys are prefixed with the simple class name, for example
     * "PaymentOrderActivityORDER_ID_KEY", so callers must use these constants to pass the ids.
     */
    public final static String ORDER_ID_KEY = PaymentOrderActivity.class.getSimpleName() + "ORDER_ID_KEY";
    public final static String COURIER_ID_KEY = PaymentOrderActivity.class.getSimpleName() + "COURIER_ID_KEY";
    /**
     * Stays "en" until onCreate replaces it with the stored language, and it is sent with every
     * request.
     */
    private String mLanguageCode = "en";
    private User authUserData;
    /**
     * Both stay null if the intent lacks them. An empty orderId skips loading and polling, and an
     * empty courierId only suppresses the progress spinner in serverAcceptCourier.
     */
    private String orderId, courierId;
    /**
     * Created only when loading starts and null otherwise, which is why onDestroy checks it before
     * shutting it down.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Built once by createProgressDialog and cancelled on every outcome of the courier request.
     */
    private ProgressDialog progress;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources resolve in the language LocaleHelper stores
        // before any layout is inflated.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Autofill exists from API 26, so only there is the whole view tree, including the WebView
        // page, excluded from it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView()
                    .setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        setContentView(R.layout.activity_payment_order);
        // Registered before any network call so that a charge broadcast arriving early is still
        // received; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(chargeReceiver, new IntentFilter(BoosikConstants.WFP_CHARGE_BR_INTENT));
        // Locks the orientation so that rotating the device does not recreate the activity and
        // rerun onCreate in the middle of a payment.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        Intent data = getIntent();
        if (data != null) {
            orderId = data.getStringExtra(ORDER_ID_KEY);
            courierId = data.getStringExtra(COURIER_ID_KEY);
        }
        paymentWebView = findViewById(R.id.payment_web_view);
        WebSettings  setting = paymentWebView.getSettings();
        // Overview mode together with a wide viewport lays the page out at its declared width and
        // scales it to fit the screen.
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        paymentWebView.getSettings().setJavaScriptEnabled(true);
        paymentWebView.setWebViewClient(new WebViewClient() {
            // обрабатываем клик по ссылке со страницы
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.e(PaymentCardActivity.class.getSimpleName() + " paymentWebView url loading " + url);
                // Hides the WebView once navigation reaches a url containing "/complete".
                // Returning false still lets the WebView load that url itself, and the poller, not
                // this check, decides when the order moves on.
                if (url.contains("/complete")) {
                    paymentWebView.setVisibility(View.GONE);
                }
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Logger.e(PaymentCardActivity.class.getSimpleName() + " paymentWebView url loading " + url);
                if (url.contains("/complete")) {
                    paymentWebView.setVisibility(View.GONE);
                }
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        mLanguageCode = LocaleHelper.getLanguage(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        BoosikSP instance = BoosikSP.getInstance(getApplicationContext());
        // Starts from an empty User so that a NullPointerException thrown by getUserData leaves
        // the previous object in place.
        authUserData = new User();
        try {
            authUserData = instance.getUserData();
        } catch (NullPointerException e){
            Logger.e("null user");
            e.printStackTrace();
        }
        // The holding warning dialog is shown on every creation, before the payment form has
        // loaded.
        createCardsDialog();

        // The charge requests need both a token and an order id. Without them the page stays blank
        // and nothing is polled.
        if (!TextUtils.isEmpty(authUserData.getToken()) && !TextUtils.isEmpty(orderId)) {
            getPaymentParams(orderId);
            // One thread is enough because each run only enqueues an asynchronous call and
            // returns.
            scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
            setupChargeExecutor();
        } else {
            Logger.e(PaymentOrderActivity.class.getSimpleName() + " null order id");
        }


    }
    private void setupChargeExecutor(){
        // Poll the charge result every 5 seconds
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // call service
                restClient.getOrdersService()
                        .checkChargeResult(authUserData.getToken(), mLanguageCode, orderId)
                        .enqueue(new Callback<StatusResult>() {
                            @Override
                            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                                if (response.isSuccessful() && response.body() != null && response.body().getStatus() != null) {
                                    // The status is a string compared with "true". On a match,
                                    // polling stops and the courier choice is sent. A failed
                                    // response or one without a status is ignored, and the next
                                    // tick tries again.
                                    if (response.body().getStatus().equals(String.valueOf(true))) {
                                        scheduleTaskExecutor.shutdownNow();
                                        serverAcceptCourier();
                                    } else if (response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                        createDialogToMainScreen(response.body().getErrors().get(0).getDescription());
                                        scheduleTaskExecutor.shutdownNow();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<StatusResult> call, Throwable t) {
                                // A network failure only shows a toast and is reported; the poller
                                // keeps running and retries on the next tick.
                                internetError(t);
                            }
                        });


            }
        }, 0, 5, TimeUnit.SECONDS);
    }
    /**
     * Logs the throwable, shows a short toast and records it in Crashlytics as a non-fatal
     * exception.
     */
    private void internetError(Throwable t){
        Logger.e(t.toString());
        Toast.makeText(this,getString(R.string.internet_error),Toast.LENGTH_SHORT).show();
        FirebaseCrashlytics.getInstance().recordException(t);
    }
    private void createDialogToMainScreen(String description) {
        // Nothing is shown while the activity is finishing. Any exception thrown by show is
        // reported to Crashlytics instead of propagating.
        if (!isFinishing()) {
            if(getSupportFragmentManager() != null) {
                try {
                    DialogDismissToMainScreen.newInstance(description).show(this.getFragmentManager(), ProfileEditingFragment.class.getSimpleName() + DialogDismissToMainScreen.class.getSimpleName());
                } catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }
    }
    private void createProgressDialog(){
        // Only the first call builds and shows the dialog. Because the field stays non-null after
        // cancel, later calls do not show it again.
        if(progress == null){
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.general_downloading_label));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setProgress(0);
            progress.show();

        }
    }
    /**
     * Starts the orders screen with the plain "ORDER_ID_KEY" extra, stops the poller and then
     * finishes this activity.
     */
    private void openOrderAndFinish(){
        Intent  intent = new Intent(PaymentOrderActivity.this, OrdersActivity.class);
        intent.putExtra("ORDER_ID_KEY", orderId);
        startActivity(intent);
        scheduleTaskExecutor.shutdownNow();
        finish();
    }
    private void serverAcceptCourier() {
        // The spinner appears only when the token, the order id and the courier id are all
        // present; the request below is sent either way.
        if(authUserData!= null && !TextUtils.isEmpty(authUserData.getToken()) && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(courierId)){
            createProgressDialog();
        }
        // call service
        restClient.getOrdersService()
                .chooseCourierSuggestion(authUserData.getToken(), mLanguageCode, orderId, courierId)
                .enqueue(new Callback<StatusResult>() {
                    @Override
                    public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().getStatus() != null) {
                            // Only a "true" status moves to the orders screen. Every other outcome
                            // closes the spinner and logs, leaving the user on this screen.
                            if (response.body().getStatus().equals(String.valueOf(true))) {
                                // courier choice accepted by server, go to orders
                                if (progress != null) {
                                    progress.cancel();
                                }
                                openOrderAndFinish();
                            } else {
                                if (progress != null) {
                                    progress.cancel();
                                }
                                Logger.e(CouriersListFragment.class.getSimpleName() + " chooseCourierSuggestion  is unsuccessful resp " + response.raw());
                            }

                        } else {
                            if (progress != null) {
                                progress.cancel();
                            }
                            Logger.e(CouriersListFragment.class.getSimpleName() + " chooseCourierSuggestion  is unsuccessful resp " + response.raw());
                        }

                    }

                    @Override
                    public void onFailure(Call<StatusResult> call, Throwable t) {
                        if (progress != null) {
                            progress.cancel();
                        }
                        internetError(t);
                    }
                });
    }
    /**
     * The charge push (wfp_charge_response_success) reports the paid charge, as the polling does.
     */
    private final BroadcastReceiver chargeReceiver = new BroadcastReceiver() {
        // LocalBroadcastManager delivers this on the main thread. The intent contents are ignored:
        // any broadcast matching the filter sends the courier request, independent of the poller.
        @Override
        public void onReceive(Context context, Intent intent) {
            serverAcceptCourier();
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering the receiver and stopping the executor ensure that no new polls or
        // broadcasts reach the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chargeReceiver);
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    private void createCardsDialog() {
        // Shown through the platform fragment manager with the tag "atr".
        AddCreditCardWarningFragment.newInstance(getString(R.string.payment_order_holding_warning), getString(R.string.dialog_ok_label)).show(this.getFragmentManager(), "atr");
    }

    private void getPaymentParams(String orderId) {
        // The token is checked again here, while the caller has already made sure orderId is not
        // empty.
        if (!TextUtils.isEmpty(authUserData.getToken())) {
            restClient.getOrdersService()
                    .orderChargeParams(authUserData.getToken(), mLanguageCode, orderId)
                    .enqueue(new Callback<GetWayCardResult>() {
                        @Override
                        public void onResponse(Call<GetWayCardResult> call, Response<GetWayCardResult> response) {
                            if (response.isSuccessful()) {
                                // The page loads only when the status is "true" and the parameters
                                // are present. Any other case just logs, leaving the page blank
                                // while polling goes on.
                                if (response.body() != null && response.body().getStatus().equals("true")) {
                                    if (response.body().getWfpParameters() != null) {
                                        loadPostWebView(paymentWebView, response.body().getWfpParameters());
                                    }
                                } else {
                                    Logger.e(PaymentOrderActivity.class.getSimpleName() + " getPaymentParams !response.body().getStatus().equals(true)");
                                }
                            } else {
                                Logger.e(PaymentOrderActivity.class.getSimpleName() + " getPaymentParams !isSuccessful");
                            }

                        }

                        @Override
                        public void onFailure(Call<GetWayCardResult> call, Throwable t) {
                            Logger.e(PaymentOrderActivity.class.getSimpleName() + " getPaymentParams  onFailure ");
                            t.printStackTrace();
                            internetError(t);
                        }
                    });
        }
    }

    /**
     * Reads the form fields from the server's parameters. It then either posts them to the payment
     * url or, when there is no recToken, sends the user to add a card.
     */
    private void loadPostWebView(WebView paymentWebView, GetWayCardResult.WfpParameters wfpParameters) {
        String url = wfpParameters.getUrl();
        String transactionType = wfpParameters.getTransactionType();
        String merchantAccount = wfpParameters.getMerchantAccount();
        String merchantDomainName = wfpParameters.getMerchantDomainName();
        String merchantTransactionSecureType = wfpParameters.getMerchantTransactionSecureType();
        String merchantTransactionType = wfpParameters.getMerchantTransactionType();
        int apiVersion = wfpParameters.getApiVersion();
        String merchantSignature = wfpParameters.getMerchantSignature();

        String orderReference =  wfpParameters.getOrderReference();
        String orderDate = wfpParameters.getOrderDate();
        String amount = wfpParameters.getAmount();
        String currency = wfpParameters.getCurrency();
        String productName = wfpParameters.getProductName();
        String productPrice = wfpParameters.getProductPrice();
        String productCount = wfpParameters.getProductCount();

        String recToken = wfpParameters.getRecToken();
        // An empty recToken is treated as having no card, so the else branch shows a toast, opens
        // the card screen and finishes this one.
        if(!TextUtils.isEmpty(recToken)) {

            String returnUrl = wfpParameters.getReturnUrl();
            String serviceUrl = wfpParameters.getServiceUrl();
            String clientFirstName = wfpParameters.getClientFirstName();
            String clientLastName = wfpParameters.getClientLastName();
            String clientCountry = wfpParameters.getClientCountry();
            String clientPhone = wfpParameters.getClientPhone();
            String clientEmail = wfpParameters.getClientEmail();


            // form-encoded body posted to the payment page
            String postData = null;
            try {
                // Each value is URL-encoded as UTF-8 and the key=value pairs are joined with "&".
                // apiVersion is an int and needs no encoding. For example, a productName of "a b"
                // becomes "productName=a+b".
                postData =    "transactionType=" + URLEncoder.encode(transactionType, "UTF-8")
                        + "&merchantAccount=" + URLEncoder.encode(merchantAccount, "UTF-8")
                        + "&merchantDomainName=" + URLEncoder.encode(merchantDomainName, "UTF-8")
                        + "&merchantTransactionSecureType=" + URLEncoder.encode(merchantTransactionSecureType, "UTF-8")
                        + "&merchantTransactionType=" + URLEncoder.encode(merchantTransactionType, "UTF-8")
                        + "&apiVersion=" + apiVersion
                        + "&merchantSignature=" + URLEncoder.encode(merchantSignature, "UTF-8")
                        + "&orderReference=" + URLEncoder.encode(orderReference, "UTF-8")
                        + "&orderDate=" + URLEncoder.encode(orderDate, "UTF-8")
                        + "&amount=" + URLEncoder.encode(amount, "UTF-8")
                        + "&currency=" + URLEncoder.encode(currency, "UTF-8")
                        + "&productName=" + URLEncoder.encode(productName, "UTF-8")
                        + "&productPrice=" + URLEncoder.encode(productPrice, "UTF-8")
                        + "&productCount=" + URLEncoder.encode(productCount, "UTF-8")
                        + "&returnUrl=" + URLEncoder.encode(returnUrl, "UTF-8")
                        + "&serviceUrl=" + URLEncoder.encode(serviceUrl, "UTF-8")
                        + "&clientFirstName=" + URLEncoder.encode(clientFirstName, "UTF-8")
                        + "&clientLastName=" + URLEncoder.encode(clientLastName, "UTF-8")
                        + "&clientCountry=" + URLEncoder.encode(clientCountry, "UTF-8")
                        + "&clientPhone=" + URLEncoder.encode(clientPhone, "UTF-8")
                        + "&clientEmail=" + URLEncoder.encode(clientEmail, "UTF-8")
                        + "&recToken=" + URLEncoder.encode(recToken, "UTF-8");

                Logger.e(PaymentOrderActivity.class.getSimpleName() + " postData prepared");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("IOSh", "URLEncoder fail");
                e.printStackTrace();
            }
            if(!TextUtils.isEmpty(postData)) {
                // postUrl sends a POST with this body. getBytes uses the default charset, but
                // after URL-encoding the body is plain ASCII.
                paymentWebView.postUrl(url, postData.getBytes());
            }
        } else {
            Toast.makeText(this, "Add credit card!", Toast.LENGTH_SHORT).show();
            PaymentOrderActivity.this.startActivity(new Intent(PaymentOrderActivity.this, PaymentCardActivity.class));
            // Finishing after startActivity keeps back navigation from returning to this empty
            // payment screen.
            PaymentOrderActivity.this.finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the orders screen for this order rather than to the previous
        // activity, and finishes this one. The poller is stopped later, in onDestroy.
        Intent intent = new Intent(PaymentOrderActivity.this, OrdersActivity.class);
        intent.putExtra("ORDER_ID_KEY", orderId);
        startActivity(intent);
        finish();
    }
}
