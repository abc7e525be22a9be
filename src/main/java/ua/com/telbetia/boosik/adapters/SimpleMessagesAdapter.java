/*
 * Shows chat messages in a RecyclerView with two layouts: the user's own messages, matched by
 * sender id against the id given to setUserId, and everyone else's. getItemViewType picks the
 * type, onCreateViewHolder inflates the matching holder, and onBindViewHolder repeats the same
 * sender test to know which holder it was given. Until setUserId is called every message is
 * treated as another person's, and a later call affects only rows bound afterwards, since nothing
 * is notified. Timestamps are seconds since the epoch, shown as time alone for today and with day
 * and month otherwise.
 */
package ua.com.telbetia.boosik.adapters;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.GetChatRes;
import ua.com.telbetia.boosik.utils.Logger;

public class SimpleMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned for a null list, null message or null sender; being past both enum ordinals,
     * onCreateViewHolder maps it to the ANOTHER layout.
     */
    private static final int DUMMY_TYPE_INDEX = 78;
    private List<GetChatRes.SimpleMessage> messageList;

    /**
     * Compared with each message's sender id; while null, no message counts as the user's.
     */
    private String userId;

    public SimpleMessagesAdapter(List<GetChatRes.SimpleMessage> messageList) {
        this.messageList = messageList;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int getItemViewType(int position) {
        if ((messageList == null) ||
                (messageList.get(position) == null) ||
                (messageList.get(position).getSenderUserId() == null)) {
            return DUMMY_TYPE_INDEX;
        }


        // Types are ordinals, which onCreateViewHolder turns back into this class's MessageType.
        if (messageList.get(position).getSenderUserId().equals(userId)) {
            return MessagesAdapter.MessageType.MY_MESSAGE.ordinal();
        } else {
            return MessagesAdapter.MessageType.ANOTHER.ordinal();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type at or beyond the enum size, such as 78, falls back to ANOTHER.
        switch (viewType < MessageType.values().length ? MessageType.values()[viewType] : MessageType.ANOTHER) {
            case MY_MESSAGE:
                View myMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_my, parent, false);
                return new UserMessageHolder(myMessageView);
            case ANOTHER:
                View otherMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                return new MessageHolder(otherMessageView);
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    private boolean checkToday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Logger.e(SimpleMessagesAdapter.class.getSimpleName() + " calendar " + year + " " + month + " " + day);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));
        int yearNow = now.get(Calendar.YEAR);
        int monthNow = now.get(Calendar.MONTH);
        int dayNow = now.get(Calendar.DAY_OF_MONTH);
        Logger.e(SimpleMessagesAdapter.class.getSimpleName() + " now " + yearNow + " " + monthNow + " " + dayNow);
        return year == yearNow && month == monthNow && day == dayNow;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (messageList != null && messageList.size() > 0 && messageList.get(position) != null) {
            // Same test as getItemViewType, so the cast matches the holder inflated for this type;
            // a null sender fails it and takes the MessageHolder branch.
            if (userId != null && userId.equals(messageList.get(position).getSenderUserId())) {
                ((UserMessageHolder) holder).messageTextView.setText(messageList.get(position).getMessage());
                if (!TextUtils.isEmpty(messageList.get(position).getTimeStamp())) {
                    // The timestamp is in seconds and is multiplied by 1000 for Date's
                    // milliseconds, e.g. "90" gives 90000 ms.
                    Date date = new Date(Long.parseLong(messageList.get(position).getTimeStamp()) * 1000);
                    String datePattern;

                    if (checkToday(date)) {
                        datePattern = "HH:mm";
                    } else {
                        // Older messages show day and month above the time, on two lines.
                        datePattern = "dd.MM\nHH:mm";
                    }
                    ((UserMessageHolder) holder).timeTextView.setText(new SimpleDateFormat(datePattern, Locale.getDefault()).format(date));
                } else {
                    ((UserMessageHolder) holder).timeTextView.setText("");
                }
            } else {
                // Name and initials need both parts; if either is empty both views are cleared so
                // a recycled row shows no stale name.
                if (!TextUtils.isEmpty(messageList.get(position).getFirstName()) && !TextUtils.isEmpty(messageList.get(position).getLastName())) {
                    String name = String.format("%1$s %2$s", messageList.get(position).getFirstName(), messageList.get(position).getLastName());
                    ((MessageHolder) holder).nameTextView.setText(name);
                    // Initials are the first letter of each name, uppercased, e.g. "ab" and "cd"
                    // give "AC".
                    String initials = String.format("%1$s%2$s", messageList.get(position).getFirstName().charAt(0), messageList.get(position).getLastName().charAt(0)).toUpperCase();
                    ((MessageHolder) holder).initialsTextView.setText(initials);
                } else {
                    ((MessageHolder) holder).nameTextView.setText("");
                    ((MessageHolder) holder).initialsTextView.setText("");
                }

                if (!TextUtils.isEmpty(messageList.get(position).getMessage())) {
                    ((MessageHolder) holder).messageTextView.setText(messageList.get(position).getMessage());
                } else {
                    ((MessageHolder) holder).messageTextView.setText("");
                }

                if (!TextUtils.isEmpty(messageList.get(position).getTimeStamp())) {
                    Date date = new Date(Long.parseLong(messageList.get(position).getTimeStamp()) * 1000);
                    String datePattern;

                    if (checkToday(date)) {
                        datePattern = "HH:mm";
                    } else {
                        datePattern = "dd.MM\nHH:mm";
                    }
                    ((MessageHolder) holder).timeTextView.setText(new SimpleDateFormat(datePattern, Locale.getDefault()).format(date));
                } else {
                    ((MessageHolder) holder).timeTextView.setText("");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are typed or bound for it.
        if (messageList != null && messageList.size() > 0) {
            return messageList.size();
        } else {
            return 0;
        }
    }

    public static class UserMessageHolder extends RecyclerView.ViewHolder {
        private TextView messageTextView;
        private TextView timeTextView;

        UserMessageHolder(View itemView) {
            super(itemView);
            messageTextView = itemView.findViewById(R.id.message_text_view);
            timeTextView = itemView.findViewById(R.id.time_text_view);
        }
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        private TextView initialsTextView;
        private TextView nameTextView;
        private TextView messageTextView;
        private TextView timeTextView;

        MessageHolder(View itemView) {
            super(itemView);

            initialsTextView = itemView.findViewById(R.id.initials_text_view);
            nameTextView = itemView.findViewById(R.id.name_text_view);
            messageTextView = itemView.findViewById(R.id.message_text_view);
            timeTextView = itemView.findViewById(R.id.time_text_view);
        }
    }

    /**
     * Ordinals double as view types: MY_MESSAGE is 0 and ANOTHER is 1.
     */
    public enum MessageType {MY_MESSAGE, ANOTHER}
}
