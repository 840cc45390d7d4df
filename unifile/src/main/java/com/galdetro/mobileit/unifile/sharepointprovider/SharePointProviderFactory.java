/*
 * Lists and downloads content from a server that offers SOAP list and web services, and turns the
 * XML replies into GridItem entries in the inherited gridItemsList. Each public entry point
 * (getMetadata, getSubDirectoriesAndFiles, getFileContent) sets the three mode flags, stores the
 * settings and current item in fields, and then starts a new GetSPData task on the thread pool.
 * The task reads those fields while it runs, so they must not change until it finishes. In the
 * background it signs in with NTLM, posts envelopes built from the string templates below and
 * parses the replies with a pull parser. On the UI thread it fills the list and triggers its
 * observer. Failures are reported through ErrorManager's static fields rather than by exceptions
 * or return values.
 */
package com.galdetro.mobileit.unifile.sharepointprovider;

import android.content.Context;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.text.TextUtils;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifile.sharepointprovider.helpers.SPNTLMSchemeFactory;
import com.galdetro.mobileit.unifile.sharepointprovider.helpers.SharePointList;
import com.galdetro.mobileit.unifile.sharepointprovider.helpers.SharePointListItem;
import com.galdetro.mobileit.unifile.sharepointprovider.helpers.SharePointListItems;
import com.galdetro.mobileit.unifile.sharepointprovider.helpers.SharePointLists;
import com.galdetro.mobileit.unifile.sharepointprovider.helpers.SharePointWeb;
import com.galdetro.mobileit.unifile.sharepointprovider.helpers.SharePointWebs;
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
import java.io.StringReader;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Uses the base class's appContext, containerName and gridItemsList. Local files live under the
 * app's files directory as containerName/providerName.
 */
public class SharePointProviderFactory extends ProviderFactory {

    /**
     * Delegates to the base class. getSubDirectoriesAndFiles uses it to load the stored settings
     * of the named provider.
     */
    @Override
    protected HashMap<String, String> getProviderSettings(String providerName) {
        return super.getProviderSettings(providerName);
    }

    /**
     * Delegates to the base class. onPostExecute passes each document's byte count through it to
     * get the display size text.
     */
    @Override
    protected String getFileSize(long fileSize) {
        return super.getFileSize(fileSize);
    }

    /**
     * This provider reports no file saving here. Downloads are written directly by
     * GetSPData.downloadFile.
     */
    @Override
    protected boolean saveFile() {
        return false;
    }

    /**
     * The task started by the most recent entry-point call, or null before any call. An AsyncTask
     * runs only once, so each call replaces it with a new instance.
     */
    GetSPData getSPData;
    /**
     * Maps each operation name to the SOAPAction header value for that operation. The constructor
     * fills it, and every request sets its header from here.
     */
    HashMap<String,String> soapActionHeaders = new HashMap<>();
    /**
     * Generic envelope with no parameters. getWebs and getLists swap the "ActionType" element name
     * for GetWebCollection or GetListCollection before posting it.
     */
    String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body>" +
            "\"<ActionType xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\" />" +
            "</soap:Body>" +
            "</soap:Envelope>";
    /**
     * Envelope for listing a whole list's items. getListItems swaps the case-sensitive "ListName"
     * token for the escaped list name; the lowercase listName tags around it stay as they are.
     */
    String listItemMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body>" +
            "\"<GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">\"" +
            "\"<listName>ListName</listName>\"" +
            "\"<viewFields><ViewFields><FieldRef Name='Title' /><FieldRef Name='Body' /><FieldRef Name='ID' /><FieldRef Name='Attachments' /><FieldRef Name='Type' /><FieldRef Name='File_x0020_Size' /></ViewFields></viewFields>\"" +
            "\"</GetListItems>" +
            "</soap:Body>" +
            "</soap:Envelope>";
    /**
     * Envelope for listing one folder of a list. getFolderItems swaps "ListName" for listID and
     * the "/%@" placeholder for the escaped folder URL, with IncludeAttachmentUrls set in the
     * query options.
     */
    String folderItemsMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body>" +
            "\"<GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">\"" +
            "\"<listName>ListName</listName>\"" +
            "\"<viewFields><ViewFields><FieldRef Name='Title' /><FieldRef Name='Body' /><FieldRef Name='ID' /><FieldRef Name='Attachments' /><FieldRef Name='Type' /><FieldRef Name='File_x0020_Size' /></ViewFields></viewFields>\"" +
            "\"<query><Query /></query>\"" +
            "\"<queryOptions><QueryOptions>\"" +
            "\"<IncludeAttachmentUrls>TRUE</IncludeAttachmentUrls>\"" +
            "\"<Folder>/%@</Folder>\"" +
            "\"</QueryOptions></queryOptions>\"" +
            "\"</GetListItems>" +
            "</soap:Body>" +
            "</soap:Envelope>";
    /**
     * Envelope for the GetItem operation, with a "%@" placeholder for the item URL. Its SOAPAction
     * value is registered in the constructor.
     */
    String itemDownloadMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body>" +
            "\"<GetItem xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"> <Url>%@</Url> </GetItem>" + "\"</soap:Body>" +
            "</soap:Envelope>";

    /**
     * Mode flags read by GetSPData. Each entry point sets exactly one of downloadFile, getSubDirs
     * and getMetadata to true. doInBackground tests them in the order getMetadata, getSubDirs,
     * downloadFile.
     */
    boolean downloadFile = false;
    boolean getMetadata = true;
    boolean getSubDirs = false;
    /**
     * Set from getFileContent's argument. Nothing in GetSPData reads it.
     */
    boolean saveFile = false;
    /**
     * The item being browsed or downloaded. The task reads its type, path, site URL, parent ID,
     * item ID and file size, both in doInBackground and again in onPostExecute.
     */
    GridItem currentItem = new GridItem();
    /**
     * Connection settings for the running task. The keys read are "Uri", "Username", "Password"
     * and "ProviderName".
     */
    HashMap<String, String> providerSettings = new HashMap<>();

