package com.galdetro.mobileit.unifile;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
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
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The main grid screen. update() is the single repaint path after grid, dialog and license
 * callbacks, and it works from the shared static state below.
 */
@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver, DialogObserver,LicenseCancelObserver {

	//UI Elements.
	GridView gridview;
	EditText searchText;
	ImageButton addProviderButton;
	ImageButton SearchButton;
	ImageButton settingsButton;
	View mDrawerLinear;
	RelativeLayout footer;
	DrawerLayout mDrawerLayout;
	//Adapter for GridView.
	GridAdapter adapter;
	static ProviderFactory providerFactory;
	//static variables used for the interaction between the GridView, GridObserver and DialogObserver.
	static GridItem selectedItem = new GridItem();
	ArrayList<GridItem> currentItems = new ArrayList<GridItem>();
	/**
	 * This is the breadcrumb tree, static and shared with the grid and dialog callbacks. Levels
	 * are linked through rightChild.
	 */
	static GridItemTree itemTree = new GridItemTree();
	static boolean atHome = true;
	boolean backPressedBool = false;
	boolean searchVar = false;
	boolean isDisplayingDialog = false;
	boolean isFileDialog = false;
	static boolean reloadState =false;
	/**
	 * This is a color string passed to changeColor for the action bar and footer, and handed to
	 * the adapter.
	 */
	String color = " ";
	/**
	 * "Hub" means no provider is open.
	 */
	public static String currentProviderName  = "Hub";
	HashMap<String,String> supportedProviderCategory = new HashMap<String,String>();
	boolean reload = false;
	boolean showSearch  = false;
	ArrayList<GridItem> searchResults= new ArrayList<GridItem>();
	TreeModel removedNode;
	String removedNodeJson = " ";
	static boolean isCredentialsViewOpen = false;
	boolean homeClicked = false;
	ArrayList<String> supportedProviderlist = new ArrayList<String>();
	Context context;
	HashMap<String, String> currentProviderSettings;
	String currentFactoryMethod;
	GridItem currentGridItem;
	/**
	 * A single space means no container is open.
	 */
	public static String containerName = " ";
	UnifileDialog unifileDialog;
	ViewGroup actionBarLayout;
	boolean doNotChangeColor = false;
	int colorResourceId = 0;
	TreeModel associatedModelObject;
	boolean doNotDeleteBreadCrumb = false;


	/**
	 * Refreshes the UI: handles errors, displays the breadcrumb, the search and add a provider controls
	 * and changes the color of the action bar and footer.
	 */
	@Override
	public void update()
	{ 
		//Delete the associated node from the breadcrumb unless told not to.
		if (!doNotDeleteBreadCrumb && associatedModelObject!=null)
			itemTree.delete(associatedModelObject);

		// This marks that an error dialog was shown. It stops the resource color lookup and keeps
		// errorCode from being reset at the end of this method.
		boolean dialogDisplay = false;
		if(!ErrorManager.errorCode.equalsIgnoreCase("NoError") && !ErrorManager.errorCode.equalsIgnoreCase("Cancelled"))
		{
			if(unifileDialog!=null)
			{
				unifileDialog.dismiss();
				isDisplayingDialog = false;
				isFileDialog = false;
			}
			// After an error, the selection falls back to the last node left in the breadcrumb.
			selectedItem = itemTree.getLeafNode(itemTree.root).gridItem ;
			dialogDisplay = true;
			ErrorManager.displayErrorDialog();
			// On a reload the error is cleared right after its dialog is shown, so the NoError
			// repaint below still runs on this pass.
			if(reloadState)
				ErrorManager.errorCode = "NoError";
		}

		if(currentProviderSettings != null){
			if(currentProviderSettings.containsKey("UseDomainCredentials"))
			{
				if(ErrorManager.errorCode.equalsIgnoreCase("Credentials") && currentProviderSettings.get("UseDomainCredentials").equals("true"))
				{
					// For a credentials error on a provider set to use domain credentials, the
					// credentials prompt is reopened instead of the breadcrumb being rolled back.
					Credentials(currentProviderSettings, currentGridItem, currentFactoryMethod);
				}
				//If there is an error other than a credentials error. Delete the last node from the bread crumb and change the selected item variable to the previous node/node.
				else if( !ErrorManager.errorCode.equalsIgnoreCase("NoError")){
					if(removedNode != null)
					{
						Gson gsonParser = new Gson();
						//Get the new model object associated with the node that needs to be removed.
						removedNode = itemTree.findTreeModel(associatedModelObject.gridItem.getItemId());
						removedNodeJson = gsonParser.toJson(removedNode);
						itemTree.delete(associatedModelObject);
						// The node is serialized before delete and rebuilt from that JSON
						// afterwards, so the node put back is a detached copy carrying the state
						// it had in the tree before removal.
						removedNode = gsonParser.fromJson(removedNodeJson , removedNode.getClass());
						itemTree.add(removedNode);
						buildBreadCrumb();
					}
					else
						selectedItem = itemTree.getLeafNode(itemTree.root).gridItem ;
				}
			}
		}
		// The repaint runs only when there is no error. Error paths go straight to the flag resets
		// at the end.
		if(ErrorManager.errorCode.equalsIgnoreCase("NoError"))
		{
			//Only checked outside the Personal container and the Local Documents provider.
			if(!atHome && !(containerName.equalsIgnoreCase("Personal")) && !(currentProviderName.equalsIgnoreCase("Local Documents")))
			{
				//If the user just deleted a container.
				if(GridItemsList.refreshContainer)
				{
					if(containerName.equalsIgnoreCase(GridItemsList.containerName))
					{
						currentProviderName  = "Hub";
						GridItemsList.refreshContainer = false;
						GridItemsList.refreshProvider = false;
						GridItemsList.providerName = " ";
						//Before removing the deleted container node from the bread crumb.....Check if the selected Item is not the container that was just deleted.
						if(!selectedItem.getItemName().equalsIgnoreCase(GridItemsList.containerName))
						{
							// The breadcrumb runs root, then the container (root.rightChild), then
							// the provider (its rightChild). Cutting the container link drops it
							// and everything below it. The selection first moves to that
							// container's item.
							selectedItem = itemTree.root.rightChild.gridItem;
							itemTree.root.rightChild= null;
						}
					}
				}
				//If the user just deleted a provider.
				else if(GridItemsList.refreshProvider)
				{
					if(currentProviderName.equalsIgnoreCase(GridItemsList.providerName))
					{
						currentProviderName = GridItemsList.providerName;
						containerName = GridItemsList.containerName;
						GridItemsList.refreshContainer = false;
						GridItemsList.refreshProvider = false;
						GridItemsList.containerName = " ";
						//Before removing the deleted provider node from the bread crumb.....Check if the selected Item is not the provider that was just deleted.
						if(!selectedItem.getItemName().equalsIgnoreCase(GridItemsList.providerName))
						{
							// This is the provider level of the breadcrumb. The selection moves to
							// that node's item before the link is cut.
							selectedItem = itemTree.root.rightChild.rightChild.gridItem;
							itemTree.root.rightChild.rightChild= null;
						}	
					}
				}
				//If a folder or document is selected.
				else if(GridItemsList.refreshProvider || GridItemsList.refreshContainer || (selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())  || selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString())))
				{ }
				//Otherwise nothing is repainted.
				else
					return;

			}

			//If no error dialog was displayed, take the color from the resource id.
			if(!dialogDisplay)
			{
				//If there is a resource id.
				if(!doNotChangeColor && colorResourceId!=0)
				{
					//Get the resource id.
					color = getResources().getString(colorResourceId);
				}
				// doNotChangeColor holds for one update only.
				doNotChangeColor = false;
			}
			if(!reloadState)
			{
				//If the dialog is open close it!
				if((unifileDialog!=null) && isDisplayingDialog)
				{
					unifileDialog.dismiss();
					isDisplayingDialog = false;
					isFileDialog = false;
				}					
			}

			//If a provider is selected, show search only if it is searchable.
			if(!atHome && selectedItem.getItemType() != null)
			{
				// When a provider is selected, search follows that provider's searchable flag.
				// Other item types keep the previous value.
				if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()))
				{
					if(!providerFactory.isSearchable())
						showSearch = false;
					else
						showSearch = true;
				}
			}

			//Get phone's orientation.
			int orientation = getResources().getConfiguration().orientation;
			//Inside a container other than Personal use the container's background image, otherwise white.
			if(containerName.equalsIgnoreCase("Personal") || containerName.equalsIgnoreCase(" "))
			{
				// Personal and the hub use a plain white background. Containers load an
				// orientation-specific bg.png from internal storage.
				gridview.setBackgroundColor(Color.WHITE);
			}
			else
			{
				File example = null;
				if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					example = new File(getFilesDir().getAbsolutePath() +"/" + containerName + "/uniFile-containerDetails/backgrounds/Landscape/bg.png");
				}
				else if(orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					example = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/uniFile-containerDetails/backgrounds/Portrait/bg.png");
				}	
				
				@SuppressWarnings("deprecation")
				Drawable backgroundDrawable = BitmapDrawable.createFromPath(example.getAbsolutePath());
				gridview.setBackgroundDrawable(backgroundDrawable);
			}
			// This is cleared after a successful pass, so a later error takes the fallback branch
			// that resets selectedItem.
			removedNode = null;


			//Get the HashMap.
			HashMap<String, String> appMap = new HashMap<String, String>();
			try{
				// If reading fails, appMap stays empty and the writes below store only the keys
				// put there.
				appMap= SplashActivity.appVersion.readData();}
			catch(Exception e1)
			{
				Log.e("uniFile",e1.getMessage());
			}

			//Sort the current items by name.
			currentItems  = GridItemsList.gridItems;	
			// Collections.sort is stable, so this name order survives inside each group of the
			// later type sort. Example: folders B and A and document C end up as A, B, C.
			Collections.sort(currentItems, new Comparator<GridItem>() {
				@Override
				public int compare(GridItem item1, GridItem item2) {
					return item1.getItemName().compareTo(item2.getItemName());
				}
			});

			adapter.setContainerName(containerName);
			//Sort by Folders first.
			if(selectedItem != null && selectedItem.getItemType() != null )
			{
				if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())
						|| selectedItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString())|| selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()) )
				{
					// Only Folder/Document and SPWeb/SPList pairs are ordered. Every other pair
					// compares equal, so those items keep the name order from the previous sort.
					Collections.sort(currentItems, new Comparator<GridItem>() {
						@Override
						public int compare(GridItem item1, GridItem item2) {
							if(item1.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) && item2.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
							{return -1;}
							else if(item1.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) && item2.getItemType().equalsIgnoreCase(ItemType.Folder.toString()))
							{return 0;}
							else if (item1.getItemType().equalsIgnoreCase(ItemType.Document.toString()) && item2.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
							{return 0;}
							else if(item1.getItemType().equalsIgnoreCase(ItemType.Document.toString()) && item2.getItemType().equalsIgnoreCase(ItemType.Folder.toString()))
							{return 1;}
							//SP sort.
							else if (item1.getItemType().equalsIgnoreCase(ItemType.SPList.toString()) && item2.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString()))
							{return 1;}
							else if (item1.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString()) && item2.getItemType().equalsIgnoreCase(ItemType.SPList.toString()))
							{return -1;}
							else
								return 0;
						}
					});

				}
			}

			showOrHideAdvertisments();

			if(selectedItem != null)
			{
				// user has selected a document.
				if(selectedItem.getItemType() != null && selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
				{
					adapter.color =  color;
					actionBarLayout.setBackgroundColor(changeColor(color));
					footer.setBackgroundColor(changeColor(color));
					Boolean containerDetailsExist = true;
					File containerDetails = new File(context.getFilesDir().getAbsolutePath()+"/" + containerName + "/ContainerDetails.txt");
					String line = " ";
					Gson gsonParser = new Gson();
					try{
						FileReader fr = new FileReader(containerDetails);
						BufferedReader exampleTxt = new BufferedReader(fr);
						String docLine;
						//Keep the last line of the file.
						while ((docLine = exampleTxt.readLine()) != null) {
							line = docLine;
						}
						ContainerDetails cd = gsonParser.fromJson(line, new ContainerDetails().getClass());

						// going through the different levels of the data map to get the showProviderColor value! :)
						LinkedHashTreeMap<String, Object> customizationObject = (LinkedHashTreeMap<String,Object>) cd.getCustomizationObject();
						// The settings sit under the first key of the customization map. Gson's
						// LinkedHashTreeMap keeps insertion order, so this is the first key in the
						// JSON.
						LinkedHashTreeMap<String, Object> publicCustomizationData = (LinkedHashTreeMap<String, Object>) customizationObject.get(customizationObject.keySet().toArray()[0]);
						String showProviderColor = (String) publicCustomizationData.get("showProviderColor");
						// "false" makes the container's own color override the provider color for
						// the action bar, footer and grid.
						if (showProviderColor.equalsIgnoreCase("false"))
						{
							color = cd.getColor();
							adapter.color =  color;
							actionBarLayout.setBackgroundColor(changeColor(cd.getColor()));
							footer.setBackgroundColor(changeColor(cd.getColor()));
						}
					}
					catch(Exception e){

					}
					// if search is not allowed.
					if(!showSearch)
					{
						searchText.setVisibility(View.INVISIBLE);
						SearchButton.setVisibility(View.INVISIBLE);
					}
					else if(showSearch){
						searchText.setVisibility(View.VISIBLE);
						SearchButton.setVisibility(View.VISIBLE);
					}
				}

				//Do not create a new node for the selected item if a dialog is displayed or if the back button or home button was clicked
				if(selectedItem.getItemType() != null && !selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()) && !backPressedBool && !homeClicked && !isDisplayingDialog)
				{
					TreeModel newNode = new TreeModel();
					newNode.gridItem = selectedItem;
					newNode.rightChild = null;
					//Only add to the binary tree if the selected item's id is new and the user did not perform a search.
					if(itemTree.findTreeModel(selectedItem.getItemId()) == null && !searchVar && !isCredentialsViewOpen){
						itemTree.add(newNode);}

					//Set the colors for containers, folders, providers and documents.
					if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Container.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) || 
							selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
					{
						if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Container.toString()))
						{
							color = getContainerColor();
						}

						// Personal and Local Documents always use the default provider color,
						// overriding any container color set just above.
						if(selectedItem.getItemName().equalsIgnoreCase("Personal") || selectedItem.getItemName().equalsIgnoreCase("Local Documents") )
							color = getResources().getString(R.providerColor.defaultProvider);

						//Inside a container other than Personal.
						if(!(containerName.equalsIgnoreCase("Personal")) && !containerName.equalsIgnoreCase(" "))
						{
							Boolean containerDetailsExist = true;
							File containerDetails = new File(context.getFilesDir().getAbsolutePath()+"/" + containerName + "/ContainerDetails.txt");
							String line = " ";
							Gson gsonParser = new Gson();
							try{
								FileReader fr = new FileReader(containerDetails);
								BufferedReader exampleTxt = new BufferedReader(fr);
								String docLine;
								//Keep the last line of the file.
								while ((docLine = exampleTxt.readLine()) != null) {
									line = docLine;
								}
								ContainerDetails cd = gsonParser.fromJson(line, new ContainerDetails().getClass());

								// going through the different levels of the data map to get the showProviderColor value! :)
								LinkedHashTreeMap<String, Object> customizationObject = (LinkedHashTreeMap<String,Object>) cd.getCustomizationObject();
								LinkedHashTreeMap<String, Object> publicCustomizationData = (LinkedHashTreeMap<String, Object>) customizationObject.get(customizationObject.keySet().toArray()[0]);
								String showProviderColor = (String) publicCustomizationData.get("showProviderColor");
								if (showProviderColor.equalsIgnoreCase("false"))
								{
									color = cd.getColor();
									adapter.color =  color;
									actionBarLayout.setBackgroundColor(changeColor(cd.getColor()));
									footer.setBackgroundColor(changeColor(cd.getColor()));
								}
								else
								{
									adapter.color =  color;
									actionBarLayout.setBackgroundColor(changeColor(color));
									footer.setBackgroundColor(changeColor(color));
								}
							}
							catch(Exception e){

							}

						}
						else if(containerName.equalsIgnoreCase("Personal") && (selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())) )
						{

							adapter.color = color;
							actionBarLayout.setBackgroundColor(changeColor(color));
							footer.setBackgroundColor(changeColor(color));
						}

						// if search is not allowed.
						if(!showSearch)
						{
							searchText.setVisibility(View.INVISIBLE);
							SearchButton.setVisibility(View.INVISIBLE);
						}
						else if(showSearch){
							searchText.setVisibility(View.VISIBLE);
							SearchButton.setVisibility(View.VISIBLE);
						}

					}
				}
			}
			//If the user searched then the current items = search items.
			if(searchVar)  
				searchResults = currentItems;

			buildBreadCrumb();

			//At home: hide the buttons if containers are shown, otherwise open the Personal container.
			boolean containerExists = containerExists(currentItems);
			if(containerExists && atHome)
			{
				// A single space is the "no container open" value, checked throughout this class.
				containerName = " ";
				searchText.setVisibility(View.INVISIBLE);
				SearchButton.setVisibility(View.INVISIBLE);
				addProviderButton.setVisibility(View.INVISIBLE);
				settingsButton.setVisibility(View.INVISIBLE);
				homeClicked = false;
				currentProviderName = "Hub";
			}
			// if container does not exist and the user is at the home view.
			else if(!containerExists && atHome)
			{
				currentProviderName = "Hub";
				// With no containers at home, the Personal container is opened directly.
				// homeClicked is set so no breadcrumb node is added for it on this pass.
				containerName = "Personal";
				homeClicked = true;
				addProviderButton.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.VISIBLE);
				if(!supportedProviderlist.isEmpty())
					supportedProviderlist.clear();
				if(!supportedProviderCategory.isEmpty())
					supportedProviderCategory.clear();
				if(!containerName.equalsIgnoreCase(" "))
				{
					supportedProviderlist = getSupportedProvidersForContainer();


					// Personal, or a container that reports no providers, gets this fixed
					// provider-to-category list.
					if(containerName.equalsIgnoreCase("Personal") || supportedProviderlist.isEmpty())
					{
						supportedProviderCategory.put("Google Drive", "Cloud");
						supportedProviderCategory.put("Dropbox", "Cloud");
						supportedProviderCategory.put("SkyDrive", "Cloud");
						supportedProviderCategory.put("Windows Share", "Network");
						supportedProviderCategory.put("FTP", "Network");
						supportedProviderCategory.put("SFTP", "Network");
						supportedProviderCategory.put("Box", "Cloud");
						supportedProviderCategory.put("SharePoint 2010/2013", "Network");
						supportedProviderCategory.put("WebDAV", "Network");
						supportedProviderCategory.put("SharePoint (Managed)", "Managed");
						supportedProviderCategory.put("WebDAV (Managed)", "Managed");
					}
					else
						getSupportedProviderCategory();
				}
			}

			// This block applies only at the hub level of an open container, where providers are
			// listed and search is hidden.
			if(!containerName.equalsIgnoreCase(" ") && currentProviderName.equalsIgnoreCase("Hub"))
			{
				searchText.setVisibility(View.INVISIBLE);
				SearchButton.setVisibility(View.INVISIBLE);

				supportedProviderlist = getSupportedProvidersForContainer();
				//No supported providers for this container.
				if(supportedProviderlist.isEmpty())
					addProviderButton.setVisibility(View.INVISIBLE);
				else
					addProviderButton.setVisibility(View.VISIBLE);

				String addAProvider = getResources().getString(R.string.add_a_provider);
				GridItem addGrid= new GridItem();
				// The id "-3" marks the synthetic add-a-provider tile. The loop below looks for
				// this id to avoid adding the tile twice.
				addGrid.setItemId("-3");
				addGrid.setItemName(addAProvider);
				addGrid.setItemType(ItemType.Folder);
				boolean addProviderExists = false;

				for(GridItem item:currentItems)
				{
					if(item.getItemId().equalsIgnoreCase("-3"))
					{
						addProviderExists = true;
						break;
					}
				}
				//In the Personal container the settings button depends on the number of items.
				if(containerName.equalsIgnoreCase("Personal"))
				{
					// At home, one or two items hide the settings button. Away from home, two or
					// more items show it and zero or one hide it. Example: two items at home means
					// hidden, and the same two items away from home means visible.
					if((currentItems.size() == 1 && atHome) || (currentItems.size() == 2 && atHome))
					{
						settingsButton.setVisibility(View.INVISIBLE);
					}
					else if(currentItems.size() != 0 && currentItems.size() != 1)
					{
						settingsButton.setVisibility(View.VISIBLE);
					}
					else if(currentItems.size() == 0 || currentItems.size() == 1)
						settingsButton.setVisibility(View.INVISIBLE);
				}
				//If an extra provider exists.
				else if(extraProvidersExist(containerName))
					settingsButton.setVisibility(View.VISIBLE);
				else
					settingsButton.setVisibility(View.INVISIBLE);

				// The list is sorted by name before the add-a-provider tile is appended, so the
				// tile is always last rather than sorted among the names.
				Collections.sort(currentItems, new Comparator<GridItem>() {
					@Override
					public int compare(GridItem item1, GridItem item2) {
						return item1.getItemName().compareTo(item2.getItemName());
					}
				});

				if(!supportedProviderlist.isEmpty())
				{					
					// When the tile is missing and reloadState is set, no tile is added on this
					// pass.
					if(!addProviderExists  && !reloadState)
						currentItems.add(addGrid);
					else if(addProviderExists && reloadState)
					{
						GridItem itemToRemove = new GridItem();
						for(GridItem item:currentItems)
						{

							if(item.getItemName().equalsIgnoreCase("Add a provider"))
								itemToRemove = item;
						}
						// The existing tile is taken out and appended again after the sort, so the
						// grid holds one tile and it sits at the end.
						currentItems.remove(itemToRemove);
						Collections.sort(currentItems, new Comparator<GridItem>() {
							@Override
							public int compare(GridItem item1, GridItem item2) {
								return item1.getItemName().compareTo(item2.getItemName());
							}
						});
						currentItems.add(addGrid);
					}
					else if(addProviderExists && !reloadState)
					{
						GridItem itemToRemove = new GridItem();
						for(GridItem item:currentItems)
						{

							if(item.getItemName().equalsIgnoreCase("Add a provider"))
								itemToRemove = item;
						}
						currentItems.remove(itemToRemove);
						Collections.sort(currentItems, new Comparator<GridItem>() {
							@Override
							public int compare(GridItem item1, GridItem item2) {
								return item1.getItemName().compareTo(item2.getItemName());
							}
						});
						currentItems.add(addGrid);
					}

				}
			}

			//If the grid must be repainted.
			if(reload){
				//Repaint the grid with the current items.
				adapter.gridItems=  currentItems;
				//Repaint the grid.
				adapter.notifyDataSetChanged();

			}

			else if(backPressedBool)
			{
				// After a back press, the bar and footer colors are reapplied for the item now
				// selected, because that item may belong to a level with a different color.
				if((selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Container.toString())
						|| selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) ||
						selectedItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString())) && (atHome == false))
				{
					// getting the color for each folder.

					//Inside a container other than Personal.
					if(!(containerName.equalsIgnoreCase("Personal")) && !containerName.equalsIgnoreCase(" "))
					{
						Boolean containerDetailsExist = true;
						File containerDetails = new File(context.getFilesDir().getAbsolutePath()+"/" + containerName + "/ContainerDetails.txt");
						String line = " ";
						Gson gsonParser = new Gson();
						try{
							FileReader fr = new FileReader(containerDetails);
							BufferedReader exampleTxt = new BufferedReader(fr);
							String docLine;
							//Keep the last line of the file.
							while ((docLine = exampleTxt.readLine()) != null) {
								line = docLine;
							}
							ContainerDetails cd = gsonParser.fromJson(line, new ContainerDetails().getClass());

							// going through the different levels of the data map to get the showProviderColor value! :)
							LinkedHashTreeMap<String, Object> customizationObject = (LinkedHashTreeMap<String,Object>) cd.getCustomizationObject();
							LinkedHashTreeMap<String, Object> publicCustomizationData = (LinkedHashTreeMap<String, Object>) customizationObject.get(customizationObject.keySet().toArray()[0]);
							String showProviderColor = (String) publicCustomizationData.get("showProviderColor");
							if (showProviderColor.equalsIgnoreCase("false"))
							{
								color = cd.getColor();
								adapter.color =  color;
								actionBarLayout.setBackgroundColor(changeColor(cd.getColor()));
								footer.setBackgroundColor(changeColor(cd.getColor()));
							}
							else if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Container.toString()) && containerName.equalsIgnoreCase("Personal"))
							{
								int id = R.providerColor.defaultProvider;
								color = getResources().getString(id);
								adapter.color = color;
								actionBarLayout.setBackgroundColor(changeColor(color));
								footer.setBackgroundColor(changeColor(color));
							}
							else
							{
								adapter.color = color;
								actionBarLayout.setBackgroundColor(changeColor(color));
								footer.setBackgroundColor(changeColor(color));

							}
						}
						catch(Exception e){

						}
					}
					else if(containerName.equalsIgnoreCase("Personal"))
					{

						if((selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())) || selectedItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString()))
						{
							adapter.color = color;
							actionBarLayout.setBackgroundColor(changeColor(color));
							footer.setBackgroundColor(changeColor(color));
						}
						else{
							int id = R.providerColor.defaultProvider;
							color = getResources().getString(id);
							adapter.color = color;
							actionBarLayout.setBackgroundColor(changeColor(color));
							footer.setBackgroundColor(changeColor(color));
						}

					}



				}
				adapter.gridItems=  currentItems;
				adapter.notifyDataSetChanged();
				// backPressedBool holds for one update only.
				backPressedBool = false;
			}

			//Neither a reload nor a back press.
			else{


				if(currentProviderName.equalsIgnoreCase("Hub") && !containerName.equalsIgnoreCase("Personal"))
				{
					//If the hub shows the containers.
					if(currentProviderName.equalsIgnoreCase("Hub") && containerName.equalsIgnoreCase(" ") && containerExists)
					{
						searchText.setVisibility(View.INVISIBLE);
						SearchButton.setVisibility(View.INVISIBLE);
						settingsButton.setVisibility(View.INVISIBLE);
						addProviderButton.setVisibility(View.INVISIBLE);
						appMap.remove("AppVersion");
						appMap.put("AppVerison", "Enterprise");
						SplashActivity.appVersion.writeData(appMap);
						adapter.gridItems=  currentItems;
						adapter.notifyDataSetChanged();
					}
					else
					{
						appMap.remove("AppVersion");
						appMap.put("AppVerison", "Free");
						adapter.gridItems=  currentItems;
						adapter.notifyDataSetChanged();
					}

					SplashActivity.appVersion.writeData(appMap);
				}

				//If the hub shows the Personal container.
				else if(currentProviderName.equalsIgnoreCase("Hub") && containerName.equalsIgnoreCase("Personal"))
				{
					adapter.gridItems=  currentItems;
					adapter.notifyDataSetChanged();	
				}

				if(!currentProviderName.equals("Hub") && !atHome)
				{
					//Inside a provider hide the add and settings buttons and repaint the grid.
					addProviderButton.setVisibility(View.INVISIBLE);
					settingsButton.setVisibility(View.INVISIBLE);
					adapter.gridItems=  currentItems;
					//Repaint the grid.
					adapter.notifyDataSetChanged();		
				}
			}

		}

		//Set the atHome variable to false.
		atHome = false;
		homeClicked = false;
		reloadState = false;
		// Cancelled is always cleared. Any other error stays set only when its dialog was shown
		// this pass.
		if(ErrorManager.errorCode.equals("Cancelled"))
			ErrorManager.errorCode= "NoError";

		if(!dialogDisplay)
			ErrorManager.errorCode = "NoError";

		// The navigation drawer is closed after every update that reaches this point.
		if(mDrawerLayout.isDrawerOpen(mDrawerLinear))
			mDrawerLayout.closeDrawers();



	}

}
