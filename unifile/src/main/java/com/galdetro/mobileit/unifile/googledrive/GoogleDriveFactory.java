/*
 * Lists and downloads Google Drive files for the shared grid, using one AsyncTask type.
 * getMetadata either starts GoogleDriveAuthActivity for sign-in or lists the root. setAuthToken
 * later exchanges the received code, stores the tokens, and lists the root. Each entry point first
 * replaces providerSettings, and each task builds its Drive client from that field when it runs. A
 * listing fills GridItemsList.gridItems and notifies observers; a download moves the UnifileDialog
 * to 100; a failure sets ErrorManager and then notifies.
 */
package com.galdetro.mobileit.unifile.googledrive;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

public class GoogleDriveFactory extends ProviderFactory {

    /**
     * Drive marks folders with this MIME type; entries that have it become Folder items.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Read by GoogleDriveAuthActivity's dismiss listener: false while a received code is being
     * exchanged, so the progress dialog stays open until the listing closes it.
     */
    public static boolean dismissDialog = true;

    /**
     * Settings currently in use; drive() and the token exchange read this field when they run, not
     * a copy taken at start.
     */
    private HashMap<String, String> providerSettings = new HashMap<>();
    /**
     * Latest task, handed out by getBackgroundTask; getMetadata creates one even when sign-in has
     * to happen first.
     */
    private GoogleDriveTask googleDriveTask;

    public GoogleDriveFactory(Context appContext, DataStore dataStore, String containerName) {
        super(appContext, dataStore, containerName);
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

    @Override
    public Object getBackgroundTask() {
        return googleDriveTask;
    }

    @Override
    public void getProviders() {

    }

    @Override
    public void getHighLevelStructure(String providerName, GridItem gridItem, DepthType depthType) {

    }

    @Override
    public void buildLocalFolder(String providerName) {
        // Made only if missing; mkdir creates a single level, so filesDir/containerName must
        // already exist.
        File folder = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName);

        if (!folder.exists())
            folder.mkdir();
    }

