/*
 * Fetches WebDAV folder listings and downloads files on a background AsyncTask, storing downloads
 * under the app files directory in container/provider subfolders. Each public entry point sets the
 * mode flags and providerSettings on the factory, then starts a fresh GetWebDAVData, which reads
 * those fields while it runs. The task picks an auth scheme from the server's WWW-Authenticate
 * challenge, saves it in the provider settings, and repeats a request while a 401 names a
 * different preferred scheme. Listings become GridItems in the shared GridItemsList and are
 * announced through triggerObserver; download progress goes to the current UnifileDialog, and
 * failures are recorded in ErrorManager's static fields.
 */
package com.galdetro.mobileit.unifile.webdavprovider;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifile.webdavprovider.helpers.AuthType;
import com.galdetro.mobileit.unifile.webdavprovider.helpers.WebDAV_NTLMScheme;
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;

public class WebDAVProviderFactory extends ProviderFactory {
		
	/**
	 * Mode flags read by GetWebDAVData in doInBackground and onPostExecute; onPostExecute checks
	 * listing first, so a finished download is reported only when getMetadata and getSubDirs are
	 * both false.
	 */
	boolean downloadFile = false;
	boolean getSubDirs = false;
	boolean saveFile = true;
	boolean getMetadata = false;
	/**
	 * Item to download; downloadFile sends its GET to this item's id.
	 */
	GridItem fileItem;
	/**
	 * Settings of the provider in use: "Uri", "Username", "Password", "ProviderName" and the
	 * cached "AuthType" are read from it, and "AuthType" is written back.
	 */
	private HashMap<String, String> providerSettings;
	/**
	 * Most recently started task, returned by getBackgroundTask, which gives null before any task
	 * has started.
	 */
	GetWebDAVData getWebDAVData; 
	
	protected HashMap<String, String> getProviderSettings(String providerName) {
		return super.getProviderSettings(providerName);
	}
	
	public WebDAVProviderFactory(Context appContext, DataStore dataStore, String containerName) {		
		super(appContext, dataStore, containerName);
		getMetadata = true;
	}
	
	public Object getBackgroundTask() {
		return getWebDAVData;
	}
	
	@Override
	protected String getFileSize(long size) {
		// Base-class size formatting, used by onPostExecute for each document's itemSize text.
		return super.getFileSize(size);
	}
	
