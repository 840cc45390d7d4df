/*
 * Browses and downloads files on SMB network shares through jcifs, and reports results to the
 * shared grid list and the progress dialog. Each public entry method stores the provider settings,
 * sets the downloadFile, getSubDirs and getParent flags, and then starts a new GetSmbData task on
 * the thread pool. The task reads those outer fields while it runs, so the flags must be set
 * before the task starts. A later call that changes them before a running task finishes changes
 * how that task completes. Listing results replace the static GridItemsList.gridItems and notify
 * the observer, while downloads are written under filesDir/containerName/providerName.
 */
package com.galdetro.mobileit.unifile.smbprovider;

import android.content.Context;
import android.os.AsyncTask;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbProviderFactory extends ProviderFactory {

    /**
     * Holds the most recently started task; each entry method replaces it with a new instance,
     * since an AsyncTask can run only once.
     */
    GetSmbData getSmbData;
    /**
     * Mode flags read by GetSmbData: getSubDirs lists a folder and downloadFile copies one file;
     * getParent is set for the grandparent depths, but the task checks only the other two.
     */
    boolean getParent = false;
    boolean downloadFile = false;
    boolean getSubDirs = false;
    boolean saveFile = false;
    /**
     * Settings of the active provider; doInBackground reads the Username and Password keys from
     * it, so it must be filled before a task starts.
     */
    private HashMap<String, String> providerSettings = new HashMap<String, String>();
    DepthType depthType;
    GridItem fileItem;

    public SmbProviderFactory(Context _context, DataStore _dataStore, String _containerName) {
        super(_context, _dataStore, _containerName);
    }


    @Override
    protected String getFileSize(long size) {
        return super.getFileSize(size);
    }

    @Override
    protected HashMap<String, String> getProviderSettings(String providerName) {
        return super.getProviderSettings(providerName);
    }


    @Override
    public Object getBackgroundTask() {
        return getSmbData;
    }

    @Override
    public void buildLocalFolder(String providerName) {

        // mkdir creates only the last folder, so this succeeds only when the container folder
        // already exists under filesDir.
        File rootDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
    }

    @Override
    public String getFileContent(final HashMap<String, String> _providerSettings, String ItemId, GridItem _fileItem, boolean openFile) {
        // Starts an asynchronous download and returns null; the content lands on disk, and
        // completion shows as the progress dialog reaching 100.
        fileItem = new GridItem();
        fileItem = _fileItem;
        downloadFile = true;
        getSubDirs = false;
        getParent = false;
        saveFile = openFile;
        providerSettings = _providerSettings;

        // The parameter order is fixed: doInBackground reads index 0 as the remote path, 1 as the
        // local file name, 2 as the provider folder and 3 as the expected size, which must parse
        // as a long.
        String[] urlTaskParameters = {_fileItem.getItemPath(), _fileItem.getItemName(), _providerSettings.get("ProviderName"), "" + _fileItem.getFileSize()};
        getSmbData = new GetSmbData();
        // The container folder is created before the provider folder because mkdir makes one level
        // at a time, and the FileOutputStream in the task fails if the target folder is missing.
        File rootDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        File providerFolder = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + _providerSettings.get("ProviderName"));
        if (!providerFolder.exists()) {
            providerFolder.mkdir();
        }

        getSmbData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlTaskParameters);
        return null;
    }

    @Override
    public void getHighLevelStructure(final String ProviderName, GridItem item, DepthType depthType) {
        providerSettings = getProviderSettings(ProviderName);
        this.depthType = depthType;
        // Parent depth lists the item's parent folder, the path returned by getParentItemId.
        if (depthType.equals(DepthType.Parent)) {
            downloadFile = false;
            getSubDirs = true;
            getParent = false;
            getSmbData = new GetSmbData();
            String[] taskParameters = {item.getParentItemId()};
            getSmbData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParameters);
        } else if (depthType.equals(DepthType.GrandParent) || depthType.equals(DepthType.GreatGrandParent)) {
            downloadFile = false;
            getSubDirs = false;
            getParent = true;
            getSmbData = new GetSmbData();
            String[] taskParameters = {item.getParentItemId()};
            getSmbData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParameters);
        }
    }

    @Override
    public void getMetadata(HashMap<String, String> _providerSettings) {
        getParent = false;
        downloadFile = false;
        getSubDirs = true;
        providerSettings = _providerSettings;
        getSmbData = new GetSmbData();
        // The Uri setting is the share path to list, given either as \\server\share or as
        // server/share.
        String[] taskParameters = {_providerSettings.get("Uri")};
        getSmbData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParameters);
    }

    @Override
    public void getProviders() {
    }

    @Override
    public void getSubDirectoriesAndFiles(final String ProviderName, GridItem item) {
        providerSettings = getProviderSettings(ProviderName);
        downloadFile = false;
        getSubDirs = true;
        getParent = false;
        getSmbData = new GetSmbData();
        String[] taskParameters = {item.getItemPath()};
        getSmbData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParameters);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    protected boolean saveFile() {
        return false;
    }

    @Override
    public void saveProviderSettings(String ProviderName, HashMap<String, String> providerSettings) {

        try {

            // Serializes the whole map to JSON in Provider-Settings.txt inside the provider
            // folder, replacing any earlier file. Any exception, such as a missing provider
            // folder, is caught and ignored, so callers get no signal of failure.
            Gson gsonParser = new Gson();
            String providerDirectoryString = appContext.getFilesDir() + "/" + containerName + "/" + ProviderName;
            File providerDirectory = new File(providerDirectoryString);
            File documentFile = new File(providerDirectory, "Provider-Settings.txt");
            if (documentFile.exists()) {
                documentFile.delete();
            }
            documentFile.createNewFile();
            String providerSettingsString = gsonParser.toJson(providerSettings);
            PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
            out.write(providerSettingsString);
            out.close();

        } catch (Exception ex) {
        }
    }

    @Override
    public void searchProvider(String ProviderName, String SearchTextString) {

    }

    @Override
    public boolean testConnection() {
        return false;
    }

    private class GetSmbData extends AsyncTask<String, Integer, Void> {

        String path;
        SmbFile mainFile;
        SmbFile files[];
        File downloadedFile;
        String fileName = " ";
        String providerName = " ";
        /**
         * isCanceled and failed decide in onPostExecute whether results are published; every error
         * branch in doInBackground sets failed.
         */
        boolean isCanceled = false;
        long fileSize = 0;
        int lastPercentage = 0;
        ArrayList<GridItem> items = new ArrayList<GridItem>();
        boolean failed = false;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On failure the grid items are left unchanged, and the observer is still notified
            // with ErrorManager.errorCode already set by doInBackground.
            if (failed) {
                gridItemsList.triggerObserver();
            } else if (!isCanceled) {
                if (getSubDirs) {
                    // The static list is replaced rather than merged, so any earlier listing is
                    // gone once the observer fires.
                    if (GridItemsList.gridItems.size() > 0) {
                        GridItemsList.gridItems.clear();
                    }
                    for (GridItem item : items) {
                        GridItemsList.gridItems.add(item);
                    }
                    gridItemsList.triggerObserver();
                }

                // A finished download sets the dialog to 100, which onProgressUpdate never does;
                // otherwise the observer is notified, which is the only result for the grandparent
                // depths.
                if (downloadFile) {
                    UnifileDialog progressDialog = UnifileDialog.getInstance();
                    if (progressDialog != null) {
                        progressDialog.setProgress(100);
                    }
                } else {
                    gridItemsList.triggerObserver();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int value = values[0];
            UnifileDialog progressDialog = UnifileDialog.getInstance();
            // Only values below 100 are forwarded, which leaves the final 100 to onPostExecute
            // after the streams are closed.
            if (progressDialog != null && value < 100) {
                progressDialog.setProgress(value);
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            String username = providerSettings.get("Username");
            String password = providerSettings.get("Password");
            path = params[0];
            if (path.startsWith("\\\\")) {
                path = path.substring(2);
            }
            path = path.replace("\\", "/");

            if (!path.endsWith("/")) {
                path = path + "/";
            }
            path = "smb://" + path;

            // The username must have the form DOMAIN\name, which splits into domain DOMAIN and
            // user name. Without a backslash no connection is tried and the Credentials error is
            // set.
            if (!username.contains("\\")) {
                // show error message Domain and Username
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Credentials";
                failed = true;
            } else {
                int index = username.indexOf("\\");
                String domain = username.substring(0, index);
                username = username.substring(index + 1);
                try {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, password);
                    mainFile = new SmbFile(path, auth);

                    if (getSubDirs) {
                        files = mainFile.listFiles();
                        try {
                            path = path.replace("smb://", "");
                            int lastIndex = path.lastIndexOf("/");
                            path = path.substring(0, lastIndex);

                            for (SmbFile file : files) {
                                // Hidden entries are skipped. jcifs returns directory names with a
                                // trailing slash, which is cut off before the name is stored.
                                if (!file.isHidden()) {
                                    GridItem item = new GridItem();
                                    String itemName = file.getName();
                                    if (file.isDirectory()) {
                                        item.setItemSize("0");
                                        item.setItemType(ItemType.Folder);
                                        int indexText = itemName.lastIndexOf("/");
                                        itemName = itemName.substring(0, indexText);
                                    } else {
                                        long size = file.length();
                                        // Files keep both a formatted size for display and the raw
                                        // byte count; getFileContent later passes that count to
                                        // the task as the expected size for progress.
                                        item.setItemSize(getFileSize(size));
                                        item.setFileSize(size);
                                        item.setItemType(ItemType.Document);
                                    }
                                    item.setItemName(itemName);
                                    item.setParentItemId(path);
                                    item.setItemId(path + "/" + itemName);
                                    item.setItemPath(path + "/" + itemName);
                                    items.add(item);
                                }
                            }
                        } catch (Exception ex) {
                            ErrorManager.appContext = appContext;
                            ErrorManager.errorCode = "Download";
                            failed = true;
                        }
                    }
                    if (downloadFile) {
                        fileName = params[1];
                        providerName = params[2];
                        String fileSizeString = params[3];
                        fileSize = Long.parseLong(fileSizeString);
                        // Any existing local copy is deleted, so the file is always rewritten in
                        // full.
                        downloadedFile = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName + "/" + fileName);
                        if (downloadedFile.exists()) {
                            downloadedFile.delete();
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile);
                        InputStream is = mainFile.getInputStream();
                        // Copies in 1 KB chunks and keeps a running byte count for the percentage
                        // below.
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        long bytesRead = 0;
                        while ((len = is.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                            bytesRead = bytesRead + len;
                            // Example: 512 of 2048 bytes read gives 25; a listed size of 0 gives 0.
                            // Progress is published only when the percentage rises, so at most
                            // about 100 updates are sent.
                            int percentage = fileSize > 0 ? (int) ((bytesRead * 100) / fileSize) : 0;
                            if (lastPercentage < percentage) {
                                lastPercentage = percentage;
                                publishProgress(percentage);
                            }
                        }
                        // The streams are closed only after a complete copy; an IOException during
                        // the copy jumps to the catch below, which sets failed.
                        fileOutputStream.close();
                        is.close();
                    }


                } catch (SmbAuthException ex) {
                    // Authentication failures map to Credentials, and any other SMB or IO error
                    // maps to Download. This catch must stay before SmbException, its superclass,
                    // or the code would not compile.
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Credentials";
                    failed = true;
                } catch (SmbException ex) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    failed = true;
                } catch (IOException ex) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    failed = true;
                }
            }

            return null;
        }


    }


}
