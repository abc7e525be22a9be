/*
 * Turns one push into a high-priority system notification. Callers set the order id and push id
 * first, then call newNotification, which builds a deep-link Intent to StartActivity, wraps it in
 * a PendingIntent, makes sure the channel exists and posts the notification. The notification tag,
 * its int id and the PendingIntent request code all come from one string, so they share one
 * identity per order, or per push when no order is set. The two ids stay on the object between
 * calls, so a reused instance keeps the last values set.
 */
package ua.com.telbetia.boosik.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.activities.StartActivity;

/**
 * Shows one push as a system notification. Its tap opens StartActivity with a data Uri carrying
 * "type" and, when set, "order_id", from which StartActivity routes to the screen. The order id, or
 * else the push id, tags the notification, so a newer push for the same order replaces the older.
 */
public class ForegroundNotification {
    private static final String CHANNEL_ID = "boosik_push";

    private final Context context;
    private String gcmMessageId;
    private String orderId;

    public ForegroundNotification(Context context) {
        this.context = context;
    }

    public void setGcmMessageId(String gcmMessageId) {
        this.gcmMessageId = gcmMessageId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * type is a NotificationTypes name.
     */
    public void newNotification(String title, String message, String bigText, String type) {
        // When both ids are null, tag is null and id is 0, so every such push shares one slot and
        // replaces the previous one.
        String tag = orderId != null ? orderId : gcmMessageId;
        // Example: orderId "42" gives tag "42" and id "42".hashCode() = 52*31+50 = 1662.
        int id = tag == null ? 0 : tag.hashCode();

        Uri.Builder uri = new Uri.Builder().scheme("boosik").authority("push");
        if (type != null) uri.appendQueryParameter("type", type);
        if (orderId != null) uri.appendQueryParameter("order_id", orderId);
        Intent intent = new Intent(context, StartActivity.class)
                .setData(uri.build())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras;
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        // Channels exist only from API 26; creating one with an existing id again is allowed, so
        // this runs on every call without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.utils_push_channel_name), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Posting with the same tag and id replaces the earlier notification in place;
        // setAutoCancel removes it once it is tapped.
        NotificationManagerCompat.from(context).notify(tag, id, builder.build());
    }
}
