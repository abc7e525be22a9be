/*
 * Binds NotificationItem rows into item_notification views. The list comes from the constructor or
 * from setData, which swaps the reference and redraws every row. Each bind formats the stored
 * seconds timestamp twice, as time and as date in the default locale, blanks and logs any missing
 * field, parses the type string, and sets a click listener holding that row's item.
 * setItemBehaviour has to be called before any row is tapped, since the listener calls the
 * behaviour directly.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.pojo.NotificationItem;
import ua.com.telbetia.boosik.net.push.BoosikFirebaseMessagingService;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.NotificationTypes;

/**
 * Shows notifications with time, date, title and message. Tapping one hands the item to the
 * ItemBehaviour.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationItemHolder> {

    /**
     * Receives tapped items; set through setItemBehaviour.
     */
    private ItemBehaviour itemBehaviour;
    /**
     * Replaced whole by setData; rows read it by position at bind time.
     */
    private List<NotificationItem> notificationsList;

    public NotificationsAdapter(List<NotificationItem> notificationsList) {
        this.notificationsList = notificationsList;
    }

    public void setItemBehaviour(ItemBehaviour itemBehaviour) {
        this.itemBehaviour = itemBehaviour;
    }

    @NonNull
    @Override
    public NotificationItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationItemHolder(view);
    }

    /**
     * notifyDataSetChanged redraws all rows because no item-level change is reported.
     */
    public void setData(List<NotificationItem> notificationsList) {
        this.notificationsList = notificationsList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationItemHolder holder, int position) {
        // For a null or empty list or a null item, only an error is logged and the holder keeps
        // its earlier contents.
        if (notificationsList != null && notificationsList.size() > 0 && notificationsList.get(position) != null) {
                Context context = holder.itemView.getContext();

                //all data
                final NotificationItem item = notificationsList.get(position);

                //Time&Date
                Locale locale = Locale.getDefault();
                // A non-positive timestamp clears the time view, and the date view below
                // too. Example: 60 stored seconds become 60000 ms.
                if (item.getTimeStamp() > 0) {
                    Date date = new Date(item.getTimeStamp() * 1000); //time in bd is number of seconds, Date need milliseconds
                    // Two-digit, 24-hour time such as 09:05, in the device's default time zone.
                    String timeString = new SimpleDateFormat("HH:mm", locale).format(date);
                    holder.notificationTimeTextView.setText(timeString);
                } else {
                    holder.notificationTimeTextView.setText("");
                    Logger.e(getClass().getSimpleName() + " onBindViewHolder  empty time stamp on pos " + position);
                }

                if (item.getTimeStamp() > 0) {
                    Date date = new Date(item.getTimeStamp() * 1000); //time in bd is number of seconds, Date need milliseconds
                    // Zero-padded day and month with a four-digit year, separated by dots.
                    String timeString = new SimpleDateFormat("dd.MM.yyyy", locale).format(date);
                    holder.notificationDateTextView.setText(timeString);
                } else {
                    holder.notificationDateTextView.setText("");
                    Logger.e(getClass().getSimpleName() + " onBindViewHolder  empty time stamp on pos " + position);
                }

                // An empty message or title clears that view and logs it.
                if (!TextUtils.isEmpty(item.getMessage())) {
                    holder.notificationMessageTextView.setText(item.getMessage());
                } else {
                    holder.notificationMessageTextView.setText("");
                    Logger.e(getClass().getSimpleName() + " onBindViewHolder message empty  on pos " + position);
                }

                if (!TextUtils.isEmpty(item.getTitle())) {
                    holder.notificationTitleTextView.setText(item.getTitle());
                } else {
                    holder.notificationTitleTextView.setText("");
                    Logger.e(getClass().getSimpleName() + " onBindViewHolder notification empty title on pos " + position);
                }

                NotificationTypes notificationType = NotificationTypes.custom; /*default*/

                // valueOf needs the exact enum constant name, case included; any other string
                // leaves the type as custom and logs it.
                if (!TextUtils.isEmpty(item.getType())) {
                   try {
                       notificationType = NotificationTypes.valueOf(item.getType()); /*push type from server*/
                   }catch (IllegalArgumentException e){
                       Logger.e(BoosikFirebaseMessagingService.class.getSimpleName() + "  unknown push type");
                   }catch (NullPointerException e){
                       Logger.e(BoosikFirebaseMessagingService.class.getSimpleName() + "  null push type");
                   }
                } else {
                    Logger.e(getClass().getSimpleName() + " onBindViewHolder notification Type empty  on pos " + position);
                }

                // Set again on every bind, so a recycled view opens its current item rather than
                // the one it showed before.
                holder.itemView.setOnClickListener(v -> {
                    // The ItemBehaviour (NotificationsFragment) opens the screen the type names.
                    itemBehaviour.onOpenNotificationItem(item);
                });

        } else {
            Logger.e(getClass().getSimpleName() + " onBindViewHolder empty data list");
        }
    }

    @Override
    public int getItemCount() {
        // Zero for a null or empty list.
        return notificationsList != null && notificationsList.size() > 0 ? notificationsList.size() : 0;
    }

    /**
     * Callback the host supplies to handle a tapped notification.
     */
    public interface ItemBehaviour {

        void onOpenNotificationItem(NotificationItem item);
    }

    /**
     * Caches the four text views of one notification row.
     */
    static class NotificationItemHolder extends RecyclerView.ViewHolder {

        TextView notificationDateTextView;
        TextView notificationTimeTextView;
        TextView notificationMessageTextView;
        TextView notificationTitleTextView;

        NotificationItemHolder(@NonNull View itemView) {
            super(itemView);
            notificationDateTextView = itemView.findViewById(R.id.notification_date_text_view);
            notificationTimeTextView = itemView.findViewById(R.id.notification_time_text_view);
            notificationMessageTextView = itemView.findViewById(R.id.notification_message_text_view);
            notificationTitleTextView = itemView.findViewById(R.id.notification_title_text_view);
        }
    }

}
