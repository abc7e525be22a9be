/*
 * Shows chat FireMessages in a RecyclerView, with the current user's messages in one layout and
 * everyone else's in another. setFireUserKey stores the id compared against each message's
 * getFirebaseUserId; getItemViewType and onBindViewHolder make the same comparison, so the key
 * should be set before rows bind, and rows already shown keep their layout until rebound. Own
 * messages show text and time; others also show the sender's name and initials. MessageItem
 * bundles a message with a sender and a type.
 */
package ua.com.telbetia.boosik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.entities.FireMessage;
import ua.com.telbetia.boosik.models.entities.FireUser;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for a null list or null message; it is neither ordinal of MessageType.
     */
    private static final int DUMMY_TYPE_INDEX = 78;

    private List<FireMessage> messageList;
    /**
     * While null, every message is treated as ANOTHER.
     */
    private String fireUserKey;

    public MessagesAdapter(List<FireMessage> messageList) {
        this.messageList = messageList;
    }

    public void setFireUserKey(String fireUserKey) {
        this.fireUserKey = fireUserKey;
    }

    @Override
    public int getItemViewType(int position) {
        if (messageList != null) {
            FireMessage message = messageList.get(position);
            if (message != null) {
                // equals is called on the key, so a message with a null user id yields ANOTHER
                // rather than throwing.
                if(fireUserKey != null && fireUserKey.equals(message.getFirebaseUserId())) {
                    return MessageType.MY_MESSAGE.ordinal();
                } else {
                    return MessageType.ANOTHER.ordinal();
                }
            }
        }
        return DUMMY_TYPE_INDEX;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type from getItemViewType is an ordinal, so values()[0] is MY_MESSAGE and
        // values()[1] is ANOTHER.
        MessageType messageType = MessageType.values()[viewType];
        switch (messageType) {
            case MY_MESSAGE:
                View myMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_my, parent, false);
                return new UserMessageHolder(myMessageView);

            case ANOTHER:
                View otherMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                return new MessageHolder(otherMessageView);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (messageList != null && messageList.size() > 0) {
            if (messageList.get(position) != null) {
                // Repeats the test from getItemViewType, which is what makes the holder casts
                // below match.
                if(fireUserKey != null && fireUserKey.equals(messageList.get(position).getFirebaseUserId())) {
                    UserMessageHolder userHolder = (UserMessageHolder) holder;
                    userHolder.messageTextView.setText(messageList.get(position).getPayload());

                    // Calendar uses the device's default time zone; getDate is read as epoch
                    // milliseconds.
                    Calendar mCal = Calendar.getInstance();
                    mCal.setTimeInMillis(messageList.get(position).getDate());
                    int monthOfYear = mCal.get(Calendar.MONTH) + 1; //January is 0. So we need to add 1
                    int dayOfMonth = mCal.get(Calendar.DAY_OF_MONTH);
                    int hourOfDay = mCal.get(Calendar.HOUR_OF_DAY);
                    int minute = mCal.get(Calendar.MINUTE);
                    // Numbers are not zero-padded: day 5, month 3, 14 hours and 7 minutes give
                    // "5.3 14:7".
                    String formattedDate = String.format("%1$d.%2$d %3$d:%4$d", dayOfMonth, monthOfYear, hourOfDay, minute);
                    userHolder.timeTextView.setText(formattedDate);

                } else {
                    MessageHolder messageHolder = (MessageHolder) holder;
                    // A null name part is written by String.format as the text "null"; first "Ab"
                    // and last "Cd" give "Ab Cd".
                    String name = String.format("%1$s %2$s", messageList.get(position).getUserFirstName(), messageList.get(position).getUserLatName());
                    //Set participant name
                    messageHolder.nameTextView.setText(name);

                    // An empty or missing name part gives no initial. First "Ab" and last "Cd"
                    // give "A C".
                    String initials = String.format("%1$s %2$s", firstLetter(messageList.get(position).getUserFirstName()), firstLetter(messageList.get(position).getUserLatName()));
                    //Set participant initials
                    messageHolder.initialsTextView.setText(initials);

                    // Message text is shown as stored, with no trimming.
                    messageHolder.messageTextView.setText(messageList.get(position).getPayload());

                    // Same timestamp formatting as the own-message branch.
                    Calendar mCal = Calendar.getInstance();
                    mCal.setTimeInMillis(messageList.get(position).getDate());
                    int monthOfYear = mCal.get(Calendar.MONTH) + 1; //January is 0. So we need to add 1
                    int dayOfMonth = mCal.get(Calendar.DAY_OF_MONTH);
                    int hourOfDay = mCal.get(Calendar.HOUR_OF_DAY);
                    int minute = mCal.get(Calendar.MINUTE);
                    String formattedDate = String.format("%1$d.%2$d %3$d:%4$d", dayOfMonth, monthOfYear, hourOfDay, minute);
                    messageHolder.timeTextView.setText(formattedDate);
                }
            }
        }
    }

    /**
     * Returns the first UTF-16 char of a non-empty value, otherwise "" for null or empty input.
     */
    private static String firstLetter(String value) {
        return value == null || value.isEmpty() ? "" : value.substring(0, 1);
    }

    @Override
    public int getItemCount() {
        // Zero for a null or empty list.
        return messageList != null && messageList.size() > 0 ? messageList.size() : 0;
    }

    /**
     * Row for the current user's messages: text and time only.
     */
    public static class UserMessageHolder extends RecyclerView.ViewHolder {

        private TextView messageTextView;
        private TextView timeTextView;

        public UserMessageHolder(@NonNull View itemView) {
            super(itemView);
            messageTextView = itemView.findViewById(R.id.message_text_view);
            timeTextView = itemView.findViewById(R.id.time_text_view);
        }
    }

    /**
     * Row for other participants' messages, with initials and full name besides text and time.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {

        private TextView initialsTextView;
        private TextView nameTextView;
        private TextView messageTextView;
        private TextView timeTextView;

        MessageHolder(@NonNull View itemView) {
            super(itemView);
            initialsTextView = itemView.findViewById(R.id.initials_text_view);
            nameTextView = itemView.findViewById(R.id.name_text_view);
            messageTextView = itemView.findViewById(R.id.message_text_view);
            timeTextView = itemView.findViewById(R.id.time_text_view);
        }
    }

    /**
     * Ordinals serve as view types, so the constant order fixes which layout each view type means.
     */
    public enum MessageType {
        MY_MESSAGE,
        ANOTHER

    }

    /**
     * Holds a message, an optional sender and an optional type; constructors given fewer arguments
     * leave the rest null.
     */
    public static class MessageItem {
        private FireMessage fireMessage;
        private FireUser fireUser;
        private MessageType messageType;

        public MessageItem(FireMessage fireMessage) {
            this.fireMessage = fireMessage;
        }

        public MessageItem(FireMessage fireMessage,
                           FireUser fireUser) {
            this.fireMessage = fireMessage;
            this.fireUser = fireUser;
        }

        public MessageItem(FireMessage fireMessage,
                           FireUser fireUser,
                           MessageType messageType) {
            this.fireMessage = fireMessage;
            this.fireUser = fireUser;
            this.messageType = messageType;
        }

        public FireMessage getFireMessage() {
            return fireMessage;
        }

        public void setFireMessage(FireMessage fireMessage) {
            this.fireMessage = fireMessage;
        }

        public FireUser getFireUser() {
            return fireUser;
        }

        public void setFireUser(FireUser fireUser) {
            this.fireUser = fireUser;
        }

        public MessageType getMessageType() {
            return messageType;
        }

        public void setMessageType(MessageType messageType) {
            this.messageType = messageType;
        }
    }
}
