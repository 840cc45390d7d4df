// Stands in for the Azure Notification Hubs client (com.microsoft.windowsazure.messaging): registers
// with nothing.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

public class NotificationHub {

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
    }

    public void register(String pnsHandle, String... tags) throws Exception {
    }
}
