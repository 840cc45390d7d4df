/*
 * Android service that returns the AccountAuthenticator's binder for authenticator bind intents
 * and a null binder for any other action.
 */
package com.galdetro.mobileit.AccountManager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = new AccountAuthenticator(this).getIBinder();
        return ret;
    }
}
