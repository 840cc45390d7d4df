// Stands in for the Live SDK's LiveStatus (com.microsoft.live): the status a sign-in answers.
package com.microsoft.live;

public enum LiveStatus {
    CONNECTED
}
