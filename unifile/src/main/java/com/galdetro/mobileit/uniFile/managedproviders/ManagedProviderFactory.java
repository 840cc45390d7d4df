/*
 * Serves a managed file provider backed by a remote web service, mirroring each provider's item
 * tree and documents under the app's files directory in container/provider folders. getProviders
 * fetches the container's provider list and background images through GetProviders, getMetadata
 * fetches a provider's tree through BuildUniFile into Provider-Metadata.txt, and getFileContent
 * downloads one document through DownloadFile. getProviders and getMetadata show any cached disk
 * data first and then refresh in the background. The navigation and search methods rebuild the
 * shared static GridItemsList.gridItems from the cached metadata and notify observers. Outcomes
 * travel through the shared ErrorManager.errorCode and the inherited dataHashList, which is
 * reloaded from and written back to the data store.
 */
package com.galdetro.mobileit.uniFile.managedproviders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galdetro.androidlibraries.ApiValidator;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.androidlibraries.Security;
import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
import com.galdetro.mobileit.uniFile.managedproviders.models.UnifileObjects;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagedProviderFactory extends ProviderFactory{

	/**
	 * Settings map of the last getFileContent call, holding the caller's map itself rather than a
	 * copy.
	 */
	HashMap<String,String> fileProviderSettings;
	/* default endpoints */
	String decryptedData = " ";
	/**
	 * Document endpoint template: DownloadFile replaces docID with the item id and docPath with
	 * the escaped item path, then prefixes the service base URL.
	 */
	private String mediaEndpoint = "/getDocument?id=docID&path=docPath";
	/**
	 * Kept relative; fetchDirektory prefixes the service base URL on each request, so this field
	 * is never rewritten.
	 */
	private String structureEndpoint = "/getuniFile";
	/**
	 * getProviders rewrites this field in place into an absolute URL built from ServiceUrl.
	 */
	private String providerEndpoint = "/getProviders";
	/**
	 * getProviders extends this to ServiceUrl, then this path, then the container GUID, then /Land
	 * or /Port depending on screen orientation.
	 */
	private String backgroundImagesEndpoint = "/getBackgroundImages/";
	GetProviders providersForContainer;
	BuildUniFile buildUnifile;
	DownloadFile fileDownloader;
	/**
	 * Last task created by getFileContent, getMetadata or getProviders, returned by
	 * getBackgroundTask; null until one of them runs.
	 */
	Object currentTask;
	GridItem fileItem;
	String providerName = " ";
	/**
	 * Set once getMetadata finds cached metadata; BuildUniFile then sends the stored DataHash and
	 * keeps the cached file when the refresh fails or is cancelled.
	 */
	boolean updating = false;
	/**
	 * HTTP status of the last BuildUniFile request, read by its onPostExecute; DownloadFile and
	 * GetProviders keep their own status fields.
	 */
	int statusCode = 200;
	/**
	 * Set by getFileContent when the document is already on disk; DownloadFile then sends the
	 * stored DataHash and writes to a .tmp copy instead of the document.
	 */
	boolean fileExists = false;
	/**
	 * True once getProviders finds provider folders on disk; it decides whether GetProviders rolls
	 * back on cancel and how a failed refresh is reported.
	 */
	boolean providersExist = false;
	/**
	 * When false, a document already on disk is opened from there instead of being downloaded
	 * again.
	 */
	boolean saveFile = true;
	int fileDownloadStatus = 200;
	String filePath = " ";
	/**
	 * Item name that DownloadFile uses as its target file name.
	 */
	String file = " ";
	String containerGuid = " ";
	public ManagedProviderFactory(Context context,DataStore dataStore,String container) {
		super(context,dataStore,container);
	}

	@Override
	protected boolean saveFile() {
		return false;
	}

	/**
	 * Exposes the most recent task so callers can reach the running background work.
	 */
	@Override
	public Object getBackgroundTask() {
		return currentTask;
	}
	/**
	 * Always returns null; the document either arrives later through DownloadFile, which writes it
	 * to filesDir/container/provider/itemName, or is opened straight from disk.
	 */
	@Override
	public String getFileContent(HashMap<String, String> inputSettings,String inputPath,GridItem gridItem,boolean inputSaveFile) {

		fileDownloader = new DownloadFile();

		providerName = inputSettings.get("ProviderName");
		File rootDir = appContext.getFilesDir();
		// For container C, provider P and item report.pdf the target is filesDir/C/P/report.pdf.
		String baseDirString= rootDir.toString()+ "/"+ containerName + "/"	+ providerName ;
		final String fileName= baseDirString+"/"+gridItem.getItemName();
		filePath = baseDirString;
		file = gridItem.getItemName();
		saveFile = inputSaveFile;
		fileItem = new GridItem();
		fileItem = gridItem;
		fileProviderSettings = new HashMap<String,String>();
		fileProviderSettings = inputSettings;
		String [] downloadFileSettings = new String[] {mediaEndpoint,inputSettings.get("ProviderType"),
				inputSettings.get("Uri"),
				inputSettings.get("Username"),
				inputSettings.get("Password"),inputPath,gridItem.getItemId(),
				gridItem.getItemName()};
		File baseDir= new File(baseDirString);
		// Matches the document by its full path, ignoring case, so the list holds at most the one
		// cached copy.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir,String name) {
				String absoluteFile = dir.getAbsolutePath()+"/"+name;
				return absoluteFile.equalsIgnoreCase(fileName);
			}
		};
		File[] filesList = baseDir.listFiles(filter);
		// An existing copy switches to refresh mode; with no copy the download writes the document
		// directly.
		if (filesList.length ==1){
			fileExists = true;
			// A leftover name.tmp from an earlier refresh is promoted over the original first, so
			// the document file holds the newer copy before it is opened or refreshed.
			FilenameFilter newFilter = new FilenameFilter() {
				public boolean accept(File dir,String name) {
					String absoluteFile = dir.getAbsolutePath()+"/"+name;
					return absoluteFile.endsWith(".tmp") && absoluteFile.contains(fileName);
				}
			};
			File[] fileTempFilesList = baseDir.listFiles(newFilter);
			if (fileTempFilesList.length == 1){
				File originalFile = new File(fileName);
				File tempFile = new File(fileName + ".tmp");
				originalFile.delete();
				tempFile.renameTo(originalFile);
				downloadFileSettings[7] = tempFile.getName();
			}
			// Without saveFile the cached copy is opened and no request is made; otherwise it is
			// downloaded again on the serial executor, sending the stored DataHash.
			if (!saveFile)
				playFileFromDisk(fileName);
			else
				fileDownloader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,downloadFileSettings);
		}
		else
			fileDownloader.execute(downloadFileSettings);
		// Recorded even when only the disk copy was opened, in which case this task was never
		// started.
		currentTask = fileDownloader;
		return null;
	}
	/**
	 * Copies the file into Download under the external cache and hands it to another app through
	 * an ACTION_VIEW intent typed from the file extension. Failures show an error dialog or are
	 * swallowed by the outer catch.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void playFileFromDisk(String path){
		try {
			File d = new File(path);
			File directory = new File(appContext.getExternalCacheDir() + "/Download/");

			File mediaFile = new File(directory, d.getName());
			if (mediaFile.exists()) {
				mediaFile.delete();
			}
			try {
				FileUtils.copyFile(d, mediaFile);
				mediaFile.setReadable(true, false);
			} catch (IOException e) {
				Log.d("MobileIT.uniFile",e.getMessage());
			}


			MimeTypeMap myMime = MimeTypeMap.getSingleton();

			int indexPoint = mediaFile.getName().lastIndexOf(".");
			String extension = mediaFile.getName().substring(indexPoint+1);
			String mimeType = myMime.getMimeTypeFromExtension(extension);
			Uri uriToImage = Uri.parse("file://" + mediaFile.getAbsolutePath());

			if (mimeType == null){
				mimeType = "*/*";
			}
			try {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// HTML files are aimed explicitly at the platform browser activity.
				if (extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("html")) {
					intent.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
				}
				if (extension.equalsIgnoreCase("url")) {
					try {
						FileReader fileReader = new FileReader(mediaFile);
						BufferedReader bufferedReader = new BufferedReader(fileReader);
						String line = " ";
						String url = " ";
						while ((line = bufferedReader.readLine()) != null) {
							url = line;
						}
						url = url.substring(url.indexOf("=")+1);
						if (!url.startsWith("http") && !url.startsWith("https")){
							url = "http://"+url;
						}
						
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					} catch (Exception e) {
						ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Download";
						ErrorManager.displayErrorDialog();
					}
				}
				else {
					intent.setDataAndType(uriToImage, mimeType);
				}

				// If this app is the only activity that resolves the intent, the unsupported-type
				// dialog is shown instead of starting it.
				PackageManager packageManager = appContext.getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);

				if (list.size() == 1 && list.get(0).activityInfo.packageName
						.equalsIgnoreCase(appContext.getPackageName())) {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "UnsupportedFileType";
					ErrorManager.displayErrorDialog();

				} else {
					appContext.startActivity(intent);
				}
			} catch (Exception e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "UnsupportedFileType";
				ErrorManager.displayErrorDialog();
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Loads a provider's tree. With a cached Provider-Metadata.txt its root items are shown at
	 * once and BuildUniFile then refreshes on the serial executor; without one, BuildUniFile runs
	 * and shows the items when it finishes.
	 */
	@Override
	public void getMetadata(HashMap<String, String> settings) {
		providerName = settings.get("ProviderName");
		String []buildSettings = new String [] {
				structureEndpoint,settings.get("ProviderType"),
				settings.get("Uri"),
				settings.get("Username"),settings.get("Password")};
		File rootDir = appContext.getFilesDir();
		String baseDirString= rootDir.toString()+ "/"+ containerName + "/"	+ providerName ;
		File baseDir= new File(baseDirString);
		buildUnifile  = new BuildUniFile();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir,String name) {
				return name.equalsIgnoreCase("Provider-Metadata.txt");
			}
		};
		File[] filesList = baseDir.listFiles(filter);
		if (filesList.length ==1){
			// Set before the task starts, so the task sends the stored DataHash and keeps this
			// cached file if the refresh fails.
			updating = true;
			String provDirectory = appContext.getFilesDir() + "/"+ containerName + "/"	+ providerName;
			File directory = new File(provDirectory);
			File documentFile = new File(directory, "Provider-Metadata.txt");

			try {
				FileReader fileReader = new FileReader(documentFile);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line ;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}

				decryptedData = stringBuilder.toString();
				Gson gsonParser = new Gson();
				// Gson maps the cached JSON array onto UnifileObjects; BuildUniFile.onPostExecute
				// writes the same format.
				UnifileObjects[] objectsArray = gsonParser.fromJson(decryptedData, UnifileObjects[].class);
				loadGridItemsFromDisk(objectsArray);
				buildUnifile.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,buildSettings);
			} catch (Exception e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "UnreadableSettings";
				gridItemsList.triggerObserver();
			}
			
		}
		else
			buildUnifile.execute(buildSettings);
		currentTask = buildUnifile;
	}

	/**
	 * Searches every cached item of the named provider, at any depth, for a case-insensitive
	 * substring of its name and replaces the displayed list with the hits.
	 */
	@Override
	public void searchProvider(String searchName, String providerName) {
		String provDirectory = appContext.getFilesDir() + "/"+ containerName + "/"	+ providerName;
		File directory = new File(provDirectory);
		File documentFile = new File(directory, "Provider-Metadata.txt");

		try {
			FileReader fileReader = new FileReader(documentFile);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			StringBuilder stringBuilder = new StringBuilder();
			String line ;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			decryptedData = stringBuilder.toString();
			Gson gsonParser = new Gson();
			UnifileObjects[] objectsArray = gsonParser.fromJson(decryptedData, UnifileObjects[].class);
			ArrayList<UnifileObjects> searchResults = new ArrayList<UnifileObjects>();
			for (UnifileObjects obj:objectsArray){
				if (StringUtils.containsIgnoreCase(obj.getname(), searchName)){
					searchResults.add(obj);
				}
			}
			ArrayList<GridItem> objectList = new ArrayList<GridItem>();
			for (UnifileObjects object:searchResults) {
				// Items whose id is 0 are left out of the results.
				if (!object.getid().equals("0")){
					GridItem newItem = new GridItem();
					newItem.setItemName(object.getname());
					newItem.setItemSize(object.getsize());
					newItem.setParentItemId(object.getparentId());
					newItem.setItemId(object.getid());
					newItem.setItemPath(object.getpath());
					// An unknown type string makes valueOf throw; the empty catch swallows it
					// before the shared list is cleared, so the display stays unchanged and no
					// observer is notified.
					ItemType parsedItem = ItemType.valueOf(object.gettype());
					newItem.setItemType(parsedItem);
					objectList.add(newItem);
				}
			}
			// Folders are added before documents, and items of any other type are dropped; every
			// listing below orders its items the same way.
			GridItemsList.gridItems.clear();
			for (GridItem item:objectList){
				if (item.getItemType().equals(ItemType.Folder.toString())){
					GridItemsList.gridItems.add(item);
				}
			}
			for (GridItem item:objectList){
				if (item.getItemType().equals(ItemType.Document.toString())){
					GridItemsList.gridItems.add(item);
				}
			}
			gridItemsList.triggerObserver();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean testConnection() {
		return false;
	}
	/**
	 * Creates one directory level under the container folder with mkdir rather than mkdirs, so the
	 * container folder must already exist; read and write access are limited to the owner.
	 */
	@Override
	public void buildLocalFolder(String folderToCreate) {
		File rootDir = appContext.getFilesDir();
		File baseDir= new File(rootDir.getAbsolutePath()+ "/"+ containerName);
		File newDir = new File(baseDir.toString()+ "/"+ folderToCreate);
		if (!newDir.exists()){
			newDir.mkdir();
		}
		newDir.setReadable(true, true);
		newDir.setWritable(true, true);
	}
	@Override
	public void saveProviderSettings(String providerSettingsName,HashMap<String, String> settings) {
		try {
		/* Write settings to disk as JSON */
		Gson gsonParser = new Gson();
		String provDirectory = appContext.getFilesDir() + "/"+ containerName + "/"	+ providerSettingsName;
		File directory = new File(provDirectory);
		File documentFile = new File(directory, "Provider-Settings.txt");
		if (documentFile.exists())
			documentFile.delete();
		documentFile.createNewFile();
		String providerSettings = gsonParser.toJson(settings);
		PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
		out.write(providerSettings);
		out.close();
		} catch (Exception e) {
		}
	}
	@Override
	public void getSubDirectoriesAndFiles(String providerName,GridItem currentGridItem) {

		String provDirectory = appContext.getFilesDir() + "/"+ this.containerName + "/"	+ providerName;
		File directory = new File(provDirectory);
		File documentFile = new File(directory, "Provider-Metadata.txt");

		try {
			FileReader fileReader = new FileReader(documentFile);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			StringBuilder stringBuilder = new StringBuilder();
			String line ;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			decryptedData = stringBuilder.toString();
		}catch (Exception e) {
			// A read failure reports UnreadableSettings and returns before the shared list is
			// cleared, so the old listing stays.
			ErrorManager.appContext = appContext;
			ErrorManager.errorCode = "UnreadableSettings";
			gridItemsList.triggerObserver();
			return;
		}
		Gson gsonParser = new Gson();
		// Parsing sits outside the try, so malformed JSON, or an unknown type string further down,
		// throws to the caller.
		UnifileObjects[] objectsArray = gsonParser.fromJson(decryptedData, UnifileObjects[].class);
		ArrayList<UnifileObjects> objects = new ArrayList<UnifileObjects>();
		for (UnifileObjects obj:objectsArray){
			if (obj.getparentId().equals(currentGridItem.getItemId())){
				objects.add(obj);
			}
		}
		ArrayList<GridItem> objectList = new ArrayList<GridItem>();
		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();

		for (UnifileObjects object:objects) {
			if (!object.getid().equals("0")){
				GridItem newItem = new GridItem();
				newItem.setItemName(object.getname());
				newItem.setItemSize(object.getsize());
				newItem.setParentItemId(object.getparentId());
				newItem.setItemId(object.getid());
				ItemType parsedItem = ItemType.valueOf(object.gettype());
				newItem.setItemPath(object.getpath());
				newItem.setItemType(parsedItem);
				objectList.add(newItem);
			}
		}
		for (GridItem item:objectList){
			if (item.getItemType().equals(ItemType.Folder.toString())){
				GridItemsList.gridItems.add(item);
			}
		}
		for (GridItem item:objectList){
			if (item.getItemType().equals(ItemType.Document.toString())){
				GridItemsList.gridItems.add(item);
			}
		}
		gridItemsList.triggerObserver();
	}

	@Override
	public void getHighLevelStructure(String providerName, GridItem currentGridItem,DepthType itemDepthType) {

		// Stays an empty GridItem when no displayed item matches.
		GridItem highestParent = new GridItem();
		for (GridItem item:GridItemsList.gridItems){
			if (item.getItemId().equals(currentGridItem.getParentItemId())){
				highestParent = item;
				break;
			}
		}
		GridItem nextUpObject = new GridItem();
		// loadObjects gives an empty array when the cache cannot be read, which leaves an empty
		// listing.
		UnifileObjects[] objectsArray = loadObjects(providerName);

		if (!itemDepthType.equals(DepthType.Parent))
			nextUpObject = getHigherLevelObject(highestParent,itemDepthType,objectsArray);
		else
			nextUpObject = highestParent;

		ArrayList<UnifileObjects> objects = new ArrayList<UnifileObjects>();
		for (UnifileObjects obj:objectsArray){
			if (obj.getparentId().equals(nextUpObject.getItemId())){
				objects.add(obj);
			}
		}

		ArrayList<GridItem> objectList = new ArrayList<GridItem>();
		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();

		// Unlike the other listings, objects with id 0 are not filtered out here.
		for (UnifileObjects object:objects) {
			GridItem newItem = new GridItem();
			newItem.setItemName(object.getname());
			newItem.setItemSize(object.getsize());
			newItem.setParentItemId(object.getparentId());
			newItem.setItemId(object.getid());
			newItem.setItemPath(object.getpath());
			ItemType parsedItem = ItemType.valueOf(object.gettype());
			newItem.setItemType(parsedItem);
			objectList.add(newItem);
		}
		for (GridItem item:objectList){
			if (item.getItemType().equals(ItemType.Folder.toString())){
				GridItemsList.gridItems.add(item);
			}
		}
		for (GridItem item:objectList){
			if (item.getItemType().equals(ItemType.Document.toString())){
				GridItemsList.gridItems.add(item);
			}
		}
		gridItemsList.triggerObserver();
	}
	/**
	 * Climbs one level above highestParent for GrandParent and two levels for any other depth,
	 * matching each parentId against the ids of the cached objects; a step that finds no match
	 * yields an empty GridItem.
	 */
	private GridItem getHigherLevelObject(GridItem highestParent, DepthType itemDepthType,UnifileObjects[] objects) {
		GridItem nextUpObject = new GridItem();
		for (UnifileObjects obj:objects){
			if (obj.getid().equals(highestParent.getParentItemId()) ){
				nextUpObject.setItemName(obj.getname());
				nextUpObject.setItemSize(obj.getsize());
				nextUpObject.setParentItemId(obj.getparentId());
				nextUpObject.setItemId(obj.getid());
				nextUpObject.setItemPath(obj.getpath());
				ItemType parsedItem = ItemType.valueOf(obj.gettype());
				nextUpObject.setItemType(parsedItem);
				break;
			}
		}
		if (itemDepthType.equals(DepthType.GrandParent))
			return nextUpObject;
		else {
			GridItem newNextUpObject = new GridItem();
			for (UnifileObjects obj:objects){
				if (obj.getid().equals(nextUpObject.getParentItemId()) ){
					newNextUpObject.setItemName(obj.getname());
					newNextUpObject.setItemSize(obj.getsize());
					newNextUpObject.setParentItemId(obj.getparentId());
					newNextUpObject.setItemId(obj.getid());
					newNextUpObject.setItemPath(obj.getpath());
					ItemType parsedItem = ItemType.valueOf(obj.gettype());
					newNextUpObject.setItemType(parsedItem);
					break;
				}
			}
			nextUpObject = newNextUpObject;
			return nextUpObject;
		}

	}
	/**
	 * Reads and parses Provider-Metadata.txt in the given provider folder. On a read failure it
	 * sets UnreadableSettings and returns an empty array without notifying observers.
	 */
	private UnifileObjects[] loadObjects(String folder){
		String provDirectory = appContext.getFilesDir() + "/"+ this.containerName + "/"	+ folder;
		File directory = new File(provDirectory);
		File documentFile = new File(directory, "Provider-Metadata.txt");
		try {
			FileReader fileReader = new FileReader(documentFile);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			StringBuilder stringBuilder = new StringBuilder();
			String line ;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			decryptedData = stringBuilder.toString();
		}catch (Exception e) {
			ErrorManager.appContext = appContext;
			ErrorManager.errorCode = "UnreadableSettings";
			return new UnifileObjects[0];
		}
		Gson gsonParser = new Gson();
		return gsonParser.fromJson(decryptedData, UnifileObjects[].class);
	}
	/**
	 * Shows the top level of a cached tree, meaning objects whose parentId is 0 and whose own id
	 * is not 0. It marks gridItemsList as a provider refresh for this provider and container
	 * before notifying.
	 */
	private void loadGridItemsFromDisk(UnifileObjects[] objectsToImport) {
		/* Load root objects = 0*/
		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();
		ArrayList<GridItem> objectList = new ArrayList<GridItem>();
		for (UnifileObjects object:objectsToImport) {
			if (!object.getid().equals("0") ){
				if (object.getparentId().equalsIgnoreCase("0")){
					if (!object.getid().equalsIgnoreCase("0")){
						GridItem newItem = new GridItem();
						newItem.setItemName(object.getname());
						newItem.setItemSize(object.getsize());
						newItem.setParentItemId(object.getparentId());
						newItem.setItemId(object.getid());
						ItemType parsedItem = ItemType.valueOf(object.gettype());
						newItem.setItemType(parsedItem);
						newItem.setItemPath(object.getpath());
						objectList.add(newItem);
					}
				}
			}
		}
		for (GridItem item:objectList){
			if (item.getItemType().equals(ItemType.Folder.toString())){
				GridItemsList.gridItems.add(item);
			}
		}
		for (GridItem item:objectList){
			if (item.getItemType().equals(ItemType.Document.toString())){
				GridItemsList.gridItems.add(item);
			}
		}
		gridItemsList.refreshProvider = true;
		gridItemsList.providerName = providerName;
		gridItemsList.containerName = containerName;
		gridItemsList.triggerObserver();
	}
	@Override
	public void getProviders() {
		File rootDir = appContext.getFilesDir();
		String baseDirString= rootDir.toString()+ "/"+ containerName;
		Object[] containerData = getContainerDetails(containerName);
		// getContainerDetails returns a pair: slot 0 is the license JSON holding TokenKey and
		// ServiceUrl, slot 1 the ContainerDetails.
		ContainerDetails containerDetails = (ContainerDetails)containerData[1];
		containerGuid = containerDetails.getContainerGuid().toString();
		JSONObject valObject = (JSONObject)containerData[0];

		String TokenKey = " ";
		String ServiceUrl = " ";
		try {
			TokenKey = valObject.get("TokenKey").toString();
			ServiceUrl = valObject.getString("ServiceUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When ServiceUrl ends in a slash, the endpoint's leading slash is dropped so the joined
		// URL has a single slash: a base ending in api/ plus /getProviders gives api/getProviders.
		if (ServiceUrl.endsWith("/")){
			providerEndpoint = providerEndpoint.substring(1);
			providerEndpoint = ServiceUrl+providerEndpoint;
			backgroundImagesEndpoint = backgroundImagesEndpoint.substring(1);
			backgroundImagesEndpoint = ServiceUrl+backgroundImagesEndpoint;
		}
		else {
			providerEndpoint = ServiceUrl+providerEndpoint;
			backgroundImagesEndpoint = ServiceUrl+backgroundImagesEndpoint;
		}
		backgroundImagesEndpoint = backgroundImagesEndpoint+containerGuid; 
		// An orientation that is neither landscape nor portrait adds no suffix; GetProviders later
		// fetches the other orientation by swapping Land and Port in the URL.
		int orientation = appContext.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			backgroundImagesEndpoint = backgroundImagesEndpoint + "/Land";
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) 
			backgroundImagesEndpoint = backgroundImagesEndpoint + "/Port";
		// GetProviders reads these slots in this order: endpoint, container folder, token,
		// background image URL.
		String []buildSettings = new String [] {providerEndpoint,baseDirString,TokenKey,this.backgroundImagesEndpoint};
		final File baseDir= new File(baseDirString);
		// uniFile-containerDetails holds the backgrounds rather than a provider, so it is skipped
		// here and wherever provider folders are listed.
		FileFilter dirFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() && !file.getName().equals("uniFile-containerDetails");
			}
		};
		File[] filesList = baseDir.listFiles(dirFilter);

		// Cached providers are shown first; providersExist then makes a failed refresh keep them
		// and a cancelled one leave the disk untouched.
		if (filesList.length >= 1){
			buildContainerItems();
			providersExist = true;
		}
		providersForContainer  = new GetProviders();
		// A first load uses execute and a refresh uses the serial executor; either way the task is
		// stored for getBackgroundTask.
		if (!providersExist){
			providersForContainer.execute(buildSettings);
			currentTask = providersForContainer;
		}
		else
		{
			providersForContainer.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,buildSettings);
			currentTask = providersForContainer;
		}
	}
	/**
	 * Returns {license JSON, ContainerDetails} for the container, or null. The last line of the
	 * container's ContainerDetails.txt is parsed as ContainerDetails; its GUID selects the first
	 * file under Licenses whose name contains it, ignoring case, and that file's last line becomes
	 * the JSON. A friendly name that differs from containerName, a missing file or any parse error
	 * gives null.
	 */
	private Object[] getContainerDetails(String containerName) {
		File rootDir = appContext.getFilesDir();
		String baseDirString= rootDir.toString()+ "/Licenses";
		File baseDir= new File(baseDirString);
		File containerDir = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName);
		File documentFile = new File(containerDir, "ContainerDetails.txt");
		Gson gsonParser = new Gson();
		try {
			String validationData = " ";
			String connectionData = " ";
			String data = " ";
			FileReader inputStream = new FileReader(documentFile);
			BufferedReader docBuffer = new BufferedReader(inputStream);
			while((data=docBuffer.readLine())!=null)
				validationData = data;
			ContainerDetails containerDetails = new ContainerDetails();
			containerDetails = gsonParser.fromJson(validationData, containerDetails.getClass());
			final String name = containerDetails.getContainerGuid().toString();
			FilenameFilter validationFilter = new FilenameFilter() {
				public boolean accept(File dir,String filename) {
					return StringUtils.containsIgnoreCase(filename, name);
				}
			};
			File[] filesList = baseDir.listFiles(validationFilter);
			FileReader validationInputStream = new FileReader(filesList[0]);
			BufferedReader vdocBuffer = new BufferedReader(validationInputStream);
			while((data=vdocBuffer.readLine())!=null)
				connectionData = data;
			JSONObject jsonObj = new JSONObject(connectionData);
			if (containerDetails.getFriendlyName().equals(containerName)){
				Object[] containerData = new Object[] {jsonObj,containerDetails};
				return containerData;
			}
		} catch (Exception e) {

		}
		return null;

	}
	/**
	 * Replaces the displayed list with one Provider item per provider folder. Each item gets
	 * parent -1 and id 0, the id that root metadata objects use as their parent. Observers are
	 * notified, with a container refresh and NoError, only when at least one folder exists.
	 */
	private void buildContainerItems(){
		File containerDir = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName);
		FileFilter dirFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() && !file.getName().equals("uniFile-containerDetails");
			}
		};
		File[] filesList = containerDir.listFiles(dirFilter);

		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();
		/* MandatoryProviders = root providers */
		for (File directoryName:filesList) {
			GridItem newItem = new GridItem();
			newItem.setItemName(directoryName.getName());
			newItem.setItemType(ItemType.Provider);
			newItem.setParentItemId("-1");
			newItem.setItemId("0");
			newItem.setItemPath("null");
			GridItemsList.gridItems.add(newItem);
		}
		if (GridItemsList.gridItems.size() > 0){
			gridItemsList.refreshContainer = true;
			gridItemsList.containerName = containerName;
			ErrorManager.errorCode = "NoError";
			gridItemsList.triggerObserver();
		}	
	}
	@Override
	public boolean isSearchable() {
		return true;
	}
	/**
	 * Background task that fetches a provider's tree as JSON, checks and decrypts it, stores it as
	 * Provider-Metadata.txt and shows its top level. Parameters: endpoint, provider type, provider
	 * URI, username, password.
	 */
	private class BuildUniFile extends AsyncTask<String, Void, Void> {

		/**
		 * Key of this request in dataHashList; it is removed after a failure or cancel so the next
		 * request sends no DataHash.
		 */
		String dataHashKey = " ";
		@Override
		protected void onCancelled() {
			File attachFile = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName +"/"+providerName+"/Provider-Metadata.txt");
			if (attachFile.exists() && !updating)
				attachFile.delete();
			if (dataHashList.containsKey(dataHashKey))
				dataHashList.remove(dataHashKey);
			ErrorManager.appContext = appContext;
			ErrorManager.errorCode = "Cancelled";
			gridItemsList.triggerObserver();
			super.onCancelled();
			
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... params) {
			/* Call the web API */
			String url = params[0];
			String[] providerHeader = new String [] {params[1],params[2],params[3],params[4]};
			
			// Reloads the hash map from the data store so that entries written by the other tasks
			// are seen.
			if (!dataHashList.isEmpty())
				dataHashList.clear();
			dataHashList = dataStore.readData();
			this.fetchDirektory(providerHeader,url);
			return null;
		}
		/**
		 * Uses the same root selection and ordering as loadGridItemsFromDisk; onPostExecute sets
		 * the refresh flags on gridItemsList before calling it.
		 */
		private void loadGridItems(UnifileObjects[] objectsToImport) {
			/* Load root objects = 0*/
			if (GridItemsList.gridItems.size() > 0)
				GridItemsList.gridItems.clear();
			ArrayList<GridItem> objectList = new ArrayList<GridItem>();
			for (UnifileObjects object:objectsToImport) {
				if (!object.getid().equals("0") ){
					if (object.getparentId().equalsIgnoreCase("0")){
						if (!object.getid().equalsIgnoreCase("0")){
							GridItem newItem = new GridItem();
							newItem.setItemName(object.getname());
							newItem.setItemSize(object.getsize());
							newItem.setParentItemId(object.getparentId());
							newItem.setItemId(object.getid());
							ItemType parsedItem = ItemType.valueOf(object.gettype());
							newItem.setItemType(parsedItem);
							newItem.setItemPath(object.getpath());
							objectList.add(newItem);
						}
					}
				}
			}
			for (GridItem item:objectList){
				if (item.getItemType().equals(ItemType.Folder.toString())){
					GridItemsList.gridItems.add(item);
				}
			}
			for (GridItem item:objectList){
				if (item.getItemType().equals(ItemType.Document.toString())){
					GridItemsList.gridItems.add(item);
				}
			}
			gridItemsList.triggerObserver();
		}
		/**
		 * Sends the tree request and leaves its outcome in statusCode, decryptedData and
		 * ErrorManager.errorCode for onPostExecute; it does not notify observers itself.
		 */
		private void fetchDirektory(String[] credentials,String url) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			// Connection timeout of 6000 ms.
			long Timeout = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					(int) Timeout);
			httpclient.setParams(httpParameters);
			JSONObject valObject = (JSONObject)getContainerDetails(containerName)[0];

			String TokenKey = " ";
			String ServiceUrl = " ";
			try {
				TokenKey = valObject.get("TokenKey").toString();
				ServiceUrl = valObject.getString("ServiceUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Built from the relative endpoint before ServiceUrl is prepended, so the key is
			// endpoint plus provider name plus token.
			dataHashKey = url+providerName+TokenKey;
			if (!dataHashList.isEmpty())
				dataHashList.clear();
			dataHashList = dataStore.readData();
			if (ServiceUrl.endsWith("/")){
				url = url.substring(1);
				url = ServiceUrl+url;
			}
			else {
				url = ServiceUrl+url;
			}
			HttpGet httpGet = new HttpGet(url);
			// The stored hash is sent only when a cached tree is being refreshed.
			if (dataHashList.containsKey(dataHashKey) && updating){
				httpGet.setHeader("DataHash",dataHashList.get(dataHashKey));
			}
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Provider-Type", credentials[0]);
			httpGet.setHeader("Provider-Uri", credentials[1]);
			// Managed-App-Security.txt holds, one per line, the app id, the instance id, the AES
			// key and the RSA key; any further line overwrites the RSA key. A read failure sets
			// Download, but the request is still sent.
			String appSecurityFileName = appContext.getFilesDir()+ "/"
					+ "Managed-App-Security.txt";
			File appSecurity = new File(appSecurityFileName);
			String AppID = " ";
			String InstanceID = " ";
			String aesKey = " ";
			String rsaKey = " ";
			try {
				FileReader appIDInputStream = new FileReader(appSecurity);
				BufferedReader docBuffer = new BufferedReader(appIDInputStream);
				int count = 1;
				String line; 
				while((line=docBuffer.readLine())!=null){
					if (count == 1)
						AppID = line;
					else if (count == 2)
						InstanceID = line;
					else if (count == 3)
						aesKey = line;
					else
						rsaKey = line; 
					count++;
				}
			} catch (Exception e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}
			Security security = new Security();
			ApiValidator apiValidate = new ApiValidator();
			// Username, password and token are AES-encrypted with the key from the security file,
			// and that key is sent RSA-encrypted in the AesKey header.
			String userHeader = security.aesEncrypt(aesKey,credentials[2]);
			String passwordHeader = security.aesEncrypt(aesKey,credentials[3]);
			httpGet.setHeader("username",userHeader);
			httpGet.setHeader("password",passwordHeader);
			String apiKey = apiValidate.validateApi(AppID, InstanceID);
			httpGet.setHeader("apiid", apiKey);
			String aesKeyHeader = security.rsaEncrypt(rsaKey,aesKey);
			httpGet.setHeader("AesKey",aesKeyHeader);
			String enCTokenKey = security.aesEncrypt(aesKey,TokenKey);
			httpGet.setHeader("TokenKey",enCTokenKey);
			try {
				HttpResponse response = httpclient.execute(httpGet);
				// Status handling: 200 parses the body, 204 does nothing, 401 sets Credentials,
				// any other status with an ErrorMessage header sets License, and the rest set
				// Download.
				statusCode = response.getStatusLine().getStatusCode();
				// After a 204, statusCode stays 204, so onPostExecute takes the failure branch: a
				// cached file is kept when updating, the hash entry is removed and the code is
				// reset to NoError.
				if (statusCode == 204){

				}
				else if (statusCode == 200)
				{
					InputStream inputStream = response.getEntity().getContent();  
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));  					  
					StringBuilder sb = new StringBuilder();  
					String line;  
					while ((line = br.readLine()) != null) {  
						sb.append(line);  
					} 
					String result = sb.toString();

					JSONObject jObject;
					String decryptString=" ";  
					try {
						jObject = new JSONObject(result);
						// The body is JSON whose data field carries the encrypted tree; a parse
						// error leaves decryptString as a single space.
						decryptString = (String) jObject.get("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// The checksum is computed over the still-encrypted text; without a
						// Checksum header the index throws into the catch below, which sets
						// NetworkDrop.
						String checkSumClient = security.checksumCalculator(decryptString);
						Header custom = response.getHeaders("Checksum")[0];
						String checksum = custom.getValue();
						if (!checkSumClient.equalsIgnoreCase(checksum)) {
							ErrorManager.appContext = appContext;
							ErrorManager.errorCode = "Checksum";
						}
						// Stops whenever the shared code reads Checksum, before decryption and
						// before the hash map is saved.
						if (ErrorManager.errorCode.equalsIgnoreCase("Checksum"))
							return;
						decryptedData = security.aesDecrypt(aesKey,decryptString);
						// The server's new DataHash replaces the old entry, and the map is written
						// to the data store.
						if (response.containsHeader("DataHash")){
							if (dataHashList.containsKey(dataHashKey))
							{
								dataHashList.remove(dataHashKey);
							}	
							dataHashList.put(dataHashKey, response.getHeaders("DataHash")[0].getValue());
						}
						dataStore.writeData(dataHashList);
					} catch (Exception e) {
						ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "NetworkDrop";
					}
				}
				else if (statusCode == 401)
				{
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Credentials";
				}
				else if (response.containsHeader("ErrorMessage")) {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "License";
				} else {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Download";
				}
			}
			catch (SocketException | ConnectTimeoutException e ) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "NetworkDrop";
			}
			catch (ClientProtocolException e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}
			catch (IOException e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}

		}


		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			if (statusCode == 200 && ErrorManager.errorCode.equalsIgnoreCase("NoError")) {
				Gson gsonParser = new Gson();
				UnifileObjects[] objectsArray = gsonParser.fromJson(decryptedData, UnifileObjects[].class);
				try {
					String provDirectory = appContext.getFilesDir() + "/" + containerName + "/" + providerName;
					File directory = new File(provDirectory);
					File documentFile = new File(directory, "Provider-Metadata.txt");
					if (documentFile.exists())
						documentFile.delete();
					documentFile.createNewFile();
					PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
					out.write(decryptedData);
					out.close();
				} catch (Exception e) {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Download";
					gridItemsList.triggerObserver();
				}
				// These flags tell the observer that this is a provider refresh for this provider
				// and container.
				gridItemsList.refreshProvider = true;
				gridItemsList.providerName = providerName;
				gridItemsList.containerName = containerName;
				loadGridItems(objectsArray);
			}
			else
			{
				File attachFile = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName + "/Provider-Metadata.txt");
				if (attachFile.exists() && !updating)
					attachFile.delete();
				if (dataHashList.containsKey(dataHashKey))
					dataHashList.remove(dataHashKey);
				if (ErrorManager.errorCode.equalsIgnoreCase("Credentials")) {
					gridItemsList.triggerObserver();
				}
				else{
					ErrorManager.errorCode = "NoError";
				}
			}
		}
	}
	/**
	 * Background task that downloads one document as encrypted bytes, reports progress to the
	 * shared UnifileDialog, checks and decrypts the data, and writes it into the provider folder.
	 * Parameters follow getFileContent's array: endpoint template, type, URI, username, password,
	 * path, item id.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, Void> {
		boolean canceled = false;
		String fileName = " ";
		String url = " ";
		int statusCode = 200;
		String dataHashKey = " ";
		/**
		 * Set on any error; onPostExecute then only notifies observers.
		 */
		boolean failed = false;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			int progInt = progress[0];
			UnifileDialog myDialog = UnifileDialog.getInstance();
			if (myDialog != null)
				myDialog.setProgress(progInt-1);
		}
		@Override
		protected Void doInBackground(String... params) {
			// Dismissing the progress dialog deletes partial results, download.tmp and this
			// request's hash entry, then notifies observers; a document that existed before the
			// download is kept, and isWithinDirectory limits deletion to the provider folder.
			final UnifileDialog myDialog = UnifileDialog.getInstance();
			if (myDialog != null)
				myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						File rootDir = appContext.getFilesDir();
						String baseDirString= rootDir.toString()+ "/"+ providerName;
						File attachFile = new File(baseDirString,fileName);
						if (attachFile.exists() && !fileExists && isWithinDirectory(new File(baseDirString), attachFile))
							attachFile.delete();
						File tempFile= new File(rootDir,"download.tmp");
						if (tempFile.exists())
							tempFile.delete();
						if (dataHashList.containsKey(dataHashKey))
							dataHashList.remove(dataHashKey);
						gridItemsList.triggerObserver();
					}

				});
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			long Timeout = 60000;
			fileName = file;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					(int) Timeout);
			httpclient.setParams(httpParameters);

			url = params[0];
			// Item id 42 and path /My Docs/A&B give /getDocument?id=42&path=/My%20Docs/A%26B; only
			// spaces and ampersands are escaped, and a null path becomes the literal text null.
			url = url.replace("docID", params[6]);
			String path = " ";
			if (params[5] != null)
				path =  params[5];
			path = path.replace(" ", "%20");
			path = path.replace("&", "%26");

			if (params[5] != null)
				url = url.replace("docPath",path);
			else
				url = url.replace("docPath","null");
			String[] providerHeader = new String [] {params[1],params[2],params[3],params[4]};
			String appSecurityFileName = appContext.getFilesDir()+ "/"
					+ "Managed-App-Security.txt";
			File appSecurity = new File(appSecurityFileName);
			String AppID = " ";
			String InstanceID = " ";
			String aesKey = " ";
			JSONObject valObject = (JSONObject)getContainerDetails(containerName)[0];
			String TokenKey = " ";
			String ServiceUrl = " ";
			try {
				TokenKey = valObject.get("TokenKey").toString();
				ServiceUrl = valObject.getString("ServiceUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Built from the filled relative URL, the provider and the token, so each document
			// path has its own stored hash.
			dataHashKey = url+providerName+TokenKey;
			if (!dataHashList.isEmpty())
				dataHashList.clear();
			dataHashList = dataStore.readData();
			if (ServiceUrl.endsWith("/")){
				url = url.substring(1);
				url = ServiceUrl+url;
			}
			else {
				url = ServiceUrl+url;
			}
			// Only the first three lines of the security file are read; this request sends no
			// RSA-encrypted key.
			try {
				FileReader appIDInputStream = new FileReader(appSecurity);
				BufferedReader bufferReader = new BufferedReader(appIDInputStream);
				int count = 1;
				String line; 
				while((line=bufferReader.readLine())!=null){
					if (count == 1)
						AppID = line;
					else if (count == 2)
						InstanceID = line;
					else if (count == 3)
						aesKey = line;
					count++;
				}
			} catch (Exception e) {
				// A read failure marks the task failed with status 500 and Download, yet the
				// request is still attempted.
				statusCode =  500; 
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				failed = true;
			}

			Security security = new Security();
			ApiValidator apiValidate = new ApiValidator();
			String userHeader = security.aesEncrypt(aesKey,providerHeader[2]);
			String passwordHeader = security.aesEncrypt(aesKey,providerHeader[3]);
			String apiKey = apiValidate.validateApi(AppID, InstanceID);
			
			if (!dataHashList.isEmpty())
				dataHashList.clear();
			dataHashList = dataStore.readData();
			HttpURLConnection connection = null;
			try {
				
				connection = (HttpURLConnection) new URL(url).openConnection();
				String charset = "UTF-8";
				connection.setRequestProperty("Accept-Charset",charset);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept","application/raw-encrypted");
				connection.setRequestProperty("Provider-Type", providerHeader[0]);
				connection.setRequestProperty("Provider-Uri", providerHeader[1]);
				connection.setRequestProperty("username",userHeader);
				connection.setRequestProperty("password",passwordHeader);
				connection.setRequestProperty("apiid", apiKey);
				String enCTokenKey = security.aesEncrypt(aesKey,TokenKey);
				connection.setRequestProperty("TokenKey", enCTokenKey);
				// The stored hash is sent only when a local copy exists.
				if (dataHashList.containsKey(dataHashKey) && fileExists){
					connection.setRequestProperty("DataHash",dataHashList.get(dataHashKey));
				}
				connection.connect();
				statusCode = connection.getResponseCode();
				// A 204 writes nothing; onPostExecute still tries to copy an existing .tmp over
				// the document when fileExists is set.
				if (statusCode == 204)
				{

				}
				else if (statusCode == 200){
					// this will be useful so that you can show a typical 0-
					// 100% progress bar
					int lenghtOfFile = connection.getContentLength();
					// download the file
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[23*1024];
					int len1 = 0;
					long total = 0;

					while ((len1 = in.read(buffer)) != -1) {
						total += len1; 
						// publishing the progress....
						publishProgress((int)(total * 100 / lenghtOfFile));
						bos.write(buffer, 0, len1);

					}
					bos.close();
					in.close();


					byte[] encryptedData = bos.toByteArray();
					bos.flush();
					// The checksum covers the encrypted bytes; a mismatch fails the task before
					// anything is written.
					String checkSumClient = security.checksumCalculatorRaw(encryptedData);
					String checksum = connection.getHeaderField("Checksum");
					if (!checkSumClient.equalsIgnoreCase(checksum)) {
						ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Checksum";
						failed = true;
						return null;
					}
					byte[] decryptedData = security.aesDecryptRaw(aesKey,encryptedData);
					// Writes to the document, or to its .tmp copy when the document already
					// exists.
					saveFile(decryptedData);
				}
				else if (statusCode == 401)
				{
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Credentials";
					failed = true;
				}
				else if (connection.getHeaderField("ErrorMessage") != null) {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "License";
					failed = true;
				} else {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Download";
					failed = true;
				}
			} catch (UnknownHostException e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "NetworkDrop";
				statusCode =  500; 	
				failed = true;
				return null;
			} catch (SocketException e1) {
				statusCode =  500; 
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "NetworkDrop";
				failed = true;
				return null;
			} catch (Exception e) {
				statusCode =  500; 
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				failed = true;
				return null;
			}
			finally {
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!canceled){
				if (failed)
					gridItemsList.triggerObserver();
				else
				{
					if (fileExists) {
						File documentFile = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/"	+ providerName + "/" + fileName);
						File tempFile = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/"	+ providerName + "/" + fileName + ".tmp");
						try {
							FileUtils.copyFile(tempFile, documentFile);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					UnifileDialog myDialog = UnifileDialog.getInstance();
					if (myDialog != null)
						myDialog.setProgress(100);
				}
			}
		}
		@SuppressLint("WorldReadableFiles")
		private void saveFile(byte[] data){

			File rootDir = appContext.getFilesDir();
			File baseDir= new File(rootDir.toString()+ "/"+ containerName + "/"	+ providerName);
			File documentFile= null;
			if (!fileExists)
				documentFile = new File(baseDir,fileName);
			else
				documentFile = new File(baseDir,fileName + ".tmp");
			if (!isWithinDirectory(baseDir, documentFile)) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				return;
			}
			try {
				BufferedOutputStream o = new BufferedOutputStream(new FileOutputStream(documentFile));
				o.write(data);

				o.close();
				documentFile.setReadable(true, false);  
			} catch (Exception e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}

		}
		/**
		 * Compares canonical paths, so .. segments and symbolic links are resolved first; the
		 * trailing separator stops a sibling such as P2 from counting as inside P. An IOException
		 * counts as outside.
		 */
		private boolean isWithinDirectory(File baseDir, File target) {
			try {
				String basePath = baseDir.getCanonicalPath() + File.separator;
				return target.getCanonicalPath().startsWith(basePath);
			} catch (IOException e) {
				return false;
			}
		}
	}
	/**
	 * Background task that fetches the background images and the container's provider list, then
	 * rebuilds the provider folders and their settings files. Parameters: provider endpoint,
	 * container folder, token, background image URL.
	 */
	private class GetProviders extends AsyncTask<String, Void, Void> {

		String errorMessage = " ";
		String rootFolder = " ";
		String AppID = " ";
		String InstanceID = " ";
		String aesKey = " ";
		String rsaKey = " ";
		int statusCode = 0;
		boolean landscapeBackgroundDownloaded = false;
		boolean portraitBackgroundDownloaded = false;
		String tokenKey = " ";
		String url = " ";
		String imageUrl = " ";
		/**
		 * Deletes depth first, children before the directory itself, because File.delete fails on
		 * a non-empty directory.
		 */
		private void deleteDirectory(File fileOrDirectory) {
			if (fileOrDirectory.exists()) {
				File[] myFiles = fileOrDirectory.listFiles();
				if (myFiles != null && myFiles.length > 0) {
					for (File f : myFiles) {
						if (f.isDirectory()) {
							deleteDirectory(f);
						}
						f.delete();
					}
				}
				fileOrDirectory.delete();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (!providersExist){
				File containerDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName);
				if (containerDir.exists()){
					FileFilter dirFilter = new FileFilter() {
						public boolean accept(File file) {
							return file.isDirectory() && !file.getName().equalsIgnoreCase("uniFile-ContainerDetails");
						}
					};
					File[] filesList = containerDir.listFiles(dirFilter);
					if (filesList != null && filesList.length > 0) {
						for (File f : filesList) {
							if (f.isDirectory()) {
								deleteDirectory(f);
							}
							f.delete();
						}
					}
				}
				File mandatoryProvidersAndConfig = new File(appContext.getFilesDir().getAbsolutePath() + "/" +containerName +"/MandatoryProvidersList.txt");
				File suportedProvidersAndConfig = new File(appContext.getFilesDir().getAbsolutePath() + "/" +containerName +"/SupportedProvidersList.txt");
				if (mandatoryProvidersAndConfig.exists())
					mandatoryProvidersAndConfig.delete();
				if (suportedProvidersAndConfig.exists())
					suportedProvidersAndConfig.delete();
				// These keys must match the ones built in doInBackground and getBackgroundImages
				// to hit the stored entries.
				String dHashKey = url+tokenKey;
				String bgLandHash = imageUrl+"landscape"+tokenKey;
				String bgPortHash = imageUrl+"portrait"+tokenKey;
				if (dataHashList.containsKey(dHashKey))
					dataHashList.remove(dHashKey);
				if (dataHashList.containsKey(bgLandHash))
					dataHashList.remove(bgLandHash);
				if (dataHashList.containsKey(bgPortHash))
					dataHashList.remove(bgPortHash);
				dataStore.writeData(dataHashList);
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Cancelled";
				gridItemsList.triggerObserver();
			}


		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		/**
		 * Downloads the landscape or portrait background, chosen by Land or Port in the URL, into
		 * uniFile-containerDetails/backgrounds/Landscape or Portrait as bg.png. After a successful
		 * download it calls itself with the other orientation's URL, and the two downloaded flags
		 * end the recursion. Every path returns true; errors are only logged.
		 */
		private boolean getBackgroundImages(String imageUrl1,String TokenKey){
			try {
				imageUrl = imageUrl1;
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParameters = new BasicHttpParams();
				long Timeout = 6000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						(int) Timeout);
				httpclient.setParams(httpParameters);
				HttpGet httpGet2 = new HttpGet(imageUrl1);
				httpGet2.setHeader("Accept","application/raw");
				// pixeldensities is an integer array resource looked up by name; zero entries are
				// ignored when choosing.
				int arrayID = appContext.getResources().getIdentifier("pixeldensities","array",appContext.getPackageName());
				TypedArray densities = appContext.getResources().obtainTypedArray(arrayID);
				ArrayList<Integer> pixelDensities  = new ArrayList<Integer>();
				for (int i=0;i<densities.length();i++) {
					pixelDensities.add(densities.getInt(i, 0));
				}
				ArrayList<Integer> densityArray = new ArrayList<Integer>();
				for (Integer density : pixelDensities){
					if (density != 0)
						densityArray.add(density);
				}
				DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
				int currentDensity = metrics.densityDpi;
				String densityHeader = " ";
				// Picks the last listed density below the device's: with 160, 240 and 320 listed
				// and a 320 dpi screen it sends 240. When none is lower, the first entry of the
				// full list is sent.
				for (Integer density:densityArray){
					if (density< currentDensity)
						densityHeader = density.toString();
				}
				if (densityHeader.equalsIgnoreCase(" "))
					densityHeader = pixelDensities.get(0).toString();
				httpGet2.setHeader("DpiValue",densityHeader );
				File containerDir = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/uniFile-containerDetails");
				// The backgrounds folder is created only when uniFile-containerDetails itself is
				// first created.
				if (!containerDir.exists()){
					containerDir.mkdir();
					File Dirs = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/uniFile-containerDetails/backgrounds/");
					if (!Dirs.exists()){
						Dirs.mkdir();
					}
				}
				if (StringUtils.containsIgnoreCase(imageUrl1, "Land") && !landscapeBackgroundDownloaded){
					String bgLandHash = imageUrl1+"landscape"+TokenKey;
					File LandscapebackgroundDir = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/uniFile-containerDetails/backgrounds/Landscape");
					File backgroundFile = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/uniFile-containerDetails/backgrounds/Landscape/bg.png");
					// The stored hash is sent only while the image is still on disk, so a deleted
					// image is fetched in full.
					if (dataHashList.containsKey(bgLandHash) && LandscapebackgroundDir.exists() && backgroundFile.exists()){
						httpGet2.setHeader("DataHash",dataHashList.get(bgLandHash));
					}
					if (!LandscapebackgroundDir.exists()){
						LandscapebackgroundDir.mkdir();
					}
					HttpResponse httpResponse = httpclient.execute(httpGet2);
					// statusCode is shared with the provider request, which overwrites it later,
					// so onPostExecute sees only the provider status.
					statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == 204){

					}
					else if (statusCode == 200){
						byte[] imageBytes = IOUtils.toByteArray(httpResponse.getEntity().getContent());
						if (backgroundFile.exists())
							backgroundFile.delete();
						backgroundFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(backgroundFile);
						fos.write(imageBytes);
						fos.flush();
						fos.close();
						landscapeBackgroundDownloaded = true;
						// The other orientation is fetched before this hash is recorded; the
						// entries reach the data store only when the provider request succeeds and
						// doInBackground writes the map.
						getBackgroundImages(imageUrl1.replace("Land", "Port"),TokenKey);
						if (dataHashList.containsKey(bgLandHash))
							dataHashList.remove(bgLandHash);
						if (httpResponse.containsHeader("DataHash"))
							dataHashList.put(bgLandHash, httpResponse.getHeaders("DataHash")[0].getValue());
					}
				}
				else if (StringUtils.containsIgnoreCase(imageUrl1, "Port") && !portraitBackgroundDownloaded){
					String bgPortHash = imageUrl1+"portrait"+TokenKey;
					File PortraitbackgroundDir = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/uniFile-containerDetails/backgrounds/Portrait");
					File backgroundFile = new File(appContext.getFilesDir().getAbsolutePath() + "/"+ containerName + "/uniFile-containerDetails/backgrounds/Portrait/bg.png");
					if (dataHashList.containsKey(bgPortHash) && PortraitbackgroundDir.exists() && backgroundFile.exists()){
						httpGet2.setHeader("DataHash",dataHashList.get(bgPortHash));
					}
					if (!PortraitbackgroundDir.exists()){
						PortraitbackgroundDir.mkdir();
					}
					HttpResponse httpResponse = httpclient.execute(httpGet2);
					statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == 204){

					}
					else if (statusCode == 200){
						byte[] imageBytes = IOUtils.toByteArray(httpResponse.getEntity().getContent());
						if (backgroundFile.exists())
							backgroundFile.delete();
						backgroundFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(backgroundFile);
						fos.write(imageBytes);
						fos.flush();
						fos.close();
						portraitBackgroundDownloaded = true;
						getBackgroundImages(imageUrl1.replace("Port", "Land"),TokenKey);
						if (dataHashList.containsKey(bgPortHash))
							dataHashList.remove(bgPortHash);
						if (httpResponse.containsHeader("DataHash"))
							dataHashList.put(bgPortHash, httpResponse.getHeaders("DataHash")[0].getValue());
						return true;
					}
				}
			} catch (Exception e) {
				Log.d("unifile",e.getMessage());
				return true;
			}
			return true;
		}
		@Override
		protected Void doInBackground(String... params) {
			/* Call the web API */
			ApiValidator apiValidate = new ApiValidator();
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			long Timeout = 6000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					(int) Timeout);
			httpclient.setParams(httpParameters);
			url = params[0];
			tokenKey = params[2];
			rootFolder =  params[1];
			imageUrl =  params[3];
			
			if (!dataHashList.isEmpty())
				dataHashList.clear();
			dataHashList = dataStore.readData();
			// Provider-list key is endpoint plus token, while getBackgroundImages keys are URL
			// plus orientation plus token.
			String dHashKey = url+tokenKey;
			getBackgroundImages(imageUrl,tokenKey);
			HttpGet httpGet = new HttpGet(url);
			if (dataHashList.containsKey(dHashKey))
				httpGet.setHeader("DataHash",dataHashList.get(dHashKey));
			String appSecurityFileName = appContext.getFilesDir()+ "/"
					+ "Managed-App-Security.txt";
			File appSecurity = new File(appSecurityFileName);
			try {
				FileReader appIDInputStream = new FileReader(appSecurity);
				BufferedReader bufferReader = new BufferedReader(appIDInputStream);
				int count = 1;
				String line; 
				while((line=bufferReader.readLine())!=null){
					if (count == 1)
						AppID = line;
					else if (count == 2)
						InstanceID = line;
					else if (count ==3)
						aesKey = line;
					else
						rsaKey = line;
					count++;
				}
			} catch (Exception e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}
			Security security = new Security();
			httpGet.setHeader("Accept", "application/json");
			String apiKey = apiValidate.validateApi(AppID, InstanceID);
			String aesKeyHeader = security.rsaEncrypt(rsaKey,aesKey);
			httpGet.setHeader("AesKey",aesKeyHeader);
			httpGet.setHeader("apiid", apiKey);
			String enCTokenKey = security.aesEncrypt(aesKey,tokenKey);
			httpGet.setHeader("TokenKey",enCTokenKey);
			try {
				HttpResponse response = httpclient.execute(httpGet);

				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 204){

				}
				else if (statusCode == 200){
					InputStream inputStream = response.getEntity().getContent();  
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));  					  
					StringBuilder sb = new StringBuilder();  
					String line;  
					while ((line = br.readLine()) != null) {  
						sb.append(line);  
					} 
					String result = sb.toString();

					JSONObject jObject;
					String decryptString=" "; 
					try {
						jObject = new JSONObject(result);
						decryptString = (String) jObject.get("data");


					} catch (JSONException e) {
						ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Download";
					}

					String checksumClient = security.checksumCalculator(decryptString);
					// A response without a Checksum header skips the check; a mismatch sets status
					// 500 so onPostExecute does not rebuild.
					if (response.containsHeader("Checksum")){
						Header custom = response.getHeaders("Checksum")[0];
						String checksum = custom.getValue();
						if (!checksumClient.equalsIgnoreCase(checksum)) {
							statusCode = 500;
							ErrorManager.appContext = appContext;
							ErrorManager.errorCode = "Checksum";
							return null;
						}
					}

					if (dataHashList.containsKey(dHashKey))
						dataHashList.remove(dHashKey);
					if (response.containsHeader("DataHash"))
						dataHashList.put(dHashKey, response.getHeaders("DataHash")[0].getValue());
					dataStore.writeData(dataHashList);


					buildProvidersList(decryptString);

				}
				else if (response.containsHeader("ErrorMessage")) {
					// The ErrorMessage text decides the code: text containing 401 gives
					// Credentials, Invalid Token gives License, anything else Download.
					errorMessage = response.getHeaders("ErrorMessage")[0].getValue();
					if (errorMessage.contains("401")){
						ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Credentials";
					}
					else if (response.getHeaders("ErrorMessage")[0].getValue().contains("Invalid Token")){
						ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "License";
					}
					else
					{
						ErrorManager.appContext = appContext;
						ErrorManager.errorCode = "Download";
					}

				}
				else 
				{
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Download";
				}
			}catch (SocketException e1) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "NetworkDrop";
			}
			catch (ClientProtocolException e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}
			catch (IOException e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}
			return null;
		}

		private void buildProvidersList(String data) {
			// this function will build the new providers directories that do not
			// exist yet.
			// it will overwrite old configuration if they do exist
			try {
				Gson gsonParser = new Gson();
				Security security = new Security();
				// The decrypted JSON holds MandatoryProviders and SupportedProviders objects; Gson
				// turns nested objects into LinkedHashTreeMap, which the casts below rely on.
				String decryptedProviderData = security.aesDecrypt(aesKey,data);
				HashMap<String, Object> hMap = new HashMap<String, Object>();
				HashMap<String, Object> mapping = gsonParser.fromJson(decryptedProviderData,
						hMap.getClass());

				LinkedHashTreeMap<String, Object> mandatoryProvidersList = (LinkedHashTreeMap<String, Object>) mapping
						.get("MandatoryProviders");

				LinkedHashTreeMap<String, Object> supportedProvidersList = (LinkedHashTreeMap<String, Object>) mapping
						.get("SupportedProviders");

				/* Build providers */
				Object[] mandatoryProviders = mandatoryProvidersList.keySet()
						.toArray();
				File mandatoryProvidersFile = new File(
						appContext.getFilesDir().getAbsolutePath() + "/" +containerName +"/"+"MandatoryProvidersList.txt");
				if (mandatoryProvidersFile.exists())
					mandatoryProvidersFile.delete();
				PrintWriter writerMan = new PrintWriter(mandatoryProvidersFile);
				for (Object mandatoryProvider : mandatoryProviders) {
					LinkedHashTreeMap<String, Object> providerSettingsDic = (LinkedHashTreeMap<String, Object>) mandatoryProvidersList
							.get(mandatoryProvider);
					Object[] providerSettingsProperties = providerSettingsDic
							.keySet().toArray();
					// Each mandatory provider gets its folder, a line in
					// MandatoryProvidersList.txt, a Provider-Config.txt from its Config entry, and
					// a Provider-Settings.txt holding every other entry as a string, null as
					// "null", plus ProviderName.
					buildLocalFolder(mandatoryProvider
							.toString());
					writerMan.write(mandatoryProvider
							.toString());
					writerMan.write("\n");
					HashMap<String, String> providerSettings = new HashMap<String, String>();
					File providerConfigFile = new File(
							appContext.getFilesDir().getAbsolutePath() + "/"  +containerName +"/"+mandatoryProvider.toString() +"/"+ "Provider-Config.txt");
					File providerSettingsFile = new File(
							appContext.getFilesDir().getAbsolutePath() + "/" +containerName +"/"+mandatoryProvider.toString() + "/"+
									"Provider-Settings.txt");
					providerSettings.put("ProviderName",
							mandatoryProvider.toString());
					// Old config and settings files are deleted first, so a provider without a
					// Config entry ends up with no Provider-Config.txt.
					if (providerConfigFile.exists())
						providerConfigFile.delete();
					if (providerSettingsFile.exists())
						providerSettingsFile.delete();
					for (Object setting : providerSettingsProperties) {
						String key = setting.toString();
						if (key.equalsIgnoreCase("Config")) {
							PrintWriter writer = new PrintWriter(providerConfigFile);
							Object config = providerSettingsDic.get(setting);
							String configuration = gsonParser.toJson(config);
							writer.write(configuration);
							writer.close();
						}
						else {
							Object name = providerSettingsDic.get(setting);
							if (name == null)
								providerSettings.put(setting.toString(),
										"null");
							else
								providerSettings.put(setting.toString(),
										name.toString());
						}
					}
					PrintWriter writer = new PrintWriter(providerSettingsFile);
					writer.write(gsonParser.toJson(providerSettings));
					writer.close();
				}
				writerMan.close();
				File supportedConfigurationsFile = new File(
						appContext.getFilesDir().getAbsolutePath() + "/" +containerName +"/"+
								"SupportedProvidersWithConfig.txt");
				if (supportedConfigurationsFile.exists())
					supportedConfigurationsFile.delete();
				// The full supported map with its configs goes to
				// SupportedProvidersWithConfig.txt, and just its names go to
				// SupportedProvidersList.txt.
				String supportedProvidersListWithConfig = gsonParser.toJson(supportedProvidersList);
				PrintWriter out = new PrintWriter(supportedConfigurationsFile.getAbsolutePath());
				out.write(supportedProvidersListWithConfig);
				out.close();
				Object[] supportedProviders = supportedProvidersList.keySet().toArray();
				saveSupportedProvidersList(supportedProviders);
				// Runs after the new folders exist, so only folders missing from the new mandatory
				// list are removed.
				alignMandatoryProviders(mandatoryProviders);
			} catch (Exception e1) {
				// Any failure, such as a missing top-level key, sets Download; files written
				// before it stay.
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}
		}
		private void saveSupportedProvidersList(Object[] supportedProviders) {
			try {
				File supportedProvidersFile = new File(
						appContext.getFilesDir().getAbsolutePath() + "/"  +containerName+ "/"+"SupportedProvidersList.txt");
				if (supportedProvidersFile.exists())
					supportedProvidersFile.delete();
				PrintWriter out = new PrintWriter(supportedProvidersFile
						.getAbsolutePath());
				for (Object key : supportedProviders) {
					out.write(key.toString());
					out.write("\n");
				}
				out.close();
			} catch (Exception e) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
			}
		}
		/**
		 * Deletes each provider folder whose name matches no mandatory provider, ignoring case;
		 * with an empty mandatory list, match never becomes true and nothing is deleted.
		 */
		private void alignMandatoryProviders(Object[] mandatoryProviders) {
			FileFilter dirFilter = new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory() && !file.getName().equals("uniFile-containerDetails");
				}
			};
			File baseDir= new File(rootFolder);
			File[] filesList = baseDir.listFiles(dirFilter);

			for (File providerDirectory : filesList) {
				String directoryName = providerDirectory.getName();
				boolean match = false;
				for (Object provider : mandatoryProviders) {
					if (provider.toString().equalsIgnoreCase(directoryName)) {
						match = false;
						break;
					} else {
						match = true;
					}
				}
				if (match) {
					deleteProviderDirectory(providerDirectory);
				}
			}
		}
		/**
		 * Same depth-first removal as deleteDirectory, without the existence check.
		 */
		private void deleteProviderDirectory(File providerDir) {
			File[] myFiles = providerDir.listFiles();
			if (myFiles != null && myFiles.length > 0) {
				for (File f : myFiles) {
					if (f.isDirectory()) {
						deleteDirectory(f);
					}
					f.delete();
				}
			}
			providerDir.delete();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (statusCode == 200)
				buildContainerItems();
			else if (!providersExist)
				gridItemsList.triggerObserver();
			else if (providersExist)
			{
				/* No connection, but providers were already loaded from disk */
				ErrorManager.errorCode = "NoError";
			}
		}
	}

}
