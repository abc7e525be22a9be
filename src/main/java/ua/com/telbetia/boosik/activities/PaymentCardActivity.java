/*
 * Adds a payment card through a payment gateway page shown in a WebView. onCreate reads the stored
 * user and, when it has a token, creates a one-thread scheduler and asks the server for gateway
 * form parameters. On a "true" status, loadPostWebView form-encodes those parameters, starts
 * polling the server with the order reference, and POSTs the form to the gateway URL. Three paths
 * end the flow, each with a toast and finish(): the WebView reaching the fixed result page, a
 * local broadcast, or a poll answer of "true". onDestroy unregisters the receiver and stops the
 * scheduler.
 */
package ua.com.telbetia.boosik.activities;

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
import ua.com.telbetia.boosik.fragments.dialog.AddCreditCardWarningFragment;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.GetWayCardResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

/**
 * Its callbacks share state through fields. scheduleTaskExecutor is created only in onCreate when
 * a token exists, and it is shut down by the broadcast, by a successful poll, or by onDestroy.
 */
public class PaymentCardActivity extends AppCompatActivity {
    private WebView paymentWebView;
    private RESTClient restClient = RESTClient.getInstance();
    /**
     * The "en" default is replaced in onCreate before any request is made, and the polling
     * requests send this value.
     */
    private String mLanguageCode = "en";
    /**
     * The polling runnable reads its token from this field, not from the local copy in
     * getPaymentParams.
     */
    private User authUserData;
    private ScheduledExecutorService scheduleTaskExecutor;

