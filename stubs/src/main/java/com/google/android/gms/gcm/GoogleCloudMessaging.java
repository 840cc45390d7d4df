// Stands in for Google Cloud Messaging (Play services gcm): registers with nothing and hands back a
// fixed placeholder registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return "stand-in-registration-id";
    }
}
