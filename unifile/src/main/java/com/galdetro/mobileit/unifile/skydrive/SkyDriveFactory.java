/*
 * Connects a file browser to a remote drive through the Live Connect SDK, turning folder listings
 * and search results into grid items and downloading files into app-private storage. Provider
 * settings are saved as Gson JSON in Provider-Settings.txt under files/<container>/<provider>;
 * browse and search calls read them back, then skyDriveLoadStructure authenticates with the stored
 * refresh token and successAuth calls loadFolder on mCurrentFolderId, so that field must be set
 * first. Listings go through displayResults into the shared GridItemsList, and errors set
 * ErrorManager fields before triggering its observer. The dismissTask and liveOperation fields let
 * the progress dialog abort work that is already running.
 */
package com.galdetro.mobileit.unifile.skydrive;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifile.models.Config;
import com.galdetro.mobileit.unifile.models.LiveAccessClass;
import com.galdetro.mobileit.unifile.models.SkyDriveAlbum;
import com.galdetro.mobileit.unifile.models.SkyDriveAudio;
import com.galdetro.mobileit.unifile.models.SkyDriveFile;
import com.galdetro.mobileit.unifile.models.SkyDriveFolder;
import com.galdetro.mobileit.unifile.models.SkyDriveObject;
import com.galdetro.mobileit.unifile.models.SkyDrivePhoto;
import com.galdetro.mobileit.unifile.models.SkyDriveVideo;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.google.gson.Gson;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveFactory extends ProviderFactory {

    public SkyDriveFactory(Context activityContext, DataStore ds, String container) {
        super(activityContext, ds, container);
    }

    /**
     * Rebuilt on every authentication in skyDriveLoadStructure or getFileContent; loadFolder and
     * DownloadFile read the connect client that successAuth or onAuthComplete stores on it.
     */
    private LiveAccessClass mApp;
    private LiveAuthClient mAuthClient;
    private LiveConnectClient mClient;

    /**
     * Path passed to loadFolder after authentication: "me/skydrive" for the root, a folder id when
     * browsing, or a full search path when searching.
     */
    private String mCurrentFolderId;
    public static final String EXTRA_PATH = "path";
    private static final String HOME_FOLDER = "me/skydrive";
    GridItem currentGridItem;
    Boolean saveToLocal = false;
    File file;
    /**
     * Set only when a listing request completes, so a dismissal before then finds it null and
     * cancels nothing.
     */
    LiveOperation liveOperation;
    /**
     * Raised by a dialog dismissal or task cancellation; the next completed listing is then
     * discarded and the flag is cleared, so only one pending result is dropped per dismissal.
     */
    Boolean dismissTask = false;
    LiveDownloadOperation downloadOperation;
    /**
     * Set by searchProvider and read once by loadFolder, which then leaves off the "/files" suffix
     * and clears the flag.
     */
    Boolean searchVar = false;
    /**
     * Settings map whose "refreshToken" entry skyDriveLoadStructure hands to the auth client.
     */
    HashMap<String, String> currentProviderSettings;
    /**
     * Static, so every instance shares it; holds whichever listing operation, download or
     * AsyncTask was started last, and getBackgroundTask returns it.
     */
    static Object currentTask;

    /**
     * Creates one directory level under files/<container>; the parent must already exist or mkdir
     * fails. The true second argument limits read and write access to the owner.
     */
    @Override
    public void buildLocalFolder(String name){

        File folderPath = appContext.getFilesDir();

        File fld = new File(folderPath.toString() + "/" + containerName + "/" + name);
        fld.mkdir();
        fld.setReadable(true, true);
        fld.setWritable(true, true);

    }

    @Override
    public void getHighLevelStructure(String name, GridItem driveParent, DepthType depth){

    }

    @Override
    public void getMetadata(final HashMap<String, String> providerSettings) {
        // Publishes this instance in the static holder before branching, so code reached from the
        // auth activity can find this factory.
        SkyDriveSettings.factory = this;
        // Unifile Dialog
        final UnifileDialog unifileDialog = UnifileDialog.getInstance();
        // Get provider authentication refresh token
        String refreshToken = providerSettings.get("refreshToken");
        // If access is not authenticated, open SkyDriveAuthActivity to get authentication
        if (refreshToken == null){
            // With no refresh token there is nothing to authenticate, so the settings map travels
            // to the auth activity instead and no listing starts here.
            Intent authActivity = new Intent(appContext, SkyDriveAuthActivity.class);
            authActivity.putExtra("providerSettings", providerSettings);
            appContext.startActivity(authActivity);
        }
        else {
            // Set dialog listener
            unifileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                // Cancels any completed listing and raises dismissTask so that the next listing
                // result is ignored.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Stop background task
                    if(liveOperation != null)
                        liveOperation.cancel();
                    // Abort all other tasks
                    dismissTask = true;
                }
            });
            // Begin Authorized Access Flow
            mCurrentFolderId = HOME_FOLDER;
            // Store access settings
            currentProviderSettings = providerSettings;
            // Load provider structure
            skyDriveLoadStructure();
        }
    }

    @Override
    public void getProviders() {
    }

    @Override
    public boolean testConnection() {
        return false;
    }

    /**
     * Browsing into a folder: its item id becomes mCurrentFolderId, the stored settings are
     * reloaded from disk, and a full re-authentication runs before the folder is listed.
     */
    @Override
    public void getSubDirectoriesAndFiles(final String providerName, final GridItem item) {
        String data = null;
        // Unifile Dialog
        UnifileDialog unifileDialog = UnifileDialog.getInstance();
        // Set dialog listener
        unifileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stop background task
                if(liveOperation != null)
                    liveOperation.cancel();
                // Abort all other tasks
                dismissTask = true;
            }
        });
        // Store the selected folder id
        mCurrentFolderId = item.getItemId();
        // get provider directory
        String providerDir = appContext.getFilesDir() + "/" + containerName + "/" + providerName;
        // Retrieve the provider directory
        File dir = new File(providerDir);
        // Find provider settings file
        File doc1 = new File(dir, "Provider-Settings.txt");
        // Retrieve the provider settings
        try {
            // Reads the whole settings file, adding a newline after each line; the Gson call below
            // parses the JSON written by saveProviderSettings.
            FileReader f = new FileReader(doc1);
            BufferedReader buffer = new BufferedReader(f);
            StringBuilder inputStringBuilder = new StringBuilder();
            String line = buffer.readLine();
            while (line != null) {
                inputStringBuilder.append(line);
                inputStringBuilder.append("\n");
                line = buffer.readLine();
            }
            data = inputStringBuilder.toString();
            buffer.close();
        }catch (Exception e){
            // Throw connection error
            ErrorManager.appContext = appContext;
            // A read failure reports the error but does not return, so parsing still runs with
            // data still null.
            ErrorManager.errorCode = "Download";
            gridItemsList.triggerObserver();
        }

        // transform provider settings string in provider settings hash map
        Gson gson = new Gson();
        HashMap<String,String> dataObject = new HashMap<>();
        // Passing the class of an empty HashMap makes Gson produce a HashMap; JSON strings such as
        // "refreshToken" come back as String values.
        HashMap<String,String> providerSettings = gson.fromJson(data, dataObject.getClass());
        // store provider settings in global variable
        currentProviderSettings = providerSettings;
        // Begin Authorized Access Flow
        skyDriveLoadStructure();
    }

    @Override
    public boolean isSearchable() {
        // True, since searchProvider sends queries through the search path handled in loadFolder.
        return true;
    }

    /**
     * Replaces the settings file: it deletes any old copy, creates a new one and writes the map as
     * a single JSON line. Any exception ends the write without a report, and the in-memory copy is
     * updated before the write is attempted.
     */
    @Override
    public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings) {
        // Store the provider settings in global variable
        currentProviderSettings = providerSettings;
        try {
            // Convert provider settings hash map to string
            Gson gson = new Gson();
            String settings = gson.toJson(providerSettings);
            // Get provider directory
            String providerDir = appContext.getFilesDir() + "/" + containerName + "/" + providerName;
            // Reference provider directory
            File dir = new File(providerDir);
            // Reference provider settings file
            File doc = new File(dir, "Provider-Settings.txt");
            // If provider settings file exists, remove it
            if(doc.exists())
                doc.delete();
            // Create a new provider settings file
            doc.createNewFile();
            // Get new provider settings file path
            String filePath = doc.getAbsolutePath();
            // Perform file saving operation
            PrintWriter out = new PrintWriter(filePath);
            out.write(settings);
            out.close();
        }catch (Exception e){}
    }

    /**
     * The search text becomes part of mCurrentFolderId, for example "me/skydrive/search?q=notes",
     * and searchVar makes loadFolder send that path unchanged rather than adding "/files".
     */
    @Override
    public void searchProvider(String searchString, String providerName) {
        String searchedData = null;
        // Set the search variable
        searchVar = true;
        // Unifile Dialog
        final UnifileDialog unifileDialog = UnifileDialog.getInstance();
        // Set dialog listener
        unifileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            // Unlike the browse listener, this one also starts a new load of mCurrentFolderId once
            // the current operation is cancelled.
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Abort all tasks
                dismissTask = true;
                // Stop background task
                if(liveOperation != null)
                    liveOperation.cancel();

                // Load provider structure after searching
                skyDriveLoadStructure();
            }
        });
        // Store the search query
        mCurrentFolderId = "me/skydrive/search?q=" + searchString;
        // Settings come from the same Provider-Settings.txt that getSubDirectoriesAndFiles reads,
        // with the same handling of read failures.
        String providerDir = appContext.getFilesDir() + "/" + containerName + "/" + providerName;
        File dir = new File(providerDir);
        // Find provider settings file
        File doc1 = new File(dir, "Provider-Settings.txt");
        // Retrieve the provider settings
        try {
            FileReader f = new FileReader(doc1);
            BufferedReader buffer = new BufferedReader(f);
            StringBuilder inputStringBuilder = new StringBuilder();
            String line = buffer.readLine();
            while (line != null) {
                inputStringBuilder.append(line);
                inputStringBuilder.append("\n");
                line = buffer.readLine();
            }
            searchedData = inputStringBuilder.toString();
            buffer.close();
        }catch (Exception e){
            // Throw connection error
            ErrorManager.appContext = appContext;
            ErrorManager.errorCode = "Download";
            gridItemsList.triggerObserver();
        }
        // Transform provider settings string in provider settings hash map
        Gson gson = new Gson();
        HashMap<String,String> dataObject = new HashMap<>();
        HashMap<String,String> providerSettings = gson.fromJson(searchedData, dataObject.getClass());
        // Store provider settings in global variable
        currentProviderSettings = providerSettings;
        // Begin Authorized Access Flow
        skyDriveLoadStructure();
    }

    /**
     * Sends an async GET for the folder's children; a null id falls back to the root, so null and
     * "me/skydrive" both request "me/skydrive/files". It requires mApp to hold a connect client,
     * which successAuth sets up.
     */
    public void loadFolder(String folderIdNew) {
        String folderId;
        final UnifileDialog unifileDialog = UnifileDialog.getInstance();
        // Default to the home folder
        if (folderIdNew == null) {
            folderId = HOME_FOLDER;
        } else {
            folderId = folderIdNew;
        }
        // Get connect client
        mClient = mApp.getConnectClient();
        // Get subfolder and files meta data
        String path_sky = folderId + "/files";
        // A search path such as "me/skydrive/search?q=x" is already complete, and adding "/files"
        // would change the request.
        if (searchVar){
            path_sky = folderId;
            searchVar = false; // If the search operation called before
        }

        mClient.getAsync(path_sky, new LiveOperationListener() {
            @Override
            public void onComplete(LiveOperation operation) {
                // Store the background task
                liveOperation = operation;
                // Stored so that getBackgroundTask and the dismiss listeners can reach this
                // operation after it completes.
                currentTask = liveOperation;
                // A dismissal after the request started drops this result; the else branch clears
                // the flag so that the next load is shown.
                if (!dismissTask){
                    unifileDialog.setProgress(100);
                    // Get search or get meta data result
                    JSONObject result = operation.getResult();;
                    // The service reports failures as an "error" member in the JSON body, so
                    // success needs both onComplete and the absence of that member.
                    if (!result.has("error")) {
                        ArrayList<SkyDriveObject> skyDriveObjs = new ArrayList<SkyDriveObject>();
                        // Each entry of the "data" array becomes a typed object through
                        // SkyDriveObject.create, to be mapped by displayResults.
                        JSONArray data = result.optJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            SkyDriveObject skyDriveObj = SkyDriveObject.create(data.optJSONObject(i));
                            skyDriveObjs.add(skyDriveObj);
                        }
                        // Display the operation results
                        displayResults(skyDriveObjs);
                    } else {
                        // Throw connection error
                        ErrorManager.appContext = appContext;
                        ErrorManager.errorCode = "Download";
                        gridItemsList.triggerObserver();
                    }
                }else{
                    // Stop background task
                    liveOperation.cancel();
                    // Abort task
                    dismissTask = false;
                }
            }

            // Transport failures close the progress display at 100 and report the same "Download"
            // error code as failures in the body.
            @Override
            public void onError(LiveOperationException exception, LiveOperation operation) {
                if(unifileDialog != null)
                    unifileDialog.setProgress(100);
                // Throw connection error
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                gridItemsList.triggerObserver();
            }
        });
    }

    /**
     * Replaces the contents of the shared static grid list with one item per remote object. The
     * visitor stores folders and albums by their id, which loadFolder can later use as a path, and
     * stores every file kind by its source, which DownloadFile extends with "/content".
     */
    private void displayResults(ArrayList<SkyDriveObject> skyDriveObj) {
        try{
        if (skyDriveObj != null){
            // Hold new Grid Items
            ArrayList<GridItem> gridItemsTemp = new ArrayList<GridItem>();
            // Reset GridItems list
            if (GridItemsList.gridItems.size() > 0)
                GridItemsList.gridItems.clear();
            // Loop results
            for (SkyDriveObject skyDriveItem : skyDriveObj) {
                // Each object gets a fresh item, and the visitor fills it in according to the
                // object's runtime type.
                final GridItem gridItem = new GridItem();
                skyDriveItem.accept(new SkyDriveObject.Visitor() {
                    @Override
                    public void visit(SkyDriveVideo video) {
                        gridItem.setItemName(video.getName());
                        // The source, not the id, is kept for files; getFileContent later passes
                        // it to DownloadFile as the download location.
                        gridItem.setItemId(video.getSource());
                        gridItem.setItemType(ItemType.Document);
                        // File Size
                        long sizeBytes = video.getSize();
                        // getFileSize comes from the base class and turns the byte count into the
                        // size text shown in the grid.
                        gridItem.setItemSize(getFileSize(sizeBytes));
                    }

                    @Override
                    public void visit(SkyDriveFile file) {
                        gridItem.setItemName(file.getName());
                        gridItem.setItemId(file.getSource());
                        gridItem.setItemType(ItemType.Document);
                        // File Size
                        long sizeBytes = file.getSize();
                        gridItem.setItemSize(getFileSize(sizeBytes));
                    }

                    @Override
                    public void visit(SkyDriveFolder folder) {
                        // Folders and albums share one helper, so both become Folder items that
                        // can be opened.
                        Folder(folder);
                    }

                    @Override
                    public void visit(SkyDrivePhoto photo) {
                        gridItem.setItemName(photo.getName());
                        gridItem.setItemId(photo.getSource());
                        gridItem.setItemType(ItemType.Document);
                        // File Size
                        long sizeBytes = photo.getSize();
                        gridItem.setItemSize(getFileSize(sizeBytes));
                    }

                    @Override
                    public void visit(SkyDriveAlbum album) {
                        Folder(album);
                    }

                    @Override
                    public void visit(SkyDriveAudio audio) {
                        gridItem.setItemName(audio.getName());
                        gridItem.setItemId(audio.getSource());
                        gridItem.setItemType(ItemType.Document);
                        // File Size
                        long sizeBytes = audio.getSize();
                        gridItem.setItemSize(getFileSize(sizeBytes));
                    }

                    // Uses getId rather than getSource, because the id is what
                    // getSubDirectoriesAndFiles stores in mCurrentFolderId for the next listing.
                    private void Folder(SkyDriveObject skyDriveObject) {
                        gridItem.setItemName(skyDriveObject.getName());
                        gridItem.setItemId(skyDriveObject.getId());
                        gridItem.setItemType(ItemType.Folder);
                    }

                });

                // Items whose name stayed null are left out, so an object with no name never adds
                // an empty cell.
                if (gridItem.getItemName() != null)
                    gridItemsTemp.add(gridItem);
            }
            // Add new items to grid
            for (GridItem items : gridItemsTemp)
                GridItemsList.gridItems.add(items);
            // Update grid view with new items from observer
            if (!dismissTask)
                gridItemsList.triggerObserver();
        } }catch (Exception e){
            // Throw connection error
            ErrorManager.appContext = appContext;
            // Any exception while mapping leaves the grid in whatever state it reached and reports
            // a download error through the observer.
            ErrorManager.errorCode = "Download";
            gridItemsList.triggerObserver();
        }
    }

    /**
     * Downloads fileSource + "/content" into fileNameDown inside fileLocalDest. Progress goes to
     * the dialog, and completion sets it to 100 through openFileDownloaded.
     */
    public void DownloadFile(String fileNameDown, String fileSource, String fileLocalDest){
        mClient = mApp.getConnectClient();
        file = new File(fileLocalDest,fileNameDown);
        // Refuses a file name that resolves outside the destination folder, so the request is
        // never sent for such a name.
        if (!isInsideFolder(new File(fileLocalDest), file)) {
            // Throw connection error
            ErrorManager.appContext = appContext;
            ErrorManager.errorCode = "Download";
            gridItemsList.triggerObserver();
            return;
        }
        downloadOperation = mClient.downloadAsync(fileSource + "/content", file, new LiveDownloadOperationListener() {
            @Override
            public void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation) {
                // Example: totalBytes 2000 and bytesRemaining 500 give 75 percent.
                int percent = computePrecentCompleted(totalBytes, bytesRemaining);
                UnifileDialog unifileDialog = UnifileDialog.getInstance();
                if (unifileDialog != null) {
                    // Values of 100 are not passed on here; only onDownloadCompleted moves the
                    // dialog to 100, so the bar stops short of full until the file is written.
                    if(percent < 100)
                            unifileDialog.setProgress(percent);
                }
            }
            @Override
            public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
                // Throw connection error
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                gridItemsList.triggerObserver();
            }
            @Override
            public void onDownloadCompleted(LiveDownloadOperation operation) {
                openFileDownloaded();
            }

        });
        // Recorded straight away so getBackgroundTask can cancel the download while it runs.
        currentTask = downloadOperation;
        // Checked only after the download starts; a pending dismissal cancels it and clears the
        // flag.
        if (dismissTask){
            downloadOperation.cancel();
            dismissTask = false;
        }
    }

    /**
     * Compares canonical paths, which removes ".." and symlinks. Example: base /files/c/p with
     * name "../x" resolves to /files/c/x, which does not begin with "/files/c/p/", so the result
     * is false. The added separator also rejects a sibling such as /files/c/p2. Any IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Float division keeps the fraction before the cast. With totalBytes 0 the result is NaN,
     * which the int cast turns into 0.
     */
    private int computePrecentCompleted(int totalBytes, int bytesRemaining) {
        return (int) (((float) (totalBytes - bytesRemaining) / totalBytes) * 100);
    }

    /**
     * The completion hook for DownloadFile: setting the dialog to 100 signals that the file is on
     * disk.
     */
    public void openFileDownloaded(){
        UnifileDialog unifileDialog = UnifileDialog.getInstance();
        if (unifileDialog != null)
            unifileDialog.setProgress(100);
    }

    /**
     * Authenticates on an AsyncTask with the refresh token from currentProviderSettings, so that
     * map must be set before this is called. A CONNECTED status leads to successAuth, an auth
     * error reports "Download", and any other status does nothing.
     */
    public void skyDriveLoadStructure(){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                final UnifileDialog unifileDialog = UnifileDialog.getInstance();
                mAuthClient = new LiveAuthClient(appContext, "YOUR_LIVE_CLIENT_ID");
                mApp = new LiveAccessClass();
                mApp.setAuthClient(mAuthClient);
                // The stored refresh token is passed so the session can resume without an
                // interactive sign-in.
                mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {
                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        if(unifileDialog != null)
                            unifileDialog.setProgress(100);
                        // Throw connection error
                        ErrorManager.appContext = appContext;
                        ErrorManager.errorCode = "Download";
                        gridItemsList.triggerObserver();
                    }
                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        if (status == LiveStatus.CONNECTED) {
                            successAuth(session);
                        }
                    }
                }, currentProviderSettings.get("refreshToken"));
                return null;
            }

            // Cancelling the task through getBackgroundTask stops any completed listing operation
            // and raises dismissTask so that later results are dropped.
            @Override
            protected void onCancelled() {
                // Stop background task
                if(liveOperation != null)
                    liveOperation.cancel();
                // Abort all other tasks
                dismissTask = true;
                super.onCancelled();
            }
        };
        task.execute();
        // Replaces whatever was in the shared currentTask, so only the most recently started work
        // can be cancelled through it.
        currentTask = task;
    }

    /**
     * Stores the session and a new connect client on mApp, then lists whatever folder or search
     * path mCurrentFolderId holds.
     */
    private void successAuth(LiveConnectSession session) {
        assert session != null;
        mApp.setSession(session);
        mApp.setConnectClient(new LiveConnectClient(session));

        loadFolder(mCurrentFolderId);
    }

    /**
     * Returns the shared currentTask, which may be an AsyncTask, a LiveOperation or a
     * LiveDownloadOperation depending on what was started last.
     */
    @Override
    public Object getBackgroundTask() {
        return currentTask;
    }

    @Override
    protected boolean saveFile() {
        return false;
    }

    /**
     * Starts an authenticated download of the item into files/<container>/<ProviderName> and
     * always returns null; the content ends up on disk, not in the return value. The item id must
     * be the source stored by displayResults.
     */
    @Override
    public String getFileContent(HashMap<String, String> providerSettings, String providerName, GridItem gridItem, boolean saveToLocal) {
        currentGridItem = gridItem;
        this.saveToLocal = saveToLocal;

        try {

            // Unifile Dialog
            final UnifileDialog unifileDialog = UnifileDialog.getInstance();
            // Set dialog listener
            unifileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // This listener only cancels the download and does not raise dismissTask.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Stop background task
                    if(downloadOperation != null)
                        downloadOperation.cancel();
                }
            });

            // Authentication here uses the settings map passed in, not currentProviderSettings, so
            // it does not depend on an earlier browse or search.
            mAuthClient = new LiveAuthClient(appContext, "YOUR_LIVE_CLIENT_ID");
            mApp = new LiveAccessClass();
            mApp.setAuthClient(mAuthClient);
            mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    // Throw connection error
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    gridItemsList.triggerObserver();
                }
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

                    // On CONNECTED the new client is stored on mApp before DownloadFile, because
                    // DownloadFile reads its client from mApp.
                    if (status == LiveStatus.CONNECTED) {
                        mApp.setSession(session);
                        mApp.setConnectClient(new LiveConnectClient(session));
                        // get provider directory
                        String providerDir = appContext.getFilesDir() + "/" + containerName + "/" + providerSettings.get("ProviderName");
                        // Download file
                        DownloadFile(gridItem.getItemName(), gridItem.getItemId(), providerDir);

                    } else {
                        // A status other than CONNECTED only moves the dialog to 100 and reports
                        // no error.
                        if(unifileDialog != null)
                            unifileDialog.setProgress(100);
                    }
                }
            }, providerSettings.get("refreshToken"));

        }catch (Exception e){
            // Throw connection error
            ErrorManager.appContext = appContext;
            ErrorManager.errorCode = "Download";
            gridItemsList.triggerObserver();
        }

        // The download runs after this returns, so null is returned even when the download goes on
        // to succeed.
        return null;
    }
}
