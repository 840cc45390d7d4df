// Stands in for the Live SDK's LiveAuthListener (com.microsoft.live): the sign-in callback.
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
