/*
 * Connects to an FTP server on a background task to list folders, resolve parent folders or
 * download a file into the app's private storage under the container and provider folders. Each
 * public request stores the provider settings and the three mode flags (downloadFile, getSubDirs,
 * getParentPath) on the factory, then starts a fresh FTPProvider task that reads those fields
 * while it runs. Each request should therefore finish before the next one resets the flags.
 * Listings replace the shared GridItemsList.gridItems and fire its observer. Download progress
 * goes to the UnifileDialog, and failures set ErrorManager's code before the observer is fired.
 */
package com.galdetro.mobileit.unifile.ftpprovider;

import android.content.Context;
import android.os.AsyncTask;
import android.os.FileObserver;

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
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;

public class FTPProviderFactory extends ProviderFactory {

    /**
     * Replaced by each task in doInBackground, and disconnected by that task's onPostExecute or
     * onCancelled, so only the most recently started task's client is reachable here.
     */
    private FTPClient ftpClient;
    private FTPProvider ftpProvider;
    FileObserver fileObserver;
    /**
     * Mode flags chosen by the public request methods. doInBackground checks downloadFile first,
     * then getSubDirs, then getParentPath, and onPostExecute reads them again after the work is
     * done.
     */
    boolean downloadFile = false;
    boolean getSubDirs = true;
    boolean getParentPath = false;
    boolean saveFile = true;
    /**
     * Result of getParentPath on the task. It keeps its previous value when changing to the parent
     * folder fails, starting from a single space.
     */
    String parentPath = " ";
    /**
     * Set only by getHighLevelStructure; the parent-path branch of the task reads it to decide how
     * many levels to climb before listing.
     */
    DepthType depthType;
    GridItem fileItem;

    /**
     * Expected keys read by this class are "Uri", "Username", "Password" and "ProviderName"; a
     * missing "Uri" makes the task fail with the "Download" code.
     */
    private HashMap<String, String> providerSettings = new HashMap<>();

    public FTPProviderFactory(Context appContext, DataStore dataStore, String containerName) {
        super(appContext, dataStore, containerName);
    }

    @Override
    protected boolean saveFile() {
        return false;
    }

    @Override
    public void searchProvider(String searchName, String providerName) {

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
        return ftpProvider;
    }

    @Override
    protected HashMap<String, String> getProviderSettings(String providerName) {
        return super.getProviderSettings(providerName);
    }

    @Override
    public void getProviders() {

    }

    @Override
    protected String getFileSize(long fileByteSize) {
        return super.getFileSize(fileByteSize);
    }

