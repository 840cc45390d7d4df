// Stands in for the Azure Notification Hubs client's NotificationHubUnauthorizedException.
package com.microsoft.windowsazure.messaging;

public class NotificationHubUnauthorizedException extends Exception {
}
