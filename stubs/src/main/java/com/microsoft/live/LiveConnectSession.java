// Stands in for the Live SDK's LiveConnectSession (com.microsoft.live): a signed-in session and its
// refresh token.
package com.microsoft.live;

public class LiveConnectSession {
    private final String refreshToken;

    LiveConnectSession(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
