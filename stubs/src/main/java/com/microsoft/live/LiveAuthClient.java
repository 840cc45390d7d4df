// Stands in for the Live SDK's LiveAuthClient (com.microsoft.live): the Live sign-in can't be had,
// so login and initialize check nothing and answer CONNECTED, on the main thread, with a session
// carrying a refresh token (a new one for login, the given one for initialize).
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class LiveAuthClient {

    public LiveAuthClient(Context context, String clientId) {
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        connected(listener, "refresh-" + UUID.randomUUID());
    }

    public void initialize(Iterable<String> scopes, LiveAuthListener listener, String refreshToken) {
        connected(listener, refreshToken);
    }

    private void connected(final LiveAuthListener listener, final String refreshToken) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(refreshToken), null);
            }
        });
    }
}
