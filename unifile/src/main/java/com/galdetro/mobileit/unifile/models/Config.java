package com.galdetro.mobileit.unifile.models;

// Live scopes asked for at SkyDrive sign-in
public final class Config {
    public static final String[] SCOPES = {
            "wl.signin",
            "wl.basic",
            "wl.offline_access",
            "wl.skydrive"
    };

    private Config() {
    }
}
