/*
 * Holds the selected payment card item, starting as a MOCK_EMPTY placeholder card, and notifies
 * registered observers whenever a new card is set, including the same one.
 */
package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

import ua.com.telbetia.boosik.adapters.PaymentCardAdapter;

public class CreditCardsObservable extends Observable {
    private PaymentCardAdapter.CardItem card;

    public CreditCardsObservable() {
        card = new PaymentCardAdapter.CardItem(PaymentCardAdapter.CardItemType.MOCK_EMPTY);
    }

    public PaymentCardAdapter.CardItem getCard() {
        return card;
    }

    public void setCard(PaymentCardAdapter.CardItem card) {
        this.card = card;
        setChanged();
        notifyObservers();
    }
}
