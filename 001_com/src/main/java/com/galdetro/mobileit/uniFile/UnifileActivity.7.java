package com.galdetro.mobileit.unifile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.ProviderInfo;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver, DialogObserver, LicenseCancelObserver {

	static GridItemTree itemTree = new GridItemTree();

	static	TableRow actionBarRow;
	static 	TableRow actionBarContainerRow;

	public static List<ProviderInfo> providersList;

	static TreeModel homeModel = new TreeModel();

	static GridItem selectedItem = new GridItem();

	static boolean atHome = true;

	public static String currentProviderName = "Hub";

	/**
	 * A single space means no container is open (hub view); it is set together with atHome in the
	 * delete flow below.
	 */
	public static String containerName = " ";

	Activity activity;
	TreeModel associatedModelObject;
	Animation breadCrumbAddAnimation;
	Animation breadCrumbRemoveAnimation;
	DataStore dataStore;
	HorizontalScrollView hsv;
	TreeModel removedNode;
	boolean searchVar = false;
	boolean reload = false;
	String removedNodeJson = " ";
	boolean collectUsageData = false;
	boolean doNotDeleteBreadCrumb = false;

	/**
	 * Handles both container and provider items; each branch only shows a dialog, and the actual
	 * deletion runs in the Ok handler.
	 */
	private void DeleteProvider(GridItem item) {

		//Get item name
		final String itemName = item.getItemName();

		//Delete container
		if (item.getItemType().equalsIgnoreCase(ItemType.Container.toString()))
		{
			// The Personal container is protected; the name match ignores case.
			if (!item.getItemName().equalsIgnoreCase("Personal"))
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("uniFile");
				alert.setMessage("Are you sure you want to delete the container " + itemName);

				// Set an Ok button handler
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reload = true;

						File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + itemName);


						if (collectUsageData) {
							//Report container deletion to Analytics
							EasyTracker easyTracker = EasyTracker.getInstance(UnifileActivity.this);

							easyTracker.send(MapBuilder.createEvent(
									"uniFile Event",							// category
									"Container Deleted",						// action
									itemName,									// label
									null)										// value
									.build());

						}

						File containerLicenseDir = new File(getFilesDir().getAbsolutePath() + "/Licenses");
						if (containerLicenseDir.exists())
						{

							// At most one license is removed, because the loop breaks after the
							// first GUID match.
							for (File file : containerLicenseDir.listFiles())
							{
								String fName=file.getName();
								// License file names are expected to hold "--", with the part
								// after the first "--" compared to the container GUID below.
								String tempName = fName.split("--")[1];

								Gson gsonParser = new Gson();

								// The same container details file is read again for each license
								// file.
								File containerDetails=new File(getFilesDir().getAbsolutePath() + "/" + itemName+"/ContainerDetails.txt");

								try
								{
									String jsonContainerDetails = FileUtils.readFileToString(containerDetails);

									ContainerDetails containerDetailsObject= gsonParser.fromJson(jsonContainerDetails, new ContainerDetails().getClass());

									String containerGuid= containerDetailsObject.getContainerGuid().toString();

									//Remove subscriptions from Notification Hub
									com.galdetro.mobileit.unifilebase.NotificationsManager nManager = new com.galdetro.mobileit.unifilebase.NotificationsManager(getApplicationContext());
									Integer [] tIds = null;
									// This runs for every license file, before the GUID check, so
									// tag updates do not depend on finding a matching license.
									nManager.updateTags(true, containerGuid, tIds);


									// The container folder and license are deleted only when this
									// license belongs to the container; otherwise nothing on disk
									// changes.
									if(tempName.equalsIgnoreCase(containerGuid)) {

										FileReader fileReader =new FileReader(file);

								        BufferedReader bufferedReader = new BufferedReader(fileReader);
								        StringBuilder stringBuilder = new StringBuilder();
								        String line = null;

								        while ((line = bufferedReader.readLine()) != null) {
								            stringBuilder.append(line);
								            stringBuilder.append("\n");



								        }

								        JSONObject mainObject = new JSONObject(stringBuilder.toString());
								        // getString throws if TokenKey is absent, and the empty
								        // catch then leaves the container and license in place.
								        String TokenKey = mainObject.getString("TokenKey");



								        HashMap<String, String> checkTheDarta = new HashMap<String, String>();
						    			checkTheDarta=dataStore.readData();

						    			// Keys are copied to an array first so entries can be
						    			// removed from the map without a
						    			// ConcurrentModificationException.
						    			Object[] keyArray = checkTheDarta.keySet().toArray();

						    			//Remove stored entries that belong to this license's token
						    			for (Object key: keyArray){
						    					String hman = key.toString();

						    			    	 // This is a case-insensitive substring match, so any
						    			    	 // stored key that contains the token is dropped.
						    			    	 if (StringUtils.containsIgnoreCase(hman, TokenKey)){
						    			    		 checkTheDarta.remove(key);

						    			    	 }


						    			}

						    			// The whole filtered map is written back in place of the
						    			// previous data.
						    			dataStore.writeData(checkTheDarta);

								        bufferedReader.close();
								        // Delete container folder

										deleteDirectory(containerDir);

										//Delete its license
										file.delete();
										break;

									}
								}
								catch (Exception ex)
								{

								}

							}
							File listOfLicensers[] = containerLicenseDir.listFiles();
						}
					}


				});

				// Set a Cancel button handler
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				alert.show();
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("uniFile");
				alert.setMessage("Cannot delete Personal container " + itemName);

				// Set an Ok button handler
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Ok.
					}
				});

				alert.show();
			}

		}

		//Delete provider
		if (item.getItemType().equalsIgnoreCase(ItemType.Provider.toString()))
		{
			//Get mandatory provider from local storage
			boolean isMandatoryProvider = false;

			ArrayList<String> listOfMandatoryItems = new ArrayList<String>();
			File fileFile = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName + "/MandatoryProvidersList.txt");

			// The mandatory list is only consulted inside a named container other than Personal;
			// here the Personal match is case-sensitive.
			if (!containerName.equals("Personal") && !containerName.equalsIgnoreCase(" ")) {
				try {
					FileReader fileReader =new FileReader(fileFile);
			        BufferedReader bufferedReader = new BufferedReader(fileReader);
			        String line;
			        while ((line = bufferedReader.readLine()) != null) {
			        	listOfMandatoryItems.add(line);
			        }

					//Loops through mandatory providers
			        for (String mandatoryItem : listOfMandatoryItems) {
			        	if (mandatoryItem.equalsIgnoreCase(item.getItemName() )) {
			        		isMandatoryProvider = true;
			        		break;
			        	}
		        }

			        bufferedReader.close();
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			//Find Local Documents provider name
			String localDocumentsProviderName = getResources().getString(R.string.local_documents);

			if (isMandatoryProvider)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("uniFile");
				alert.setMessage("Cannot delete a Mandatory Provider " + itemName);

				// Set an Ok button handler
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Ok.
					}
				});

				alert.show();
			}
			else if (item.getItemName().equalsIgnoreCase(localDocumentsProviderName ))
			{
				// Local Documents cannot be deleted
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("uniFile");
				alert.setMessage("Cannot delete Local Documents");

				// Set an Ok button handler
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Ok.
					}
				});

				alert.show();
			}
			else
			{
				//Message displayed to user
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("uniFile");
				alert.setMessage("Are you sure you want to delete the provider " + itemName);

				// Set an Ok button handler
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						reload = true;

						//Delete provider folder
						File providerDir = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName + "/" + itemName);

						File providerSettings = new File(providerDir.getAbsolutePath()+"/Provider-Settings.txt");


						HashMap<String, String> settings = new HashMap<String, String>();


						//Read provider settings from Provider-Settings.txt
						try {


							FileReader fileReader = new FileReader(providerSettings);
					        BufferedReader bufferedReader = new BufferedReader(fileReader);
					        StringBuilder stringBuilder = new StringBuilder();
					        String line = null;
					        while ((line = bufferedReader.readLine()) != null) {
					            stringBuilder.append(line);
					            stringBuilder.append("\n");
					        }

							// Create json object from file contents
					        String jsonPropObjects = stringBuilder.toString();
							Gson gsonParser = new Gson();
							// On any read or parse failure settings stays empty, and the analytics
							// label then carries "null" as the provider type.
							settings = gsonParser.fromJson(jsonPropObjects, settings.getClass() );
							bufferedReader.close();
						}
						catch (Exception ex)
						{
						}

						// The settings were read first because Provider-Settings.txt lives inside
						// the folder being deleted.
						deleteDirectory(providerDir);

						if (collectUsageData) {
							//Report provider deletion to Analytics
							EasyTracker easyTracker = EasyTracker.getInstance(UnifileActivity.this);

							easyTracker.send(MapBuilder.createEvent(
									"uniFile Event",							// category
									"Provider Deleted",						// action
									itemName+":"+settings.get("ProviderType")+":"+containerName,	// label
									null)										// value
									.build());

						}


						//Check if last app deleted
						FileFilter filters = new FileFilter() {
		            		public boolean accept(File file) {
		            				return file.isDirectory() && file.isDirectory() && !file.getName().equals("Licenses") && !file.getName().equalsIgnoreCase("Local Documents");
		            		}
		            	};
						File[] fileList = UnifileActivity.this.getFilesDir().listFiles(filters);

						// With more than one remaining folder the current view is rebuilt, and
						// with exactly one the user returns to the hub; with none nothing is
						// reloaded.
						if (fileList.length > 1) {

							// The deepest breadcrumb node becomes the selected item before the
							// reload.
							selectedItem = UnifileActivity.itemTree.getLeafNode(UnifileActivity.itemTree.root).gridItem;


							if (!containerName.equalsIgnoreCase("Personal")) {
								File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName);
								reloadContainer(containerDir);
							} else {
								PersonalContainerAlignment();
							}

						} else if (fileList.length == 1) {
							atHome = true;
							containerName = " ";
							loadHubOnUiThread();
						}

					}
				});

				// Set a Cancel button handler
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				alert.show();

			}

		}
	}

	/**
	 * Returns true when the container holds at least one provider folder not named in
	 * MandatoryProvidersList.txt.
	 */
	private boolean extraProvidersExist(String dirName)	{


		File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + dirName);
		FileFilter appsFilter = new FileFilter() {
        	public boolean accept(File file){return file.isDirectory() && !file.getName().equalsIgnoreCase("unifile-containerDetails");}
        };
		File[] fileList = containerDir.listFiles(appsFilter);
		ArrayList<String> listOfContainerProviders= new ArrayList<String>();
    	for (File f : fileList) {
    		String title = f.getName();
    		listOfContainerProviders.add(title);
    	}


    	ArrayList<String> listOfMandatoryItems = new ArrayList<String>();
		File fileFile = null;
		fileFile = new File(getFilesDir().getAbsolutePath() + "/" + dirName + "/MandatoryProvidersList.txt");

		try {
			FileReader fileReader =new FileReader(fileFile);
	        BufferedReader bufferedReader = new BufferedReader(fileReader);
	        String line;
	        while ((line = bufferedReader.readLine()) != null) {
	        	listOfMandatoryItems.add(line);
	        }

			//Loops through mandatory providers
	        for (String mandatoryItem : listOfMandatoryItems) {
	        	for (String complexItem : listOfContainerProviders) {
	        		if (complexItem.equalsIgnoreCase(mandatoryItem)) {
	        			// Removing inside the for-each is only tolerated because the loop breaks
	        			// right away; only the first case-insensitive match per mandatory name is
	        			// removed.
	        			listOfContainerProviders.remove(complexItem);
	        			break;
	        		}
	        	}

	        }



			bufferedReader.close();

	    	return listOfContainerProviders.size() > 0;

		}catch (Exception ex) {
			ex.printStackTrace();
		}

		// A missing or unreadable mandatory list yields false even when provider folders exist.
		return false;

	}

	private boolean containerExists(ArrayList<GridItem> tempGIList) {

		boolean foundContainer = false;

		for (GridItem gi : tempGIList) {

			// Unlike the other type checks, this match is case-sensitive.
			if (gi.getItemType().equals(ItemType.Container.toString()))
			{

				foundContainer = true;
				break;
			}
		}
		return foundContainer;
	}


	private boolean providerExists(String providerName) {

		boolean foundProvider = false;

		File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName);
		FileFilter appsFilter = new FileFilter() {
            public boolean accept(File file) {
                	return file.isDirectory();
            }
		};

		for (File file : containerDir.listFiles(appsFilter)) {

    		// Provider folder names are matched ignoring case.
    		if (file.getName().equalsIgnoreCase(providerName))
    		{

    			foundProvider = true;
    			break;
    		}
		}


		return foundProvider;
	}

	public void buildBreadCrumb() {

		TreeModel thisModel = UnifileActivity.itemTree.root.rightChild;

		// doNotDeleteBreadCrumb keeps associatedModelObject for exactly one rebuild and is then
		// cleared.
		if (!doNotDeleteBreadCrumb)
		{
			associatedModelObject=null;
		}
		doNotDeleteBreadCrumb=false;
		// A first node without a grid item is dropped from both trees, so the breadcrumb starts
		// empty.
		if (thisModel != null && thisModel.gridItem == null)
		{
			UnifileActivity.itemTree.root.rightChild = null;
			UnifileActivity.homeModel.rightChild = null;
			thisModel = null;
		}



		// Both rows are cleared and then rebuilt by walking the rightChild chain from the root.
		actionBarRow.removeAllViews();
		actionBarContainerRow.removeAllViews();
		actionBarRow.startAnimation(breadCrumbRemoveAnimation);

		while (thisModel != null )
		{
			ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_column, null);
			TextView titleView = (TextView)layout.findViewById(R.id.titleView);

			titleView.setTag(thisModel);

			layout.setOnClickListener(new BreadCrumbItemClick(){

				@Override
				public void onSingleClick(View v) {
					TextView thisLabel = (TextView)v.findViewById(R.id.titleView);

					associatedModelObject = ((TreeModel) thisLabel.getTag());
					// Clicking the last crumb, which has no child, only clears the association and
					// loads nothing.
					if (associatedModelObject.rightChild != null) {
						 removedNode = UnifileActivity.itemTree.findTreeModel(associatedModelObject.gridItem.getItemId());
						 Gson parser = new Gson();
						 // Keeps a JSON snapshot of the node being navigated away from.
						 removedNodeJson = parser.toJson(removedNode);
						 UnifileActivity.itemTree.target=null;

						 // An item id of "-2" marks a search results node
						 if (associatedModelObject.gridItem.getItemId().equalsIgnoreCase("-2"))
						 {
							// The search text is recovered by removing the "Search Results - "
							// prefix from the crumb title.
							String searchStr= associatedModelObject.gridItem.getItemName().replaceAll("Search Results - ", "").trim();

							searchVar=true;
							searchData(searchStr);
						 }
						 else
						 {
							 searchVar=false;
							 loadView(associatedModelObject.gridItem.getItemName(), "", associatedModelObject.gridItem);
						 }
					}
					else
					{
						associatedModelObject = null;
					}


				}

				@Override
				public void onDoubleClick(View v) {

				}

			});

			titleView.setText(thisModel.gridItem.getItemName());
			titleView.setTextColor(Color.WHITE);

			// Folder crumbs go in actionBarRow and every other type goes in the container row.
			if(thisModel.gridItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()))
				actionBarRow.addView(layout);
			else
				actionBarContainerRow.addView(layout);

			TreeModel leaf = itemTree.getLeafNode(itemTree.root);
			// Only the deepest crumb animates; this is a reference comparison.
			if (leaf == thisModel)
				layout.startAnimation(breadCrumbAddAnimation);

			thisModel = thisModel.rightChild;
		}


		// The 80 ms delay lets the newly added crumbs lay out before the view scrolls fully right.
		Handler h = new Handler();
	    h.postDelayed(new Runnable() {
	      public void run() {
	      	hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	      }
	    }, 80);
	}

	/**
	 * Returns provider folder names that are not mandatory, or every provider folder when
	 * MandatoryProvidersList.txt is absent.
	 */
	private ArrayList<String> getListofProviders()
	{

		File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + containerName);

		File mandatoryProvidersList = new File (containerDir, "MandatoryProvidersList.txt");
		ArrayList<String> listOfMandatoryProviders= new ArrayList<String>();


		ArrayList<String> listOfProviders= new ArrayList<String>();

		if (!mandatoryProvidersList.exists())
		{
			FileFilter dirFilter = new FileFilter() {
	        	public boolean accept(File file){return file.isDirectory() && !file.getName().equalsIgnoreCase("unifile-containerDetails");}
	        };

			for (File dir : containerDir.listFiles(dirFilter))
			{

				String dirName = dir.getName();
				listOfProviders.add(dirName);
			}

		}
		else
		{
			//Loads arraylist with mandatory providers
			try {

				FileReader fileReader =new FileReader(mandatoryProvidersList);
		        BufferedReader bufferedReader = new BufferedReader(fileReader);
		        String line;
		        while ((line = bufferedReader.readLine()) != null) {
		        	listOfMandatoryProviders.add(line);
		        }

				// If reading fails partway, names not yet read count as non-mandatory.
				bufferedReader.close();

			}catch (Exception ex) {
				ex.printStackTrace();
			}

			FileFilter dirFilter = new FileFilter() {
	        	public boolean accept(File file){return file.isDirectory() && !file.getName().equalsIgnoreCase("unifile-containerDetails");}
	        };


			//Loads arraylist with all providers
			//foreach providers, if provider is not mandatory to added to list
			for (File dir : containerDir.listFiles(dirFilter))
			{

				String dirName = dir.getName();
				boolean mandatoryProvider = false;

				for (String mandatoryName: listOfMandatoryProviders) {

					if (dirName.equalsIgnoreCase(mandatoryName))
					{
						mandatoryProvider = true;
					}
				}

				if (!mandatoryProvider)
					listOfProviders.add(dirName);
			}

		}

		// The natural String order is case-sensitive, so ["dropbox", "Box"] sorts to ["Box",
		// "dropbox"].
		Collections.sort(listOfProviders );

		return listOfProviders;
	}

	private void reloadContainer(File containerDir)
	{
		// Resets the error state and the current provider before the container grid is rebuilt.
		ErrorManager.errorCode = "NoError";
		UnifileActivity.currentProviderName = "Hub";

		FileFilter mandatoryFilter = new FileFilter() {
        	public boolean accept(File file){return file.isDirectory() && !file.getName().equalsIgnoreCase("unifile-containerDetails");}
		};

		// Every directory except unifile-containerDetails is listed here, whether or not it is
		// mandatory.
		File[] mandatoryProvidersList = (containerDir.listFiles(mandatoryFilter));


		//Adds in mandatory providers
		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();

		for (File mandatoryProvider : mandatoryProvidersList) {

			 GridItem gridItem = new GridItem();
			 gridItem.setItemName(mandatoryProvider.getName());
			 gridItem.setItemType(ItemType.Provider);

			 // Every provider item gets the same fixed parent and item ids.
			 gridItem.setParentItemId("-1");
			 gridItem.setItemId("0");

			 GridItemsList.gridItems.add(gridItem);
		}

		// Observers are only notified when at least one item was added; an empty container leaves
		// the grid cleared but not signalled.
		if (GridItemsList.gridItems.size() > 0) {

			ProviderFactory.gridItemsList.triggerObserver();
		}
	}

	/**
	 * Maps each provider key in SupportedProvidersWithConfig.txt to its "Category" value.
	 */
	HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();
	private void getSupportedProviderCategory() {

		LinkedHashTreeMap<String,Object> supportedConfigFileContents= new LinkedHashTreeMap<String,Object>();



		File supportedProviderListFile = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName+"/SupportedProvidersWithConfig.txt");


		try {

			FileReader fileReader =new FileReader(supportedProviderListFile);
	        BufferedReader bufferedReader = new BufferedReader(fileReader);
	        StringBuilder stringBuilder = new StringBuilder();
	        String line = null;
	        while ((line = bufferedReader.readLine()) != null) {
	            stringBuilder.append(line);
	            stringBuilder.append("\n");
	        }

	        Gson gsonSPC = new Gson();

	        // The file is expected to be a JSON object whose values are objects holding a
	        // "Category" string.
	        supportedConfigFileContents = gsonSPC.fromJson(stringBuilder.toString(), supportedConfigFileContents.getClass());

	        Object[] supportedContainersConfig= supportedConfigFileContents.keySet().toArray();

	        for (Object supportedContainerName: supportedContainersConfig){

	        	LinkedHashTreeMap<String,Object> providerConfig = new LinkedHashTreeMap<String,Object>();
	        	providerConfig =(LinkedHashTreeMap<String,Object>) supportedConfigFileContents.get(supportedContainerName);


				String categoryInfo= (String) providerConfig.get("Category");
				supportedProviderCategory.put(supportedContainerName.toString(), categoryInfo);

	        }

	        bufferedReader.close();

		}catch (Exception ex) {

		}
	}

	/**
	 * Returns an empty list when SupportedProvidersList.txt does not exist.
	 */
	private ArrayList<String> getSupportedProvidersForContainer() {

		ArrayList<String> supportedProvidersListByContainer= new ArrayList<String>();

		File supportedProviderListFile = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName+"/SupportedProvidersList.txt");

		try {

			if (supportedProviderListFile.exists())
			{
				FileReader fileReader =new FileReader(supportedProviderListFile);
		        BufferedReader bufferedReader = new BufferedReader(fileReader);
		        String line;
		        while ((line = bufferedReader.readLine()) != null) {
		        	supportedProvidersListByContainer.add(line);
		        }

		        bufferedReader.close();
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return supportedProvidersListByContainer;
	}

}
