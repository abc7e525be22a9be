/*
 * Shows the user's bonus promo code and lets them share it. onCreate reads the stored user and
 * language, starts loadBonusCode and then wires the views; the request's callback later fills the
 * code text view and the code field that the share button depends on. Sharing builds a plain-text
 * ACTION_SEND intent with the code embedded in a fixed message and opens a chooser; until the code
 * arrives, the button shows a toast instead. Failures end in toasts, and network failures are also
 * recorded in Crashlytics.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.BonusCode;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;

public class GetBonusActivity extends AppCompatActivity {

    /**
     * Assigned in initViews after the request has started; Retrofit delivers the callback later on
     * the main thread, after onCreate has returned, so the view is set by the time the callback
     * writes to it.
     */
    private TextView bonusCode;
    private User mAuthUserData;
    /**
     * Null until a response carrying a promo code arrives; the share button checks it to choose
     * between sharing and a toast.
     */
    private String code;
    private String mLanguageCode = "en";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_bonus);

        // A NullPointerException here, e.g. when getUserData returns null and loadBonusCode calls
        // getToken on it, is printed and skipped, so the screen still opens but no code is
        // requested.
        try {
            BoosikSP userStorage = BoosikSP.getInstance(getApplicationContext());
            mAuthUserData = userStorage.getUserData();
            mLanguageCode = LocaleHelper.getLanguage(this);
            loadBonusCode();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Runs outside the try, so the buttons are wired even when loading failed.
        initViews();
    }

    private void initViews() {
        bonusCode = findViewById(R.id.bonus_code);
        ConstraintLayout mConstraintLayout = findViewById(R.id.share_btn_constraint);
        ImageButton mBackBtn = findViewById(R.id.back_btn);

        mConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code != null) {
                    try {
                        // The message carries the loaded code between fixed lines and goes out
                        // through a chooser, so the user picks the app to share with.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        String shareSubject = "delivery.example";
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Boosik - доставка еды по акциям и с кешбэком из ресторанов и супермаркетов" + "\n\n" + "Делитесь промокодом с друзьями:" + "\n\n" + code +"\n\n" +"За каждого друга, кто скачает Boosik и введёт ваш промокод, вы и ваш друг получите бонусы." + "\n\n" +
                                  "За бонусы еду и продукты в супермаркетах и ресторанах покупайте бесплатно!" + "\n\n" +
                                  "В приложении Boosik: - заказывайте еду и продукты со скидками, кешбеком и доставкой на дом! \n\n" + "Экономьте с каждым заказом!" + "\n\n" +
                                  "- выбирайте сами курьера на свой заказ" + "\n\n" +
                                  "- отслеживайте курьера на всём пути следования" +
                                  "\n\n" + "- оплачивайте заказ наличными, картами VISA/MasterCard или бонусами только по-факту доставки" + "\n\n" + "-нет минимальной стоимости заказа" +"\n\n" + "Сайт: https://delivery.example" + "\n\n" + "Скачать для Android:" + "\n" +"https://play.google.com/store/apps/details?l=ru&id=ua.com.telbetia.boosik" +"\n\n" + "Скачать для iOS:" + "\n" + "https://itunes.apple.com/ua/app/boosik/idAPP_STORE_ID?l=ru&mt=8");
                        startActivity(Intent.createChooser(shareIntent, "Выберите:"));

                    } catch (Exception e) {
                        // Any exception while building or starting the share is only printed; the
                        // user sees no message.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(GetBonusActivity.this, "Бонусый код не загружен, повторите позже!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen directly with finish rather than through onBackPressed.
                finish();
            }
        });
    }

    /**
     * Sends the stored token and language code as parameters; it reads the token at once, so it
     * must only run after mAuthUserData has been set.
     */
    private void loadBonusCode() {
        Map<String, String> params = new HashMap<>();
        params.put("csrftoken", mAuthUserData.getToken());
        params.put("language_code", mLanguageCode);

        Network.API.getBonusCode(params).enqueue(new Callback<BonusCode>() {
            @Override
            public void onResponse(Call<BonusCode> call, Response<BonusCode> response) {
                // The code counts as loaded only with a 2xx status, a body and a non-null promo
                // code; otherwise a load-error toast is shown and code stays null.
                boolean isLoaded = response.isSuccessful() && response.body() != null && response.body().getPromoCode() != null;
                if (isLoaded) {
                    code = response.body().getPromoCode();
                    bonusCode.setText(code);
                } else {
                    Toast.makeText(GetBonusActivity.this, "Ошибка во время загрузки бонус кода!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<BonusCode> call, Throwable t) {
                Toast.makeText(GetBonusActivity.this, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }
}