	@Override
	public void buildLocalFolder(String providerName)
	{
		// mkdir creates only the last level, so this works only when filesDir/containerName
		// already exists.
		File rootDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName);
		if(!rootDir.exists())
		{
			rootDir.mkdir();
		}		
	}
	
	//Use this to get file content. Downloads the file in the background under the item's name.
	@Override
	public String getFileContent(HashMap<String, String> providerSettings, String providerFilePath, GridItem gridItem, boolean openFile){
		//Initialize settings.
		fileItem = new GridItem();
		this.fileItem = gridItem;
		downloadFile = true;
		getSubDirs = false;
		getMetadata = false;
		saveFile = openFile;
		this.providerSettings = providerSettings;

		// Passed to doInBackground as params[0..3]: remote path, local file name, provider folder
		// name and the expected size as text; in download mode the GET uses fileItem's id, not
		// params[0].
		String [] downloadInfo = {providerFilePath, gridItem.getItemName(), providerSettings.get("ProviderName"), gridItem.getFileSize()+""};		
		// The container folder is created before the provider folder because mkdir does not create
		// missing parents.
		File rootDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName);
		if(!rootDir.exists())
		{
			rootDir.mkdir();
		}
		
		File dir;
		dir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerSettings.get("ProviderName"));	
		if(!dir.exists())
		{
			dir.mkdir();			    		
		}
		// A new task per call, since an AsyncTask instance can be executed only once; the
		// thread-pool executor lets it run alongside other tasks.
		getWebDAVData = new GetWebDAVData();			
		getWebDAVData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,downloadInfo);
		
		// The result is the file on disk; completion is shown by onPostExecute setting the current
		// dialog's progress to 100.
		return null;
	}
	
	/**
	 * One execution runs a PROPFIND listing, a file download, or both in that order, including
	 * auth negotiation; the fields below belong to that one run.
	 */
	private class GetWebDAVData extends AsyncTask<String, Integer, Void> {
		//Dependencies
		File downloadedFile;
		
		//Progress percentage indicator
		int lastPercentage;
		
		//Status
		boolean failed = false;
		boolean isCanceled = false;
		
		//Running variables
	    long fileSize;
	    String fileName;
	    String providerName;  
	    
	    //Connection related
	    HttpClient client;
		Credentials creds;
		/**
		 * Server base URL normalized in doInBackground; it is also the prefix stripped from listed
		 * hrefs in onPostExecute, and it is replaced by the requested folder when listing
		 * subfolders.
		 */
		String serverUrl = " ";
		/**
		 * Responses from the last 207 reply, read by onPostExecute.
		 */
		MultiStatusResponse[] responses;
		/**
		 * Last WWW-Authenticate challenge; getStrongestAuthType parses it.
		 */
		Header authHeader = null;
		/**
		 * Scheme in use, matched case-insensitively against the AuthType strings by setAuthData.
		 */
		String authType = " ";
		/**
		 * Set when a 401 names a different scheme than authType; the loops in doInBackground
		 * repeat the request while it is true.
		 */
		boolean reAuthenticate = false;

			
		@Override
		protected Void doInBackground(String... params) {		
			try {								
				client = new HttpClient();	
			    serverUrl = providerSettings.get("Uri");
				
				if(!serverUrl.startsWith("http")){
					serverUrl = "http://" + serverUrl + "/";
				}			
				
				//Check to see if AuthType was stored previously.
				if(providerSettings.containsKey("AuthType"))
				{
					authType = providerSettings.get("AuthType");
				}
				else
				{
					// With no cached scheme, an unauthenticated HEAD to the normalized serverUrl
					// fetches the challenge, and the chosen scheme is saved so later runs skip
					// this probe.
					authHeader = getAuthHeader();
					authType = getStrongestAuthType();
					providerSettings.put("AuthType", authType);
					saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
				}
				
				final String username = providerSettings.get("Username");
				final String password = providerSettings.get("Password");				
				String providerFilePath = params[0];
				
				// AuthPolicy's registry is static, so this sets the NTLM scheme class for every
				// HttpClient in the process.
				AuthPolicy.registerAuthScheme("NTLM", WebDAV_NTLMScheme.class);
				
				// Order HttpClient prefers when a challenge offers several schemes.
				List<String> authPrefs = new ArrayList<String>(2);
				authPrefs.add("NTLM");
				authPrefs.add("Basic");
				authPrefs.add("Digest");
				client.getParams().setParameter("http.auth.scheme-priority",authPrefs);
			
				//Setup auth data
				setAuthData(username, password);			
						 								
				// setAuthData sets failed only for a stored AuthType that matches none of the
				// three schemes, and then no request is sent.
				if(!failed) {
					//Get the meta data
					if(getSubDirs || getMetadata)
					{	
						//Meta data
						getSubDirs(providerFilePath);
						// Each pass applies credentials for the newly chosen scheme and repeats
						// the PROPFIND, until a response clears reAuthenticate.
						while(reAuthenticate) {
							setAuthData(username, password);
							
							if(!failed) {
								getSubDirs(providerFilePath);								
							}							
						}
					}
					
					// Runs after the listing when both modes are set.
					if(downloadFile)
					{	
						fileName = params[1];
						providerName = params[2];
						// parseLong throws on non-numeric text, which the outer catch turns into a
						// Download failure.
						fileSize = Long.parseLong(params[3]);
						File providerDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName);
    		    		downloadedFile = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName +"/"+ fileName);	    		    		    						
						// Rejects item names such as "../x" that resolve outside the provider
						// folder; the task then fails with errorCode Download before any request
						// is sent.
						if(!isInsideFolder(providerDir, downloadedFile))
						{
							ErrorManager.appContext = appContext;
							ErrorManager.errorCode = "Download";
							failed = true;
						}
						else
						{
		    		    	if(downloadedFile.exists())
		    		    	{	    				    			
		    		    		downloadedFile.delete();	    				    		
					    	}	    		    			    			    	
		    		    	
							downloadFile();
							// Same retry loop as for the listing, repeating the GET after a scheme
							// change.
							while(reAuthenticate) {
								setAuthData(username, password);
								
								if(!failed) {
									downloadFile();									
								}							
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				// Any exception here, such as a failed HEAD probe or a missing "Uri" setting, ends
				// the run as a Download failure.
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				failed = true;
			}
			
			return null;
		}
		
		private boolean isInsideFolder(File folder, File file) throws IOException {
			// The trailing separator keeps sibling prefixes out: with folder "/f/c/p", "/f/c/p2/a"
			// fails because it does not start with "/f/c/p/"; canonical paths resolve ".." first.
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
		}
			
		@Override
		protected void onProgressUpdate(Integer... values) {		
			super.onProgressUpdate(values);
			
			int newProgress = values[0];
			
			UnifileDialog currentDialog = UnifileDialog.getInstance();
			if(currentDialog != null) {
				// 100 is set only by onPostExecute, so the dialog reaches 100 only after the task
				// finishes without failure.
				if(newProgress < 100) {
					currentDialog.setProgress(newProgress);
				}
			}									
		}	
		
		@Override
		protected void onCancelled() {			
			super.onCancelled();			
		}
			
		private void downloadFile()
		{
			try
			{
				//Setup dependencies
				GetMethod getMethod = new GetMethod(fileItem.getItemId());		    				
	    		// Opening the stream creates or truncates the local file before the request is
	    		// sent.
	    		FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile.getAbsolutePath());
	    	    		
				//Local running variables
	    		int res;
	    		res = client.executeMethod(getMethod);
  	    	    		
  	    		if(res == 401)
	            {
  	    			// If the 401 carries no WWW-Authenticate header this is null, getValue throws,
  	    			// and the catch below records a Download failure.
  	    			authHeader = getMethod.getResponseHeader("WWW-Authenticate");  	    					  	    	

  	    	    	String availableAuth = authHeader.getValue();		
  	    	    	
		    		// None of the three supported scheme names appears in the challenge, so a
		    		// retry cannot help.
		    		if(!StringUtils.containsIgnoreCase(availableAuth, AuthType.Basic.toString()) &&
       	    	    	!StringUtils.containsIgnoreCase(availableAuth, AuthType.Digest.toString()) &&
       	    	    	!StringUtils.containsIgnoreCase(availableAuth, AuthType.Ntlm.toString()))
		    		{
		    			ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Credentials";
						failed = true;
						reAuthenticate = false;
		    		}
		    		else
		    		{    			
	                	//getStrongestAuthType picks the strongest scheme offered in authHeader.
	                	String serverAuthSide = getStrongestAuthType();
	                	
	                	// Ordinals are compared only for equality: this checks whether the
	                	// server's best scheme is the one just tried, and if it is, the 401 means
	                	// the credentials were rejected.
	                	int serverSidePriority = AuthType.valueOf(serverAuthSide).ordinal();
	                	int clientSidePriority = AuthType.valueOf(authType).ordinal();
	                	
	                	//If the server prefers a different scheme renegotiate, otherwise fail credentials
	                	if(serverSidePriority != clientSidePriority)
		                {
	                		// For example, with "Basic" cached and a challenge naming NTLM, Ntlm
	                		// is chosen and saved, and the caller's loop retries with
	                		// NTCredentials.
	                		authType = getStrongestAuthType();
		    				
		    				providerSettings.put("AuthType", authType);
		    				saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);	
		    				
			    			reAuthenticate = true;    	
			    			// Closed here because the early return skips the close at the end of
			    			// the try.
			    			fileOutputStream.close();
			    			return;
		                }
	            		else
	            		{
	            			ErrorManager.appContext = appContext;
	    					ErrorManager.errorCode = "Credentials";
	    					failed = true;
	    					reAuthenticate = false;
	            		}		    	              		
		    		}
	            }
			  		else if(res == 200)
			  		{
		    			failed = false;
		    			reAuthenticate = false;
		    							    			
					    //Stream the response body into the local file
					    InputStream responseStream = getMethod.getResponseBodyAsStream();
					    byte[] buf = new byte[1024];
					    int len;
					    long newLen = 0;
					    

				        while ((len = responseStream.read(buf)) > 0) {
				            fileOutputStream.write(buf, 0, len);		    
				            newLen += len;
				
				            // Whole percent of the expected size: 1024 of 2048 bytes gives 50. A
				            // size of 0 keeps it at 0, so nothing is published before the end, and
				            // values above 100 from a longer body are dropped by onProgressUpdate.
				            int percentage = fileSize > 0 ? (int) (100 * newLen / fileSize) : 0;
				            
				            //Only update every 1 percent
				            if(lastPercentage < percentage) {
				            	lastPercentage = percentage;
								publishProgress(percentage);
				            }				            
				        }
				        responseStream.close();	
		    		}		    		
			  		else
			  		{
			  			ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Download";
						failed = true;
			  		}
				fileOutputStream.close();
			}
			catch(Exception ex)
			{
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				failed = true;
				// Clearing reAuthenticate stops the caller's retry loop.
				reAuthenticate = false;
			}
    	}
		
		/**
		 * A depth-1 PROPFIND for getcontentlength returns the folder itself plus its direct
		 * children.
		 */
		private void getSubDirs(String folder){
			try
			{
				if(getSubDirs)
				{
					// In listing mode the folder's item id replaces serverUrl, so onPostExecute
					// compares and strips against that folder; in metadata mode the settings' root
					// Uri stays in use.
					serverUrl = folder;
				}
				
				DavPropertyNameSet davPropertyNameSet = new DavPropertyNameSet();
				davPropertyNameSet.add(DavPropertyName.GETCONTENTLENGTH);
				PropFindMethod propFindMethod  = new PropFindMethod(serverUrl, davPropertyNameSet, DavConstants.DEPTH_1);
				
				int res;
				// Only 207 Multi-Status counts as success; a 401 goes through the same negotiation
				// as in downloadFile.
				res = client.executeMethod(propFindMethod);
		    				    		
		    	if(res == 401)
		        {
		    		authHeader = propFindMethod.getResponseHeader("WWW-Authenticate");
		    		
		    		String availableAuth = authHeader.getValue();
		    		
		    		if(!StringUtils.containsIgnoreCase(availableAuth, AuthType.Basic.toString()) &&
							!StringUtils.containsIgnoreCase(availableAuth, AuthType.Digest.toString()) &&
							!StringUtils.containsIgnoreCase(availableAuth, AuthType.Ntlm.toString()))
		    		{
		    			ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Credentials";
						failed = true;
						reAuthenticate = false;	    		
		    		}
				    else
				    {	
		                //getStrongestAuthType picks the strongest scheme offered in authHeader.
		                String serverAuthSide = getStrongestAuthType();
		                
		                int serverSidePriority = AuthType.valueOf(serverAuthSide).ordinal();
		                int clientSidePriority = AuthType.valueOf(authType).ordinal();
		                
		                //If the server prefers a different scheme renegotiate, otherwise fail credentials
		                if(serverSidePriority != clientSidePriority)
		                {
		                	authType = getStrongestAuthType();
		    				
		    				providerSettings.put("AuthType", authType);
		    				saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
		    				
		    				reAuthenticate = true;	
		    			}
		                else
		                {
		                	ErrorManager.appContext = appContext;
							ErrorManager.errorCode = "Credentials";
							failed = true;
							reAuthenticate = false;	 
		                }
		    		}  	    	    					    			
		        }
		    	else if(res == 207)
		    	{
		    		failed = false;
		    		reAuthenticate = false;	
		    		
		    		MultiStatus multiStatus = propFindMethod.getResponseBodyAsMultiStatus();
		    		responses = multiStatus.getResponses();	    		
		    	}
				else
		    	{
		    		ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Download";
					failed = true;		    						    			
		    	}
			}
		    catch (IOException e)
		    {
		    	// An IOException counts as a network failure; a DavException, such as an
		    	// unreadable multistatus body, counts as a Download failure.
		    	ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "NoNetwork";
				failed = true;
				reAuthenticate = false;
		    }
		    catch (DavException ex)
			{
		    	ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				failed = true;
				reAuthenticate = false;
			}
		}
		
		private String getStrongestAuthType()
		{
			//Without a challenge, or with no known scheme in it, Basic is kept: credentials then go out only when challenged.
			String availableAuth = authHeader == null ? "" : authHeader.getValue();		
	    	String serverAuth = AuthType.Basic.toString();
	    		    		    	
	    	// Checks run from Basic to Digest to Ntlm, so the last match wins: "Basic realm=x,
	    	// NTLM" yields Ntlm. Matching is a case-insensitive substring test.
	    	if(StringUtils.containsIgnoreCase(availableAuth, AuthType.Basic.toString()))
	    	{
	    		serverAuth = AuthType.Basic.toString();
	    	}

	    	if(StringUtils.containsIgnoreCase(availableAuth, AuthType.Digest.toString()))
	    	{
	    		serverAuth = AuthType.Digest.toString();	    	
	    	}

	    	if(StringUtils.containsIgnoreCase(availableAuth, AuthType.Ntlm.toString()))
	    	{
	    		serverAuth = AuthType.Ntlm.toString();
	    	}
	    	return serverAuth;
		}
		
		private Header getAuthHeader() throws Exception
		{
			// Sent without credentials, and any status is accepted; when the header is missing,
			// getStrongestAuthType falls back to Basic.
			HeadMethod head = new HeadMethod(serverUrl);
    		client.executeMethod(head);
   		
			return head.getResponseHeader("WWW-Authenticate");
		}
		
		private void setAuthData(String username, String password) {		
			// Cleared first so credentials for an earlier scheme are not offered after a
			// renegotiation.
			client.getState().clearCredentials();
			
			if(authType.equalsIgnoreCase(AuthType.Ntlm.toString())){
				StringTokenizer tokens = new StringTokenizer(username, "\\");
				String domain = tokens.countTokens() > 1 ? tokens.nextToken() : "";
				String user = tokens.nextToken();
				// The workstation argument is left empty.
				creds = new NTCredentials(user, password, "", domain);
				client.getState().setCredentials(AuthScope.ANY, creds);				
			}
			else if(authType.equalsIgnoreCase(AuthType.Digest.toString()))
			{
				StringTokenizer tokens = new StringTokenizer(username, "\\");
				//Skip the domain part, if there is one
				if(tokens.countTokens() > 1) {
					tokens.nextToken();
				}
				String user = tokens.nextToken();	
				
				int port = Uri.parse(serverUrl).getPort();
				String hostName = Uri.parse(serverUrl).getHost();
				
				// Digest credentials are bound to serverUrl's host and port instead of
				// AuthScope.ANY.
				HttpHost targetHost = new HttpHost(hostName, port);
				creds = new UsernamePasswordCredentials(user, password);
				client.getState().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), creds);
			}
			else if(authType.equalsIgnoreCase(AuthType.Basic.toString())){
				// Basic sends the username unchanged, domain prefix included.
				creds = new UsernamePasswordCredentials(username, password);
				client.getState().setCredentials(AuthScope.ANY, creds);
			}
			else {
				// Reached only when a stored AuthType matches none of the three schemes.
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";

				failed = true;
			}		
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(failed){
				// Failures still trigger the observer, so listeners are notified and can read
				// ErrorManager.errorCode.
				gridItemsList.triggerObserver();
			}
			else {							
				if(!isCanceled){
					if(getMetadata || getSubDirs){										
						// The shared static list is emptied and refilled from this response, so
						// each listing replaces the previous one.
						if(GridItemsList.gridItems.size() > 0){
							GridItemsList.gridItems.clear();
						}								
						
						//First element in Array is always root folder. Use this as parent id.
						for(MultiStatusResponse response : responses){
							if(!response.getHref().equalsIgnoreCase(serverUrl)){ //Skip the requested folder itself.
								GridItem gridItem = new GridItem();
								
								//Set ItemId
								String itemPath = response.getHref();
								String itemName = itemPath.replace(serverUrl, "");
								if(itemName.endsWith("/")){
									itemName = itemName.substring(0, itemName.length() - 1);									
								}

								//Hide or filter items
								if(itemName.equalsIgnoreCase("web.config") || itemName.equalsIgnoreCase("web.config.bak")){
									//If this a hidden item continue on.
									continue;
								}
													
								//Set itemName
								itemName = URLDecoder.decode(itemName);
								
								//Set gridItem metadata
								gridItem.setItemId(itemPath);
								gridItem.setItemName(itemName);
								// Each item's parent is the first response, the requested folder.
								gridItem.setParentItemId(responses[0].getHref());
								
								// A trailing slash on the href is the only folder test; folders
								// get size "0".
								if(itemPath.endsWith("/")){
									gridItem.setItemSize("0");
									gridItem.setItemType(ItemType.Folder);
								}
								else {										
									gridItem.setItemType(ItemType.Document);
									
									// Reads getcontentlength from the propstat with status 200.
									DavProperty<?> davProp = response.getProperties(200).get("getcontentlength");
									Object obj = davProp == null ? null : davProp.getValue();
									
									//A file listed without getcontentlength gets size 0
									long size = obj == null ? 0 : Long.parseLong(obj.toString());
									
									gridItem.setFileSize(size);
									gridItem.setItemSize(getFileSize(size));
								}
								
								GridItemsList.gridItems.add(gridItem);																						
							}
						}
	
						gridItemsList.triggerObserver();								
					}
					else if (downloadFile){
						UnifileDialog currentDialog = UnifileDialog.getInstance();
						if(currentDialog != null) {
							// Going through UnifileDialog.setProgress means its observers also see
							// the final 100.
							currentDialog.setProgress(100);
						}	
					}
					else {
						// Reached when no mode flag is set.
						gridItemsList.triggerObserver();
					}
				}
			}
		}
		
	}
	
	@Override
	public void getSubDirectoriesAndFiles(String providerName, GridItem currentItem){
		providerSettings = getProviderSettings(providerName);
		
		//Setup
		downloadFile = false;
		// In listing mode the task sends its PROPFIND to currentItem's id, which also becomes
		// serverUrl.
		getSubDirs = true;	
		getMetadata = false;
		
		providerSettings = getProviderSettings(providerName);
		
		String[] subDirData = {currentItem.getItemId()};			
		getWebDAVData = new GetWebDAVData();						
		getWebDAVData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,subDirData);		
	}
	
	@Override
	public void getMetadata(HashMap<String, String> providerSettings)
	{	
		getWebDAVData = new GetWebDAVData();	
		
		//Setup
		this.providerSettings = providerSettings;	
		getMetadata = true;
		downloadFile = false;
		getSubDirs = false;

		// Ignored in metadata mode, where the PROPFIND goes to the settings' "Uri".
		String [] subDirMetadata = {"root"};
		getWebDAVData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subDirMetadata);
	}

	@Override
	public void getProviders() {
		// Not used in this class.		
	}

	@Override
	public boolean testConnection() {
		// Returns false without contacting the server.
		return false;
	}

	@Override
	public void searchProvider(String providerName, String searchText) {
		
	}

	@Override
	protected boolean saveFile() {
		return false;
	}

	@Override
	public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings)
	{
		try
		{
			// Settings are stored as one JSON object in Provider-Settings.txt inside the provider
			// folder, replacing any earlier file.
			Gson gsonParser = new Gson(); 
			String providerDirectoryString = appContext.getFilesDir() + "/" + containerName + "/"  + providerName;
			File providerDirectory = new File(providerDirectoryString);
			File documentFile = new File(providerDirectory, "Provider-Settings.txt");
			
			if(documentFile.exists()){
				documentFile.delete();
			}
			
			// createNewFile throws when the provider folder is missing; that and any write error
			// are swallowed, so the settings are then simply not saved.
			documentFile.createNewFile();
			
			String providerSettingsString = gsonParser.toJson(providerSettings);    	                	                 				
			PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
			
			out.write(providerSettingsString);
			out.close();
		}
		catch(Exception ex){}
		
	}		

	@Override
	public void getHighLevelStructure(String providerName,
			GridItem currentItem, DepthType depthType) {
		
	}

	@Override
	public boolean isSearchable() {
		return false;
	}	
}
