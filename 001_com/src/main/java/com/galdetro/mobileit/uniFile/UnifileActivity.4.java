package com.galdetro.mobileit.unifile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.app.licensing.LicenseView;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.NotificationHubUnauthorizedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver, DialogObserver, LicenseCancelObserver  {
	
	/****************** Delete Container and Provider Variables ******************/
	public static String currentProviderName = "Hub";
	
	/******************************************************/
	
	/****************** Extension Manager Variables ******************/
	static ProviderFactory providerFactory;		
	/************************************************************/
	
	/****************** Notification Hub Variables ******************/
	static NotificationHub hub;
	/*****************************************************************/
	
	/******************** Grid Variables ********************/
	GridView gridview;			
	GridAdapter adapter;
	public static String containerName = " ";
	public static boolean isPaid = false;
	boolean openingLocalDocuments = false;
	ArrayList<GridItem> currentItems = new ArrayList<GridItem>();
	/********************************************************/	
	
	/******************** Dialog Variables ********************/
    UnifileDialog unifileDialog;
    /**********************************************************/
    
    /******************** Tree Variables ********************/
    static GridItemTree itemTree = new GridItemTree(); 		// The application tree data structure used for navigation
    TreeModel associatedModelObject;			  	// The model object associated with the current model view				
    static TreeModel homeModel = new TreeModel();	// The 'Home' or 'Root' tree node
    static boolean atHome = true;
	boolean backPressedBool = false;
	/**********************************************************/
    
    /******************** Licensing Variables ********************/
	static boolean isLicenseViewOpen = false;
	Context context;
	LicenseView licenseManager;
    static boolean isCredentialsViewOpen = false;
    /************************************************************/
    
    /******************** Local Variables ********************/
    static boolean accessCodeHasFocus = false;
    static boolean emailHasFocus = false;
    static boolean usernameHasFocus = false;
    static boolean passwordHasFocus = false;
	static String accessCodeText = " ";
	static String emailText = " ";
	static String userNameText = " ";
	static String passwordText = " ";
	
	AlertDialog credentialsDialog;
    DataStore dataStore;
	boolean searchVar = false;
	boolean isDisplayingDialog = false;
	boolean isFileDialog = false;
	/*********************************************************/
	
    /******************** Personalization Variables ********************/
    String color = " ";
    HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();
    boolean showSearch = false;
    /********************************************************************/
    
    /******************** Edit Provider Name Dialog Variables ********************/
    String name;
    EditText providerName;
    boolean saveToLocal = false;
    /*****************************************************************************/
 
    /******************** Provider List Variables ********************/
    ListView providerList;
    ListAdapter mobileArrayAdapter;
    int colorResourceId = 0;
    /*****************************************************************/
    
    /******************** Push Notification Variables ********************/
	public static GoogleCloudMessaging gcm;
	/************************************************************/
	
	@Override
	public void onBackPressed() {
		
		if (itemTree.root.rightChild != null) {
			TreeModel parentNode;
			TreeModel leafNode;
			
			leafNode = itemTree.getLeafNode(itemTree.root);
			backPressedBool = true;
			
			if (searchVar) {
				gridview.setSelection(0);						
					
				searchVar = false;
				name = currentProviderName;
				// As below, the parent is taken before the leaf is deleted; the search result node
				// is dropped and its parent reloaded.
				parentNode = itemTree.getParent(itemTree.getLeafNode(itemTree.root)); 					
				itemTree.delete(leafNode);
				itemTree.target = null;
				loadView(parentNode.gridItem.getItemName(),"nav",parentNode.gridItem);	
				
			}
			else if (isLicenseViewOpen) {
				// Back while the license view is open only clears the flag; no navigation happens.
				isLicenseViewOpen = false;
			}
			else {				
				// Filter that detects container folders in the files directory
				FileFilter containerFilter = new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if (pathname.isDirectory() && !(pathname.getName().equals("Licenses")) && !(pathname.getName().equals("Local Documents")))
							return true;
						else
							return false;
					}
				};
				
				// Container folders are the directories under the files directory other than
				// "Licenses" and "Local Documents".
				File[] containers = getFilesDir().listFiles(containerFilter); 
					
				// Back goes straight to the hub from Local Documents, from a container, or from a
				// provider when only one container folder exists, since no container level is left
				// to return to.
				if (currentProviderName.equalsIgnoreCase("local documents") || leafNode.gridItem.getItemType().equalsIgnoreCase(ItemType.Container.toString()) ||  (leafNode.gridItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) && containers.length == 1)){
					gridview.setSelection(0);
					atHome = true;
					containerName = " ";
					currentProviderName = "Hub";
					loadHub();
				}
				else {
					gridview.setSelection(0);
					// The parent is looked up from the leaf, so this has to happen before the leaf
					// is deleted.
					parentNode = itemTree.getParent(leafNode); 					
					itemTree.delete(leafNode);
					itemTree.target = null;
					loadView(parentNode.gridItem.getItemName(),"nav",parentNode.gridItem);	
				}	
				
			}	
			
		}
		else {
			// With nothing right of the root the user is at the hub, and back ends the whole
			// process rather than just this activity.
			System.exit(0);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
	    try {
	         info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    }
	    catch (ClassCastException e) {
	         Log.e("MENU", "bad menuInfo", e);
	         return;
	    }
	
	    GridItem griditem = (GridItem)adapter.getItem(info.position);
	    
	    if(griditem.getItemType().equalsIgnoreCase(ItemType.Container.toString()) || griditem.getItemType().equalsIgnoreCase(ItemType.Provider.toString())){
	    	
	    	if (v.getId()== R.id.gridview)
	    	{
	    		if (currentProviderName.equalsIgnoreCase("local documents")) {
	    			MenuInflater inflater = getMenuInflater();
				    inflater.inflate(R.menu.local_documents_menu, menu);
	    		}
	    		else
	    		{	    			
	    			MenuInflater inflater = getMenuInflater();
	    			boolean isMandatory = false;
	    			
	    			// "Personal" and the blank no-container name have no mandatory list. Any read
	    			// failure leaves isMandatory false, so the item gets the ordinary provider
	    			// menu.
	    			if (!containerName.equalsIgnoreCase("Personal") && !containerName.equalsIgnoreCase(" ")){
	    				//***************** Reading the container's mandatory providers ******************//
	    				ArrayList<String> mandatoryProviders = new ArrayList<String>(); 
	    				// The list sits at files/<container>/MandatoryProvidersList.txt, one
	    				// provider name per line, matched without regard to case.
	    				File mandatoryProviderFile = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/" + "MandatoryProvidersList" + ".txt"); 
	    				try {
	    					FileReader reader = new FileReader(mandatoryProviderFile);
	    	    			BufferedReader buffer = new BufferedReader(reader);
	    	    			String line;
	    	    			
	    	    			while ((line = buffer.readLine()) != null) {
	    	    				mandatoryProviders.add(line);
	    	    			}
	    	    			
	    	    			for (String mandatoryProvider : mandatoryProviders) {
	    	    				if (mandatoryProvider.equalsIgnoreCase(griditem.getItemName())) {
	    	    					isMandatory = true;
	    	    					break;
	    	    				}
	    	    			}
	    	
	    	    			buffer.close();
						} catch (Exception e) {
							e.printStackTrace();
						}    				
	    			}    
	
	    			String localDocuments = getResources().getString(R.string.local_documents);
	    			
	    			// Local Documents, Personal and mandatory providers get the mandatory menu,
	    			// which onContextItemSelected handles only as open and cancel.
	    			if (griditem.getItemName().equalsIgnoreCase(localDocuments) || griditem.getItemName().equalsIgnoreCase("Personal") || isMandatory)
	    				inflater.inflate(R.menu.mandatory_provider_menu, menu);
	    			else
	    				inflater.inflate(R.menu.provider_menu, menu);
	    		}
	    	}
	    }
	    else if (griditem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) && !(griditem.getItemId().equalsIgnoreCase("-3")))
	    {
	    	MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.folder_menu, menu);
	    }
	    else if (griditem.getItemType().equalsIgnoreCase(ItemType.Document.toString()) && !currentProviderName.equalsIgnoreCase("local documents"))
	    {
	    	MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.document_menu, menu);
	    }
	    else if(!(griditem.getItemId().equalsIgnoreCase("-3")))
	    {
	    	MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.local_documents_menu, menu);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean menuResult = true;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		GridItem griditem = (GridItem)adapter.getItem(info.position);
		
		switch (item.getItemId()) {
			case R.id.providerOpen:
				loadView(griditem.getItemName(),"",griditem);
				break;
			
			case R.id.providerCancel:
				break;
			
			case R.id.providerDelete:
				DeleteProvider(griditem);				
				break;
			
			case R.id.folderOpen:
				loadView(griditem.getItemName(),"",griditem);
				break;
			
			case R.id.folderCancel:
				break;
			
			case R.id.localOpen:	
				loadView(griditem.getItemName(),"",griditem);
				break;
			
			case R.id.localCancel:				
				break;
			
			case R.id.localDelete:
				DeleteLocalDocuments(griditem);
				break;
				
			case R.id.mandatoryProviderOpen:
				loadView(griditem.getItemName(),"",griditem);				
				break;
			
			case R.id.mandatoryProviderCancel:				
				break;	
				
			case R.id.documentOpen:	
				loadView(griditem.getItemName(),"",griditem);
				break;
			
			case R.id.documentDownload:
				// The download flag is set before loadView so it is in place when the document
				// loads.
				saveToLocal = true;
				loadView(griditem.getItemName(),"",griditem);
				break;
			
			case R.id.documentCancel:				
				break;
			
			default:
				menuResult = super.onContextItemSelected(item);
		}
		
		return menuResult;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_unifile, menu);
		// The first item of the options menu is always hidden.
		menu.getItem(0).setVisible(false);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		/******************** Serializing Model Objects ********************/
	    Gson gsonParser = new Gson();
	    // Items, tree and model object are stored as Gson JSON strings so they can be restored
	    // after the activity is recreated.
	    String itemsListString = gsonParser.toJson(currentItems);
	    outState.putString("GridItems", itemsListString);
	    outState.putString("ContainerName", containerName);
	    outState.putString("ProviderName", currentProviderName);
	    outState.putBoolean("IsPaid", isPaid);
	    
	    String breadCrumbString = gsonParser.toJson(itemTree);
	    String ModelObject = gsonParser.toJson(associatedModelObject);
	    
	    /******************** Setting Model Objects ********************/
	    outState.putSerializable("providerCategories", supportedProviderCategory);
	    outState.putString("BreadCrumb", breadCrumbString);
	    outState.putString("ModelObject", ModelObject);
	    outState.putString("Color", color);
	    outState.putInt("ColorResourceID", colorResourceId);
	    outState.putBoolean("SearchEnabled", showSearch);
	    outState.putBoolean("DisplayingDialog", isDisplayingDialog);
	    outState.putBoolean("isFileDialog", isFileDialog);
	    
	    // Progress is read from unifileDialog only while a file dialog is showing.
	    if (isDisplayingDialog && isFileDialog) {
	    	outState.putInt("DialogProgress", unifileDialog.getProgress());
		}
        
	    /******************** Saving Account Settings ********************/
	    if (isLicenseViewOpen) {
	    	EditText emailEditText = (EditText)licenseManager.licenseDialog.findViewById(R.id.emailEditText);
	    	EditText accessCodeEditText = (EditText)licenseManager.licenseDialog.findViewById(R.id.licenseEditText);
	    	
	    	emailText = emailEditText.getText().toString();
	    	accessCodeText = accessCodeEditText.getText().toString();
	    	
	    	if (emailEditText.hasFocus())
	    		emailHasFocus = true;
	    	
	    	if (accessCodeEditText.hasFocus())
	    		accessCodeHasFocus = true;
	    	
	    }
	    
	    if (isCredentialsViewOpen) {
	    	if (credentialsDialog != null) {
		    	EditText userNameEditText = (EditText) credentialsDialog.findViewById(R.id.credentialsEditText1);
		    	EditText globalPassword = (EditText) credentialsDialog.findViewById(R.id.credentialsEditText2);
		    	
		    	userNameText = userNameEditText.getText().toString();
		    	passwordText = globalPassword.getText().toString();
		    	
		    	if(userNameEditText.hasFocus())
		    		usernameHasFocus = true;
		    	
		    	if(globalPassword.hasFocus())
		    		passwordHasFocus = true;
	    	}
		}
	    
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Static fields are lost when the process is restarted, so the version store is recreated
		// if needed.
		if (SplashActivity.appVersion == null)
			SplashActivity.appVersion = new DataStore(getSharedPreferences("AppVersion", Context.MODE_PRIVATE));
		
		File localDocumentsFolder = new File(getFilesDir().getAbsolutePath() + "/Local Documents");
		// mkdir makes only this one level, under the files directory.
		if (!localDocumentsFolder.exists())
			localDocumentsFolder.mkdir();
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		
		if (data != null) {
			importData(data);
			// The data is cleared after import so a later onResume on the same intent does not
			// import the file again.
			getIntent().setData(null);
		}
		
	}
	
	protected void AddProviderList(String[] provList) {
		mobileArrayAdapter = new ListAdapter(context, provList);
		providerList.setAdapter(mobileArrayAdapter);
		providerList.setOnItemClickListener(SupportedProviderClickListiner);		
	}
	
	public void registerWithNotificationHubs() {
		final Context currentContext = getApplicationContext();
		// Registration runs off the main thread. Any exception, including an unauthorized hub, is
		// only returned from doInBackground and is not reported.
		new AsyncTask() {
		    @Override
		    protected Object doInBackground(Object... params) {
		        Exception error;
		        try {
		            SplashActivity.regid = UnifileActivity.gcm.register("YOUR_GCM_SENDER_ID");
		            
		            String tagsFileString = currentContext.getFilesDir() + "/Notification-Tags.txt";
		            File tagsFile = FileUtils.getFile(tagsFileString);
		            // Tags are read one per line from Notification-Tags.txt. If the file is
		            // missing, readLines throws and hub registration is skipped.
		            List<String> tagsList = FileUtils.readLines(tagsFile);		            
		            String[] ss = new String[tagsList.size()];
		            String[] tags = tagsList.toArray(new String[tagsList.size()]);
		                      
		            UnifileActivity.hub.register(SplashActivity.regid, tags);
		            error = null;
		        }
		        catch (NotificationHubUnauthorizedException unauthorizedException) {
		            error = unauthorizedException;
		        }
		        catch (Exception e) {
		            error = e;
		        }

		        return error;
		            
		    }
		}.execute(null, null, null);
	}
	
	/**
	 * Accepts strings such as "#FF0000" and throws IllegalArgumentException on unparsable input.
	 */
	public int changeColor(String parseColor) {
		return Color.parseColor(parseColor);
	}
	
	private void getLocalDocuments() {
		// Getting extension class to be loaded
		String providerTypeClass = getResources().getString(R.providerRegistration.Local);
		Class<?> classToInvestigate;
		
		try {
			
			classToInvestigate = Class.forName(providerTypeClass);
			// The provider class named in resources must declare a constructor taking exactly
			// (Context, the runtime class of dataStore, String). Any failure is swallowed and
			// providerFactory keeps its previous value.
			Class[] argumentsType = new Class[]{Context.class, dataStore.getClass(), containerName.getClass()};
			Constructor<?> constructor = classToInvestigate.getDeclaredConstructor(argumentsType);
			Object[] constructorArguments = new Object[]{this, dataStore, containerName};
			
			// loading class
			providerFactory = (ProviderFactory) constructor.newInstance(constructorArguments);
			providerFactory.getMetadata(null);
		}
		catch (Exception e) {
		}				
	}
	
	private void DeleteLocalDocuments(GridItem griditem) {
		File documentFile = new File(getFilesDir().getAbsolutePath() + "/Local Documents/" + griditem.getItemName());
		documentFile.delete();
		// The listing is rebuilt after the delete so the grid no longer shows the removed file.
		getLocalDocuments();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void playLocalFile(GridItem gridItem) {
		File localDocumentsDir = new File(getFilesDir().getAbsolutePath() + "/Local Documents");
		File documentFile = null;
		File[] subFiles;
		boolean found = false;
		
		FilenameFilter nameFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				// "Local Documents.txt" is skipped so it can never be matched as a document.
				if (filename.equalsIgnoreCase("Local Documents.txt"))
					return false;
				else
					return true;
			}
		};
		subFiles = localDocumentsDir.listFiles(nameFilter);
		
		for (File subFile : subFiles){
			if(subFile.getName().equalsIgnoreCase(gridItem.getItemName())){
				found = true;
				documentFile = subFile;
				break;
			}
		}
			
		if (!found) {
			File filesDir = getApplicationContext().getFilesDir();	
			String newDir = filesDir.toString() + "/" + containerName + "/" + providerName; 
			documentFile = new File(newDir,gridItem.getItemName());	
		}
		
		// The document is copied to the external cache Download folder so the viewing app can open
		// it through a file URI. Any older copy is deleted first.
		String externalStorageString = getExternalCacheDir() + "/Download/";
		File  externalStorage = new File(externalStorageString);
		File documentFileExternal = new File(externalStorage, documentFile.getName());
		
		if (documentFileExternal.exists()) {
			documentFileExternal.delete();
		}
		
		try {
			FileUtils.copyFile(documentFile, documentFileExternal);
		} 
		catch (IOException e) {
			Log.d("MobileiT.uniFile", e.getMessage());
		}
			
		MimeTypeMap map = MimeTypeMap.getSingleton();
	    // For "report.pdf" the extension is "pdf". With no dot lastIndexOf gives -1, so the whole
	    // name is used as the extension.
	    int index = documentFileExternal.getName().lastIndexOf(".");
	    String ext = documentFileExternal.getName().substring(index + 1);
	    String type = map.getMimeTypeFromExtension(ext);
		
	    try {
	        
	        if (type == null)
	            type = "*/*";
	        
	        Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.parse("file://"+documentFileExternal.getAbsolutePath());
			
			// HTML files are sent to the stock browser. If that browser is not installed,
			// startActivity throws and the unsupported file type error is shown.
			if (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html")) {				
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
			}
			
			if (ext.equalsIgnoreCase("url")) {
				try {
					FileReader reader = new FileReader(documentFileExternal);
					BufferedReader buffer = new BufferedReader(reader);
					String temp;
					String urlLink = " ";

					// The link is taken from the last line of the shortcut file
					while ((temp = buffer.readLine()) != null) {
						urlLink = temp;
					}

					urlLink = urlLink.substring(urlLink.indexOf("=") + 1);

					// The "http" prefix check also covers "https", so those links are left
					// unchanged.
					if (!urlLink.startsWith("http") && !urlLink.startsWith("https")) {
						urlLink = "http://" + urlLink;
					}
					
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink));
					
					buffer.close();
				} catch (Exception e) {
					ErrorManager.appContext = UnifileActivity.this;
					ErrorManager.errorCode = "Download";
					ErrorManager.displayErrorDialog();
				}			
			} else {
				intent.setDataAndType(uri, type);
			}

			startActivity(intent);
			
	    }
	    catch (Exception e) {	        
	    	ErrorManager.appContext = this;
	        ErrorManager.errorCode = "UnsupportedFileType";
	        ErrorManager.displayErrorDialog();
	    }
	
	}
	
	private void importData(Uri data) {

		String scheme = data.getScheme();
		boolean equals = ContentResolver.SCHEME_FILE.equals(scheme);

		try {
			// Only file scheme URIs are handled; any other scheme does nothing.
			if (equals) {
				// A .gmlic file is read in full, with each line ending in "\n", and passed to the
				// licensing view as the access code.
				if (StringUtils.endsWithIgnoreCase(data.getPath(), ".gmlic")) {
					ContentResolver cr = getContentResolver();
					InputStream is = cr.openInputStream(data);
					if (is == null) {
						return;
					}

					StringBuffer buf = new StringBuffer();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							is));

					String str;
					if (is != null) {
						while ((str = reader.readLine()) != null) {
							buf.append(str + "\n");
						}
					}
					is.close();

					String accessCodeString = buf.toString();
					
					LicensingView(accessCodeString);

				} else {

					File localDocumentsDir = new File(getFilesDir().getAbsolutePath() + "/Local Documents");
					
					File dataFile = new File(data.getPath()).getCanonicalFile();
					String appDataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
					// Canonical paths resolve ".." and symbolic links before this check, so a file
					// URI naming this app's own data directory, or anything under it, is refused
					// before any copy. The separator suffix keeps a sibling directory whose name
					// merely starts with the same text from matching.
					if (dataFile.getPath().equals(appDataDir) || dataFile.getPath().startsWith(appDataDir + File.separator)) {
						return;
					}
					String fileName = dataFile.getName();
					File destFile = new File(localDocumentsDir, fileName);
					
					FileUtils.copyFile(dataFile, destFile);
					
					GridItem gridItem = new GridItem();
					gridItem.setItemName("Local Documents");
					gridItem.setItemType(ItemType.Provider);
					gridItem.setItemId("0");
					
					// The tree is rebuilt as home then Local Documents, so back from the imported
					// view returns to the hub.
					itemTree = new GridItemTree();
					homeModel = new TreeModel();
					homeModel.rightChild = null;
					TreeModel treeModel = new TreeModel();
				    treeModel.gridItem = gridItem;
				    treeModel.rightChild = null;
				    
				    itemTree.add(homeModel);
				    itemTree.add(treeModel);
				    
					openingLocalDocuments = true;
					loadView("Local Documents", null, gridItem);
					
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	void PersonalContainerAlignment() {
		String providerDirectoryString;
		File providerDirectory;
		File documentFile;
		File[] personalProviders;
		String data;
		Gson gsonParser;
		HashMap<String, String> providerSettings;
		HashMap<String, String> map;
		ErrorManager.errorCode = "NoError";
		currentProviderName = "Hub";
		File personalDir1 = new File(getFilesDir().getAbsolutePath() + "/Personal");
		
		FileFilter directoryFilterPersonal = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		};
		
		personalProviders = personalDir1.listFiles(directoryFilterPersonal);

		// The shared grid list is emptied before it is rebuilt from the Personal folder.
		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();
				
		for (File subFile : personalProviders) {
			providerDirectoryString = context.getFilesDir() + "/Personal/" + subFile.getName();
			providerDirectory = new File(providerDirectoryString);
			
			documentFile = new File(providerDirectory.getAbsolutePath() + "/" + "Provider-Settings.txt");

			// Each Personal subdirectory becomes a provider item only if its Provider-Settings.txt
			// can be read and parsed as JSON; otherwise it is left out.
			try {
				FileReader reader = new FileReader(documentFile);
				BufferedReader buffer = new BufferedReader(reader);
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				
				while ((line = buffer.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				
				data = stringBuilder.toString();
				
				gsonParser = new Gson();
				providerSettings = new HashMap<String, String>();
				map = gsonParser.fromJson(data, providerSettings.getClass());
				
				GridItem providerItem = new GridItem();
				providerItem.setItemName(subFile.getName());
				providerItem.setItemType(ItemType.Provider);
				// Personal provider items get parent id "-1" and item id "0".
				providerItem.setParentItemId("-1");
				providerItem.setItemId("0");
				GridItemsList.gridItems.add(providerItem);
				
				buffer.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}		
		
		}
		
		// Observers are notified once, after the whole list has been rebuilt.
		ProviderFactory.gridItemsList.triggerObserver();
		
	}
	
}
