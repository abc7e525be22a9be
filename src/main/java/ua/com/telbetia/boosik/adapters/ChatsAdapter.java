/*
 * Shows a list of chats by title. A tap passes the tapped item's order id to an optional
 * ItemBehaviour. The behaviour is set after construction through setBehaviour, and while it is
 * null, taps do nothing. A null list is treated as empty.
 */
package ua.com.telbetia.boosik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.com.telbetia.boosik.R;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatHolder> {

    private ItemBehaviour behaviour;
    private List<ChatItem> chatItemList;

    public ChatsAdapter(List<ChatItem> chatItems) {
        chatItemList = chatItems;
    }

    public void setBehaviour(ItemBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    @NonNull
    @Override
    public ChatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ChatHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatHolder holder, int position) {
        // The title is set only when the list has items and this entry is non-null. A reused
        // holder otherwise keeps its previous text.
        if (chatItemList != null && chatItemList.size() > 0 && chatItemList.get(position) != null)
            holder.titleTextView.setText(chatItemList.get(position).getChatTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler uses the position from bind time and sends the item's order
                // id, which stays null until setOrderId is called.
                if (behaviour != null)
                    behaviour.onItemClick(chatItemList.get(position).getOrderId());
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is never reached in that case.
        if (chatItemList != null && chatItemList.size() > 0)
            return chatItemList.size();
        else return 0;
    }

    public interface ItemBehaviour {
        void onItemClick(String chatId);
    }

    class ChatHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView;

        ChatHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.chat_title_text_view);
        }
    }

    /**
     * Holds the title given at construction and an order id set separately. getChatTitle can only
     * be called from inside this package.
     */
    public static class ChatItem {
        private String chatTitle;
        private String orderId;

        public ChatItem(String title) {
            chatTitle = title;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        String getChatTitle() {
            return chatTitle;
        }

        public void setChatTitle(String chatTitle) {
            this.chatTitle = chatTitle;
        }
    }
}