    /**
     * Besides the base-class setup, registers the SOAPAction value of each of the four operations
     * used by this provider.
     */
    public SharePointProviderFactory(Context myContext,
                                     DataStore containerSettings,
                                     String container) {
        super(myContext, containerSettings, container);
        soapActionHeaders.put("GetListCollection","http://schemas.microsoft.com/sharepoint/soap/GetListCollection");
        soapActionHeaders.put("GetWebCollection","http://schemas.microsoft.com/sharepoint/soap/GetWebCollection");
        soapActionHeaders.put("GetListItems","http://schemas.microsoft.com/sharepoint/soap/GetListItems");
        soapActionHeaders.put("GetItem","http://schemas.microsoft.com/sharepoint/soap/GetItem");
    }

    /**
     * Hands callers the current task object so they can keep track of it; it is null until an
     * entry point has been called.
     */
    @Override
    public Object getBackgroundTask(){
        return this.getSPData;
    }

    @Override
    public void getProviders() {

    }

    /**
     * Search is not offered: this method does nothing and isSearchable returns false.
     */
    @Override
    public void searchProvider(String text, String providerName) {

    }

    /**
     * File.mkdir creates only the last level, so this needs the container folder to exist already.
     * getFileContent creates both levels itself, container first.
     */
    @Override
    public void buildLocalFolder(String providerName) {
        File rootDir = new File(appContext.getFilesDir().getAbsolutePath() +
                "/" +
                containerName +
                "/" +
                providerName);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
    }

