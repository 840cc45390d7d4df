package com.galdetro.mobileit.unifile;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.AccountManager.AccountHandler;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.galdetro.mobileit.unifilebase.networkmanager.NetworkManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;

/**
 * The `UnifileActivity` class provides functionalities related to file management and interaction
 * with different providers and containers.
 * It extends the `Activity` class and implements various interfaces to enable communication between
 * different components of the app.
 */
@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver, DialogObserver,LicenseCancelObserver {
	/**
	 * These fields are static, so the tree, the selection, the factory and the names outlive any
	 * one instance of the activity and are shared by every instance.
	 */
	static GridItemTree itemTree = new GridItemTree();
	static GridItem selectedItem = new GridItem();
	static ProviderFactory providerFactory;
	static boolean atHome = true;
    /**
     * These are filled from the provider settings or from the stored account for the container,
     * and are then copied into the settings map handed to the factory.
     */
    public static String company_username = "";
    public static String company_password = "";
	public static String currentProviderName = "Hub";
	/**
	 * A single space means no container is chosen. loadView compares against it and then swaps in
	 * Personal.
	 */
	public static String containerName = " ";

    Activity activity;
	EditText searchText;
    HashMap<String, String> currentProviderSettings;
    String currentFactoryMethod;
	/**
	 * In the dispatch in loadView, this only blocks the provider case. A container under Hub is
	 * loaded even after back is pressed.
	 */
	boolean backPressedBool = false;
    GridItem currentGridItem;
	HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();
	boolean reload = false;
	AccountHandler account = new AccountHandler();
	boolean saveToLocal = false;
	ArrayList<String> supportedProviderlist = new ArrayList<String>();
	DataStore dataStore;
	int colorResourceId = 0;
    boolean doNotDeleteBreadCrumb= false;
    boolean showLoadingDialog = true;

    /**
     * Loads the view for the given provider and grid item.
     *
     * @param name  The name of the provider or item.
     * @param nav   The name of the navigation item.
     * @param gridItem The GridItem object representing the selected provider or item.
     */
    @SuppressLint("DefaultLocale")
    void loadView(String name, String nav, GridItem gridItem) {
        atHome = false;

        GridItem currentItem = new GridItem();

        // Check if gridItem is not null and perform necessary operations if it is not null
        if (gridItem != null){

            selectedItem = gridItem;

            if (gridItem.getItemType().equals(ItemType.Provider.toString()))
				currentProviderName = name;

            // Check if the provider name is "Local Documents" and load local documents if true
            String localDocuments = getResources().getString(R.string.local_documents);

            // Local documents return before any container handling, so containerName and the
            // supported-provider tables keep their previous values.
            if(name.equalsIgnoreCase(localDocuments)){
				currentProviderName = "Local Documents";
                getLocalDocuments();
                return;
            }

            // Check if the gridItem is a container and update container-related variables
            if(gridItem.getItemType().equals(ItemType.Container.toString())){
				containerName = gridItem.getItemName();
                
                //clear previous supportedProviderlist and supportedProviderCategory if not empty.
                if(!supportedProviderlist.isEmpty())
                    supportedProviderlist.clear();

                if(!supportedProviderCategory.isEmpty())
                    supportedProviderCategory.clear();
                
                if(!containerName.equalsIgnoreCase(" ")){
                    supportedProviderlist = getSupportedProvidersForContainer();
                    
                    // The Personal container, or a container that lists no providers, falls back
                    // to this fixed table that maps provider type to category.
                    if(!containerName.equalsIgnoreCase("Personal") && !supportedProviderlist.isEmpty())
                    getSupportedProviderCategory();
                    
                    else {
                        //Add the supported providers together with their category
                        supportedProviderCategory.put("Google Drive", "Cloud");
                        supportedProviderCategory.put("Dropbox", "Cloud");
                        supportedProviderCategory.put("SkyDrive", "Cloud");
                        supportedProviderCategory.put("Windows Share", "Network");
                        supportedProviderCategory.put("FTP","Network");
                        supportedProviderCategory.put("SFTP", "Network");
                        supportedProviderCategory.put("Box", "Cloud");
                        supportedProviderCategory.put("SharePoint 2010/2013", "Network");
                        supportedProviderCategory.put("WebDAV", "Network");
                        supportedProviderCategory.put("SharePoint (Managed)", "Managed");
                        supportedProviderCategory.put("WebDAV (Managed)","Managed");
                    }
                }
                
				// After a container is picked, the provider resets to Hub, so the dispatch below
				// takes the container branch.
				currentProviderName = "Hub";

            }

            // If the containerName is a "space" then technically no container is selected
			if(containerName==" ") {
                // Default to the Personal container if no container is selected
				containerName = "Personal";
			}
			
			currentItem = gridItem;

        }
        // Dispatch on the current provider and the type of the current item
		if (currentProviderName.equals("Local Documents") && currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString())) 
            playLocalFile(currentItem);
        
        else if ((currentProviderName.equals("Hub") && currentItem.getItemType().equals(ItemType.Container.toString())) || (currentItem.getItemType().equals(ItemType.Provider.toString())) && !backPressedBool) {	
			// Because && binds tighter than ||, this reads as (Hub and Container) or (Provider and
			// not back pressed). Only container and provider items get in.
			Boolean personalAlignment = false;
			
			if(containerName.equalsIgnoreCase("Personal") && currentItem.getItemType().equals(ItemType.Container.toString())){
				personalAlignment = true;
				PersonalContainerAlignment();
			}
			
			if (!personalAlignment) {
				
				if(!containerName.equalsIgnoreCase("Personal")){
                        NetworkManager.appContext = this;
						int res = NetworkManager.checkNetworkStatus();

                        // Check if there is no network connection and the container holds no provider directories
                        File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + containerName);
                        // The uniFile-containerDetails directory is excluded, so only provider
                        // directories count as content cached for offline use.
                        FileFilter mandatoryProviderFilter = new FileFilter() {
                            public boolean accept(File pathname) {
                                return pathname.isDirectory() && !pathname.getName().equals("uniFile-containerDetails");
                            }
                        };

                        File[] mandatoryProvidersDirs = containerDir.listFiles(mandatoryProviderFilter);

                        // listFiles returns null when the container directory does not exist.
                        // Offline use is refused only when nothing is cached.
                        if((res == -1 && (mandatoryProvidersDirs == null || mandatoryProvidersDirs.length == 0))){
                            // Set the error code to indicate no network connection and trigger the observer.
                            ErrorManager.appContext = this;
							ErrorManager.errorCode = "NoNetwork";
                            // The error goes out through the grid observer rather than a dialog.
                            ProviderFactory.gridItemsList.triggerObserver();
						}
						else if(currentItem.getItemType().equals(ItemType.Container.toString())) {
							//Instantiate the factory class
							String providerTypeClass = getResources().getString(R.providerRegistration.Managed);
							
							try {
								Class<?> classToInvestigate = Class.forName(providerTypeClass);
                                
								// Create a constructor object and set the constructor parameter types
								@SuppressWarnings({ "rawtypes", "unchecked" })
								Class[] argumentsType = new Class[]{Context.class, dataStore.getClass(), containerName.getClass()};
                                
								// Get the constructor object and the arguments for the constructor
								Constructor<?> constructor = classToInvestigate.getDeclaredConstructor(argumentsType);
								Object[] constructorArguments = new Object[]{this, dataStore, containerName};

								// Create an instance of the `ProviderFactory` class using the constructor and `newInstance()` method
                                providerFactory = (ProviderFactory) constructor.newInstance(constructorArguments);
							} 

								catch (IllegalArgumentException e) {
								// Every reflection failure is only printed, and providerFactory
								// keeps whatever value it had before. getProviders below then runs
								// on that value.
								e.printStackTrace();
							} 
								catch (InstantiationException e) {
								e.printStackTrace();
							} 
								catch (IllegalAccessException e) {
								e.printStackTrace();
							} 
								catch (InvocationTargetException e) {
								e.printStackTrace();
							}
                            	catch (ClassNotFoundException e) {
                                e.printStackTrace();
							}
                            	catch (NoSuchMethodException e) {
								e.printStackTrace();
							}

                            // Create File objects for the mandatory and supported providers lists
							File mandatoryProvidersFile = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/MandatoryProvidersList.txt");
							File supportedProvidersFile = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/SupportedProvidersList.txt");

                            // If neither the mandatory nor the supported providers lists exist
                            if (!mandatoryProvidersFile.exists() && !supportedProvidersFile.exists()){
								// The loading dialog shows only on a first visit, when neither
								// provider list is cached. getProviders runs either way.
								showDialog(false);
                            }
								providerFactory.getProviders();
						}
						else if(currentItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()) ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString())   ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString()) ){
										
                            
                            // Only provider items reach this point. The item name becomes the
                            // provider directory name that loadProviderInContainer reads from.
                            currentProviderName = currentItem.getItemName();								
								loadProviderInContainer(nav, currentItem, name);
								}
					}							
		            else if(containerName.equalsIgnoreCase("Personal") && currentProviderName.equalsIgnoreCase("Hub") && currentItem.getItemType().equalsIgnoreCase(ItemType.Container.toString())){
							PersonalContainerAlignment();
						}
						else if(containerName.equalsIgnoreCase("Personal") && (currentItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString())
								|| currentItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())
								|| currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))){
									currentProviderName = currentItem.getItemName();								
									loadProviderInContainer(nav, currentItem, name);
						}
			}
		} 
                else if(containerName.equalsIgnoreCase("Personal") && currentProviderName.equalsIgnoreCase("Hub") && currentItem.getItemType().equalsIgnoreCase(ItemType.Container.toString())){
					PersonalContainerAlignment();
				}
				else if(containerName.equalsIgnoreCase("Personal") && (currentItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString())
						|| currentItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())
						|| currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))){
						// Unlike the branch above, this does not update currentProviderName, so
						// the previous provider directory is used.
						loadProviderInContainer(nav, currentItem, name);
				}
                	else {
                            // This takes everything else: folders, documents, SharePoint lists and
                            // webs, and providers reopened after back is pressed.
                            loadProviderInContainer(nav, currentItem, name);
				}
		}
    /**
     * Loads a provider and its metadata, sub directories or content based on the given `currentItem`.
     * Checks network connectivity, prepares the provider context, and handles different provider types.
     *
     * @param nav          The name of the navigation item.
     * @param currentItem  The GridItem object representing the selected item.
     * @param name         The name of the provider or item.
     */
	@SuppressLint("DefaultLocale")
    void loadProviderInContainer(String nav, GridItem currentItem, String name)
	{
        currentGridItem = currentItem;

		NetworkManager.appContext = this;
        int res = NetworkManager.checkNetworkStatus();
		// The layout is filesDir/container/provider, holding Provider-Settings.txt and
		// Provider-Metadata.txt.
		String providerDirectoryString = getFilesDir() + "/" + containerName + "/" +currentProviderName;
        File providerDirectory = new File(providerDirectoryString);
		File documentFile = new File(providerDirectory,"Provider-Metadata.txt");

		// Offline loading works only when the provider metadata is already cached.
		if(res == -1 && !documentFile.exists()){
            //Set the error code and trigger observer
			ErrorManager.appContext = this;
			ErrorManager.errorCode = "NoNetwork";
            ProviderFactory.gridItemsList.triggerObserver();
		}
		else{
		try {
			// A missing settings file ends in the FileNotFoundException catch, and nothing is
			// loaded.
			FileReader reader = new FileReader(providerDirectoryString + "/Provider-Settings.txt");
			// reads one line at a time and appends to StringBuilder
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader buff = new BufferedReader(reader);
			String line;
			while ((line = buff.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append('\n');
			}
			String providerConfigJson = stringBuilder.toString();
			Gson gsonParser = new Gson();
			HashMap<String, String> providerSettings = gsonParser.fromJson(providerConfigJson, new HashMap<String, String>().getClass());
			// This is a final alias so the dialog listener can capture the map. It is the same
			// object, so the credential changes made below show through it.
			final HashMap<String, String> providerSettingsForDialog = providerSettings;
			currentProviderSettings = providerSettings;
			String type = providerSettings.get("ProviderType");
			// Spaces go first, so "(Managed)" must match without a leading space. For example,
			// "SharePoint 2010/2013" becomes "SharePoint", "WebDAV (Managed)" becomes "WebDAV",
			// and "Google Drive" becomes "GoogleDrive".
			type = type.replace(" ", "");
			type = type.replace("(Managed)", "");
			type = type.replace("2010/2013", "");
			int typeResourceId = getResources().getIdentifier(type, "providerColor",getPackageName());
			colorResourceId = typeResourceId;
			Class<?> classToInvestigate;
			
			String providerType = providerSettings.get("ProviderType");
			String factoryKey;
			// Any Managed type maps to "Managed". Other types lose their spaces, and then anything
			// containing "SharePoint" (case-sensitive) maps to "SharePoint". For example,
			// "SharePoint 2010/2013" goes to "SharePoint2010/2013" and then to "SharePoint".
			if(StringUtils.containsIgnoreCase(providerType, "Managed"))
				factoryKey = "Managed";
			else 
				factoryKey = providerType.replaceAll(" ", "");
			
			if(StringUtils.contains(factoryKey, "SharePoint"))
				factoryKey = "SharePoint";
			
			// Every provider type needs a matching providerRegistration resource. getIdentifier
			// returns 0 for an unknown name, and getString(0) throws Resources.NotFoundException.
			int factoryResourceId = getResources().getIdentifier(factoryKey, "providerRegistration",getPackageName());
			classToInvestigate = Class.forName(getResources().getString(factoryResourceId));
		
			// Create a constructor object and set the constructor parameter types
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Class[] argumentsType = new Class[]{Context.class, dataStore.getClass(), String.class};		
			
			// Get the constructor object and the arguments for the constructor
			Constructor<?> constructor = classToInvestigate.getDeclaredConstructor(argumentsType);
			// The factory is built for the container. The provider itself is chosen by the
			// settings passed to each call.
			Object[] constructorArguments = new Object[]{this, dataStore, containerName};
	
			// Create an instance of the `ProviderFactory` class using the constructor and `newInstance()` method
			providerFactory = (ProviderFactory) constructor.newInstance(constructorArguments);
			
			company_username = providerSettings.get("Username");	
			
            
			// When the provider uses domain credentials, load them from the stored account
            if ((currentItem.getItemType().equals(ItemType.Provider.toString()) || 
                currentItem.getItemType().equals(ItemType.Folder.toString()) || 
                currentItem.getItemType().equals(ItemType.Document.toString())) && 
                providerSettings.containsKey("UseDomainCredentials") && 
                providerSettings.get("UseDomainCredentials").equalsIgnoreCase("true")) {
                
                // Domain credentials are stored per container and replace the Username and
                // Password from the settings file.
                Account existingAccount = account.getAccount(containerName);
                if (existingAccount != null) {
                    // This resets the flag, which an earlier credential prompt may have cleared.
                    showLoadingDialog = true;
                    String[] authData = account.getAuthData(existingAccount);
                    company_username = authData[0];
                    company_password = authData[1];
                    
                    //This checks if the providerSettings already contains a "Username" key, and if so, removes that key-value pair.
                    if (providerSettings.containsKey("Username"))
                        providerSettings.remove("Username");
                    //This does something similar for the "Password" key.
                    if (providerSettings.containsKey("Password"))
                        providerSettings.remove("Password");
                    providerSettings.put("Username", company_username);
                    providerSettings.put("Password", company_password);
                    
                } else if (currentItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString())) {
                    //Loads the dialog that handles the credentials, by chaining it to the getMetadata() method
                    showLoadingDialog = false;
                    // With no stored account, the credential dialog calls getMetadata itself.
                    // Clearing showLoadingDialog stops the provider branch below from calling it a
                    // second time.
                    Credentials(providerSettings, currentItem, "getMetadata");
                }
            }		
			if(currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
			{			
				// The category table is rebuilt because a document can be opened without loadView
				// having filled it. put simply overwrites existing entries.
				if(!containerName.equalsIgnoreCase(" ")){
					supportedProviderlist = getSupportedProvidersForContainer();
					
					if(!containerName.equalsIgnoreCase("Personal") && !supportedProviderlist.isEmpty())
						getSupportedProviderCategory();
					else {
						//Add the supported providers together with their category
						supportedProviderCategory.put("Google Drive", "Cloud");
						supportedProviderCategory.put("Dropbox", "Cloud");
						supportedProviderCategory.put("SkyDrive", "Cloud");
						supportedProviderCategory.put("Windows Share", "Network");
						supportedProviderCategory.put("FTP","Network");
						supportedProviderCategory.put("SFTP", "Network");
						supportedProviderCategory.put("Box", "Cloud");
						supportedProviderCategory.put("SharePoint 2010/2013", "Network");
						supportedProviderCategory.put("WebDAV", "Network");
						supportedProviderCategory.put("SharePoint (Managed)", "Managed");
						supportedProviderCategory.put("WebDAV (Managed)","Managed");					
					}
				}
			
				// The lookup uses the raw ProviderType, for example "Dropbox" gives "Cloud". A
				// type missing from the table gives null, which loadFileContent then calls
				// equalsIgnoreCase on.
				String providerCategory = supportedProviderCategory.get(providerSettings.get("ProviderType"));
				currentFactoryMethod="getFileContent";
				// Only sizes ending in "MB" are parsed, and anything else counts as 0. For
				// example, "12,5 MB" becomes "12.5", which is 12.5 and over the limit.
				String sizeString = currentItem.getItemSize();
				float size = 0;
				if(sizeString.endsWith("MB")){
					sizeString = sizeString.replace("MB", "");
					//for some regional settings it can occur that the decimal number is separated by "," insted of ".", this will cause exception -> replace(",",".")
					size = Float.parseFloat(sizeString.replace(",", ".").trim());
					}
				// Per the dialog text, a status of 0 means a mobile network. Files over 10 MB on
				// it ask first, and Cancel loads nothing.
				if(size>10.0 && res ==0){
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("uniFile");
					alert.setMessage("Connected to your mobile network. Do you still wish to continue?");
	
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							loadFileContent(providerCategory, providerSettingsForDialog, currentItem);
	                    }
	                });
	
	               alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {} // Canceled.
	               });
	
	               alert.show();
				}
                else
                {
					loadFileContent(providerCategory, providerSettings, currentItem);
				}
			}
			else if(currentItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) || 
					currentItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString())|| 
					currentItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString()))
			{
				// SharePoint lists and webs are browsed like folders.
				reload = false;
				currentFactoryMethod="getSbDirs";
				showDialog(false);		
				providerFactory.getSubDirectoriesAndFiles(currentProviderName, currentItem);
			}
			else if(currentItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString())){
				currentFactoryMethod="getMetadata";
				reload = false;

                if(showLoadingDialog){
                    // The loading dialog shows only when the metadata is not cached yet.
                    File documentFile2 = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/" + currentProviderName + "/Provider-Metadata.txt");
                    if (!documentFile2.exists())
                        showDialog(false);

                    providerFactory.getMetadata(providerSettings);
                }
			}
			buff.close();
		
		}catch (ClassNotFoundException e) { 
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 	
	}
	}
    /**
     * Loads the content of a file based on the given `providerCategory`, `providerSettings`,
     * and `currentItem`. Handles different provider categories (e.g., Network, Managed, Cloud) and
     * loads the file content accordingly.
     *
     * @param providerCategory The category of the provider (e.g., Network, Managed, Cloud).
     * @param providerSettings The HashMap containing provider settings (username, password, etc.).
     * @param currentItem      The GridItem object representing the selected file item.
     */
	private void loadFileContent(String providerCategory,HashMap<String, String> providerSettings, GridItem currentItem) {
        // Network providers skip the domain-credential swap and fetch by the parent item id.
        if (!providerCategory.equalsIgnoreCase("Network")) {
        if(providerSettings.containsKey("UseDomainCredentials") && providerSettings.get("UseDomainCredentials").equalsIgnoreCase("true")){
				Account existingAccount = account.getAccount(containerName);
				if(existingAccount != null){
					String[] authData = account.getAuthData(existingAccount);
					company_username = authData[0];
					company_password = authData[1];

                    //This checks if the providerSettings already contains a "Username" key, and if so, removes that key-value pair.
					if(providerSettings.containsKey("Username"))
						providerSettings.remove("Username");
					//This does something similar for the "Password" key.	
					if(providerSettings.containsKey("Password"))
						providerSettings.remove("Password");
					
					providerSettings.put("Username", company_username);
					providerSettings.put("Password", company_password);
				}
			}
            if(providerCategory.equalsIgnoreCase("Managed")){

                    // A cached copy lives under filesDir/container/provider/itemName. The dialog
                    // shows only when it is absent, and the file is fetched in both cases.
                    File documentFile = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/" + currentProviderName+"/"+currentItem.getItemName());
                       if(!documentFile.exists()){
                          showDialog(true);
                       }
                    else if (documentFile.exists() && saveToLocal) {
                        // With saveToLocal set, the cached copy is opened or saved before the
                        // fresh fetch starts.
                        openOrSaveFile();
                    }
                   providerFactory.getFileContent(providerSettings, currentItem.getItemPath(), currentItem, saveToLocal);
                   }
            else{
                showDialog(true);
                // Cloud providers get the literal string "null" as the path, not a null reference.
                providerFactory.getFileContent(providerSettings, "null", currentItem, saveToLocal);
            }
		}
		else{
			showDialog(true);
			providerFactory.getFileContent(providerSettings, currentItem.getParentItemId(), currentItem, saveToLocal);
		}
	}
    /**
     * Checks if the screen keyboard on the phone is open, and if so, closes it.
     */
    public void phoneKeyboardCheck() {
		// This relies on the activity and searchText fields having been set beforehand.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText()) { // verify if the soft keyboard is open
			imm.toggleSoftInput(2, 0);
			searchText.clearFocus();
		}
	}
    /**
     * Searches data in the specified `currentProviderName` using the provided `searchStr`.
     * Initializes the appropriate provider factory class based on the provider type and performs
     * the search operation in the provider's data.
     *
     * @param searchStr The search query string to find matching data in the provider.
     */
	private void searchData(String searchStr) {
		String providerDirectoryString = getApplicationContext().getFilesDir() + "/" + containerName + "/" +currentProviderName;
		File providerDirectory = new File(providerDirectoryString);
		File documentFile = new File(providerDirectory,"Provider-Settings.txt");
		try {
			FileReader reader = new FileReader(documentFile);
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader buff = new BufferedReader(reader);
			String line;
			while ((line = buff.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append('\n');
			}
			String providerConfigJson = stringBuilder.toString();
			Gson gsonParser = new Gson();
			HashMap<String, String> providerSettings = gsonParser.fromJson(providerConfigJson, new HashMap<String, String>().getClass());
			Class<?> classToInvestigate;
			
			String providerType = providerSettings.get("ProviderType");
			String factoryKey;
			if(StringUtils.containsIgnoreCase(providerType, "Managed"))
				factoryKey = "Managed";
			else 
				factoryKey = providerType.replaceAll(" ", "");
			
			if(StringUtils.contains(factoryKey, "SharePoint"))
				factoryKey = "SharePoint";
			
			int factoryResourceId = getResources().getIdentifier(factoryKey, "providerRegistration",getPackageName());
			classToInvestigate = Class.forName(getResources().getString(factoryResourceId));
		
			// Create a constructor object and set the constructor parameter types
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Class[] argumentsType = new Class[]{Context.class, dataStore.getClass(), String.class};		
			
			// Get the constructor object and the arguments for the constructor
			Constructor<?> constructor = classToInvestigate.getDeclaredConstructor(argumentsType);
			// The factory is chosen the same way as in loadProviderInContainer. The search runs
			// against currentProviderName.
			Object[] constructorArguments = new Object[]{this, dataStore, containerName};
	
			// Create an instance of the `ProviderFactory` class using the constructor and `newInstance()` method
			providerFactory = (ProviderFactory) constructor.newInstance(constructorArguments);
			
			showDialog(false);
			
			TreeModel searchNode = new TreeModel();
			searchNode.gridItem = new GridItem();
			searchNode.gridItem.setItemName("Search Results - "+ searchStr);
            // The fixed id "-2" lets an earlier search node be found and removed, so the tree
            // holds at most one search result node.
            searchNode.gridItem.setItemId("-2");
			searchNode.gridItem.setItemType(ItemType.Folder);
			searchNode.rightChild = null;
			TreeModel foundNode = itemTree.findTreeModel(searchNode.gridItem.getItemId());
			if(foundNode!=null)
			{
				itemTree.delete(foundNode);
			}
            // This is set before add so the breadcrumb is kept while the search node is inserted.
            doNotDeleteBreadCrumb = true;
            itemTree.add(searchNode);

			providerFactory.searchProvider(searchStr,currentProviderName);
 
			buff.close();
			
		}catch (Exception e) { }
	}
}
