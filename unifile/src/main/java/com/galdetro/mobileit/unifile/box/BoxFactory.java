/*
 * Connects the file browser to a Box account. It rebuilds a Box client from OAuth tokens kept in a
 * per-provider JSON settings file, lists folder contents into the shared grid list, and downloads
 * files into the app's private storage. getMetadata starts the flow: it starts a login when no
 * refresh token is saved, and otherwise lists the start folder through onClientAuthenticated.
 * getSubDirectoriesAndFiles and getFileContent rebuild the client and hand off to navigateToFolder
 * and downloadFile. Every started AsyncTask is stored in currentTask for getBackgroundTask, and
 * results or errors reach the UI through GridItemsList.gridItems and
 * gridItemsList.triggerObserver, with ErrorManager.errorCode set before failures are signalled.
 */
package com.galdetro.mobileit.unifile.box;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.interfaces.IAuthData;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.restclientv2.exceptions.BoxSDKException;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class BoxFactory extends ProviderFactory {

    /**
     * Folder listed by onClientAuthenticated; nothing in this class reassigns it, so that method
     * always lists this same folder.
     */
    String currentFolderId = "0";
    /**
     * Set to true only by a failed navigateToFolder listing. While it is true, the next listing
     * that succeeds clears it instead of displaying its results.
     */
    Boolean refreshingToken = false;
    /**
     * Holds the most recently authenticated client. Every background task reads its client, so it
     * must be set before any listing or download task starts.
     */
    BoxApplication BoxAccess;
    /**
     * Typed handles to the last listing and download tasks; currentTask holds whichever of all
     * task kinds was started last.
     */
    AsyncTask<ObjectUtils.Null, Void, ArrayList<GridItem>> metadataTask = null;
    AsyncTask<ObjectUtils.Null, Void, ArrayList<GridItem>> navigateToFolderTask = null;
    AsyncTask<GridItem, Long, Boolean> downloadFileTask = null;
    /**
     * Returned as-is by getBackgroundTask and overwritten by every method that starts a task.
     */
    Object currentTask;
    /**
     * Last settings map seen. The refresh listener registered in getSubDirectoriesAndFiles writes
     * renewed tokens into whatever map this points to at refresh time.
     */
    HashMap<String, String> currentProviderSettings;
    GridItem currentGridItem;
    /**
     * Shared failure flag, set by background work. The listing tasks reset it in onPostExecute
     * after notifying the observer.
     */
    Boolean failed = false;

    public BoxFactory(Context context, DataStore ds, String mobileContainerName) {
        super(context, ds, mobileContainerName);

    }

    @Override
    public void buildLocalFolder(String providerName) {
        File baseDir = appContext.getFilesDir();
        String newDir = baseDir.toString() + "/" + containerName + "/" + providerName;
        File newDirData = new File(newDir);
        newDirData.mkdir();
        newDirData.setReadable(true, true);
        newDirData.setWritable(true, true);
    }

    @Override
    public String getFileContent(final HashMap<String, String> providerSettings, String fileLocation, GridItem gridItem, boolean saveToLocal) {
        AsyncTask<Void, Void, Void> task  = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                currentProviderSettings = providerSettings;
                currentGridItem = gridItem;
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("token_bearer", "bearer");
                    map.put("expires_in", providerSettings.get("expires_in"));
                    map.put("access_token", providerSettings.get("access_token"));
                    map.put("refresh_token", providerSettings.get("refresh_token"));
                    // The OAuth data is built from a plain map, so the saved string values go in
                    // unchanged and the token type is fixed.
                    BoxAndroidOAuthData oauth = new BoxAndroidOAuthData(map);
                    BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);

                    // Authentication comes before the client is stored in BoxAccess, so a client
                    // that fails here is never published.
                    client.authenticate(oauth);

                    BoxAccess = new BoxApplication();
                    // When the SDK renews the tokens, both new values go into the caller's map and
                    // the settings file is rewritten, so the next rebuild starts from the fresh
                    // pair.
                    client.addOAuthRefreshListener(new OAuthRefreshListener() {
                        @Override
                        public void onRefresh(IAuthData newAuthData) {
                            Log.d("OAuth", "oauth refreshed");
                            providerSettings.put("access_token", newAuthData.getAccessToken());
                            providerSettings.put("refresh_token", newAuthData.getRefreshToken());
                            saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
                        }
                    });
                    BoxAccess.setClient(client);
                    // downloadFile reads BoxAccess in its own task, which is why it is called only
                    // after setClient.
                    downloadFile(gridItem,providerSettings);

                }
                catch (Exception ex)
                {
                    // The error code is set before the observer fires, so the observer can read
                    // why the load stopped.
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    gridItemsList.triggerObserver();
                }
                return null;
       }};
        task.execute();
        currentTask = task;
        return null;
    }

    @Override
    public void getHighLevelStructure(String providerName, GridItem gridItem, DepthType depth) {

    }

    /**
     * Runs the LoginClass flow off the UI thread, passing this factory and the same settings map
     * so the login flow can work with both. getMetadata calls it when no refresh token is saved.
     */
    public void startAuthActivity(HashMap<String, String> providerSettings, BoxFactory boxFactory)
    {
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
            @Override
            protected Void doInBackground(Void... params) {
                LoginClass login = new LoginClass();
                login.StartActivity(appContext, boxFactory, providerSettings);
                return null;
            }
        };
        task.execute();
        currentTask = task;
    }

    @Override
    public void getMetadata(final HashMap<String, String> providerSettings) {
        final BoxFactory factory = this;
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                currentProviderSettings = providerSettings;
                saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
                // Without a refresh token the user has to log in first
                if(providerSettings.get("refresh_token") == null) {
                    startAuthActivity(providerSettings, factory);
                }
                else
                {
                    try
                    {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("token_bearer", "bearer");
                        map.put("expires_in", providerSettings.get("expires_in"));
                        map.put("access_token", providerSettings.get("access_token"));
                        map.put("refresh_token", providerSettings.get("refresh_token"));
                        BoxAndroidOAuthData oauth = new BoxAndroidOAuthData(map);
                        BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
                        client.authenticate(oauth);
                        BoxAccess = new BoxApplication();
                        // On renewal, the stored tokens are replaced and saved, and then a fresh
                        // client is built from them and the folder is listed again. The rebuilt
                        // client gets no refresh listener of its own.
                        client.addOAuthRefreshListener(new OAuthRefreshListener() {
                            @Override
                            public void onRefresh(IAuthData newAuthData) {
                                Log.d("OAuth", "oauth refreshed");
                                providerSettings.remove("access_token");
                                providerSettings.remove("refresh_token");

                                providerSettings.put("access_token", newAuthData.getAccessToken());
                                providerSettings.put("refresh_token", newAuthData.getRefreshToken());
                                saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);

                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("token_bearer", "bearer");
                                map.put("expires_in", providerSettings.get("expires_in"));
                                map.put("access_token", providerSettings.get("access_token"));
                                map.put("refresh_token", providerSettings.get("refresh_token"));
                                BoxAndroidOAuthData oauth = new BoxAndroidOAuthData(map);
                                BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
                                client.authenticate(oauth);
                                BoxAccess = new BoxApplication();
                                BoxAccess.setClient(client);
                                onClientAuthenticated();

                            }
                        });
                        // The client must be in BoxAccess before onClientAuthenticated starts,
                        // because its background work reads the client from there.
                        BoxAccess.setClient(client);
                        onClientAuthenticated();
                    }
                    catch (Exception ex)
                    {
                        // Only errors raised while building the client land here; listing errors
                        // are handled inside the listing task.
                        ErrorManager.appContext = appContext;
                        ErrorManager.errorCode = "Download";
                        gridItemsList.triggerObserver();
                    }
                }
                return null;
            }
        };
        task.execute();
        currentTask = task;

    }

    @Override
    public void getProviders() {

    }

    @Override
    protected boolean saveFile() {
        return false;
    }

    @Override
    public void getSubDirectoriesAndFiles(String providerName, GridItem gridItem) {
        try {
            String providerDirectoryString = appContext.getFilesDir() + "/" + containerName + "/" + providerName;
            File providerDirectory = new File(providerDirectoryString);
            // This is the file written by saveProviderSettings.
            File documentFile = new File(providerDirectory, "Provider-Settings.txt");

            String data = null;
            try {
                FileReader reader = new FileReader(documentFile);
                BufferedReader buffer = new BufferedReader(reader);

                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = buffer.readLine()) != null) {
                    // Lines are rejoined with newlines; the extra whitespace does not change what
                    // Gson parses.
                    stringBuilder.append(line).append("\n");
                }
                data = stringBuilder.toString();
                buffer.close();
            } catch (Exception ex1) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                gridItemsList.triggerObserver();
            }

            Gson gsonParser = new Gson();
            // The raw HashMap class is passed, so Gson does not know the value type. The values
            // still come back as String because saveProviderSettings only ever wrote String
            // values.
            HashMap<String, String> providerSettings = gsonParser.fromJson(data, new HashMap<String, String>().getClass());
            currentProviderSettings = providerSettings;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("token_bearer", "bearer");
            map.put("expires_in", providerSettings.get("expires_in"));
            map.put("access_token", providerSettings.get("access_token"));
            map.put("refresh_token", providerSettings.get("refresh_token"));
            BoxAndroidOAuthData oauth = new BoxAndroidOAuthData(map);
            BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);

            client.authenticate(oauth);

            BoxAccess = new BoxApplication();
            // This listener works on the currentProviderSettings field rather than the parsed map,
            // so renewed tokens go to whichever settings were set most recently.
            client.addOAuthRefreshListener(new OAuthRefreshListener() {
                @Override
                public void onRefresh(IAuthData newAuthData) {
                    Log.d("OAuth", "oauth refreshed");
                    currentProviderSettings.remove("access_token");
                    currentProviderSettings.remove("refresh_token");

                    currentProviderSettings.put("access_token", newAuthData.getAccessToken());
                    currentProviderSettings.put("refresh_token", newAuthData.getRefreshToken());
                    saveProviderSettings(currentProviderSettings.get("ProviderName"), currentProviderSettings);

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("token_bearer", "bearer");
                    map.put("expires_in", currentProviderSettings.get("expires_in"));
                    map.put("access_token", currentProviderSettings.get("access_token"));
                    map.put("refresh_token", currentProviderSettings.get("refresh_token"));
                    BoxAndroidOAuthData oauth = new BoxAndroidOAuthData(map);
                    BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
                    client.authenticate(oauth);
                    BoxAccess = new BoxApplication();
                    BoxAccess.setClient(client);
                    onClientAuthenticated();

                }
            });
            BoxAccess.setClient(client);
            // The listing runs in a new task; this method returns before any items arrive.
            navigateToFolder(gridItem.getItemId());


        }
        catch (Exception ex)
        {
            ErrorManager.appContext = appContext;
            ErrorManager.errorCode = "Download";
            gridItemsList.triggerObserver();
        }
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings) {

        // Assigned before the write, so the field changes even if the write fails.
        currentProviderSettings = providerSettings;

        try {

            Gson gsonParser = new Gson();
            String providerSettingsJson = gsonParser.toJson(providerSettings);
            String providerDirectoryString = appContext.getFilesDir() + "/" + containerName + "/" + providerName;
            File providerDirectory = new File(providerDirectoryString);
            File documentFile = new File(providerDirectory, "Provider-Settings.txt");
            // The old file is deleted first, so the JSON replaces the previous settings instead of
            // being added to them.
            if (documentFile.exists()) {
                documentFile.delete();
            }
            documentFile.createNewFile();
            String fileAbsolutePath = documentFile.getAbsolutePath();
            PrintWriter out = new PrintWriter(fileAbsolutePath);
            out.write(providerSettingsJson);
            out.close();

        } catch (Exception ex) {

        }

    }

    @Override
    public void searchProvider(String searchText, String providerName) {

    }

    @Override
    public boolean testConnection()
    {
        return false;
    }

    private void onClientAuthenticated() {

        AsyncTask<ObjectUtils.Null, Void, ArrayList<GridItem>> task = new AsyncTask<ObjectUtils.Null, Void, ArrayList<GridItem>>() {

            boolean cancelled = false;

             @Override
             protected void onPreExecute() {
                 // Dismissing the shared progress dialog only marks this task as cancelled; the
                 // request keeps running, and onPostExecute then skips the results.
                 UnifileDialog unifileDialog = UnifileDialog.getInstance();
                 unifileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     @Override
                     public void onDismiss(DialogInterface dialog) {
                         cancelled = true;
                     }
                 });

                 super.onPreExecute();
                 super.onPreExecute();
             }

            @Override
            protected void onCancelled() {
                // Called instead of onPostExecute when the task is cancelled through AsyncTask,
                // and reports the cancellation through the observer.
                cancelled = true;
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Cancelled";
                gridItemsList.triggerObserver();
            }

            @Override
            protected ArrayList<GridItem> doInBackground(ObjectUtils.Null... params) {

                ArrayList<GridItem> gridItems = new ArrayList<GridItem>();
                try {

                    ArrayList<BoxTypedObject> entries = null;
                    // Throws BoxSDKException on failure; any other exception is not caught here.
                    entries = BoxAccess.getClient().getFoldersManager().getFolderItems(currentFolderId,null).getEntries();
                    for (BoxTypedObject e : entries) {
                        GridItem newGridItem = new GridItem();
                        String typestringsub = e.getType();
                        // The type string is matched by substring. An entry matching neither
                        // "folder" nor "file" is still added as an empty GridItem.
                        if (typestringsub.toString().contains("folder")) {
                            BoxAndroidFolder folderInfo = (BoxAndroidFolder) e;
                            newGridItem.setItemName(folderInfo.getName());
                            newGridItem.setItemId(folderInfo.getId());
                            newGridItem.setItemType(ItemType.Folder);
                        } else if (typestringsub.toString().contains("file")) {
                            BoxAndroidFile file = (BoxAndroidFile) e;
                            newGridItem.setItemName(file.getName());
                            newGridItem.setItemId(e.getId());
                            newGridItem.setItemType(ItemType.Document);
                            // Each file costs a second request to fetch its size. The size is
                            // rounded from its double value and then formatted by getFileSize.
                            long filesize = Math.round(BoxAccess.getClient().getFilesManager().getFile(file.getId(),null).getSize().doubleValue());
                            newGridItem.setItemSize(getFileSize(filesize));

                        }
                        gridItems.add(newGridItem);
                    }
                    return gridItems;
                } catch (BoxSDKException boxSDKException) {
                    // failed is set, but errorCode reaches the observer only when onPostExecute
                    // sees the flag.
                    failed = true;
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    return new ArrayList<GridItem>();
                }

            }

            @Override
            protected void onPostExecute(ArrayList<GridItem> result) {
                super.onPostExecute(result);
                // Decision order: a cancelled task notifies; a failed one clears failed and
                // notifies; otherwise the results are shown, unless refreshingToken is set, in
                // which case only the flag is cleared. For example, with cancelled false, failed
                // false and refreshingToken false, displayResults runs.
                if (cancelled == false) {
                    if (failed == false) {
                        if (refreshingToken == false) {
                            displayResults(result);
                        } else {
                            refreshingToken = false;
                        }
                    } else {
                        failed = false;
                        gridItemsList.triggerObserver();
                    }
                } else {
                    gridItemsList.triggerObserver();
                }
            }
        };
        task.execute();
        metadataTask = task;
        currentTask = metadataTask;
    }

    public void navigateToFolder(final String folderId) {

        AsyncTask<ObjectUtils.Null, Void, ArrayList<GridItem>> task = new AsyncTask<ObjectUtils.Null, Void, ArrayList<GridItem>>() {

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
            protected ArrayList<GridItem> doInBackground(ObjectUtils.Null... params) {

                ArrayList<GridItem> gridItems = new ArrayList<GridItem>();

                try
                {
                    // All entries are loaded before the grid changes, so a failure partway through
                    // leaves the shown items as they were.
                    ArrayList<BoxTypedObject> entries = BoxAccess.getClient().getFoldersManager().getFolderItems(folderId, null).getEntries();
                    for (BoxTypedObject e : entries) {
                        GridItem newGridItem = new GridItem();
                        String typestringsub = e.getType();
                        if (typestringsub.toString().contains("folder")) {
                            BoxAndroidFolder folderInfo = (BoxAndroidFolder) e;
                            newGridItem.setItemName(folderInfo.getName());
                            newGridItem.setItemId(folderInfo.getId());
                            newGridItem.setItemType(ItemType.Folder);
                        }
                        else if(typestringsub.toString().contains("file")) {
                            BoxAndroidFile file = (BoxAndroidFile) e;
                            newGridItem.setItemName(file.getName());
                            newGridItem.setItemId(e.getId());
                            newGridItem.setItemType(ItemType.Document);
                            long filesize = Math.round(BoxAccess.getClient().getFilesManager().getFile(file.getId(),null).getSize().doubleValue());
                            newGridItem.setItemSize(getFileSize(filesize));

                        }
                        gridItems.add(newGridItem);
                    }
                    return gridItems;

                }
                catch(BoxSDKException boxSDKException)
                {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    failed = true;
                    refreshingToken = true;
                    return new ArrayList<GridItem>();
                }


            }

            @Override
            protected void onPostExecute(ArrayList<GridItem> result) {
                // failed is checked before refreshingToken, so a failure from this task is always
                // reported and refreshingToken stays set afterwards.
                if(cancelled == false) {
                    if (failed == false) {
                        if(refreshingToken == false) {
                            displayResults(result);
                        }
                        else
                        {
                            refreshingToken = false;
                        }
                    } else {
                        failed = false;
                        gridItemsList.triggerObserver();
                    }
                }
                else
                {
                    gridItemsList.triggerObserver();
                }
            }

        };
        task.execute();
        navigateToFolderTask = task;
        currentTask = navigateToFolderTask;
    }

    public void downloadFile(final GridItem gridItem, final HashMap<String, String> providerSettings){
        // Downloads the item to <filesDir>/<containerName>/<ProviderName>/<itemName>, replacing
        // what the dialog shows with progress percentages. The file length is fetched first
        // because onProgressUpdate divides by it.
        AsyncTask<GridItem, Long, Boolean> task = new AsyncTask<GridItem, Long, Boolean>() {

            File directory;
            private Long mFileLen;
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
                super.onPreExecute();
            }

            @Override
            protected void onCancelled() {
                cancelled = true;
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Cancelled";
                gridItemsList.triggerObserver();
                super.onCancelled();
            }


            @Override
            protected Boolean doInBackground(GridItem... params) {

                try {
                    File baseDir = appContext.getFilesDir();
                    // The local file name is the Box item name, so two items with the same name in
                    // one provider share one local path.
                    directory = new File(baseDir.toString() + "/" + containerName + "/" + providerSettings.get("ProviderName"), gridItem.getItemName());
                    mFileLen = Math.round(BoxAccess.getClient().getFilesManager().getFile(gridItem.getItemId(),null).getSize().doubleValue());
                    // The listener's onProgress runs during the download call and forwards the
                    // byte counts through publishProgress to the UI thread.
                    BoxAccess.getClient().getFilesManager().downloadFile(gridItem.getItemId(), directory, new IFileTransferListener() {
                        @Override
                        public void onProgress(long value) {
                            publishProgress(value);
                        }

                        @Override
                        public void onIOException(IOException e) {
                            // An I/O error only sets the flags; doInBackground still returns true,
                            // and onPostExecute acts on failed, not on the returned Boolean.
                            failed = true;
                            ErrorManager.appContext = appContext;
                            ErrorManager.errorCode = "Download";
                        }

                        @Override
                        public void onComplete(String status) {
                        }

                        @Override
                        public void onCanceled() {
                        }

                    }, null);


                } catch (Exception ex) {
                    failed = true;
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    return false;
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // The percentage is rounded to the nearest whole number: 512 of 2048 bytes gives
                // 25.0 + 0.5, which becomes 25. A zero length makes the quotient infinite or NaN,
                // which the cast turns into Integer.MAX_VALUE or 0.
                int percent = (int) ((100.0 * values[0] / mFileLen) + 0.5);
                UnifileDialog unifileDialog = UnifileDialog.getInstance();
                if (unifileDialog != null) {
                    // 100 is left to onPostExecute, so the dialog only shows completion once the
                    // task has finished.
                    if (percent < 100) {
                        unifileDialog.setProgress(percent);
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // When not cancelled, a failure is reported and the dialog is still set to 100.
                // When cancelled, the flag is reset and the observer is notified.
                if(cancelled == false) {
                    if (failed == true) {
                        gridItemsList.triggerObserver();
                    }
                    UnifileDialog unifileDialog = UnifileDialog.getInstance();
                    if (unifileDialog != null) {
                        unifileDialog.setProgress(100);
                    }
                }
                else
                {
                    cancelled = false;
                    gridItemsList.triggerObserver();
                }
            }

        };
        task.execute(gridItem);
        downloadFileTask = task;
        currentTask = downloadFileTask;
    }

    private void displayResults(ArrayList<GridItem> result){
        // Replaces the shared static item list with the result, in order, and notifies once. A
        // null result only completes the progress dialog, without a notification.
        UnifileDialog unifileDialog = UnifileDialog.getInstance();
        if (unifileDialog != null) {
            unifileDialog.setProgress(100);
        }
        if(result != null)
        {
            if(GridItemsList.gridItems.size() > 0)
            {
                GridItemsList.gridItems.clear();
            }
            for(GridItem child : result)
            {
                GridItemsList.gridItems.add(child);
            }
            gridItemsList.triggerObserver();
        }
    }

    @Override
    public Object getBackgroundTask()
    {
        return currentTask;
    }
}