    /**
     * Writes the settings map as JSON to Provider-Settings.txt in the provider folder, replacing
     * any earlier file. Any exception ends the method without notice. One example is createNewFile
     * throwing because the provider folder does not exist.
     */
    @Override
    public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings) {
        try {
            Gson gsonParser = new Gson();
            String providerDirectoryString = appContext.getFilesDir() + "/" + containerName + "/" + providerName;
            File providerDirectory = new File(providerDirectoryString);
            File documentFile = new File(providerDirectory,"Provider-Settings.txt");
            if ( documentFile.exists()) {
                documentFile.delete();
            }
            documentFile.createNewFile();
            // Gson writes the map as one JSON object with one property per key, for example
            // {"Uri":"...","Username":"..."}.
            String providerSettingsString = gsonParser.toJson(providerSettings);
            PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
            out.write(providerSettingsString);
            out.close();
        } catch(Exception e) {

        }
    }

    /**
     * Does nothing for this provider. The top level is loaded through getMetadata instead.
     */
    @Override
    public void getHighLevelStructure(String containerName, GridItem highLevelItem, DepthType depthType) {

    }

    /**
     * Browse mode. Unlike the other two entry points, this one loads the stored settings by
     * provider name rather than taking them as an argument.
     */
    @Override
    public void getSubDirectoriesAndFiles(String providerName, GridItem currentItem) {
        this.downloadFile = false;
        this.getSubDirs = true;
        this.getMetadata = false;
        this.providerSettings = getProviderSettings(providerName);
        this.currentItem = currentItem;
        // params[0] is the item name. For an SPList item, doInBackground passes it to getListItems
        // as the list name.
        String[] params = new String[1];
        params[0] = currentItem.getItemName();
        this.getSPData = new GetSPData();
        this.getSPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
    }

    /**
     * Always returns null; the file arrives later at filesDir/container/ProviderName/itemName. On
     * success onPostExecute sets the dialog to 100 percent. On failure it triggers the grid
     * observer with an ErrorManager code. doInBackground reads only params[0] and takes the
     * download name and path from currentItem.
     */
    @Override
    public String getFileContent(HashMap<String, String> providerSettings, String providerName, GridItem itemToDownload, boolean saveFile) {
        this.downloadFile = true;
        this.getSubDirs = false;
        this.getMetadata = false;
        this.saveFile = saveFile;
        this.providerSettings = providerSettings;
        String[] params = new String[3];
        params[0] = providerName;
        params[1] = itemToDownload.getItemName();
        params[2] = providerSettings.get("ProviderName");
        this.currentItem = itemToDownload;

        // The container folder is created before the provider folder inside it, because mkdir
        // makes one level at a time. The provider folder name comes from the "ProviderName"
        // setting, not the providerName argument.
        File containerDir = new File(appContext.getFilesDir().getAbsolutePath() +
                "/" +
                containerName );
        if (!containerDir.exists()) {
            containerDir.mkdir();
        }
        File dir = new File(appContext.getFilesDir().getAbsolutePath() +
                "/" +
                containerName +
                "/" + providerSettings.get("ProviderName"));
        if (!dir.exists()) {
            dir.mkdir();
        }

        this.getSPData = new GetSPData();
        this.getSPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);

        // The download runs asynchronously; the file is not available yet
        return null;
    }

    /**
     * Top-level listing. The task fetches both the lists and the sub-sites of the "Uri" address;
     * "root" only fills params[0], which this mode does not use.
     */
    @Override
    public void getMetadata(HashMap<String, String> providerSettings) {
        this.downloadFile = false;
        this.getSubDirs = false;
        this.getMetadata = true;
        this.providerSettings = providerSettings;
        this.getSPData = new GetSPData();
        String[] params = new String[1];
        params[0] = "root";
        this.getSPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
    }

    /**
     * Always reports no connection; no request is made.
     */
    @Override
    public boolean testConnection() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    /**
     * Does the network work on a pool thread in doInBackground, reports download percentages
     * through onProgressUpdate, and publishes results on the UI thread in onPostExecute. It reads
     * the outer fields for its mode, settings and current item.
     */
    private class GetSPData extends AsyncTask<String, Integer, Void> {

        /**
         * Built fresh in doInBackground with NTLM registered. Every request of this task shares
         * it.
         */
        HttpClient httpClient;
        NTCredentials creds;
        SharePointLists lists = new SharePointLists();
        SharePointWebs webs = new SharePointWebs();
        /**
         * Result of getListItems or getFolderItems. Each null return from those methods also sets
         * failed, so it is non-null whenever failed is false in a browse run.
         */
        SharePointListItems listItems;
        /**
         * Replaced in doInBackground by the "Uri" setting. The request methods rewrite it
         * (encoded, extended or swapped for a site URL), and onPostExecute stores its final value
         * in the items it creates.
         */
        String serverUrl = " ";
        File downloadedFile;
        /**
         * Expected size of the download, taken from currentItem. It is the divisor of the progress
         * percentage.
         */
        long fileSize = 0;
        long lastPercentage = 0;
        /**
         * failed covers browse and download runs. websFailed and listsFailed record the two calls
         * of a metadata or sub-site run separately, and onPostExecute combines them.
         */
        boolean failed = false;
        boolean websFailed = false;
        boolean listsFailed = false;
        /**
         * Set in the Folder branch from the current item's parent ID. getFolderItems puts it into
         * the ListName slot of the folder query.
         */
        String listID = " ";

        @Override
        protected Void doInBackground(String... params) {
            // For an SPList browse this is the list name. The other modes take what they need from
            // currentItem.
            String path = params[0];
            this.serverUrl = providerSettings.get("Uri");
            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")){
                serverUrl = "http://" + serverUrl;
            }
            String userName = providerSettings.get("Username");
            String password = providerSettings.get("Password");
            StringTokenizer tokenizer = new StringTokenizer(userName,"\\");
            // A user name without a "DOMAIN\" part signs in with an empty domain.
            String domain = tokenizer.countTokens() > 1 ? tokenizer.nextToken() : "";
            userName = tokenizer.nextToken();
            // A new client per task, with SPNTLMSchemeFactory registered under "ntlm". The
            // credentials, with an empty workstation, apply to every host and realm.
            this.httpClient = new DefaultHttpClient();
            ((AbstractHttpClient) httpClient).getAuthSchemes().register("ntlm", new SPNTLMSchemeFactory());
            this.creds = new NTCredentials(userName,
                    password,
                    "",
                    domain);
            ((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(AuthScope.ANY, this.creds);
            // Only connecting is limited, to 5000 ms. No read timeout is set here, so a slow reply
            // is waited for.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);

            // A metadata run asks for lists and sub-sites of the configured address. Either call
            // may fail on its own, since each sets its own failure flag.
            if(getMetadata) {
                this.lists = getLists();
                this.webs = getWebs();
            } else if (getSubDirs) {
                if (currentItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString())) {
                    //Item is a SPList makes current item url
                    if (!currentItem.getItemPath().equalsIgnoreCase("/")) {
                        String tempPath = currentItem.getItemPath().replaceAll("%20", " ").replaceAll("%26", "&");
                        if (!tempPath.equalsIgnoreCase(this.serverUrl)) {
                            this.serverUrl = this.serverUrl + currentItem.getItemPath();
                        }
                    }
                    this.listItems = getListItems(path);
                }else if (currentItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString())) {
                    //Item is a SPWeb update server URL
                    this.serverUrl = currentItem.getItemPath();
                    // For a sub-site, serverUrl became the web's URL just above. Both calls then
                    // query that sub-site, and their results become the children of the current
                    // item.
                    this.lists = getLists();
                    this.webs = getWebs();
                } else if (currentItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())) {
                    //Item is a Shared Folder
                    String itemPath = currentItem.getItemPath();
                    // Turns the folder's server path into a list name and a folder path below that
                    // list. When the item's site differs from serverUrl, the site part after
                    // serverUrl is cut out of the path. Then every occurrence of the longest
                    // substring the path shares with serverUrl, compared without case, is removed.
                    String siteUrl = currentItem.getSiteUrl().replaceAll("%20", " ").replaceAll("%26", "&");
                    if (!siteUrl.equalsIgnoreCase(this.serverUrl)) {
                        String subSite = currentItem.getSiteUrl().replace(this.serverUrl, "");
                        // Strips the leading slashes left once serverUrl is removed from the site
                        // URL. This way the sub-site text matches the form it has inside itemPath.
                        if (subSite.startsWith("//")){
                            subSite = subSite.substring(2);
                        }
                        if (subSite.startsWith("/")){
                            subSite = subSite.substring(1);
                        }
                        itemPath = itemPath.replace(subSite,"");
                    }
                    String commonString = getCommonString(itemPath, this.serverUrl);
                    if (commonString != null || commonString != "") {
                        // String.replace removes every occurrence, not only a leading one.
                        itemPath = itemPath.replace(commonString,"");
                    }
                    if (itemPath.startsWith("/")) {
                        itemPath = itemPath.substring(1);
                    }
                    // The first segment names the list and the rest is the folder path. For
                    // example, "Docs/Reports/Q1" gives list "Docs" and folder "Reports/Q1" once
                    // the list name and the leading slash are removed.
                    String[] subPaths = itemPath.split("/");
                    String listName = subPaths[0];
                    // For folders listed directly under a list, onPostExecute set this parent ID
                    // to that list's ID.
                    this.listID = currentItem.getParentItemId();
                    itemPath = itemPath.replace(subPaths[0],"");
                    if (itemPath.startsWith("/")){
                        itemPath = itemPath.substring(1);
                    }
                    listItems = getFolderItems(listName,itemPath);
                }
            } else if (downloadFile) {
                // Name and path come from currentItem, which getFileContent set to the item being
                // downloaded.
                downloadFile(currentItem.getItemName(),currentItem.getItemPath());
            }
            return null;
        }

        private void downloadFile(String itemToDownload, String itemPath){
            try {
                // tempUrl is serverUrl without its scheme. A slash left in it means the configured
                // address has a path after the host.
                String tempUrl = " ";
                if (serverUrl.startsWith("http://")){
                    tempUrl = serverUrl.replace("http://","");
                }
                if (serverUrl.startsWith("https://") ){
                    tempUrl = serverUrl.replace("https://" ,"");
                }
                if (tempUrl.contains("/")){
                    String commonString = getCommonString(itemPath, serverUrl);
                    if (commonString != null || commonString != "") {
                        itemPath = itemPath.replace(commonString,"");
                    }
                }
                String filePath = serverUrl + "/" + itemPath;
                // Encodes only spaces and ampersands, so "Q1 & Q2.docx" becomes
                // "Q1%20%26%20Q2.docx". Other characters are sent as they are.
                filePath = filePath.replace(" ","%20").replace("&","%26");
                this.fileSize = currentItem.getFileSize();
                // The check below compares against the provider folder; the target is that folder
                // plus the item name.
                File providerDir = new File(appContext.getFilesDir().getAbsolutePath() +
                        "/" +
                        containerName +
                        "/" + providerSettings.get("ProviderName"));
                downloadedFile = new File(appContext.getFilesDir().getAbsolutePath() +
                        "/" +
                        containerName +
                        "/" + providerSettings.get("ProviderName") + "/" + itemToDownload) ;
                // A name such as "../x" that resolves outside the provider folder fails with the
                // "Download" code before any file is opened or request sent.
                if (!isInsideFolder(providerDir, downloadedFile)) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    failed = true;
                    return;
                }
                // Any earlier copy is removed. The stream opened next creates the file empty again
                // before the request, so the observer watches an existing file from zero bytes.
                if ( downloadedFile.exists()){
                    downloadedFile.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile) ;
                // Reports download progress as the local file grows
                FileObserver fileObserver = new FileObserver(downloadedFile.getAbsolutePath(), FileObserver.ALL_EVENTS) {
                    // Runs on the observer's own thread. publishProgress hands the value to
                    // onProgressUpdate on the UI thread.
                    @Override
                    public void onEvent(int event, String path) {
                        if (event == FileObserver.MODIFY) {
                            long newLen = downloadedFile.length();
                            // The product is done in long before dividing. Example: fileSize
                            // 2,000,000 and 500,000 bytes written give 25; a recorded size of 0
                            // gives 0. Only increases are published, so repeated MODIFY events at
                            // the same size send nothing.
                            int percentage = fileSize > 0 ? (int) (100L * newLen / fileSize) : 0;
                            if (lastPercentage < percentage) {
                                lastPercentage = percentage;
                                publishProgress(percentage);
                            }
                        }
                    }
                };
                // Watching starts before the request so that every write of the body below can
                // raise a MODIFY event.
                fileObserver.startWatching();
                HttpGet httpGet = new HttpGet(filePath);
                HttpResponse httpresponse = this.httpClient.execute(httpGet);
                // 401 means the server refused the credentials. It gets its own error code,
                // separate from other failing statuses.
                if (httpresponse.getStatusLine().getStatusCode() == 401) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Credentials";
                    failed = true;
                } else if (httpresponse.getStatusLine().getStatusCode() >= 300) {
                    // Any other error status (404, 500, ...) is a failed download, not the document.
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Download";
                    failed = true;
                } else {
                    // Streams the body into the local file. Each write can fire MODIFY and with it
                    // a progress update.
                    httpresponse.getEntity().writeTo(fileOutputStream);
                    fileOutputStream.close();
                }
            } catch (org.apache.http.conn.HttpHostConnectException e) {
                // HttpHostConnectException is an IOException, so this catch must come first.
                // Reversed, the compiler would reject the second as unreachable.
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "NetworkDropped";
                failed = true;
            } catch (IOException e) {
                // Any other I/O failure, including one from the canonical-path check or opening
                // the file, is reported as a failed download.
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                failed = true;
            }
        }

        /**
         * Compares canonical paths, which resolve ".." and symbolic links, and can throw
         * IOException. The added separator stops "/files/c/p2/x" from passing as inside
         * "/files/c/p".
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        }

        /**
         * Lists the items of one folder by posting GetListItems to the Lists.asmx service of the
         * current item's site. Any status other than 401 is parsed as a reply. Returns null after
         * setting failed and an ErrorManager code.
         */
        private SharePointListItems getFolderItems(String listName, String folderName) {
            try {
                // The item's site URL replaces serverUrl for the rest of the run. Spaces and
                // ampersands are encoded, and onPostExecute later copies this encoded value into
                // each child's siteUrl.
                serverUrl = currentItem.getSiteUrl();
                serverUrl = serverUrl.replace(" ","%20");
                serverUrl = serverUrl.replace("&","%26");
                String folderUrl = serverUrl + "/" + listName + "/" + folderName;
                HttpPost httpPost = new HttpPost(this.serverUrl + "/_vti_bin/Lists.asmx");
                // Turns off Expect: 100-continue, so the body is sent with the headers instead of
                // waiting for an interim reply.
                httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
                httpPost.addHeader("SOAPAction", soapActionHeaders.get("GetListItems"));
                String messageTosend = folderItemsMessage;
                // replaceAll matches the token case-sensitively, so the lowercase listName tags
                // around it are kept.
                messageTosend = messageTosend.replaceAll("ListName", listID);
                // The "/%@" placeholder becomes the full folder URL, which scopes GetListItems to
                // that folder. The URL goes in as literal, XML-escaped text, so '&', '<' or '$' in
                // a list or folder name reach the server unchanged.
                messageTosend = messageTosend.replace("/%@", TextUtils.htmlEncode(folderUrl));
                StringEntity se = new StringEntity(messageTosend, "UTF-8");
                se.setContentType("text/xml");
                httpPost.setEntity(se);
                HttpResponse httpresponse = this.httpClient.execute(httpPost);
                // The body is read before the status is checked. This consumes the entity and
                // frees the connection for any later request on this client.
                String result = EntityUtils.toString(httpresponse.getEntity());
                if (httpresponse.getStatusLine().getStatusCode() == 401) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Credentials";
                    failed = true;
                    return null;
                } else {
                    SharePointListItems items = new SharePointListItems();
                    items.listItems = new HashMap<>();
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // With namespace awareness on, getName returns the local name, so a prefixed
                    // row element still matches "row".
                    factory.setNamespaceAware(true);
                    XmlPullParser pullParser = factory.newPullParser();
                    pullParser.setInput(new StringReader(result));
                    int event = pullParser.getEventType();
                    // Walks every parser event, but only start tags named "row" produce items; all
                    // other events just advance the parser.
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String Tag = pullParser.getName();
                                if (Tag.equals("row")) {
                                    SharePointListItem listItem = new SharePointListItem();
                                    // Values of these fields may carry a prefix ending in '#'.
                                    // "12;#Report.docx" gives "Report.docx", and a value with no
                                    // '#' is kept whole because indexOf returns -1.
                                    if (pullParser.getAttributeValue(null, "ows_FileLeafRef") != null){
                                        String name = pullParser.getAttributeValue(null, "ows_FileLeafRef");
                                        name = name.substring(name.indexOf("#")+1);
                                        listItem.setName((name));
                                    }
                                    if (pullParser.getAttributeValue(null, "ows_UniqueId") != null){
                                        String id = pullParser.getAttributeValue(null,"ows_UniqueId");
                                        id = id.substring(id.indexOf("#")+1);
                                        listItem.setID(id);
                                    }
                                    if (pullParser.getAttributeValue(null, "ows_FSObjType") != null){
                                        String type = pullParser.getAttributeValue(null,"ows_FSObjType");
                                        // FSObjType "1" marks a folder; any other value, such as
                                        // "0", marks a document.
                                        if (type.substring(type.indexOf("#")+1).equalsIgnoreCase("1")){
                                            listItem.setType(ItemType.Folder);
                                        } else {
                                            listItem.setType(ItemType.Document);
                                        }
                                    }
                                    if (pullParser.getAttributeValue(null,"ows_File_x0020_Size") != null){
                                        // This test reads the type set just above, so the
                                        // FSObjType block must stay before it. Folders always get
                                        // size "0".
                                        if (listItem.getType().toString().equalsIgnoreCase(ItemType.Folder.toString())) {
                                            listItem.setSize("0");
                                        } else {
                                            String size = pullParser.getAttributeValue(null,"ows_File_x0020_Size");
                                            String sizeString = size.substring(size.indexOf("#")+1);
                                            listItem.setSize(sizeString);
                                        }
                                    }
                                    if (pullParser.getAttributeValue(null, "ows_FileRef") != null){
                                        String path = pullParser.getAttributeValue(null, "ows_FileRef");
                                        path = path.substring(path.indexOf("#")+1);
                                        listItem.setPath(path);
                                    }
                                    // Keyed by unique ID, so a repeated ID replaces the earlier
                                    // row. HashMap order also means the grid does not keep the
                                    // server's row order.
                                    items.listItems.put(listItem.getID(),listItem);
                                }
                                break;
                        }
                        event = pullParser.next();
                    }
                    return items;
                }
            } catch (org.apache.http.conn.HttpHostConnectException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "NetworkDropped";
                failed = true;
                return null;
            } catch (XmlPullParserException | IOException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                failed = true;
                return null;
            }
        }

        /**
         * Lists the items of a list by name at serverUrl, which doInBackground may have extended
         * with the list's site path. Parsing and failure reporting match getFolderItems, but no
         * folder is named in the query.
         */
        private SharePointListItems getListItems(String listName) {
            try {
                // The encoding is written back into the field, so onPostExecute sees the encoded
                // URL. The SPList and Folder branches of doInBackground decode it again before
                // comparing.
                serverUrl = serverUrl.replace(" ","%20");
                serverUrl = serverUrl.replace("&","%26");
                HttpPost httpPost = new HttpPost(this.serverUrl + "/_vti_bin/Lists.asmx");
                httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
                httpPost.addHeader("SOAPAction", soapActionHeaders.get("GetListItems"));
                String messageTosend = listItemMessage;
                // String.replace swaps the token literally. htmlEncode escapes markup characters,
                // so "R&D" is sent as "R&amp;D".
                messageTosend = messageTosend.replace("ListName", TextUtils.htmlEncode(listName));
                StringEntity se = new StringEntity(messageTosend, "UTF-8");
                se.setContentType("text/xml");
                httpPost.setEntity(se);
                HttpResponse httpresponse = this.httpClient.execute(httpPost);
                String result = EntityUtils.toString(httpresponse.getEntity());
                if (httpresponse.getStatusLine().getStatusCode() == 401) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Credentials";
                    failed = true;
                    return null;
                } else {
                    SharePointListItems items = new SharePointListItems();
                    items.listItems = new HashMap<>();
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser pullParser = factory.newPullParser();
                    pullParser.setInput(new StringReader(result));
                    int event = pullParser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String Tag = pullParser.getName();
                                if (Tag.equals("row")) {
                                    SharePointListItem listItem = new SharePointListItem();
                                    if (pullParser.getAttributeValue(null, "ows_FileLeafRef") != null){
                                        String name = pullParser.getAttributeValue(null, "ows_FileLeafRef");
                                        name = name.substring(name.indexOf("#")+1);
                                        listItem.setName((name));
                                    }
                                    if (pullParser.getAttributeValue(null, "ows_UniqueId") != null){
                                        String id = pullParser.getAttributeValue(null,"ows_UniqueId");
                                        id = id.substring(id.indexOf("#")+1);
                                        listItem.setID(id);
                                    }
                                    if (pullParser.getAttributeValue(null, "ows_FSObjType") != null){
                                        String type = pullParser.getAttributeValue(null,"ows_FSObjType");
                                        if (type.substring(type.indexOf("#")+1).equalsIgnoreCase("1")){
                                            listItem.setType(ItemType.Folder);
                                        } else {
                                            listItem.setType(ItemType.Document);
                                        }
                                    }
                                    if (pullParser.getAttributeValue(null,"ows_File_x0020_Size") != null){
                                        if (listItem.getType().toString().equalsIgnoreCase(ItemType.Folder.toString())) {
                                            listItem.setSize("0");
                                        } else {
                                            String size = pullParser.getAttributeValue(null,"ows_File_x0020_Size");
                                            String sizeString = size.substring(size.indexOf("#")+1);
                                            listItem.setSize(sizeString);
                                        }
                                    }
                                    if (pullParser.getAttributeValue(null, "ows_FileRef") != null){
                                        String path = pullParser.getAttributeValue(null, "ows_FileRef");
                                        path = path.substring(path.indexOf("#")+1);
                                        listItem.setPath(path);
                                    }
                                    items.listItems.put(listItem.getID(),listItem);
                                }
                                break;
                        }
                        event = pullParser.next();
                    }
                    return items;
                }
            } catch (org.apache.http.conn.HttpHostConnectException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "NetworkDropped";
                failed = true;
                return null;
            } catch (XmlPullParserException | IOException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                failed = true;
                return null;
            }
        }

        /**
         * Fetches the sub-sites of serverUrl from Webs.asmx. It keys each by its Title attribute
         * and keeps its Url. Duplicate titles keep the last one, and a web without a Title is
         * stored under the null key, which HashMap allows.
         */
        private SharePointWebs getWebs() {
            try {
                serverUrl = serverUrl.replace(" ","%20");
                serverUrl = serverUrl.replace("&","%26");
                HttpPost httpPost = new HttpPost(this.serverUrl + "/_vti_bin/Webs.asmx");
                httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
                httpPost.addHeader("SOAPAction", soapActionHeaders.get("GetWebCollection"));
                String messageTosend = soapMessage;
                // The placeholder name occurs once in the template, as the operation element.
                messageTosend = messageTosend.replaceAll("ActionType", "GetWebCollection");
                StringEntity se = new StringEntity(messageTosend, "UTF-8");
                se.setContentType("text/xml");
                httpPost.setEntity(se);
                HttpResponse httpresponse = this.httpClient.execute(httpPost);
                HttpEntity resEntity = httpresponse.getEntity();
                String result = EntityUtils.toString(resEntity);
                if (httpresponse.getStatusLine().getStatusCode() == 401) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Credentials";
                    // Uses websFailed, not failed, so that onPostExecute can still show the lists
                    // when only this call failed.
                    websFailed = true;
                    return null;
                } else {
                    SharePointWebs webs = new SharePointWebs();
                    webs.webs = new HashMap<>();
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser pullParser = factory.newPullParser();
                    pullParser.setInput(new StringReader(result));
                    int event = pullParser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String Tag = pullParser.getName();
                                if (Tag.equals("Web")) {
                                    SharePointWeb web = new SharePointWeb();
                                    if (pullParser.getAttributeValue(null, "Url") != null){
                                        web.setUrl(pullParser.getAttributeValue(null, "Url"));
                                    }
                                    webs.webs.put(pullParser.getAttributeValue(null, "Title"), web);
                                }
                                break;
                        }
                        event = pullParser.next();
                    }
                    return webs;
                }
            } catch (org.apache.http.conn.HttpHostConnectException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "NetworkDropped";
                websFailed = true;
                return null;
            } catch (XmlPullParserException | IOException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                websFailed = true;
                return null;

            }
        }

        /**
         * Fetches the lists of serverUrl from Lists.asmx and keeps each one under its Title. The
         * list's ID, root folder, web URL, default view URL, hidden flag and base type are
         * recorded.
         */
        private SharePointLists getLists() {
            try {
                serverUrl = serverUrl.replace(" ", "%20");
                serverUrl = serverUrl.replace("&", "%26");
                HttpPost httpPost = new HttpPost(this.serverUrl + "/_vti_bin/Lists.asmx");
                httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
                httpPost.addHeader("SOAPAction", soapActionHeaders.get("GetListCollection"));
                String messageTosend = soapMessage;
                messageTosend = messageTosend.replaceAll("ActionType", "GetListCollection");
                StringEntity se = new StringEntity(messageTosend, "UTF-8");
                se.setContentType("text/xml");
                httpPost.setEntity(se);
                HttpResponse httpresponse = this.httpClient.execute(httpPost);
                HttpEntity resEntity = httpresponse.getEntity();
                String result = EntityUtils.toString(resEntity);
                if (httpresponse.getStatusLine().getStatusCode() == 401) {
                    ErrorManager.appContext = appContext;
                    ErrorManager.errorCode = "Credentials";
                    listsFailed = true;
                    return null;
                } else {
                    SharePointLists lists = new SharePointLists();
                    lists.lists = new HashMap<>();
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser pullParser = factory.newPullParser();
                    pullParser.setInput(new StringReader(result));
                    int event = pullParser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String Tag = pullParser.getName();
                                if (Tag.equals("List")) {
                                    SharePointList list = new SharePointList();
                                    if (pullParser.getAttributeValue(null, "DefaultViewUrl") != null){
                                        list.setDefaultViewUrl(pullParser.getAttributeValue(null, "DefaultViewUrl"));
                                    }
                                    if (pullParser.getAttributeValue(null, "Hidden") != null){
                                        list.setHidden(pullParser.getAttributeValue(null, "Hidden"));
                                    }
                                    if (pullParser.getAttributeValue(null, "ID") != null){
                                        list.setID(pullParser.getAttributeValue(null, "ID"));
                                    }
                                    if (pullParser.getAttributeValue(null, "RootFolder") != null){
                                        list.setRootFolder(pullParser.getAttributeValue(null, "RootFolder"));
                                    }
                                    if (pullParser.getAttributeValue(null, "WebFullUrl") != null){
                                        list.setWebFullUrl(pullParser.getAttributeValue(null, "WebFullUrl"));
                                    }
                                    if (pullParser.getAttributeValue(null, "BaseType") != null){
                                        list.setBaseType(pullParser.getAttributeValue(null, "BaseType"));
                                    }
                                    // Hidden lists and those titled "Style Library", "Form
                                    // Templates" or "Site Assets" are skipped. The titles are
                                    // compared without case, so "site assets" is skipped too.
                                    if (!list.getHidden().equalsIgnoreCase("true") && !pullParser.getAttributeValue(null, "Title").equalsIgnoreCase("Style Library") && !pullParser.getAttributeValue(null, "Title").equalsIgnoreCase("Form Templates") && !pullParser.getAttributeValue(null, "Title").equalsIgnoreCase("Site Assets")) {
                                        // Only BaseType "1" lists are kept; for example, a visible
                                        // list with BaseType "0" is left out.
                                        if (list.getBaseType().equalsIgnoreCase("1")) {
                                            lists.lists.put(pullParser.getAttributeValue(null, "Title"), list);
                                        }
                                    }
                                }
                                break;
                        }
                        event = pullParser.next();
                    }
                    return lists;
                }
            } catch (org.apache.http.conn.HttpHostConnectException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "NetworkDropped";
                listsFailed = true;
                return null;
            } catch (XmlPullParserException | IOException e) {
                ErrorManager.appContext = appContext;
                ErrorManager.errorCode = "Download";
                listsFailed = true;
                return null;
            }
        }

        /**
         * Only the base behaviour runs: the grid observer is not triggered and the dialog is not
         * updated for a cancelled task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // In a metadata run, one success is enough: the run counts as failed only when both
            // the lists call and the webs call failed. The error of a failed browse or download
            // run is kept for the observer.
            if (websFailed && listsFailed) {
                // Both calls of a metadata or sub-site run failed; ErrorManager still holds the
                // code from whichever call set it last, getWebs.
                failed = true;
            } else if (!failed) {
                ErrorManager.errorCode = "NoError";
            }
            // On failure the grid list is left unchanged and the observer is triggered, so
            // observers must read ErrorManager.errorCode to tell failure from success.
            if (failed) {
                gridItemsList.triggerObserver();
            } else {
                // The grid list is replaced rather than extended. Lists come first, then
                // sub-sites, each in HashMap key order, and a null result from a failed call adds
                // nothing.
                if (getMetadata) {
                    if (!gridItemsList.gridItems.isEmpty()) {
                        gridItemsList.gridItems.clear();
                    }
                    if (lists != null) {
                        for (Object title : lists.lists.keySet().toArray()) {
                            GridItem gridItem = new GridItem();
                            gridItem.setItemName(title.toString());
                            gridItem.setItemType(ItemType.SPList);
                            gridItem.setFileSize(0L);
                            gridItem.setItemId(lists.lists.get(title).getID());
                            gridItem.setItemSize("0");
                            gridItem.setParentItemId("0");
                            // A top-level list's path is the encoded serverUrl. When it is opened
                            // later, the SPList branch decodes it and, finding it equal to the
                            // configured address, does not append it.
                            gridItem.setItemPath(serverUrl);
                            gridItemsList.gridItems.add(gridItem);
                        }
                    }
                    if (webs != null) {
                        for (Object site : webs.webs.keySet().toArray()) {
                            GridItem gridItem = new GridItem();
                            gridItem.setItemName(site.toString());
                            gridItem.setItemType(ItemType.SPWeb);
                            gridItem.setFileSize(0L);
                            // The web's URL is both its ID and its path. Opening it later makes
                            // that URL the serverUrl of the SPWeb branch.
                            gridItem.setItemId(webs.webs.get(site).getUrl());
                            gridItem.setItemSize("0");
                            gridItem.setParentItemId("0");
                            gridItem.setItemPath(webs.webs.get(site).getUrl());
                            gridItemsList.gridItems.add(gridItem);
                        }
                    }
                    gridItemsList.triggerObserver();
                } else if (getSubDirs) {
                    if (!gridItemsList.gridItems.isEmpty()) {
                        gridItemsList.gridItems.clear();
                    }
                    if (currentItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString())) {
                        // listItems is non-null here, because getListItems sets failed on every
                        // null return and that case left through the branch above.
                        for (Object name : this.listItems.listItems.keySet().toArray()) {
                            GridItem gridItem = new GridItem();
                            gridItem.setItemName(this.listItems.listItems.get(name).getName());
                            gridItem.setItemId(this.listItems.listItems.get(name).getID());
                            gridItem.setItemType(this.listItems.listItems.get(name).getType());
                            if (gridItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())){
                                gridItem.setFileSize(0L);
                                gridItem.setItemSize("0");
                            } else {
                                String itemSize = this.listItems.listItems.get(name).getSize();
                                // The size text is parsed as a long. For example, "2048" gives
                                // fileSize 2048 plus the base class's display text for 2048 bytes.
                                gridItem.setFileSize(Long.parseLong(itemSize));
                                gridItem.setItemSize(getFileSize(Long.parseLong(itemSize)));
                            }
                            // The site URL recorded here is the one the Folder branch later passes
                            // to getFolderItems as the site to query.
                            gridItem.setSiteUrl(serverUrl);
                            gridItem.setItemPath(this.listItems.listItems.get(name).getPath());
                            // Children of a list get the list's ID as parent. For a folder among
                            // them, the Folder branch uses that ID as listID.
                            gridItem.setParentItemId(currentItem.getItemId());
                            gridItemsList.gridItems.add(gridItem);
                        }
                    } else if (currentItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString())) {
                        if (lists != null) {
                            for (Object title : lists.lists.keySet().toArray()) {
                                GridItem gridItem = new GridItem();
                                gridItem.setItemName(title.toString());
                                gridItem.setItemType(ItemType.SPList);
                                gridItem.setFileSize(0L);
                                gridItem.setItemId(lists.lists.get(title).getID());
                                gridItem.setItemSize("0");
                                gridItem.setParentItemId(currentItem.getItemId());
                                // Lists found under a sub-site take their WebFullUrl as path. The
                                // SPList branch appends that path to the configured address when
                                // the two differ.
                                gridItem.setItemPath(lists.lists.get(title).getWebFullUrl());
                                gridItem.setSiteUrl(serverUrl);
                                gridItemsList.gridItems.add(gridItem);
                            }
                        }
                        if (webs != null) {
                            for (Object site : webs.webs.keySet().toArray()) {
                                GridItem gridItem = new GridItem();
                                gridItem.setItemName(site.toString());
                                gridItem.setItemType(ItemType.SPWeb);
                                gridItem.setFileSize(0L);
                                gridItem.setItemId(webs.webs.get(site).getUrl());
                                gridItem.setItemSize("0");
                                gridItem.setParentItemId(currentItem.getItemId());
                                gridItem.setItemPath(webs.webs.get(site).getUrl());
                                gridItemsList.gridItems.add(gridItem);
                            }
                        }
                    } else if (currentItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())) {
                        // The same mapping as the list case, with each child's siteUrl set to the
                        // site getFolderItems queried.
                        for (Object name : listItems.listItems.keySet().toArray()) {
                            GridItem gridItem = new GridItem();
                            gridItem.setItemName(listItems.listItems.get(name).getName());
                            gridItem.setItemId(listItems.listItems.get(name).getID());
                            gridItem.setItemType(listItems.listItems.get(name).getType());
                            gridItem.setSiteUrl(serverUrl);
                            if(gridItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())){
                                gridItem.setFileSize(0L);
                                gridItem.setItemSize("0");
                            } else {
                                String itemSize = listItems.listItems.get(name).getSize();
                                gridItem.setFileSize(Long.parseLong(itemSize));
                                gridItem.setItemSize(getFileSize(Long.parseLong(itemSize)));
                            }
                            gridItem.setItemPath(listItems.listItems.get(name).getPath());
                            gridItem.setParentItemId(currentItem.getItemId());
                            gridItemsList.gridItems.add(gridItem);
                        }
                    }
                    gridItemsList.triggerObserver();
                }
                // Reached only when nothing failed. 100 is set here because onProgressUpdate never
                // passes 100 on, so the dialog shows completion only after the whole body is
                // written.
                if (downloadFile == true) {
                    UnifileDialog unifileDialog = UnifileDialog.getInstance();
                    if(unifileDialog != null) {
                        unifileDialog.setProgress(100);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread for each value from the file observer. The dialog instance may be
         * null when none is shown, and values of 100 or more are held back for onPostExecute.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int newProgress = values[0];
            UnifileDialog unifileDialog = UnifileDialog.getInstance();
            if(unifileDialog != null) {
                if (newProgress < 100) {
                    unifileDialog.setProgress(newProgress);
                }
            }
        }

    }

    /**
     * Returns the longest substring the two strings share, compared without case but copied from
     * firstString. A null or empty argument gives "". A table of firstString.length() by
     * secondString.length() ints is allocated, so memory grows with the product of the lengths.
     */
    private String getCommonString(String firstString, String secondString) {
        StringBuilder sb = new StringBuilder();
        if (firstString == null || firstString.isEmpty() || secondString == null || secondString.isEmpty()) {
            return sb.toString();
        }
        // lengths[i][j] is the length of the common run ending at firstString[i] and
        // secondString[j]. It is one more than the cell diagonally before it, or 1 on the first
        // row or column.
        int[][] lengths = new int[firstString.length()][secondString.length()];
        int greatestLength = 0;
        int lastSubsBegin = 0;
        for (int i = 0; i < firstString.length(); i++) {
            for (int j = 0; j < secondString.length(); j++) {
                // Letters match without regard to case; the result keeps firstString's own case.
                if (Character.toLowerCase(firstString.charAt(i)) == Character.toLowerCase(secondString.charAt(j))) {
                    // For example, "abcde" and "xbcdy" give runs of 1, 2 and 3 ending at 'b', 'c'
                    // and 'd', so the result is "bcd".
                    if ((i == 0) || (j == 0)) {
                        lengths[i][j] = 1;
                    } else {
                        lengths[i][j] = lengths[i - 1][j - 1] + 1;
                    }
                    // Only a strictly longer run replaces the result, so among equal lengths the
                    // first found wins. For example, "ab" and "ba" give "a".
                    if (lengths[i][j] > greatestLength) {
                        greatestLength = lengths[i][j];
                        int thisSubsBegin = i - lengths[i][j] + 1;
                        // A new longest run with the same start as the last one is the previous
                        // result plus this character. Any other start rebuilds the result from
                        // firstString.
                        if (lastSubsBegin == thisSubsBegin) {
                            sb.append(firstString.charAt(i));
                        } else {
                            lastSubsBegin = thisSubsBegin;
                            sb = new StringBuilder();
                            sb.append(firstString.substring(lastSubsBegin, i + 1));
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

}