    /**
     * Receives the local broadcast registered in onCreate. It stops the scheduler before finishing
     * so that no further checks run between finish() and onDestroy.
     */
    private BroadcastReceiver addCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e(PaymentCardActivity.class.getSimpleName() + " get push add card ");
            Toast.makeText(PaymentCardActivity.this, getString(R.string.credit_card_added_label), Toast.LENGTH_SHORT).show();
            if (scheduleTaskExecutor != null) {
                scheduleTaskExecutor.shutdownNow();
            }
            finish();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through LocaleHelper.onAttach, so every getString call in this
        // activity resolves through the context that it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill exclusion exists only from API 26, so older devices skip this call. The
            // flag excludes the whole window and all of its descendants.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        setContentView(R.layout.activity_payment);
        // Ignoring the sensor avoids rotation-driven recreation. Each onCreate run sends a fresh
        // parameter request, creates a new scheduler and shows the dialog again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        paymentWebView = findViewById(R.id.payment_web_view);
        paymentWebView.setWebViewClient(
                new WebViewClient() {
                    // The String overload is the one older WebViews call, and the
                    // WebResourceRequest overload below applies the same rules on newer ones.
                    // Returning false lets the WebView load every URL itself.
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Logger.e(PaymentCardActivity.class.getSimpleName() + " paymentWebView url loading " + url);
                        // Only an exact match on the result page counts as success. The page still
                        // loads because false is returned, and the scheduler is left for onDestroy
                        // to stop.
                        if (url.equals("https://payments.example/client/wayforpay/createcardresult.php")) {
                            Toast.makeText(PaymentCardActivity.this, getString(R.string.credit_card_added_label), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        // Any URL containing "/complete" hides the WebView without finishing. The
                        // activity then waits for the broadcast or a poll to close it.
                        if (url.contains("/complete")) {
                            paymentWebView.setVisibility(View.GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        Logger.e(PaymentCardActivity.class.getSimpleName() + " paymentWebView url loading " + url);
                        if (url.equals("https://payments.example/client/wayforpay/createcardresult.php")) {
                            Toast.makeText(PaymentCardActivity.this, getString(R.string.credit_card_added_label), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        if (url.contains("/complete")) {
                            paymentWebView.setVisibility(View.GONE);
                        }
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }
                }
        );
        mLanguageCode = LocaleHelper.getLanguage(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The receiver is registered before the parameter request so that a broadcast arriving
        // while the page loads is still handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(addCardReceiver,
                new IntentFilter("Boosik_WFP_ADD_CARD_BR_INTENT"));

        BoosikSP sp = BoosikSP.getInstance(getApplicationContext());
        // Starting with an empty User means that, if getUserData throws a NullPointerException,
        // the token check below still has an object to call. TextUtils.isEmpty treats a null token
        // as empty.
        authUserData = new User();

        try {
            authUserData = sp.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }

        // The executor must exist before getPaymentParams(), because setupCardResultExecutor() uses it
        // without a null check. Without a token, neither is created and nothing is loaded.
        if (!TextUtils.isEmpty(authUserData.getToken())) {
            scheduleTaskExecutor= Executors.newScheduledThreadPool(1);
            getPaymentParams();
        } else {
            Logger.e(PaymentOrderActivity.class.getSimpleName() + " null order id");
        }
        // The warning dialog is shown on every onCreate, whether or not a token was found.
        createCardsDialog();
    }

    // Polls the server every 5 seconds until the card is confirmed as added.
    private void setupCardResultExecutor(String orderReference) {
        // After shutdown, scheduleAtFixedRate would throw RejectedExecutionException. That
        // happens, for example, when the broadcast arrives before the parameters have loaded.
        if (scheduleTaskExecutor.isShutdown()) {
            return;
        }
        // With an initial delay of 0, checks run at 0, 5, 10 s and so on. Each run only enqueues
        // an asynchronous call, so answers can overlap if the server takes longer than 5 s.
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                restClient.getCreditCardService().checkCardResult(authUserData.getToken(), mLanguageCode, orderReference).enqueue(new Callback<StatusResult>() {
                    @Override
                    public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                // The status must equal String.valueOf(true), that is "true". A
                                // non-2xx response, an empty body or any other status keeps
                                // polling.
                                if (response.body().getStatus() != null && response.body().getStatus().equals(String.valueOf(true))) {
                                    Toast.makeText(PaymentCardActivity.this, getString(R.string.credit_card_added_label), Toast.LENGTH_SHORT).show();
                                    finish();
                                    if (scheduleTaskExecutor != null) {
                                        scheduleTaskExecutor.shutdownNow();
                                    }
                                }
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<StatusResult> call, Throwable t) {

                    }
                });
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void createCardsDialog() {
        // The dialog is shown through the framework fragment manager under the tag "atr".
        AddCreditCardWarningFragment.newInstance(getString(R.string.add_credit_way_money_warning),
                getString(R.string.dialog_ok_label)).show(getFragmentManager(), "atr");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps broadcasts from reaching a destroyed activity.
        if (addCardReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(addCardReceiver);
        }
        if (scheduleTaskExecutor != null) {
            // This stops polling on every way out, including the back button.
            scheduleTaskExecutor.shutdownNow();
        }
    }

    /**
     * The user is read again from storage rather than taken from the field, and the token check is
     * repeated. The third argument is passed as the literal "a".
     */
    private void getPaymentParams() {
        String locale = LocaleHelper.getLanguage(PaymentCardActivity.this);
        BoosikSP sp = BoosikSP.getInstance(getApplicationContext());
        User authUserData = new User();
        try {
            authUserData = sp.getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(authUserData.getToken())) {
            restClient.getCreditCardService().addCreditCard(authUserData.getToken(), locale, "a").enqueue(new Callback<GetWayCardResult>() {
                @Override
                public void onResponse(Call<GetWayCardResult> call, Response<GetWayCardResult> response) {
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            // Only a "true" status with non-null parameters loads the page. In
                            // every other case nothing is shown and no toast appears, and because
                            // polling is started from loadPostWebView it never begins either.
                            if ("true".equals(response.body().getStatus())) {
                                if (response.body().getWfpParameters() != null) {
                                    loadPostWebView(paymentWebView, response.body().getWfpParameters());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetWayCardResult> call, Throwable t) {
                    // A failed network call shows a toast and records the throwable in
                    // Crashlytics; nothing retries the request.
                    internetError(t);
                }
            });
        }
    }

    private void internetError(Throwable t) {
        Toast.makeText(PaymentCardActivity.this, getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    private void loadPostWebView(WebView paymentWebView, GetWayCardResult.WfpParameters wfpParameters) {
        // If encoding throws, postData stays null and the TextUtils.isEmpty check below skips the
        // POST.
        String postData = null;
        String url = wfpParameters.getUrl();
        String merchantAccount = wfpParameters.getMerchantAccount();
        String merchantDomainName = wfpParameters.getMerchantDomainName();
        String merchantTransactionSecureType = wfpParameters.getMerchantTransactionSecureType();
        String merchantTransactionType = wfpParameters.getMerchantTransactionType();
        String orderReference = wfpParameters.getOrderReference();
        String orderDate = wfpParameters.getOrderDate();
        String amount = wfpParameters.getAmount();
        String currency = wfpParameters.getCurrency();
        String productName = wfpParameters.getProductName();
        String productPrice = wfpParameters.getProductPrice();
        String productCount = wfpParameters.getProductCount();
        String returnUrl = wfpParameters.getReturnUrl();
        String serviceUrl = wfpParameters.getServiceUrl();
        String clientPhone = wfpParameters.getClientPhone();
        String clientEmail = wfpParameters.getClientEmail();
        String merchantSignature = wfpParameters.getMerchantSignature();
        try {
            // Each value is form-encoded, for example a space becomes "+" and "@" becomes "%40",
            // so "a b@c" is sent as "a+b%40c". The keys, including the bracketed productName[],
            // productPrice[] and productCount[], are written as they are.
            postData = "merchantAccount=" + URLEncoder.encode(merchantAccount, "UTF-8") +
                    "&merchantDomainName=" + URLEncoder.encode(merchantDomainName, "UTF-8") +
                    "&merchantTransactionSecureType=" + URLEncoder.encode(merchantTransactionSecureType, "UTF-8") +
                    "&merchantTransactionType=" + URLEncoder.encode(merchantTransactionType, "UTF-8") +
                    "&merchantSignature=" + URLEncoder.encode(merchantSignature, "UTF-8") +
                    "&orderReference=" + URLEncoder.encode(orderReference, "UTF-8") +
                    "&orderDate=" + URLEncoder.encode(orderDate, "UTF-8") +
                    "&amount=" + URLEncoder.encode(amount, "UTF-8") +
                    "&currency=" + URLEncoder.encode(currency, "UTF-8") +
                    "&productName[]=" + URLEncoder.encode(productName, "UTF-8") +
                    "&productPrice[]=" + URLEncoder.encode(productPrice, "UTF-8") +
                    "&productCount[]=" + URLEncoder.encode(productCount, "UTF-8") +
                    "&returnUrl=" + URLEncoder.encode(returnUrl, "UTF-8") +
                    "&serviceUrl=" + URLEncoder.encode(serviceUrl, "UTF-8") +
                    "&clientPhone=" + URLEncoder.encode(clientPhone, "UTF-8") +
                    "&clientEmail=" + URLEncoder.encode(clientEmail, "UTF-8");
            // Polling starts only once the body has been built, before the page is posted. It uses
            // this order reference for each server check.
            setupCardResultExecutor(orderReference);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("IOSh", "URLEncoder fail");
            e.printStackTrace();
        }
        // JavaScript is enabled only here, so it applies to the posted page and to every page the
        // WebView loads after it.
        paymentWebView.getSettings().setJavaScriptEnabled(true);
        if (!TextUtils.isEmpty(postData)) {
            // After URL encoding the body is pure ASCII, so the default charset used by getBytes
            // does not change the bytes sent.
            paymentWebView.postUrl(url, postData.getBytes());
        }
    }


    @Override
    public void onBackPressed() {
        // Back only calls super, which finishes the activity; onDestroy then unregisters the
        // receiver and stops polling.
        super.onBackPressed();
    }

}