    @Override
    public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings) {
        // Updates the in-memory map first, then rewrites Provider-Settings.txt as JSON; errors are
        // caught with no report.
        this.providerSettings = providerSettings;
        try {
            File documentFile = new File(appContext.getFilesDir() + "/" + containerName + "/" + providerName, "Provider-Settings.txt");

            if (documentFile.exists())
                documentFile.delete();

            documentFile.createNewFile();

            PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
            out.write(new Gson().toJson(providerSettings));
            out.close();
        } catch (Exception e) {

        }
    }

    @Override
    public void getMetadata(HashMap<String, String> providerSettings) {
        // Stored in GoogleDriveSettings because the sign-in intent carries only the settings map,
        // not this factory.
        GoogleDriveSettings.factory = this;
        this.providerSettings = providerSettings;

        // "root" is Drive's alias for the top folder; the task is built before the branch, so
        // getBackgroundTask has one to return during sign-in.
        googleDriveTask = new GoogleDriveTask(null, null, "root", null);

        // Without stored tokens the user signs in first; the activity hands the code to
        // setAuthToken. Until then a Cancel of the progress dialog cancels the unstarted task.
        if (providerSettings.get("refreshToken") == null) {
            Intent authActivity = new Intent(appContext, GoogleDriveAuthActivity.class);
            // HashMap is Serializable, so it can travel as an intent extra.
            authActivity.putExtra("providerSettings", providerSettings);
            appContext.startActivity(authActivity);
        } else {
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // AsyncTasks on the serial default executor.
            googleDriveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Exchanges the sign-in code for tokens off the UI thread, keeps them in the provider
     * settings, then lists the Drive's root.
     */
    public void setAuthToken(String providerName, String code, GoogleAuthorizationCodeFlow flow,
                             HashMap<String, String> providerSettings) {
        this.providerSettings = providerSettings;

        // Passing a code and a flow makes doInBackground exchange them for tokens before listing
        // "root"; this is the only path that sets providerName.
        googleDriveTask = new GoogleDriveTask(providerName, code, "root", flow);
        googleDriveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getSubDirectoriesAndFiles(String providerName, GridItem item) {
        this.providerSettings = getProviderSettings(providerName);

        // Drive lists children by parent id, so the folder item's Drive id names the folder to
        // open.
        googleDriveTask = new GoogleDriveTask(null, null, item.getItemId(), null);
        googleDriveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String getFileContent(HashMap<String, String> providerSettings, String path, GridItem gridItem,
                                 boolean saveToLocal) {
        this.providerSettings = providerSettings;

        googleDriveTask = new GoogleDriveTask(null, null, null, null);
        // fileItem is set before the task starts, because doInBackground chooses download over
        // listing when it is non-null.
        googleDriveTask.fileItem = gridItem;
        googleDriveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The file arrives in the provider folder; the dialog's progress of 100 opens it
        return null;
    }

    /**
     * Builds a new client on each call from the stored tokens; with a refresh token and the client
     * secrets, the credential can renew an expired access token at serverUrl() + "/token".
     */
    private Drive drive() {
        GoogleCredential credential = new GoogleCredential.Builder()
                .setTransport(GoogleDriveSettings.transport)
                .setJsonFactory(GoogleDriveSettings.jsonFactory)
                .setClientSecrets(GoogleDriveSettings.CLIENT_ID, GoogleDriveSettings.CLIENT_SECRET)
                .setTokenServerEncodedUrl(GoogleDriveSettings.serverUrl() + "/token")
                .build();
        credential.setAccessToken(providerSettings.get("accessToken"));
        credential.setRefreshToken(providerSettings.get("refreshToken"));

        return new Drive.Builder(GoogleDriveSettings.transport, GoogleDriveSettings.jsonFactory, credential)
                .setRootUrl(GoogleDriveSettings.serverUrl() + "/")
                .setApplicationName("uniFile")
                .build();
    }

    /**
     * Exchanges a code (when given), then lists a folder or downloads fileItem.
     */
    private class GoogleDriveTask extends AsyncTask<Void, Integer, Void> {
        final String providerName;
        final String code;
        final String folderId;
        final GoogleAuthorizationCodeFlow flow;
        GridItem fileItem;
        /**
         * Listing result, filled in the background and read by onPostExecute; it stays null after
         * a download or a failure.
         */
        List<com.google.api.services.drive.model.File> files;
        /**
         * Set by any exception in doInBackground; onPostExecute checks it before looking at
         * fileItem or files.
         */
        boolean failed = false;

        GoogleDriveTask(String providerName, String code, String folderId, GoogleAuthorizationCodeFlow flow) {
            this.providerName = providerName;
            this.code = code;
            this.folderId = folderId;
            this.flow = flow;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The exchange comes first, so the listing below already uses the new tokens.
                // OAuth requires the redirect URI to match the one used to obtain the code.
                if (code != null) {
                    GoogleTokenResponse tokens = flow.newTokenRequest(code)
                            .setRedirectUri(GoogleDriveSettings.REDIRECT_URI)
                            .setTokenServerUrl(new GenericUrl(GoogleDriveSettings.serverUrl() + "/token"))
                            .execute();
                    providerSettings.put("accessToken", tokens.getAccessToken());
                    providerSettings.put("refreshToken", tokens.getRefreshToken());
                    // Saved under the task's providerName, which only setAuthToken supplies, since
                    // no other path creates a task with a code.
                    saveProviderSettings(providerName, providerSettings);
                }

                if (fileItem == null) {
                    // Asks for the non-trashed children of folderId with four fields each. A
                    // single page of at most 1000 entries is read.
                    files = drive().files().list()
                            .setQ("'" + folderId + "' in parents and trashed = false")
                            .setFields("files(id,name,mimeType,size)")
                            .setPageSize(1000)
                            .execute().getFiles();
                } else {
                    download();
                }
            } catch (Exception e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                failed = true;
            }
            return null;
        }

        private void download() throws Exception {
            File providerFolder = new File(appContext.getFilesDir() + "/" + containerName + "/" + providerSettings.get("ProviderName"));
            File downloadedFile = new File(providerFolder, fileItem.getItemName());

            // Canonical paths resolve ".." and links, so a name like "../x" lands outside the
            // folder and is refused. The appended separator stops a sibling folder such as
            // "<folder>2" from passing the prefix test.
            if (!downloadedFile.getCanonicalPath().startsWith(providerFolder.getCanonicalPath() + File.separator))
                throw new IOException("File name resolves outside the provider folder");

            InputStream in = drive().files().get(fileItem.getItemId()).executeMediaAsInputStream();
            FileOutputStream out = new FileOutputStream(downloadedFile);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                int read;
                // isCancelled is checked before every read, so cancelling stops the copy between
                // 16384-byte chunks.
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Progress needs the size recorded by the listing; for example, 8192 of 32768
                    // bytes gives 8192 * 100 / 32768 = 25. Integer division rounds down, so 100
                    // appears only once the last byte is written.
                    if (fileItem.getFileSize() > 0)
                        publishProgress((int) (done * 100 / fileItem.getFileSize()));
                }
            } finally {
                // Both streams are closed even after a read or write error, the input stream
                // first.
                in.close();
                out.close();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            UnifileDialog unifileDialog = UnifileDialog.getInstance();

            // 100 is kept for onPostExecute, once the whole file is written
            if (unifileDialog != null && values[0] < 100)
                unifileDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // failed takes precedence over both other cases; its error code was set in
            // doInBackground.
            if (failed) {
                gridItemsList.triggerObserver();
            } else if (fileItem != null) {
                UnifileDialog unifileDialog = UnifileDialog.getInstance();

                if (unifileDialog != null)
                    unifileDialog.setProgress(100);
            } else {
                // Cleared only after a successful listing, so a failure leaves the previous
                // folder's items in the list.
                GridItemsList.gridItems.clear();

                for (com.google.api.services.drive.model.File file : files) {
                    GridItem gridItem = new GridItem();
                    gridItem.setItemName(file.getName());
                    gridItem.setItemId(file.getId());
                    // Each item records the folder id it was listed under.
                    gridItem.setParentItemId(folderId);

                    if (FOLDER_MIME_TYPE.equals(file.getMimeType())) {
                        gridItem.setItemType(ItemType.Folder);
                        gridItem.setItemSize("0");
                    } else {
                        // Drive gives no size for some files; treating that as 0 also means
                        // downloading them publishes no progress.
                        long size = file.getSize() == null ? 0 : file.getSize();
                        gridItem.setItemType(ItemType.Document);
                        gridItem.setItemSize(getFileSize(size));
                        gridItem.setFileSize(size);
                    }

                    GridItemsList.gridItems.add(gridItem);
                }

                gridItemsList.triggerObserver();
            }
        }
    }
}
