// Stands in for the Dropbox SDK's AndroidAuthSession (the SDK is not served): holds the OAuth2
// access token and starts the sign-in stand-in (AuthActivity), which hands a token back to the
// given ResultReceiver.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context, ResultReceiver receiver) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_CONSUMER_KEY, appKeyPair.key);
        intent.putExtra(AuthActivity.EXTRA_RESULT_RECEIVER, receiver);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
