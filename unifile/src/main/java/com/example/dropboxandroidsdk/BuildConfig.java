package com.example.dropboxandroidsdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
