/*
 * Lets the user move bonuses in one of two ways, chosen by the BONUS_OPERATION_TYPE argument:
 * withdraw to the salary card, capped by the BONUS_ACCOUNT balance, or top up through the payment
 * card. onCreateDialog loads the stored user and language and wires the OK button, which calls one
 * of the two request methods; each sends an asynchronous call through Network.API. The response
 * callbacks check that the fragment is still attached before touching the UI, and they dismiss the
 * dialog on a successful response. Dismissal is forwarded to the listener given to
 * setOnDismissListener.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.BonusPurchaseActivity;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.BonusTransaction;
import ua.com.telbetia.boosik.models.pojo.PurchaseResponse;
import ua.com.telbetia.boosik.net.api.Network;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;

public class BonusAccountFragment extends DialogFragment {

    public static final String BONUS_ACCOUNT = "BONUS_ACCOUNT";
    public static final String BONUS_OPERATION_TYPE = "BONUS_OPERATION_TYPE";
    public static final String BONUS_OPERATION_WITHDRAW = "BONUS_OPERATION_WITHDRAW";
    public static final String BONUS_OPERATION_TOPUP = "BONUS_OPERATION_TOPUP";
    /**
     * Loaded in onCreateDialog; both request methods read its token and card info, so it must be
     * non-null by the time OK is tapped.
     */
    private User mAuthUserData;
    /**
     * Stays "en" when the lookup in onCreateDialog throws before reaching the language.
     */
    private String mLanguageCode = "en";
    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final String operation = bundle.getString(BONUS_OPERATION_TYPE);
        // A missing balance reads as 0, so any positive withdrawal amount fails the check in the
        // OK handler.
        final int account = bundle.getInt(BONUS_ACCOUNT, 0);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_bonuses_control, null);

        // A NullPointerException here is only logged; the dialog still builds, leaving these
        // fields at their defaults.
        try {
            mAuthUserData = BoosikSP.getInstance(getActivity().getApplicationContext()).getUserData();
            mLanguageCode = LocaleHelper.getLanguage(getActivity());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        final TextView accountTextView = view.findViewById(R.id.bonus_dialog_account_text_view);
        final TextView titleTextView = view.findViewById(R.id.bonus_dialog_title_text_view);
        final EditText bonusEditText = view.findViewById(R.id.bonus_dialog_edit_text);
        final Button okButton = view.findViewById(R.id.bonus_dialog_ok_button);

        // Any type other than the withdraw constant, including null, is treated as a top-up.
        if(operation != null && !operation.isEmpty() && operation.equals(BONUS_OPERATION_WITHDRAW)) {
            accountTextView.setText(account + "");
        } else {
            titleTextView.setText("Пополнить бонусный счет");
            accountTextView.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String bonuses = bonusEditText.getText().toString();
                if(bonuses.isEmpty()) {
                    bonusEditText.setError("Введите сумму!");
                    return;
                }

                // For example, with a balance of 100, entering 150 shows the error and sends
                // nothing, while 100 passes and is sent.
                if(operation != null && !operation.isEmpty() && operation.equals(BONUS_OPERATION_WITHDRAW)) {
                    final int value = Integer.parseInt(bonuses);
                    if(value > account) {
                        bonusEditText.setError("Недостаточно бонусов!");
                        return;
                    }
                    makeWithdrawRequest(bonuses);
                } else {
                    makeTopUpRequest(bonuses);
                }

                // Reached after either request method returns, including its early return when the
                // card is missing, so one tap disables further submissions from this dialog.
                okButton.setEnabled(false);
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the inflated layout for the dialog
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Needs a salary card; without one only a toast is shown. The header map carries the session
     * token and language code, and the amount is parsed again from the text the OK handler already
     * checked.
     */
    private void makeWithdrawRequest(String bonuses) {
        if(mAuthUserData.getSalaryCardInfo() == null) {
            Toast.makeText(getActivity(), getString(R.string.salary_card_error), Toast.LENGTH_LONG).show();
            return;
        }

        final Map<String, String> auth = new HashMap<>();
        auth.put("csrftoken", mAuthUserData.getToken());
        auth.put("language_code", mLanguageCode);

        final BonusTransaction bt = new BonusTransaction(mAuthUserData.getSalaryCardInfo().getCardAlias(), Integer.parseInt(bonuses));
        Network.API.bonusesToCardTransaction(auth, bt).enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Call<PurchaseResponse> call, Response<PurchaseResponse> response) {
                // The callback can arrive after the dialog was closed or its activity destroyed,
                // so the UI is touched only while still attached.
                if (isAttached()) {
                    if (response.isSuccessful() && response.body() != null) {
                        // A server error message inside a successful response is shown, but the
                        // dialog is still dismissed below.
                        if (response.body().getError() != null && !response.body().getError().isEmpty()) {
                            final String error = response.body().getError();
                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }

                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.promo_load_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PurchaseResponse> call, Throwable t) {
                if (isAttached()) {
                    Toast.makeText(getActivity(), getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        });
    }

    /**
     * Follows the same steps as the withdraw request but uses the payment card and the purchase
     * endpoint; a successful response may also carry payment parameters that continue the purchase
     * in another screen.
     */
    private void makeTopUpRequest(String bonuses) {
        if(mAuthUserData.getPaymentCardInfo() == null) {
            Toast.makeText(getActivity(), getString(R.string.credit_card_error), Toast.LENGTH_LONG).show();
            return;
        }

        final Map<String, String> auth = new HashMap<>();
        auth.put("csrftoken", mAuthUserData.getToken());
        auth.put("language_code", mLanguageCode);

        final BonusTransaction bt = new BonusTransaction(mAuthUserData.getPaymentCardInfo().getCardAlias(), Integer.parseInt(bonuses));
        Network.API.purchaseBonuses(auth, bt).enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Call<PurchaseResponse> call, Response<PurchaseResponse> response) {
                if (isAttached()) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getError() != null && !response.body().getError().isEmpty()) {
                            final String error = response.body().getError();
                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }

                        // A non-empty value is handed to BonusPurchaseActivity under the "URL"
                        // extra; the dialog is dismissed either way.
                        if (response.body().getWfpParams() != null && !response.body().getWfpParams().isEmpty()) {
                            final Intent intent = new Intent(getActivity(), BonusPurchaseActivity.class);
                            intent.putExtra("URL", response.body().getWfpParams());
                            getActivity().startActivity(intent);
                        }

                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.promo_load_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PurchaseResponse> call, Throwable t) {
                if (isAttached()) {
                    Toast.makeText(getActivity(), getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Called without a null check, so setOnDismissListener must be called before the dialog is
        // shown; it runs before the superclass handling and receives getDialog() rather than the
        // dialog passed in.
        onDismissListener.onDismiss(getDialog());
        super.onDismiss(dialog);
    }

    private boolean isAttached() {
        // Both must hold: the activity is needed for toasts and intents, and isAdded() confirms
        // the fragment is still attached to it.
        return getActivity() != null && isAdded();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
