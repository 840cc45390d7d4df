/*
 * Gives every provider its common state and helpers. Subclasses implement listing, search,
 * settings and file operations. They read per-provider settings from the container's folder
 * through getProviderSettings and format sizes through getFileSize. Results go into the static
 * gridItemsList, which every factory instance shares.
 */
package com.galdetro.mobileit.unifilebase;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.AccountManager.AccountHandler;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base of every provider. The app builds a factory by reflection with (Context, DataStore,
 * container name); the factory fills the shared gridItemsList and calls triggerObserver.
 */
public abstract class ProviderFactory {
    public Context appContext;
    protected String containerName;
    protected DataStore dataStore;
    protected HashMap<String, String> dataHashList = new HashMap<String, String>();
    /**
     * Because this list is static, every factory instance and every screen reading it see the same
     * list.
     */
    public static GridItemsList gridItemsList = new GridItemsList();

    public ProviderFactory(Context appContext, DataStore dataStore, String containerName) {
        this.appContext = appContext;
        this.dataStore = dataStore;
        this.containerName = containerName;
    }

    public abstract String getFileContent(HashMap<String, String> providerSettings, String itemId, GridItem gridItem, boolean saveToLocal);

    public abstract void getHighLevelStructure(String providerName, GridItem gridItem, DepthType depthType);

    public abstract void buildLocalFolder(String folderName);

    public abstract void getProviders();

    public abstract void getMetadata(HashMap<String, String> providerSettings);

    public abstract void getSubDirectoriesAndFiles(String providerName, GridItem parentGridItem);

    public abstract void saveProviderSettings(String providerName, HashMap<String, String> providerSettings);

    public abstract boolean testConnection();

    protected abstract boolean saveFile();

    public abstract Object getBackgroundTask();

    public abstract void searchProvider(String searchText, String providerName);

    public abstract boolean isSearchable();

    /**
     * Reads filesDir/container/provider/Provider-Settings.txt. With UseDomainCredentials "true"
     * the username and password come from the container's account.
     */
    @SuppressWarnings("unchecked")
    protected HashMap<String, String> getProviderSettings(String providerName) {
        // Returned as is when the file is missing or unreadable, since the exception is only
        // logged.
        HashMap<String, String> providerSettings = new HashMap<String, String>();
        try {
            File settingsFile = new File(appContext.getFilesDir() + "/" + containerName + "/" + providerName + "/Provider-Settings.txt");
            // Gson is given only the raw HashMap class, so the values are not checked against
            // String here, hence the unchecked suppression.
            providerSettings = new Gson().fromJson(FileUtils.readFileToString(settingsFile, "UTF-8"), providerSettings.getClass());
            // AccountHandler needs an Activity, so with any other context the username and
            // password from the file are kept.
            if ("true".equalsIgnoreCase(providerSettings.get("UseDomainCredentials")) && appContext instanceof Activity) {
                AccountHandler account = new AccountHandler();
                account.init((Activity) appContext, appContext);
                Account existingAccount = account.getAccount(containerName);
                if (existingAccount != null) {
                    // Index 0 is taken as the username and index 1 as the password; they replace
                    // whatever the file held.
                    String[] authData = account.getAuthData(existingAccount);
                    providerSettings.put("Username", authData[0]);
                    providerSettings.put("Password", authData[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return providerSettings;
    }

    /**
     * Readable size: bytes, KB, MB or GB with two decimals in the device's format.
     */
    protected String getFileSize(long size) {
        String[] units = {"bytes", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // The loop stops at GB: 1 TB (1099511627776 bytes) comes out as 1024.00 GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024 the exact count is shown, so 500 gives "500 bytes"; 1536 is divided once to
        // 1.5 and gives "1.50 KB", with the decimal separator set by the locale.
        return unit == 0 ? size + " bytes" : String.format(Locale.getDefault(), "%.2f %s", value, units[unit]);
    }
}
