// Stands in for the Azure notifications library's NotificationsManager: no notifications arrive, so
// the handler class is never called.
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public class NotificationsManager {

    public static void handleNotifications(Context context, String gcmAppId,
            Class<? extends NotificationsHandler> notificationsHandlerClass) {
    }
}
