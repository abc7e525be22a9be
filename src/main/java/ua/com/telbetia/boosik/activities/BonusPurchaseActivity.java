/*
 * Opens a payment page in a WebView whose address is read from the intent. An absent or empty
 * address closes the screen at once. Resources follow the locale that LocaleHelper sets.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.LocaleHelper;

/**
 * Shows the payment page for a bonus purchase; its address comes in the "URL" extra.
 */
public class BonusPurchaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the wrapped context already decides the
        // language of the layout and strings inflated there.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_purchase);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        // The toolbar arrow acts like the system back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        String url = getIntent().getStringExtra("URL");
        // TextUtils.isEmpty treats both null and "" as missing, so a start without the extra ends
        // the screen. The return keeps the WebView setup from running on a finishing activity.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        WebView webView = findViewById(R.id.payment_web_view);
        // The payment page needs JavaScript and must stay inside this screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
