// Stand-in for flutter_local_notifications' FlutterLocalNotificationsPlugin (not the real
// library): only its private showNotification, which the app calls by reflection. It posts a real
// Android notification through NotificationManager.
package com.dexterous.flutterlocalnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dexterous.flutterlocalnotifications.models.NotificationChannelAction;
import com.dexterous.flutterlocalnotifications.models.NotificationDetails;
import com.dexterous.flutterlocalnotifications.models.styles.BigTextStyleInformation;

public class FlutterLocalNotificationsPlugin {

    /** The action of a notification's content intent, so the app can tell it was opened from one. */
    public static final String SELECT_NOTIFICATION = "SELECT_NOTIFICATION";
    /** The content intent's extra that carries the notification's payload. */
    public static final String PAYLOAD = "payload";

    /**
     * Creates the channel if needed, then posts the notification under notificationDetails.id.
     */
    private static void showNotification(Context context, NotificationDetails notificationDetails) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        setUpChannel(notificationManager, notificationDetails);

        int smallIcon = context.getApplicationInfo().icon;
        if (smallIcon == 0) {
            smallIcon = android.R.drawable.ic_dialog_info;
        }

        Notification.Builder builder = new Notification.Builder(context, notificationDetails.channelId)
                .setContentTitle(notificationDetails.title)
                .setContentText(notificationDetails.body)
                .setSmallIcon(smallIcon)
                .setContentIntent(buildContentIntent(context, notificationDetails))
                .setAutoCancel(notificationDetails.autoCancel)
                .setShowWhen(notificationDetails.showWhen)
                .setPriority(notificationDetails.priority)
                .setGroupAlertBehavior(notificationDetails.groupAlertBehavior);

        if (notificationDetails.color != null) {
            builder.setColor(notificationDetails.color);
        }
        if (notificationDetails.showProgress) {
            builder.setProgress(notificationDetails.maxProgress, notificationDetails.progress, notificationDetails.indeterminate);
        }
        if (notificationDetails.style == NotificationStyle.BigText) {
            BigTextStyleInformation info = (BigTextStyleInformation) notificationDetails.styleInformation;
            // The htmlFormat flags are ignored in this stub, whereas the plugin renders these
            // texts as HTML when the flags are set.
            Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(info.bigText);
            if (info.contentTitle != null) {
                style.setBigContentTitle(info.contentTitle);
            }
            if (info.summaryText != null) {
                style.setSummaryText(info.summaryText);
            }
            builder.setStyle(style);
        }

        notificationManager.notify(notificationDetails.id, builder.build());
    }

    private static void setUpChannel(NotificationManager notificationManager, NotificationDetails details) {
        if (details.channelAction != NotificationChannelAction.CreateIfNotExists
                || notificationManager.getNotificationChannel(details.channelId) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(details.channelId, details.channelName, details.importance);
        channel.setDescription(details.channelDescription);
        channel.setShowBadge(details.channelShowBadge);
        channel.enableVibration(details.enableVibration);
        channel.enableLights(details.enableLights);
        if (!details.playSound) {
            channel.setSound(null, null);
        }
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Opens the app's launch activity with action SELECT_NOTIFICATION and the payload as an extra.
     * The request code is the notification id, so each id keeps its own intent.
     */
    private static PendingIntent buildContentIntent(Context context, NotificationDetails details) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent(SELECT_NOTIFICATION);
        if (launchIntent != null) {
            intent.setComponent(launchIntent.getComponent());
        }
        intent.putExtra(PAYLOAD, details.payload);
        return PendingIntent.getActivity(context, details.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
