/*
 * A plain holder with no logic: each setter stores its Live object and the matching getter returns
 * it unchanged, so a getter gives null until its setter has run. Nothing here ties the session to
 * the clients; callers keep the three consistent.
 */
package com.galdetro.mobileit.unifile.models;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

// Holds the Live auth client, session and connect client of one SkyDrive access
public class LiveAccessClass {
    private LiveAuthClient mAuthClient;
    private LiveConnectClient mConnectClient;
    private LiveConnectSession mSession;

    public LiveAuthClient getAuthClient() {
        return mAuthClient;
    }

    public void setAuthClient(LiveAuthClient authClient) {
        mAuthClient = authClient;
    }

    public LiveConnectClient getConnectClient() {
        return mConnectClient;
    }

    public void setConnectClient(LiveConnectClient connectClient) {
        mConnectClient = connectClient;
    }

    public LiveConnectSession getSession() {
        return mSession;
    }

    public void setSession(LiveConnectSession session) {
        mSession = session;
    }
}
