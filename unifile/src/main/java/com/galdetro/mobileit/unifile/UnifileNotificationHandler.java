/*
 * Turns an incoming push message into a system notification. onReceive reads the "message" string
 * from the pushed bundle, wraps an intent that opens UnifileActivity in a PendingIntent, and posts
 * the notification through the NotificationManager.
 */
package com.galdetro.mobileit.unifile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

/**
 * Shows a pushed message as a notification that opens UnifileActivity.
 */
public class UnifileNotificationHandler extends NotificationsHandler {
    /**
     * One fixed id for every post, so a new push replaces a notification that is still shown
     * instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, UnifileActivity.class), 0);

        // A bundle without a "message" key gives null content text, since Bundle.getString returns
        // null for a missing key; auto-cancel removes the notification once it is tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.unifile_small_logo)
                .setContentTitle("uniFile")
                .setContentText(bundle.getString("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
