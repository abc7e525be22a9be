/*
 * Adapts a list of CardItem entries for an AdapterView that shows a closed view and a drop-down
 * list. Each entry's type picks its layout: named cards show their alias and a remove icon, the
 * add entry triggers an add action, and any other type shows an empty layout. Taps are forwarded
 * to the PaymentItemBehaviour if one is set. setContext must be called before any view is
 * requested, because it creates the inflater, and the card passed to setSelectedCard is
 * highlighted by matching its id.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import ua.com.telbetia.boosik.R;

public class PaymentCardAdapter extends BaseAdapter {
    private List<CardItem> cardItems;
    private LayoutInflater inflater;
    private PaymentItemBehaviour behaviour;
    /**
     * Matched by cardId only; while it is null, no row is highlighted.
     */
    private CardItem selectedCard;

    public PaymentCardAdapter(List<CardItem> cardItems) {
        this.cardItems = cardItems;
    }

    public void setBehaviour(PaymentItemBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    /**
     * Creates the inflater that both view methods use; without this call they have nothing to
     * inflate with.
     */
    public void setContext(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setSelectedCard(CardItem selectedCard) {
        this.selectedCard = selectedCard;
    }

    @Override
    public int getCount() {
        // A null or empty list reports zero items.
        return cardItems != null && cardItems.size() > 0 ? cardItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cardItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids do not tell items apart.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView;
        final CardItem currentCard = cardItems.get(position);
        CardItemType type = currentCard.getType();

        // A new view is inflated on every call with no parent; convertView is not reused.
        switch (type) {
            case NORMAL_ALIAS:
                returnView = inflater.inflate(R.layout.item_normal_card, null);
                TextView tv = returnView.findViewById(R.id.credit_card_alias_text_view);

                tv.setText(currentCard.getAlias());

                returnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (behaviour != null)
                            behaviour.onPaymentCardClick(currentCard);
                    }
                });

                ImageView removeCardImageView = returnView.findViewById(R.id.credit_card_del_image_view);
                // The remove icon is made visible here, while the drop-down view leaves it at the
                // layout's own visibility.
                removeCardImageView.setVisibility(View.VISIBLE);
                removeCardImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (behaviour != null)
                            behaviour.onRemoveCard(currentCard);
                    }
                });

                // Highlights the row only when its cardId equals the selected card's id; other
                // rows keep the layout's background.
                if (selectedCard != null && currentCard.getCardId().equals(selectedCard.getCardId())) {
                    returnView.setBackgroundColor(ContextCompat.getColor(returnView.getContext(), R.color.primaryLight));
                }
                break;

            case MOCK_ADD:
                returnView = inflater.inflate(R.layout.item_add_credit_card, null);
                returnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (behaviour != null) behaviour.onAddClick();
                    }
                });
                break;
            // Handles MOCK_EMPTY, the only other type, with a plain layout that has no listeners.
            default:
                returnView = inflater.inflate(R.layout.item_empty_card, null);
                break;
        }

        return returnView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View returnView;
        final CardItem currentCard = cardItems.get(position);
        CardItemType type = currentCard.getType();

        // The drop-down rows differ from getView: they have no row tap listener and no highlight,
        // and the add entry has no tap handler, but the remove icon still forwards to
        // onRemoveCard.
        switch (type) {
            case NORMAL_ALIAS:
                returnView = inflater.inflate(R.layout.item_normal_card, null);
                TextView tv = returnView.findViewById(R.id.credit_card_alias_text_view);

                tv.setText(currentCard.getAlias());

                ImageView removeCardImageView = returnView.findViewById(R.id.credit_card_del_image_view);
                removeCardImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (behaviour != null)
                            behaviour.onRemoveCard(currentCard);
                    }
                });
                break;

            case MOCK_ADD:
                returnView = inflater.inflate(R.layout.item_add_credit_card, null);
                break;
            default:
                returnView = inflater.inflate(R.layout.item_empty_card, null);
                break;
        }

        return returnView;
    }

    public interface PaymentItemBehaviour {
        void onPaymentCardClick(CardItem card);

        void onRemoveCard(CardItem card);

        void onAddClick();
    }

    /**
     * cardId is set only through setCardId, because neither constructor takes it.
     */
    public static class CardItem {
        private String cardId;
        private String alias;
        private CardItemType type;

        public CardItem(CardItemType type) {
            this.type = type;
        }

        public CardItem(String alias, CardItemType type) {
            this.alias = alias;
            this.type = type;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public CardItemType getType() {
            return type;
        }

        public void setType(CardItemType type) {
            this.type = type;
        }

        public String getCardId() {
            return cardId;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }
    }

    public enum CardItemType {
        NORMAL_ALIAS,
        MOCK_EMPTY,
        MOCK_ADD
    }
}
