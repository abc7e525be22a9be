/*
 * Lets a signed-in user type a promo code and activate it on the server. onCreate reads the stored
 * user and language; the button checks that the code has at least six characters before
 * activatePromoCode sends it through Network.API with the user's token and language as parameters.
 * The outcome appears only as a toast: activated, rejected, load error or network error, the last
 * one also recorded in Crashlytics.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CodeActivationError;
import ua.com.telbetia.boosik.models.pojo.PromoCode;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class EnterPromoActivity extends AppCompatActivity {

    /**
     * Stays "en" whenever reading the stored user throws, since the language is read after the
     * user inside the same try.
     */
    private String mLanguageCode = "en";
    private User authUserData;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, the view tree is excluded from autofill, so the code field gets
            // no autofill suggestions.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        setContentView(R.layout.activity_enter_promo);

        BoosikSP boosikSP = BoosikSP.getInstance(getApplicationContext());
        // If getUserData throws a NullPointerException, authUserData stays null and the language
        // stays "en"; activatePromoCode then refuses to send anything.
        authUserData = null;
        try {
            authUserData = boosikSP.getUserData();
            mLanguageCode = LocaleHelper.getLanguage(this);
        } catch (NullPointerException npe) {
            Logger.e("null user");
        }

        initViews();
    }

    private void initViews() {
        ImageButton mBackBtn = findViewById(R.id.back_btn);
        EditText mPromoCodeEditText = findViewById(R.id.promo_code_edit_text);
        Button mActivateCodeBtn = findViewById(R.id.promo_code_ok_button);

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mActivateCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String promoCode = mPromoCodeEditText.getText().toString();
                // Codes shorter than six characters, such as a five-letter entry, only set an
                // error on the field and send no request; the text is sent as typed, without
                // trimming.
                if (promoCode.length() >= 6) {
                    activatePromoCode(promoCode);
                } else {
                    mPromoCodeEditText.setError(getString(R.string.to_short_code_error));
                }

            }
        });
    }

    private void activatePromoCode(String promoCode) {
        // Without a stored user there is no token to send, so the user gets the load error instead
        // of a request.
        if (authUserData == null) {
            Toast.makeText(EnterPromoActivity.this, R.string.promo_load_error, Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("csrftoken", authUserData.getToken());
        params.put("language_code", mLanguageCode);

        PromoCode promoCodePojo = new PromoCode(promoCode);

        Network.API.activateBonusCode(params, promoCodePojo).enqueue(new Callback<CodeActivationError>() {
            @Override
            public void onResponse(Call<CodeActivationError> call, Response<CodeActivationError> response) {
                // A non-2xx status and an empty body both count as a load error.
                boolean hasBody = response.isSuccessful() && response.body() != null;

                if (hasBody) {
                    // An empty error string means the code was accepted; any non-empty error is
                    // shown as the already-activated message, whatever its content.
                    boolean isAccepted = response.body().getError().isEmpty();
                    if (isAccepted) {
                        Toast.makeText(EnterPromoActivity.this, R.string.code_activated, Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(EnterPromoActivity.this, R.string.code_already_activated, Toast.LENGTH_LONG).show();
                    }


                } else {
                    Toast.makeText(EnterPromoActivity.this, R.string.promo_load_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CodeActivationError> call, Throwable t) {
                Toast.makeText(EnterPromoActivity.this, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }
}
