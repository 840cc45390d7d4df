/*
 * Runs Box OAuth sign-in through the library's OAuthActivity and handles its result. On success
 * the tokens are stored and saved, then the root listing starts. On any other result, the shared
 * ErrorManager is set to "Credentials" and the grid's observers are notified.
 */
package com.galdetro.mobileit.unifile.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;

import java.util.HashMap;

/**
 * Starts the Box sign-in activity. Its tokens go into the provider settings, which are saved
 * before the factory lists the root folder with them.
 */
public class LoginClass {

    public void StartActivity(final Context context, final BoxFactory boxFactory, final HashMap<String, String> providerSettings) {
        // A Handler on the main looper makes onReceiveResult run on the UI thread, so the factory
        // calls and the observer notification happen there.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == Activity.RESULT_OK) {
                    providerSettings.put("access_token", resultData.getString("access_token"));
                    providerSettings.put("refresh_token", resultData.getString("refresh_token"));
                    providerSettings.put("expires_in", resultData.getString("expires_in"));
                    // Saved before getMetadata, so the settings file on disk already holds the new
                    // tokens when the listing reads them.
                    boxFactory.saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
                    boxFactory.getMetadata(providerSettings);
                } else {
                    // ErrorManager's fields are static and are set before triggerObserver, so
                    // observers can read the error when they are notified.
                    ErrorManager.appContext = context;
                    ErrorManager.errorCode = "Credentials";
                    BoxFactory.gridItemsList.triggerObserver();
                }
            }
        };
        Intent intent = OAuthActivity.createOAuthActivityIntent(context, "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", receiver);
        // Required when the context is not an Activity, because Android refuses to start an
        // activity from such a context without FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
