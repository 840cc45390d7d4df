// Stands in for the Dropbox SDK's sign-in activity (the SDK is not served). A plain stand-in for
// the sign-in page: it checks nothing, hands a new access token (EXTRA_ACCESS_TOKEN) back to the
// caller's ResultReceiver and finishes.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.UUID;

public class AuthActivity extends Activity {
    public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";
    public static final String EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER";
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle result = new Bundle();
        result.putString(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        receiver.send(RESULT_OK, result);
        finish();
    }
}
