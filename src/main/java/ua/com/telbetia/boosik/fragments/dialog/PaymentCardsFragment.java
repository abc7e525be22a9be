/*
 * Shows a non-cancelable dialog listing the user's saved payment cards, followed by an item for
 * adding a new card. onCreateDialog loads the user from BoosikSP, then getCardsAlias fetches cards
 * from the server. Each response rebuilds cardItemList, appends the add item and sets a new
 * adapter, which reports clicks back through PaymentItemBehaviour. Picking a card calls
 * setPaymentCard, saves it on the user and notifies CreditCardsBehaviour, then refetches with
 * closeDialog set so the refreshed dialog dismisses. Removing a card first asks through
 * ConfirmationFragment, and onConfirm then runs deleteCard on the remembered cardToDelete.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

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

public class PaymentCardsFragment extends DialogFragment implements PaymentCardAdapter.PaymentItemBehaviour, ConfirmationListener {
    public static final String WARNING_TEXT = PaymentCardsFragment.class.getSimpleName() + "WARNING_TEXT";
    private ListView cardsListView;
    /**
     * Replaced by the setter or by each successful fetch. modifyCreditCardList always adds the add
     * item to it.
     */
    private List<PaymentCardAdapter.CardItem> cardItemList = new ArrayList<>();
    /**
     * Told about successful selection and deletion. When it is null, selecting a card changes
     * nothing on the server and the dialog stays open.
     */
    private CreditCardsBehaviour behaviour;
    /**
     * Passed to each new adapter, which presumably marks it as the current card.
     */
    private PaymentCardAdapter.CardItem selectedCard;
    private RESTClient restClient = RESTClient.getInstance();
    private String mLanguageCode;
    private User mUser;
    /**
     * Set after a successful select or delete. The next getCardsAlias response then dismisses the
     * dialog and resets the flag, and onCreateDialog resets it again.
     */
    private boolean closeDialog = false;
    /**
     * Remembers the card between onRemoveCard and the confirmation answer.
     */
    private PaymentCardAdapter.CardItem cardToDelete;

    public void setCardItemList(List<PaymentCardAdapter.CardItem> cardItemList) {
        this.cardItemList = cardItemList;
    }

    public void setBehaviour(CreditCardsBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    public void setSelectedCard(PaymentCardAdapter.CardItem selectedCard) {
        this.selectedCard = selectedCard;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArguments();
        View fragmentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_choose_credit_card, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        cardsListView = fragmentView.findViewById(R.id.credit_cards_list_view);
        // The language code is sent with every card request.
        mLanguageCode = LocaleHelper.getLanguage(cardsListView.getContext());
        // Must run before getCardsAlias, which needs mUser and its token.
        getUserData();
        builder.setView(fragmentView);
        closeDialog = false;
        getCardsAlias();
        return builder.create();
    }

    private void getUserData() {
        // A NullPointerException while reading the user is caught and printed. mUser then stays
        // null, and no cards are requested.
        BoosikSP sharedPreferencesManager = BoosikSP.getInstance(cardsListView.getContext());
        try {
            mUser = sharedPreferencesManager.getUserData();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void getCardsAlias() {
        // Without a user or a token, no request is sent and the list is never filled, so the
        // dialog shows no items.
        if (mUser != null && mUser.getToken() != null) {
            Call<GetCreditCardsResult> call = restClient.getCreditCardService().getCreditCards(mUser.getToken(), mLanguageCode, "mock");
            call.enqueue(new Callback<GetCreditCardsResult>() {
                @Override
                public void onResponse(Call<GetCreditCardsResult> call, Response<GetCreditCardsResult> response) {
                    if (response.isSuccessful()) {
                        // Status is compared as the string "true". Cards with an empty alias are
                        // skipped. The list is replaced here, so modifyCreditCardList must add the
                        // add item again.
                        if (response.body().getStatus().equals("true") && response.body().getCreditCards() != null) {
                            List<CreditCardInfo> creditCardsList = response.body().getCreditCards();
                            cardItemList = new ArrayList<>();
                            for (CreditCardInfo creditCardInfo : creditCardsList) {
                                if (!TextUtils.isEmpty(creditCardInfo.getCardAlias())) {
                                    PaymentCardAdapter.CardItem cardItem = new PaymentCardAdapter.CardItem(PaymentCardAdapter.CardItemType.NORMAL_ALIAS);
                                    cardItem.setCardId(creditCardInfo.getId());
                                    cardItem.setAlias(creditCardInfo.getCardAlias());
                                    cardItemList.add(cardItem);
                                }
                            }
                        } else {
                            Logger.e(PaymentCardsFragment.class.getSimpleName() + " getCardsAlias onResponse !getStatus().equals(true) or response.body().getCreditCards() == null");
                            Logger.e(PaymentCardsFragment.class.getSimpleName() + " getCardsAlias onResponse body " + new Gson().toJson(response.body()));
                        }
                    } else {
                        Logger.e(PaymentCardsFragment.class.getSimpleName() + " getCardsAlias onResponse !isSuccessful ");
                    }
                    // Runs for both successful and failed responses, so the list shows at least
                    // the add item.
                    modifyCreditCardList();
                    setupListView();
                    // closeDialog is true only after a successful selectCard. The dismissal comes
                    // after the list refresh.
                    if (closeDialog) {
                        dismiss();
                        closeDialog = false;
                    }
                }

                @Override
                public void onFailure(Call<GetCreditCardsResult> call, Throwable t) {
                    Logger.e(PaymentCardsFragment.class.getSimpleName() + " getCardsAlias onFailure ");
                    t.printStackTrace();
                    // A network failure still shows the add item but never dismisses, even when
                    // closeDialog is set.
                    modifyCreditCardList();
                    setupListView();
                }
            });
        }
    }

    /**
     * Reads an OkHttp request body into a UTF-8 string. A null body gives "", and an IOException
     * gives a fixed text.
     */
    private String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    private void setupListView() {
        // An empty list or a detached fragment leaves the current adapter in place. A new adapter
        // is built on each call and attached through runOnUiThread.
        if (cardItemList != null && cardItemList.size() > 0) {
            if (getActivity() != null) {
                final PaymentCardAdapter paymentCardAdapter = new PaymentCardAdapter(cardItemList);
                paymentCardAdapter.setContext(cardsListView.getContext());
                paymentCardAdapter.setSelectedCard(selectedCard);
                Logger.e(getClass().getSimpleName() + " setupListView selectedCard " + new Gson().toJson(selectedCard));
                paymentCardAdapter.setBehaviour(this);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardsListView.setAdapter(paymentCardAdapter);
                    }
                });
            }
        }
    }

    // Appends the "add card" item to the list unless it is already there
    private void modifyCreditCardList() {
        boolean flag = false;
        for (PaymentCardAdapter.CardItem item : cardItemList) {
            if (item.getType().equals(PaymentCardAdapter.CardItemType.MOCK_ADD)) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            cardItemList.add(new PaymentCardAdapter.CardItem(PaymentCardAdapter.CardItemType.MOCK_ADD));
        }
    }

    @Override
    public void onPaymentCardClick(PaymentCardAdapter.CardItem cardItem) {
        selectCard(cardItem);
    }

    @Override
    public void onRemoveCard(PaymentCardAdapter.CardItem cardItem) {
        // Stored because the confirmation answer arrives later through onConfirm, which carries no
        // card.
        cardToDelete = cardItem;
        setupConfirmationFragment(cardItem.getAlias());
    }

    private void setupConfirmationFragment(String cardAlias) {
        Bundle bundle = new Bundle();
        bundle.putString(ConfirmationFragment.WARNING_TEXT, getString(R.string.remove_creadit_card_label, cardAlias));
        bundle.putString(ConfirmationFragment.ACCEPT_TEXT, getString(R.string.dialog_yes_label));
        bundle.putString(ConfirmationFragment.DENY_TEXT, getString(R.string.dialog_no_label));
        ConfirmationFragment confirmationFragment = new ConfirmationFragment();
        confirmationFragment.setDelegate(this);
        confirmationFragment.setArguments(bundle);
        // This fragment is the delegate, so onConfirm or onDeny is called back here.
        confirmationFragment.show(getActivity().getFragmentManager(), "atr");
    }

    @Override
    public void onAddClick() {
        // The dialog closes before the add-card screen opens. A new card appears only when this
        // dialog is shown again.
        getDialog().dismiss();
        startActivity(new Intent(cardsListView.getContext(), PaymentCardActivity.class));
    }

    @Override
    public void onConfirm() {
        // Runs on the card saved by onRemoveCard. deleteCard checks it for null.
        deleteCard(cardToDelete);
    }

    @Override
    public void onDeny() {

    }

    private void selectCard(PaymentCardAdapter.CardItem cardItem) {
        // The request goes out only when both the card id and the token are non-empty. mUser must be
        // non-null here.
        if (!TextUtils.isEmpty(cardItem.getCardId()) && !TextUtils.isEmpty(mUser.getToken())) {
            Call<StatusResult> call = restClient.getCreditCardService().setPaymentCard(mUser.getToken(), mLanguageCode, cardItem.getCardId());
            call.enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    if (response.isSuccessful()) {
                        if (response.body().getStatus().equals("true")) {
                            // The user is updated only when behaviour is set and the alias is
                            // non-empty. The card is stored in the user, the user is saved, the
                            // host is told, and then a refetch with closeDialog true closes the
                            // dialog once the list refreshes.
                            if (behaviour != null && !TextUtils.isEmpty(cardItem.getAlias())) {
                                CreditCardInfo creditCardInfo = new CreditCardInfo();
                                creditCardInfo.setCardAlias(cardItem.getAlias());
                                creditCardInfo.setId(cardItem.getCardId());
                                mUser.setPaymentCardInfo(creditCardInfo);
                                BoosikSP sharedPreferencesManager = BoosikSP.getInstance(getActivity());
                                sharedPreferencesManager.putUser(mUser);
                                behaviour.onCardSelected(cardItem);
                                closeDialog = true;
                                getCardsAlias();
                            }
                        } else {
                            Logger.e(PaymentCardsFragment.class.getSimpleName() + " !getStatus().equals(true)");
                        }
                    } else {
                        Logger.e(PaymentCardsFragment.class.getSimpleName() + " setPaymentCard !response.isSuccessful");
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    Logger.e(PaymentCardsFragment.class.getSimpleName() + " setPaymentCard onFailure");
                    t.printStackTrace();
                }
            });
        } else {
            Logger.e(PaymentCardsFragment.class.getSimpleName() + " setPaymentCard false initial conditions");
        }
    }

    private void deleteCard(PaymentCardAdapter.CardItem cardItem) {
        // The request needs a pending card with a non-empty id and a user with a non-empty token.
        if (cardToDelete != null && !TextUtils.isEmpty(cardItem.getCardId()) && mUser != null && !TextUtils.isEmpty(mUser.getToken())) {
            Call<StatusResult> call = restClient.getCreditCardService().deleteCreditCard(mUser.getToken(), mLanguageCode, cardItem.getCardId());
            call.enqueue(new Callback<StatusResult>() {
                @Override
                public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                    if (response.isSuccessful()) {
                        if (response.body().getStatus().equals("true")) {
                            // The dialog is dismissed directly below. The getDialog() check covers
                            // a dialog that has already gone.
                            closeDialog = true;
                            if (behaviour != null) {
                                behaviour.onCardDelete();
                            }
                            if (getDialog() != null) {
                                getDialog().dismiss();
                            }
                        } else {
                            Logger.e(PaymentCardsFragment.class.getSimpleName() + " !getStatus().equals(true)");
                        }
                    } else {
                        Logger.e(PaymentCardsFragment.class.getSimpleName() + " setPaymentCard !response.isSuccessful");
                    }
                }

                @Override
                public void onFailure(Call<StatusResult> call, Throwable t) {
                    Logger.e(PaymentCardsFragment.class.getSimpleName() + " deleteCard onFailure");
                    t.printStackTrace();
                }
            });
        } else {
            Logger.e(PaymentCardsFragment.class.getSimpleName() + " deleteCard false initial conditions");
        }
    }

    /**
     * Implemented by the host. onCardSelected comes after the server accepted the card and the
     * user was saved. onCardDelete comes after the server deleted a card.
     */
    public interface CreditCardsBehaviour {
        void onCardSelected(PaymentCardAdapter.CardItem cardItem);

        void onCardDelete();
    }
}
