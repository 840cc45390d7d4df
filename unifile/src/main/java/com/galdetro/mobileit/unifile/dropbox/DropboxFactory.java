/*
 * Lists and downloads Dropbox content for the shared file grid. Each entry point stores the
 * settings map and rebuilds the API session from its "access_token" through connect, then runs an
 * AsyncTask. navigateToFolder fills GridItemsList.gridItems with one item per folder entry, and
 * getFileContent writes a file into the provider's local folder. Results and errors reach the UI
 * through gridItemsList.triggerObserver, with ErrorManager's static fields set first. The
 * UnifileDialog singleton shows progress, and it is set to 100 only after a success.
 */
package com.galdetro.mobileit.unifile.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.android.DropboxLoginListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class DropboxFactory extends ProviderFactory {

    /**
     * Replaced on every connect call; the tasks read this field when they run, not a copy taken
     * when they were created.
     */
    DropboxAPI<AndroidAuthSession> dropboxApi;
    HashMap<String, String> currentProviderSettings;
    /**
     * Last task started by navigateToFolder or getFileContent, handed out by getBackgroundTask; it
     * is null until one of them runs.
     */
    Object currentTask;
    /**
     * Set by a listing that hit a DropboxException and cleared by the next listing's
     * onPostExecute; every listing task of this factory shares it.
     */
    Boolean failed = false;

    public DropboxFactory(Context context, DataStore ds, String mobileContainerName) {
        super(context, ds, mobileContainerName);
    }

    /**
     * Creates <filesDir>/<containerName>/<providerName>, where downloads and Provider-Settings.txt
     * are kept. mkdir makes only the last level, so the container folder must already exist, and
     * an existing folder is left as it is. Read and write access are then limited to the owner.
     */
    @Override
    public void buildLocalFolder(String providerName) {
        File baseDir = appContext.getFilesDir();
        String newDir = baseDir.toString() + "/" + containerName + "/" + providerName;
        File newDirData = new File(newDir);
        newDirData.mkdir();
        newDirData.setReadable(true, true);
        newDirData.setWritable(true, true);
    }

    /**
     * Connects with the stored access token; without one the user signs in first.
     */
    @Override
    public void getMetadata(final HashMap<String, String> providerSettings) {
        currentProviderSettings = providerSettings;
        // Saved up front, so the file on disk matches this map even if the sign-in that follows is
        // cancelled.
        saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
        // When no token is stored, this session serves only to start the OAuth flow below; connect
        // runs again with the received token.
        connect(providerSettings.get("access_token"));

        final DropboxLoginListener loginListener = new DropboxLoginListener() {
            @Override
            public void loginSuccessfull() {
                navigateToFolder("/");
            }

            @Override
            public void loginFailed(String message) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Credentials";
                gridItemsList.triggerObserver();
            }
        };

        // The receiver runs on the main looper. Success needs both RESULT_OK and a token, so
        // RESULT_OK without EXTRA_ACCESS_TOKEN counts as a failed sign-in. The token is applied to
        // a fresh session before it is stored and saved.
        if (providerSettings.get("access_token") == null) {
            dropboxApi.getSession().startOAuth2Authentication(appContext, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    String token = resultData.getString(AuthActivity.EXTRA_ACCESS_TOKEN);
                    if (resultCode == Activity.RESULT_OK && token != null) {
                        connect(token);
                        providerSettings.put("access_token", token);
                        saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
                        loginListener.loginSuccessfull();
                    } else {
                        loginListener.loginFailed("Sign-in cancelled");
                    }
                }
            });
        } else {
            // A stored token is used without any check; if the server rejects it, the problem only
            // appears when the root listing fails.
            loginListener.loginSuccessfull();
        }
    }

    @Override
    public void getSubDirectoriesAndFiles(String providerName, GridItem gridItem) {
        // Settings are reloaded for the named provider instead of reusing the in-memory map. The
        // item id is a Dropbox entry path, because the listing stores the path as the id.
        currentProviderSettings = getProviderSettings(providerName);
        connect(currentProviderSettings.get("access_token"));
        navigateToFolder(gridItem.getItemId());
    }

    @Override
    public String getFileContent(final HashMap<String, String> providerSettings, String fileLocation, final GridItem gridItem, boolean saveToLocal) {
        // Starts the download and returns null at once. Success shows as the dialog reaching 100;
        // failure or cancellation shows as an observer notification with ErrorManager set.
        currentProviderSettings = providerSettings;
        connect(providerSettings.get("access_token"));

        AsyncTask<GridItem, Integer, Boolean> task = new AsyncTask<GridItem, Integer, Boolean>() {

            // Set when the shared dialog is dismissed or the task is cancelled; only onPostExecute
            // reads it, to report instead of marking the download complete.
            boolean cancelled = false;

            @Override
            protected void onPreExecute() {
                UnifileDialog unifileDialog = UnifileDialog.getInstance();
                unifileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelled = true;
                    }
                });
                super.onPreExecute();
            }

            @Override
            protected void onCancelled() {
                cancelled = true;
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Cancelled";
                gridItemsList.triggerObserver();
            }

            @Override
            protected Boolean doInBackground(GridItem... params) {
                // Target is <filesDir>/<containerName>/<ProviderName>/<item name>;
                // FileOutputStream overwrites an existing file of that name.
                File directory = new File(appContext.getFilesDir() + "/" + containerName + "/" + providerSettings.get("ProviderName"), gridItem.getItemName());
                try {
                    OutputStream out = new FileOutputStream(directory);
                    try {
                        dropboxApi.getFile(gridItem.getItemId(), null, out, new ProgressListener() {
                            @Override
                            public void onProgress(long bytes, long total) {
                                // Percentage rounded to the nearest whole number: 512 of 1024
                                // bytes gives 50.0 + 0.5, which is 50, and 1023 of 1024 gives 99.9
                                // + 0.5, which is 100.
                                publishProgress((int) ((100.0 * bytes / total) + 0.5));
                            }
                        });
                    } finally {
                        // The stream is closed even when getFile throws, and it is closed before
                        // the task returns true.
                        out.close();
                    }
                    return true;
                } catch (Exception ex) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                UnifileDialog unifileDialog = UnifileDialog.getInstance();
                // Values of 100 are skipped, so the dialog reaches 100 only in onPostExecute,
                // after the file is fully written and closed.
                if (unifileDialog != null && values[0] < 100) {
                    unifileDialog.setProgress(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cancellation and failure both end in an observer notification, using whatever
                // error code onCancelled or doInBackground set.
                if (cancelled) {
                    gridItemsList.triggerObserver();
                } else if (!result) {
                    gridItemsList.triggerObserver();
                } else {
                    UnifileDialog unifileDialog = UnifileDialog.getInstance();
                    if (unifileDialog != null) {
                        unifileDialog.setProgress(100);
                    }
                }
            }
        };
        task.execute(gridItem);
        currentTask = task;
        return null;
    }

    /**
     * Builds a new session on every call, so the token passed in is the one used from then on.
     */
    private void connect(String accessToken) {
        dropboxApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET")));
        dropboxApi.getSession().setOAuth2AccessToken(accessToken);
    }

    /**
     * Called with "/" after sign-in and with an entry path by getSubDirectoriesAndFiles; connect
     * must have set dropboxApi before this runs.
     */
    public void navigateToFolder(final String path) {
        AsyncTask<Void, Void, ArrayList<GridItem>> task = new AsyncTask<Void, Void, ArrayList<GridItem>>() {

            boolean cancelled = false;

            @Override
            protected void onPreExecute() {
                UnifileDialog unifileDialog = UnifileDialog.getInstance();
                if (unifileDialog != null) {
                    unifileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            cancelled = true;
                        }
                    });
                }
                super.onPreExecute();
            }

            @Override
            protected void onCancelled() {
                cancelled = true;
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Cancelled";
                gridItemsList.triggerObserver();
            }

            @Override
            protected ArrayList<GridItem> doInBackground(Void... params) {
                ArrayList<GridItem> gridItems = new ArrayList<GridItem>();
                try {
                    // The fourth argument, true, asks Dropbox to include the folder's children,
                    // which arrive in folder.contents.
                    DropboxAPI.Entry folder = dropboxApi.metadata(path, 0, null, true, null);
                    for (DropboxAPI.Entry e : folder.contents) {
                        GridItem newGridItem = new GridItem();
                        newGridItem.setItemName(e.fileName());
                        // The path serves as both id and path, so later navigation and downloads
                        // address entries by path.
                        newGridItem.setItemId(e.path);
                        newGridItem.setItemPath(e.path);
                        if (e.isDir) {
                            newGridItem.setItemType(ItemType.Folder);
                        } else {
                            newGridItem.setItemType(ItemType.Document);
                            // Only documents get a size, formatted from the byte count by
                            // getFileSize; folders keep the GridItem default.
                            newGridItem.setItemSize(getFileSize(e.bytes));
                        }
                        gridItems.add(newGridItem);
                    }
                } catch (DropboxException dropboxException) {
                    failed = true;
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                }
                return gridItems;
            }

            @Override
            protected void onPostExecute(ArrayList<GridItem> result) {
                if (cancelled || failed) {
                    // Reset here so the next listing starts with the flag cleared.
                    failed = false;
                    gridItemsList.triggerObserver();
                } else {
                    displayResults(result);
                }
            }
        };
        task.execute();
        currentTask = task;
    }

    /**
     * Empties and refills the static list in place, so anything holding GridItemsList.gridItems
     * sees the new folder. It then completes the dialog and notifies observers.
     */
    private void displayResults(ArrayList<GridItem> result) {
        UnifileDialog unifileDialog = UnifileDialog.getInstance();
        if (unifileDialog != null) {
            unifileDialog.setProgress(100);
        }
        GridItemsList.gridItems.clear();
        GridItemsList.gridItems.addAll(result);
        gridItemsList.triggerObserver();
    }

    @Override
    public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings) {
        currentProviderSettings = providerSettings;
        try {
            String providerSettingsJson = new Gson().toJson(providerSettings);
            File documentFile = new File(appContext.getFilesDir() + "/" + containerName + "/" + providerName, "Provider-Settings.txt");
            if (documentFile.exists()) {
                documentFile.delete();
            }
            documentFile.createNewFile();
            PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
            out.write(providerSettingsJson);
            out.close();
        } catch (Exception ex) {
        }
    }

    @Override
    public void getHighLevelStructure(String providerName, GridItem gridItem, DepthType depth) {
    }

    @Override
    public void getProviders() {
    }

    @Override
    protected boolean saveFile() {
        return false;
    }

    @Override
    public void searchProvider(String searchText, String providerName) {
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public boolean testConnection() {
        return false;
    }

    /**
     * Returns the most recently started task, or null if none has run yet.
     */
    @Override
    public Object getBackgroundTask() {
        return currentTask;
    }
}
