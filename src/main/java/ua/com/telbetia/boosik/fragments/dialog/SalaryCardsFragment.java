/*
 * Shows a non-cancellable dialog listing the user's saved card aliases from the card service,
 * where the user picks one as the salary card, removes one after a confirmation dialog, or opens
 * the add-card screen. onCreateDialog loads the stored user and language, then getCardsAlias
 * requests the cards asynchronously. Its callback rebuilds cardItemList, appends the add
 * placeholder and gives a new adapter to the list view on the UI thread. Taps come back through
 * the adapter's PaymentItemBehaviour callbacks, and selection and deletion each call the service
 * and then report to the CreditCardsBehaviour set by the host. The closeDialog flag links
 * selectCard to the next reload, so the dialog closes only after the refreshed list has been
 * shown.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.PaymentCardActivity;
import ua.com.telbetia.boosik.adapters.PaymentCardAdapter;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.CreditCardInfo;
import ua.com.telbetia.boosik.models.pojo.GetCreditCardsResult;
import ua.com.telbetia.boosik.models.pojo.StatusResult;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.LocaleHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class SalaryCardsFragment extends DialogFragment implements PaymentCardAdapter.PaymentItemBehaviour, ConfirmationListener {

    /**
     * Arguments key, built from the class simple name so it differs from keys used by other
     * dialogs.
     */
    public static final String WARNING_TEXT = SalaryCardsFragment.class.getSimpleName() + "WARNING_TEXT";

    private CreditCardsBehaviour behaviour;

    /**
     * Cards shown in the list. Each successful load replaces the whole list, and after
     * modifyCreditCardList it ends with exactly one MOCK_ADD placeholder.
     */
    private List<PaymentCardAdapter.CardItem> cardItemList = new ArrayList<>();

    private ListView cardsListView;
    private User mUser;
    private String mLanguageCode;
    /**
     * Card waiting for the user to confirm removal; set by onRemoveCard and read by onConfirm.
     */
    private PaymentCardAdapter.CardItem cardToDelete;
    /**
     * Card the adapter marks as selected; onConfirm also refuses to delete a card with the same
     * id.
     */
    private PaymentCardAdapter.CardItem selectedSalaryCard;

    private RESTClient restClient = RESTClient.getInstance();
    /**
     * Set to true after a successful selection so the next getCardsAlias response dismisses the
     * dialog; reset once it has been used and on every onCreateDialog.
     */
    private boolean closeDialog = false;

    /**
     * When true, tapping a card only reports it to the host and closes the dialog, without calling
     * the service.
     */
    private boolean courierCreation = false;

    public void setCourierCreation(boolean courierCreation) {
        this.courierCreation = courierCreation;
    }

    public void setBehaviour(CreditCardsBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    public void setSelectedSalaryCard(PaymentCardAdapter.CardItem selectedSalaryCard) {
        this.selectedSalaryCard = selectedSalaryCard;
    }

    /**
     * Both the builder and the DialogFragment are made non-cancellable, so back or an outside tap
     * does not close it; only the card actions dismiss it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires an arguments Bundle; without one, getArguments() returns null and this line
        // throws.
        getArguments().getString(WARNING_TEXT);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_choose_credit_card, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        setCancelable(false);
        cardsListView = view.findViewById(R.id.credit_cards_list_view);

        // Uses cardsListView's context, so it must come after findViewById.
        mLanguageCode = LocaleHelper.getLanguage(cardsListView.getContext());
        // Must run before getCardsAlias, which sends no request while mUser or its token is null.
        getUserData();

        builder.setView(view);
        closeDialog = false;
        getCardsAlias();

        return builder.create();
    }

    /**
     * Catches the NullPointerException and leaves mUser null, which later turns the card requests
     * into no-ops.
     */
    private void getUserData() {
        BoosikSP sp = BoosikSP.getInstance(cardsListView.getContext());
        try {
            mUser = sp.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no user or token, no request is made and the list stays empty, without even the add
     * placeholder.
     */
    private void getCardsAlias() {
        if (mUser != null && mUser.getToken() != null) {
            restClient.getCreditCardService()
                    .getCreditCards(mUser.getToken(), mLanguageCode, "mock")
                    .enqueue(new Callback<GetCreditCardsResult>() {
                        @Override
                        public void onResponse(Call<GetCreditCardsResult> call, Response<GetCreditCardsResult> response) {
                            if (response.isSuccessful()) {
                                // Status is compared as the string "true". Only cards with a
                                // non-empty alias become NORMAL_ALIAS items: three cards, one with
                                // an empty alias, give two items plus the placeholder.
                                if (response.body().getStatus().equals("true") && response.body().getCreditCards() != null) {
                                    List<CreditCardInfo> creditCards = response.body().getCreditCards();
                                    // A new list is built, so earlier items, including an old
                                    // placeholder, are dropped.
                                    cardItemList = new ArrayList<>();

                                    for (CreditCardInfo cd: creditCards) {
                                        if (!TextUtils.isEmpty(cd.getCardAlias()) ) {
                                            PaymentCardAdapter.CardItem item = new PaymentCardAdapter.CardItem(PaymentCardAdapter.CardItemType.NORMAL_ALIAS);
                                            item.setCardId(cd.getId());
                                            item.setAlias(cd.getCardAlias());
                                            cardItemList.add(item);
                                        }
                                    }
                                } else {
                                    Logger.e(SalaryCardsFragment.class.getSimpleName() + " getCardsAlias onResponse !getStatus().equals(true) or response.body().getCreditCards() == null");
                                    Logger.e(SalaryCardsFragment.class.getSimpleName() + " getCardsAlias onResponse body " + (new Gson()).toJson(response.body()));
                                }
                            } else {
                                Logger.e(SalaryCardsFragment.class.getSimpleName() + " getCardsAlias onResponse !isSuccessful ");
                            }
                            // Runs after every response, including failed ones, so at least the
                            // add item appears. When the response fails, the previous list is
                            // kept.
                            SalaryCardsFragment.this.modifyCreditCardList();
                            SalaryCardsFragment.this.setupListView();
                            // Dismiss only after the list has been refreshed following a
                            // successful selectCard.
                            if (closeDialog) {
                                dismiss();
                                closeDialog = false;
                            }
                        }

                        @Override
                        public void onFailure(Call<GetCreditCardsResult> call, Throwable t) {
                            Logger.e(SalaryCardsFragment.class.getSimpleName() + " getCardsAlias onFailure ");
                            t.printStackTrace();
                            // On a network failure, the current list plus the placeholder is shown
                            // again and closeDialog is not acted on.
                            SalaryCardsFragment.this.modifyCreditCardList();
                            SalaryCardsFragment.this.setupListView();
                        }
                    });
        }
    }

    /**
     * Serialises a request body to UTF-8 text. Returns an empty string for null and a fixed
     * message if writing throws IOException.
     */
    private String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null) {
                request.writeTo(buffer);
                return buffer.readUtf8();
            } else {
                return "";
            }
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Does nothing while the list is empty or the fragment is detached (getActivity() is null). A
     * fresh adapter is built each time, and setAdapter is posted to the UI thread because this
     * runs from network callbacks.
     */
    private void setupListView() {
        if (cardItemList != null && cardItemList.size() > 0 && getActivity() != null) {
            final PaymentCardAdapter adapter = new PaymentCardAdapter(cardItemList);
            adapter.setContext(cardsListView.getContext());
            adapter.setSelectedCard(selectedSalaryCard);
            Logger.e(getClass().getSimpleName() + " setupListView selectedSalaryCard " + (new Gson()).toJson(selectedSalaryCard));
            adapter.setBehaviour(SalaryCardsFragment.this);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cardsListView.setAdapter(adapter);
                }
            });

        }
    }

    // Appends the "add card" placeholder item unless it is already in the list
    private void modifyCreditCardList() {
        // Scanning first keeps a single placeholder when the same list gets this call more than
        // once, as happens on the failure path.
        boolean isMockPresents = false;
        for (PaymentCardAdapter.CardItem cd : cardItemList) {
            if (cd.getType().equals(PaymentCardAdapter.CardItemType.MOCK_ADD)) {
                isMockPresents = true;
                break;
            }
        }
        if (!isMockPresents) {
            cardItemList.add(new PaymentCardAdapter.CardItem(PaymentCardAdapter.CardItemType.MOCK_ADD));
        }
    }

    @Override
    public void onPaymentCardClick(PaymentCardAdapter.CardItem cardItem) {
        // In courier mode, items without an alias are ignored, and the dialog closes right after
        // the host is told.
        if (courierCreation) {
            // in courier creation user can choose salary card but no need to call rest
            if (behaviour != null && !TextUtils.isEmpty(cardItem.getAlias())) {
                CreditCardInfo creditCardInfo = new CreditCardInfo();
                creditCardInfo.setCardAlias(cardItem.getAlias());
                creditCardInfo.setId(cardItem.getCardId());
                behaviour.onSalaryCardSelected(cardItem);
                dismiss();
            }
        } else {
            // if we are not in courier creation user can choose salary card
            selectCard(cardItem);
        }
    }

    /**
     * Removal is deferred: only the card is stored here, and the request is sent from onConfirm.
     */
    @Override
    public void onRemoveCard(PaymentCardAdapter.CardItem cardItem) {
        cardToDelete = cardItem;
        setupConfirmationFragment(cardItem.getAlias());
    }

    /**
     * Closes this dialog before starting the card-entry activity, so the list is not reloaded when
     * the user returns.
     */
    @Override
    public void onAddClick() {
        getDialog().dismiss();
        startActivity(new Intent(cardsListView.getContext(), PaymentCardActivity.class));
    }

    /**
     * Called by the confirmation dialog opened in onRemoveCard, so cardToDelete has been set. A
     * card whose id matches the selected salary card is refused with a toast instead of being
     * deleted.
     */
    @Override
    public void onConfirm() {
        if (selectedSalaryCard != null && !TextUtils.isEmpty(selectedSalaryCard.getCardId()) && cardToDelete.getCardId().equals(selectedSalaryCard.getCardId())) {
            Toast.makeText(getActivity(), "Unable to remove selected salary card", Toast.LENGTH_LONG).show();
        } else {
            deleteCard(cardToDelete);
        }
    }

    /**
     * Nothing happens; cardToDelete stays set until the next removal replaces it.
     */
    @Override
    public void onDeny() {

    }

    /**
     * Host callbacks. onSalaryCardSelected fires in courier mode or after the server accepts a
     * selection, and onSalaryCardDelete fires after the server confirms a deletion.
     */
    public interface CreditCardsBehaviour {

        void onSalaryCardDelete(PaymentCardAdapter.CardItem cardItem);

        void onSalaryCardSelected(PaymentCardAdapter.CardItem cardItem);
    }

    /**
     * The confirmation fragment gets this fragment as its delegate, so its buttons call back into
     * onConfirm and onDeny here.
     */
    private void setupConfirmationFragment(String alias) {
        Bundle args = new Bundle();
        args.putString(ConfirmationFragment.WARNING_TEXT, getString(R.string.remove_creadit_card_label, alias));
        args.putString(ConfirmationFragment.ACCEPT_TEXT, getString(R.string.dialog_yes_label));
        args.putString(ConfirmationFragment.DENY_TEXT, getString(R.string.dialog_no_label));

        ConfirmationFragment fragment = new ConfirmationFragment();
        fragment.setDelegate(this);
        fragment.setArguments(args);
        fragment.show(getActivity().getFragmentManager(), "atr");
    }

    /**
     * Reads mUser's token directly, so the user must already be loaded. Empty card ids are only
     * logged, which covers the placeholder.
     */
    private void selectCard(final PaymentCardAdapter.CardItem cardItem) {
        Logger.e(SalaryCardsFragment.class.getSimpleName() + " selectCard " + cardItem.getAlias() + " " + cardItem.getCardId());
        if (!TextUtils.isEmpty(cardItem.getCardId()) && !TextUtils.isEmpty(mUser.getToken())) {
            restClient.getCreditCardService()
                    .setSalaryCard(mUser.getToken(), mLanguageCode, cardItem.getCardId())
                    .enqueue(new Callback<StatusResult>() {
                        @Override
                        public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                            if (response.isSuccessful()) {
                                // On success, the card is saved as the user's salary card in
                                // preferences before the host is told. Then closeDialog is set and
                                // the list reloads, and that reload closes the dialog. If there is
                                // no behaviour or the alias is empty, nothing is saved and the
                                // dialog stays open.
                                if (response.body().getStatus().equals("true")) {
                                    if (behaviour != null && !TextUtils.isEmpty(cardItem.getAlias())) {
                                        CreditCardInfo creditCardInfo = new CreditCardInfo();
                                        creditCardInfo.setCardAlias(cardItem.getAlias());
                                        creditCardInfo.setId(cardItem.getCardId());
                                        mUser.setSalaryCardInfo(creditCardInfo);
                                        BoosikSP.getInstance(getActivity()).putUser(mUser);
                                        behaviour.onSalaryCardSelected(cardItem);
                                        closeDialog = true;
                                        getCardsAlias();
                                    }
                                } else {
                                    Logger.e(SalaryCardsFragment.class.getSimpleName() + " !getStatus().equals(true)");
                                }
                            } else {
                                Logger.e(SalaryCardsFragment.class.getSimpleName() + " setPaymentCard !response.isSuccessful");
                            }
                        }

                        @Override
                        public void onFailure(Call<StatusResult> call, Throwable t) {
                            Logger.e(SalaryCardsFragment.class.getSimpleName() + " setPaymentCard onFailure");
                            t.printStackTrace();
                        }
                    });
        } else {
            Logger.e(SalaryCardsFragment.class.getSimpleName() + " setPaymentCard false initial conditions");
        }
    }

    private void deleteCard(final PaymentCardAdapter.CardItem cardItem) {
        // The item is checked through its id, and cardToDelete, the item onConfirm passes in, is
        // checked for null.
        if (cardToDelete != null && !TextUtils.isEmpty(cardItem.getCardId()) && mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            restClient.getCreditCardService()
                    .deleteCreditCard(mUser.getToken(), mLanguageCode, cardItem.getCardId())
                    .enqueue(new Callback<StatusResult>() {
                        @Override
                        public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                            if (response.isSuccessful()) {
                                if (response.body().getStatus().equals("true")) {
                                    // The dialog is dismissed right below instead of through a
                                    // reload, so closeDialog stays true here.
                                    closeDialog = true;

                                    if (behaviour != null) {
                                        behaviour.onSalaryCardDelete(cardItem);
                                    }


                                    getDialog().dismiss();
                                } else {
                                    Logger.e(SalaryCardsFragment.class.getSimpleName() + " !getStatus().equals(true)");
                                }
                            } else {
                                Logger.e(SalaryCardsFragment.class.getSimpleName() + " setPaymentCard !response.isSuccessful");
                            }
                        }

                        @Override
                        public void onFailure(Call<StatusResult> call, Throwable t) {
                            Logger.e(SalaryCardsFragment.class.getSimpleName() + " deleteCard onFailure");
                            t.printStackTrace();
                        }
                    });
        } else {
            Logger.e(SalaryCardsFragment.class.getSimpleName() + " deleteCard false initial conditions");
        }
    }

}
