package com.galdetro.mobileit.unifile.googledrive;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

// Google Drive client settings, and the factory the sign-in activity hands the code to
public class GoogleDriveSettings {
    public static HttpTransport transport = new NetHttpTransport();
    public static JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    public static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    public static final String REDIRECT_URI = "http://localhost";
    public static GoogleDriveFactory factory;

    /**
     * Base address of the Drive service and its token server (system property
     * unifile.googleDriveServer, read at each call): the Drive API under "/", the token server at
     * "/token".
     */
    static String serverUrl() {
        return System.getProperty("unifile.googleDriveServer", "http://127.0.0.1:8097");
    }
}