    @Override
    public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings) {
        try {
            Gson gsonParser = new Gson();
            String providerSettingsString;

            String providerDirectoryString = appContext.getFilesDir() + "/" +
                    this.containerName + "/" + providerName;
            File providerDirectory = new File(providerDirectoryString);

            File documentFile = new File(providerDirectory, "Provider-Settings.txt");

            if (documentFile.exists()) {
                documentFile.delete();
            }

            documentFile.createNewFile();

            providerSettingsString = gsonParser.toJson(providerSettings);

            PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
            out.write(providerSettingsString);
            out.close();
        } catch (Exception e) {

        }
    }

    /*
    Build the provider folder in the container
     */
    @Override
    public void buildLocalFolder(String providerName) {
        // mkdir creates only the last level, so this succeeds only when the container folder
        // already exists.
        File rootDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName +
                "/" + providerName);

        if (!rootDir.exists())
            rootDir.mkdir();
    }


    @Override
    public String getFileContent(HashMap<String, String> providerSettings, String path, GridItem selectedItem,
                                 boolean saveFile) {
        fileItem = new GridItem();
        fileItem = selectedItem;
        downloadFile = true;
        getSubDirs = false;
        getParentPath = false;
        this.saveFile = saveFile;
        this.providerSettings = providerSettings;
        String[] pathToSelectedItem = {path,selectedItem.getItemName(),providerSettings.get("ProviderName"),""+selectedItem.getFileSize()};

        // The container folder is made before the provider folder because mkdir does not create
        // missing parents.
        File rootDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + this.containerName);

        if (!rootDir.exists())
            rootDir.mkdir();

        File rootDir1 = new File(appContext.getFilesDir().getAbsolutePath() + "/" + this.containerName + "/" +
                providerSettings.get("ProviderName"));

        if (!rootDir1.exists())
            rootDir1.mkdir();

        // A new task is needed for each request because an AsyncTask can be executed only once.
        ftpProvider = new FTPProvider();
        ftpProvider.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathToSelectedItem);

        return null;
    }

    @Override
    public void getMetadata(HashMap<String, String> providerSettings) {
        this.providerSettings = providerSettings;

        this.downloadFile = false;
        this.getSubDirs = true;
        this.getParentPath = false;

        ftpListFilesAndDirectories("root");
    }

    @Override
    public void getSubDirectoriesAndFiles(String providerName, GridItem item) {
            //Load the settings of the provider
            this.providerSettings = getProviderSettings(providerName);

            this.downloadFile = false;
            this.getSubDirs = true;
            this.getParentPath = false;

            this.ftpListFilesAndDirectories(item.getItemId());

    }

    @Override
    public void getHighLevelStructure(String providerName, GridItem selectedItem, DepthType depthType) {
        this.providerSettings = this.getProviderSettings(providerName);
        this.depthType = depthType;

        if (depthType.equals(DepthType.Parent)) {
            this.downloadFile = false;
            this.getSubDirs = true;
            this.getParentPath = false;

            this.ftpListFilesAndDirectories(selectedItem.getParentItemId());
        } else if (depthType.equals(DepthType.GrandParent) || depthType.equals(DepthType.GreatGrandParent)) {
            this.downloadFile = false;
            this.getSubDirs = false;
            this.getParentPath = true;

            this.ftpListFilesAndDirectories(selectedItem.getParentItemId());
        }
    }

    /*
    Start the background task to list the parent path or all sub directories at the path specified
     */
    private void ftpListFilesAndDirectories(String pathToGet) {
        ftpProvider = new FTPProvider();
        // A one-element argument means paths[0] is the only value the task reads outside download
        // mode.
        String[] pathToSelectedItem = {pathToGet};
        ftpProvider.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathToSelectedItem);
    }

    /**
     * Holds the state of one request. Fields written in doInBackground are read afterwards in
     * onPostExecute on the main thread.
     */
    private class FTPProvider extends AsyncTask<String, Integer, Void> {
        String path = " ";
        FTPFile[] files;
        String fileName = " ";
        String providerName = " ";
        /**
         * Highest percentage published so far, so the dialog only ever moves forward.
         */
        int lastPercentage = 0;
        boolean isLoggedIn = true;
        boolean dirChanged = true;
        boolean downloadStatus;
        boolean isCanceled = false;
        File downloadedFile;
        long fileSize;
        boolean failed = false;

        @Override
        protected Void doInBackground(String... paths) {
            try {
                //Connect to the FTP server
                ftpClient = new FTPClient();

                String uriPathRemainder = " ";
                String uriHost;

                this.path = paths[0];

                // Splits the Uri at its first slash. For example, "myhost/pub" gives host "myhost"
                // and remainder "/pub". Without a slash the remainder stays the single-space
                // marker and no directory change is made.
                if (providerSettings.get("Uri").contains("/")) {
                    int argumentSeparatorPos;

                    argumentSeparatorPos = providerSettings.get("Uri").indexOf("/");

                    uriHost = providerSettings.get("Uri").substring(0, argumentSeparatorPos);

                    uriPathRemainder = providerSettings.get("Uri").substring(argumentSeparatorPos);
                }
                else{
                    uriHost = providerSettings.get("Uri");
                }

                // The name lookup and connect happen here, which is why this must run off the main
                // thread.
                InetAddress inetAddress = InetAddress.getByName(uriHost);

                // Connect timeout of 1000 ms; an unreachable host ends in the catch with the
                // "Download" code.
                ftpClient.setConnectTimeout(1000);
                ftpClient.connect(inetAddress);
                // Passive mode makes the client open the data connections, which listings and
                // retrieveFile both need.
                ftpClient.enterLocalPassiveMode();
                this.isLoggedIn = ftpClient.login(providerSettings.get("Username"), providerSettings.get("Password"));
                ftpClient.setBufferSize(1024*1024);

                // A failed login ends the task; onPostExecute reports through the observer
                // because failed is set.
                if(!isLoggedIn){//Login to the provider failed
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Credentials";
                    this.failed = true;
                    return null;
                }

                if(!uriPathRemainder.equalsIgnoreCase(" ")){//Change working directory to the specified path
                    // The root listing starts here (getSubDirs reads the working directory);
                    // other paths are absolute item ids.
                    dirChanged = ftpClient.changeWorkingDirectory(uriPathRemainder);
                    // The task carries on after a failed change, but onPostExecute checks failed
                    // before anything else, so only the failure is reported.
                    if(!dirChanged){
                        ErrorManager.appContext = appContext;
                        ErrorManager.errorCode = "Download";
                        this.failed = true;
                    }
                }

                if (downloadFile) {//Download a file from FTP

                    //Get the file name, provider name and file size from the parameters
                    this.fileName = paths[1];
                    this.providerName = paths[2];
                    // A size that is not a whole number throws NumberFormatException here, and
                    // that is reported as a "Download" failure.
                    this.fileSize = Long.parseLong(paths[3]);

                    //Create a file on the local drive
                    File providerFolder = new File(appContext.getFilesDir().getAbsolutePath() + "/" +
                            containerName + "/" + providerName);
                    this.downloadedFile = new File(appContext.getFilesDir().getAbsolutePath() + "/" +
                            containerName + "/" + providerName + "/" + fileName);

                    // Canonical paths resolve ".." segments, so an item name such as "../x" is
                    // refused before any local file is touched.
                    if (!isInsideFolder(providerFolder, downloadedFile))
                        throw new IOException("File name resolves outside the provider folder");

                    // Any earlier copy is removed so the progress figures start from an empty
                    // file.
                    if (downloadedFile.exists())
                        downloadedFile.delete();

                    FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile.getAbsolutePath());

                    //Report the download progress as the local file grows
                    FileObserver fileObserver = new FileObserver(downloadedFile.getAbsolutePath(), FileObserver.ALL_EVENTS) {
                        @Override
                        public void onEvent(int event, String path) {
                                if (event == FileObserver.MODIFY) {
                                    long lengthOfFile = downloadedFile.length();

                                    // The length is a long, so multiplying by 100 does not
                                    // overflow before the cast; 512000 of 2048000 bytes gives 25,
                                    // and a listed size of 0 gives 0.
                                    final int percentage = fileSize > 0 ? (int) ((lengthOfFile * 100) / fileSize) : 0;
                                    if (lastPercentage < percentage) {
                                        lastPercentage = percentage;

                                        publishProgress(percentage);
                                    }
                                }

                        }
                    };
                    fileObserver.startWatching();

                    // The remote file is fetched by name relative to its folder, so the folder
                    // from paths[0] must be the working directory first.
                    ftpClient.changeWorkingDirectory(path);
                    // Files are copied byte for byte; FTP's default ASCII type rewrites line ends.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    // retrieveFile returns false when the server refuses the transfer;
                    // onPostExecute turns that into a "Download" error.
                    downloadStatus = ftpClient.retrieveFile(downloadedFile.getName(), fileOutputStream);

                    fileOutputStream.close();
                }
                //Call ftpClient.listFiles and get all sub directories or the parent path
                else if (getSubDirs) {
                    getSubDirs(path);

                } else if (getParentPath) {
                    getParentPath(path);

                    // Worked case: the selected item's parent id is "/a/b/c". The first
                    // getParentPath gives "/a/b", which GrandParent lists. GreatGrandParent climbs
                    // once more to "/a" and lists that. The flags are switched to getSubDirs so
                    // onPostExecute builds the grid from the listing.
                    if (depthType.equals(DepthType.GrandParent)) {
                        getSubDirs = true;
                        getParentPath = false;

                        getSubDirs(parentPath);
                    } else if (depthType.equals(DepthType.GreatGrandParent)) {
                        getParentPath(parentPath);

                        getSubDirs = true;
                        getParentPath = false;

                        getSubDirs(parentPath);
                    }
                }
            } catch (FTPConnectionClosedException c) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                this.failed = true;
            }catch (Exception e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                this.failed = true;
            }

            return null;
        }

        /*
        Check that a local file lies within the given folder
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            // Requiring the separator after the folder path stops a sibling folder whose name
            // merely starts with the provider name from passing, and also rejects the folder
            // itself.
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath + File.separator);
        }

        /*
        Get the parent path location
         */
        private void getParentPath(String path) {
            // The working directory is changed first because changeToParentDirectory climbs
            // relative to it; printWorkingDirectory then gives the absolute parent path.
            try {
                //Set the current path to the path searched
                ftpClient.changeWorkingDirectory(path);

                //Go to the parent directory
                boolean changedDirectory = ftpClient.changeToParentDirectory();

                //Get the parent path
                if (changedDirectory)
                    parentPath = ftpClient.printWorkingDirectory();

            } catch (Exception e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                this.failed = true;
            }
        }

        /*
        List the current directory or a sub directory
         */
        private void getSubDirs(String path) {
            // On failure files stays null; onPostExecute only walks it when failed is false.
            try {
                //Root folder reached, get the current path
                if (path.equals("root")) {
                    //Get the current working directory on the ftp
                    path = ftpClient.printWorkingDirectory();

                    //Set the directory
                    this.path = path;
                }

                // For the "root" marker, this.path is updated as well, so item ids built in
                // onPostExecute start from the real server path.
                files = ftpClient.listFiles(path);
            } catch (Exception e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                this.failed = true;
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if(ftpClient != null) {
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
            }

            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int progressValue = values[0];

            UnifileDialog unifileDialog1 = UnifileDialog.getInstance();

            //Only update while the dialog is shown
            if(unifileDialog1 != null) {

                if (progressValue < 100)
                    unifileDialog1.setProgress(progressValue);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

                //Disconnect from FTP
                try {
                    if(ftpClient!=null)
                        ftpClient.disconnect();
                } catch (IOException e) {
                }

            // ErrorManager.errorCode was set before failed, so observers can read the reason when
            // they are fired.
            if(failed){
                gridItemsList.triggerObserver();
            }

            else if(!isCanceled) {

                //If sub directories were listed
                if (getSubDirs) {
                    // The shared static list is cleared and refilled in place, so observers always
                    // see only the latest listing.
                    if (GridItemsList.gridItems.size() > 0) {
                        GridItemsList.gridItems.clear();
                    }

                    //All files and folders were found
                    for (FTPFile ftpFile : this.files) {
                        // Names starting with a dot are left out, which hides both hidden files
                        // and the "." and ".." entries.
                        if (!ftpFile.getName().startsWith(".")) {
                            GridItem gridItem = new GridItem();
                            gridItem.setItemName(ftpFile.getName());

                            // For example, path "/pub" and file "a.txt" give id "/pub/a.txt" with
                            // parent id "/pub"; getSubDirectoriesAndFiles and
                            // getHighLevelStructure later use these ids.
                            String mainPath = path + "/" + ftpFile.getName();

                            gridItem.setItemId(mainPath);
                            gridItem.setParentItemId(path);

                            //Mark the item as a folder or a document
                            if (ftpFile.isDirectory()) {
                                gridItem.setItemType(ItemType.Folder);
                                // Folders get a display size of "0" and no byte size.
                                gridItem.setItemSize("0");
                            } else {
                                gridItem.setItemType(ItemType.Document);
                                long fileByteLength = ftpFile.getSize();

                                // The byte count is kept alongside the formatted text because
                                // getFileContent passes it on to the task to compute progress.
                                gridItem.setItemSize(getFileSize(fileByteLength));
                                gridItem.setFileSize(fileByteLength);
                            }

                            GridItemsList.gridItems.add(gridItem);
                        }
                    }

                    gridItemsList.triggerObserver();
                } else {
                    // A successful download fires no observer and only shows 100 on the dialog; a
                    // failed one sets the error code and fires the observer.
                    if (downloadFile) {//Call this method for a downloaded item
                        //Show download completion on the dialog
                        if (downloadStatus) {
                            //Call the dialog
                            UnifileDialog unifileDialog = UnifileDialog.getInstance();

                            if (unifileDialog != null)
                                unifileDialog.setProgress(100);
                        } else if (!downloadStatus) {
                            //error downloading file
                            ErrorManager.appContext = appContext;
                            ErrorManager.errorCode = "Download";

                            gridItemsList.triggerObserver();
                        }
                    } else {
                        // Reached when neither listing nor download mode is set; the observer
                        // fires with the list unchanged.
                        gridItemsList.triggerObserver();
                    }
                }
            }
        }

    }
}
