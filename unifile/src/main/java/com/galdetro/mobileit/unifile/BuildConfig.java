package com.galdetro.mobileit.unifile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
