// Stands in for the Box Android library's sign-in activity (not served). A plain stand-in for the
// sign-in page: it checks nothing, takes a fixed authorization code and lets boxjavalibv2 trade it
// for tokens at the OAuth address (unifile.boxApi, see BoxAndroidClient), then hands the tokens
// (access_token, refresh_token, expires_in) or an ERROR_MESSAGE back to the caller's
// ResultReceiver and finishes.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.requests.requestobjects.BoxOAuthRequestObject;

public class OAuthActivity extends Activity {
    public static final String CLIENT_ID = "clientId";
    public static final String CLIENT_SECRET = "clientSecret";
    public static final String RESULT_RECEIVER = "resultReceiver";
    public static final String ERROR_MESSAGE = "exception";

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret, ResultReceiver receiver) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra(CLIENT_ID, clientId);
        intent.putExtra(CLIENT_SECRET, clientSecret);
        intent.putExtra(RESULT_RECEIVER, receiver);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String clientId = getIntent().getStringExtra(CLIENT_ID);
        final String clientSecret = getIntent().getStringExtra(CLIENT_SECRET);
        final ResultReceiver receiver = getIntent().getParcelableExtra(RESULT_RECEIVER);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bundle result = new Bundle();
                int code = RESULT_OK;
                try {
                    BoxAndroidClient client = new BoxAndroidClient(clientId, clientSecret, null, null);
                    BoxOAuthToken token = client.getOAuthManager().createOAuth(
                            BoxOAuthRequestObject.createOAuthRequestObject("stand-in-code", clientId, clientSecret, null));
                    result.putString("access_token", token.getAccessToken());
                    result.putString("refresh_token", token.getRefreshToken());
                    result.putString("expires_in", String.valueOf(token.getExpiresIn()));
                } catch (Exception e) {
                    code = RESULT_CANCELED;
                    result.putString(ERROR_MESSAGE, String.valueOf(e.getMessage()));
                }
                final int resultCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        receiver.send(resultCode, result);
                        finish();
                    }
                });
            }
        }).start();
    }
}
