package com.galdetro.mobileit.unifile;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.FileObserver;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.AccountManager.AccountHandler;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.galdetro.mobileit.unifilebase.networkmanager.NetworkManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen. Navigation state lives in static fields so that it outlives this instance when the
 * activity is recreated within the same process. Saved-state restore then fills in the rest.
 */
@SuppressLint("InflateParams") public class UnifileActivity extends Activity implements GridObserver, DialogObserver,
		LicenseCancelObserver {

	static TableRow actionBarContainerRow;
	static TableRow actionBarRow;
	public static HashMap<String, String> dataHashList;
	static FileObserver fileObserver;
	static NotificationHub hub;
	static boolean isHelpOpen = false;
	static boolean reloadState = false;
	static GridItemTree itemTree = new GridItemTree();
	static TreeModel homeModel = new TreeModel();
	static GridItem selectedItem = new GridItem();
	static boolean changeSettings = false;
	static boolean isDrawerOpen = false;
	static boolean atHome = true;
	static boolean isLicenseViewOpen = false;
	static boolean isCredentialsViewOpen = false;
	public static String currentProviderName = "Hub";
	/**
	 * A single space means no container is selected. The add-provider and settings buttons compare
	 * against it case-insensitively.
	 */
	public static String containerName = " ";
	public static boolean isPaid = false;

	GridAdapter adapter;
	Activity activity;
	Context context;
	EditText providerName, searchText;
	TextView providerNameTextview, userNameAddProviderTextView,
			passwordAddProviderTextView, uriAddProviderTextview;
	HorizontalScrollView hsv;
	TextView HometextButton;
	TextView header;
	TextView versionNumberView;
	GridView gridview;
	EditText providerUri, providerUsername, providerPassword;
	Switch useDomainCredentials;
	TextView useDomainCredentialsText;
	Button addButtonSubmit;
	Button addproviderCancel;
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (!changeSettings) {
				changeSettings = true;
			}

			mDrawerLayout.closeDrawers();

		}
	};

	ViewGroup actionBarLayout;
	ActionBar actionBar;
	Animation animate_rotate_left, animate_rotate_right;
	Animation animate_slide_in, animate_slide_out, animate_zoom;
	Animation animation1;
	Animation animation2;
	Animation breadCrumbAddAnimation, breadCrumbRemoveAnimation;
	TreeModel associatedModelObject;

	AdView mAdView;

	String containerLogo;
	DataStore dataStore, usageCollection, HelpOverlayCollection;

	DrawerLayout mDrawerLayout;
	View mDrawerLinear;

	ImageButton addProviderButton, settingsButton, licensingButton,
			SearchButton;

	boolean openingLocalDocuments = false;
	HashMap<String, String> collectData = new HashMap<String, String>();
	HashMap<String, String> helpOverlayData = new HashMap<String, String>();

	ArrayList<GridItem> currentItems = new ArrayList<GridItem>();

	boolean searchVar = false;
	boolean isDisplayingDialog = false;
	boolean isFileDialog = false;
	int dialogStartProgressValue = 0;
	ListView providerList;
	String color = " ";
	RelativeLayout adLayout, footer;
	String stringVersionNumber = " ";
	HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();
	boolean showSearch = false;
	AccountHandler account = new AccountHandler();
	boolean homeClicked = false;
	ArrayList<String> supportedProviderlist = new ArrayList<String>();
	boolean collectUsageData = false;
	int colorResourceId = 0;
	boolean doNotChangeColor = false;
	boolean doNotDeleteBreadCrumb = false;
	String connectionString = "Endpoint=sb://notificationhub-ns.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start counts as a launch for rating. Rotations and other recreations carry
		// a saved state and are skipped.
		if (savedInstanceState == null) {
			AppRater appRater = new AppRater();
			appRater.app_launched(this);
		}
		// Registration comes before any restore so that the triggerObserver call at the end
		// reaches this activity.
		ProviderFactory.gridItemsList.registerObserver(this);

		try {
			stringVersionNumber = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		NetworkManager.appContext = this;
		// Created here when not already set, so code using it works even if this activity starts
		// first.
		if (SplashActivity.appVersion == null) {
			SplashActivity.appVersion = new DataStore(this
					.getSharedPreferences("AppVersion",
							android.content.Context.MODE_PRIVATE));
		}
		setContentView(R.layout.activity_unifile);

		context = this;
		activity = this;

		NotificationsManager.handleNotifications(this, "YOUR_GCM_SENDER_ID",
				UnifileNotificationHandler.class);

		hub = new NotificationHub("YOUR_NOTIFICATION_HUB_NAME", connectionString,
				this);
		// The hub must be created first, since registration uses the static hub.
		registerWithNotificationHubs();

		if (savedInstanceState == null) {
			color = context.getResources()
					.getString(R.providerColor.defaultProvider);
		} else {

			// The breadcrumb tree and the current model travel through the bundle as Gson JSON
			// strings. TypeToken keeps the generic type for parsing.
			Gson gsonParser = new Gson();
			// Get the breadcrumb
			String breadCrumbString = savedInstanceState
					.getString("BreadCrumb");
			itemTree = gsonParser.fromJson(breadCrumbString,
					new TypeToken<GridItemTree>() {
					}.getType());

			// Get the corresponding Model to the Grid View
			String modelObject = savedInstanceState.getString("ModelObject");
			associatedModelObject = gsonParser.fromJson(modelObject,
					new TypeToken<TreeModel>() {
					}.getType());

			color = savedInstanceState.getString("Color");

		}

		actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.custom_actionbar, null);

		// Animations
		animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);

		actionBar = getActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(actionBarLayout);

		// Set the action bar color
		actionBarRow = (TableRow) actionBarLayout.findViewById(R.id.actionBarRow);
		actionBarLayout.setBackgroundColor(changeColor(color));

		actionBarContainerRow = (TableRow) actionBarLayout
				.findViewById(R.id.actionBarContainerRow);
		hsv = (HorizontalScrollView) actionBarLayout
				.findViewById(R.id.horizontalScrollView1);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// lock the drawer from being swiped or clicked to open
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		mDrawerLinear = findViewById(R.id.left_drawer);

		providerList = (ListView) findViewById(R.id.providerList);

		providerName = new EditText(context);
		providerName = (EditText) findViewById(R.id.ProviderNameEditText);

		providerNameTextview = (TextView) findViewById(R.id.friendlyNameAddProviderTextView);
		userNameAddProviderTextView = (TextView) findViewById(R.id.usernameAddProviderTextView);
		passwordAddProviderTextView = (TextView) findViewById(R.id.passwordAddProviderTextView);
		uriAddProviderTextview = (TextView) findViewById(R.id.uriAddProviderTextView);
		providerList = (ListView) findViewById(R.id.providerList);
		header = (TextView) findViewById(R.id.header);
		providerList.setOnTouchListener(ListViewTouchListener);

		// Add Animation

		animate_rotate_left = AnimationUtils.loadAnimation(context,
				R.anim.rotate_left);
		animate_rotate_right = AnimationUtils.loadAnimation(context,
				R.anim.rotate_right);
		animate_slide_in = AnimationUtils
				.loadAnimation(context, R.anim.slide_in);
		animate_slide_out = AnimationUtils.loadAnimation(context,
				R.anim.slide_out);
		animate_zoom = AnimationUtils.loadAnimation(context, R.anim.zoom_in);

		gridview = (GridView) findViewById(R.id.gridview);
		// The adapter holds currentItems itself, so the grid shows whatever is later put into that
		// list.
		adapter = new GridAdapter(this, currentItems, color, containerLogo);
		gridview.setAdapter(adapter);
		registerForContextMenu(gridview);
		gridview.startAnimation(animation2);

		gridview.setOnItemClickListener(itemClick);

		searchText = (EditText) findViewById(R.id.SearchEditText);
		SearchButton = (ImageButton) findViewById(R.id.Search);

		if (!showSearch) {
			searchText.setVisibility(View.INVISIBLE);
			SearchButton.setVisibility(View.INVISIBLE);
		} else {
			searchText.setVisibility(View.VISIBLE);
			SearchButton.setVisibility(View.VISIBLE);
		}
		SearchButton.setOnClickListener(SearchClickedListener);

		// Hub, local documents and help never offer search, whatever showSearch says. Names are
		// compared ignoring case.
		if (currentProviderName.equalsIgnoreCase("hub")
				|| currentProviderName.equalsIgnoreCase("local documents")
				|| currentProviderName.equalsIgnoreCase("unifile help")) {
			searchText.setVisibility(View.INVISIBLE);
			SearchButton.setVisibility(View.INVISIBLE);
		}

		addButtonSubmit = (Button) findViewById(R.id.submit);
		addButtonSubmit.setOnClickListener(addButtonSubmitListener);

		addproviderCancel = (Button) findViewById(R.id.addproviderCancel);
		addproviderCancel.setOnClickListener(cancelListener);

		useDomainCredentials = (Switch) findViewById(R.id.switch1);
		providerUri = (EditText) findViewById(R.id.URIEditText);

		providerUsername = (EditText) findViewById(R.id.UserEditText);
		providerPassword = (EditText) findViewById(R.id.passEditText);
		useDomainCredentialsText = (TextView) findViewById(R.id.textView4);

		// Set footer background colour
		footer = (RelativeLayout) findViewById(R.id.footer);
		footer.setBackgroundColor(changeColor(color));

		// Set up AdMob instance
		adLayout = (RelativeLayout) findViewById(R.id.AdsLayout);
		
		mAdView = (AdView) findViewById(R.id.adView);

		Bundle bundle = new Bundle();
		// Ad colours are six-digit RGB hex strings with no leading #. For example, FFFFFF is
		// white.
		bundle.putString("color_bg", "FFFFFF");
		bundle.putString("color_bg_top", "FFFFFF");
		bundle.putString("color_border", "FFFFFF");
		bundle.putString("color_link", "1F34EE");
		bundle.putString("color_text", "808080");
		bundle.putString("color_url", "008000");

		AdMobExtras extras = new AdMobExtras(bundle);

		AdRequest adRequest = new AdRequest.Builder()
				.addNetworkExtras(extras)
				.build();
		mAdView.loadAd(adRequest);

		versionNumberView = (TextView) findViewById(R.id.UnifileVersion);
		versionNumberView.setText("Version: " + stringVersionNumber);
		// Show all Providers on unifile startup

		homeModel.gridItem = null;

		// The breadcrumb tree is static, so on a recreate it already holds the previous path. A
		// right child with no grid item is dropped so that home stays the only node. A null root
		// means this is the first start in the process, and home becomes the root.
		if (itemTree.root != null) {

			if (itemTree.root.rightChild != null) {

				if (itemTree.root.rightChild.gridItem == null) {

					itemTree.root.rightChild = null;
					homeModel.rightChild = null;
				}
			}

		} else {

			itemTree.add(homeModel);
		}

		// The licenses directory must exist before the observer is created, because a watch on a
		// missing path reports nothing.
		String licenseDir = getFilesDir().getAbsolutePath() + "/Licenses";
		File licenseDirFile = new File(licenseDir);
		
		if (!licenseDirFile.exists()) {
			
			licenseDirFile.mkdir();
		}
		
		// Only creation and deletion are watched, so a license file added or removed returns the
		// user to the hub with no container selected.
		int mask = FileObserver.CREATE | FileObserver.DELETE;

		fileObserver = new FileObserver(licenseDir, mask) {

			@Override
			public void onEvent(int event, String path) {

				Log.d("uniFile", "File event occured");

				if (event == FileObserver.CREATE) {

					Log.d("uniFile", "Folder created");
					isLicenseViewOpen = false;
					atHome = true;
					containerName = " ";
					loadHubOnUiThread();
				}

				if (event == FileObserver.DELETE) {

					Log.d("uniFile", "Folder deleted");
					isLicenseViewOpen = false;
					atHome = true;
					containerName = " ";
					loadHubOnUiThread();
				}

				if (event == FileObserver.MODIFY) {

					Log.d("uniFile", "Folder modified");
					isLicenseViewOpen = false;
					SplashActivity.alignContainers(getFilesDir());
					atHome = true;
					containerName = " ";
					loadHubOnUiThread();
				}

			}
		};

		// FileObserver stops delivering events once it is garbage collected, so the static field
		// holds the reference for as long as the watch should run.
		fileObserver.startWatching();

		// Set up accounts
		account.init(activity, this);

		breadCrumbAddAnimation = AnimationUtils.loadAnimation(this,
				R.anim.breadcrumb_item_add);
		breadCrumbRemoveAnimation = AnimationUtils.loadAnimation(this,
				R.anim.breadcrumb_item_remove);
		actionBarRow.startAnimation(breadCrumbAddAnimation);

		HometextButton = (TextView) actionBarLayout
				.findViewById(R.id.HomeTextView);

		String home = getResources().getString(R.string.home);
		HometextButton.setText(home);
		RelativeLayout homeClickView = (RelativeLayout) findViewById(R.id.home);

		homeClickView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Going home resets the provider to "Hub", clears the container and cancels any
				// search before reloading.
				homeClicked = true;
				currentProviderName = "Hub";
				atHome = true;
				containerName = " ";
				searchVar = false;
				loadHub();

			}
		});

		addProviderButton = (ImageButton) findViewById(R.id.addProvider);

		settingsButton = (ImageButton) findViewById(R.id.settings);

		licensingButton = (ImageButton) findViewById(R.id.enterprise);

		final String[] StringProviderList = new String[supportedProviderlist
				.size()];

		for (int i = 0; i < StringProviderList.length; i++) {

			StringProviderList[i] = supportedProviderlist.get(i);
		}

		ImageButton helpOverlay = (ImageButton) findViewById(R.id.help);

		HelpOverlayCollection = new DataStore(getSharedPreferences(
				"helpOverlayCollection", android.content.Context.MODE_PRIVATE));
		helpOverlayData = HelpOverlayCollection.readData();
		// An empty store marks the first launch. The flag is written before the overlay is shown,
		// so the overlay opens by itself only once.
		if (helpOverlayData.isEmpty()) {
			helpOverlayData.put("helpOverlayFirstLaunch", "true");
			HelpOverlayCollection.writeData(helpOverlayData);
			showOverLay();
		}

		helpOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showOverLay();
			}
		});

		addProviderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// changeSettings false puts the shared drawer in add-provider mode. The settings
				// button sets it true for edit mode.
				changeSettings = false;

				if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {

					mDrawerLayout.closeDrawers();
					mDrawerLinear.startAnimation(animate_slide_out);
					mDrawerLinear.setVisibility(View.VISIBLE);
					addProviderButton.startAnimation(animate_rotate_right);

				} else {

					String headerText = getResources().getString(R.string.add_provider);

					header.setText(headerText);
					mDrawerLayout.openDrawer(mDrawerLinear);
					mDrawerLinear.startAnimation(animate_slide_in);
					mDrawerLinear.setVisibility(View.VISIBLE);
					useDomainCredentials.setVisibility(View.GONE);
					useDomainCredentialsText.setVisibility(View.GONE);
					useDomainCredentialsText.setText("");
					providerUri.setVisibility(View.GONE);
					providerUri.setText("");
					providerUsername.setVisibility(View.GONE);
					providerUsername.setText("");
					providerPassword.setVisibility(View.GONE);
					providerPassword.setText("");
					addButtonSubmit.setVisibility(View.GONE);
					addproviderCancel.setVisibility(View.GONE);
					providerNameTextview.setVisibility(View.GONE);
					providerName.setVisibility(View.GONE);
					providerName.setText("");
					userNameAddProviderTextView.setVisibility(View.GONE);
					passwordAddProviderTextView.setVisibility(View.GONE);
					uriAddProviderTextview.setVisibility(View.GONE);
					providerList.setSelection(0);

					if (!supportedProviderlist.isEmpty()) {
						supportedProviderlist.clear();

					}
					if (!supportedProviderCategory.isEmpty()) {

						supportedProviderCategory.clear();
					}

					// Provider choices depend on the selected container. The Personal container,
					// or one that lists no providers, falls back to the fixed category table
					// below.
					if (!containerName.equalsIgnoreCase(" ")) {

						supportedProviderlist = getSupportedProvidersForContainer();

						if (containerName.equalsIgnoreCase("Personal")
								|| supportedProviderlist.isEmpty()) {

							supportedProviderCategory.put("Google Drive",
									"Cloud");
							supportedProviderCategory.put("Dropbox", "Cloud");
							supportedProviderCategory.put("SkyDrive", "Cloud");
							supportedProviderCategory.put("Windows Share",
									"Network");
							supportedProviderCategory.put("FTP", "Network");
							supportedProviderCategory.put("SFTP", "Network");
							supportedProviderCategory.put("Box", "Cloud");
							supportedProviderCategory.put(
									"SharePoint 2010/2013", "Network");
							supportedProviderCategory.put("WebDAV", "Network");
							supportedProviderCategory.put("SharePoint (Managed)", "Managed");
						    supportedProviderCategory.put("WebDAV (Managed)", "Managed");

						} else {
							getSupportedProviderCategory();
						}

					}

					AddProviderList(supportedProviderlist
							.toArray(new String[supportedProviderlist.size()]));
					addProviderButton.startAnimation(animate_rotate_left);
				}
			}
		});

		// Add listener for the settings button

		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {

					mDrawerLayout.closeDrawers();
					mDrawerLinear.startAnimation(animate_slide_out);
					settingsButton.startAnimation(animate_rotate_right);

					changeSettings = false;
				} else {

					// The provider list is fetched only inside a container. At the hub the drawer
					// opens with an empty list.
					changeSettings = true;
					ArrayList<String> listOfProviders = new ArrayList<String>();
					String provider_settings = getResources().getString(R.string.provider_settings);
					header.setText(provider_settings);
					mDrawerLayout.openDrawer(mDrawerLinear);
					mDrawerLinear.startAnimation(animate_slide_in);

					if (!containerName.equalsIgnoreCase(" ")) {

						listOfProviders = getListofProviders();
					}

					// Every form field is hidden and cleared, so values from a previous add or
					// edit do not show in the new list.
					useDomainCredentials.setVisibility(View.GONE);
					useDomainCredentialsText.setVisibility(View.GONE);
					useDomainCredentialsText.setText("");
					providerUri.setVisibility(View.GONE);
					providerUri.setText("");
					providerUsername.setVisibility(View.GONE);
					providerUsername.setText("");
					providerPassword.setVisibility(View.GONE);
					providerPassword.setText("");
					addButtonSubmit.setVisibility(View.GONE);
					addproviderCancel.setVisibility(View.GONE);
					providerNameTextview.setVisibility(View.GONE);
					providerName.setVisibility(View.GONE);
					providerName.setText("");
					userNameAddProviderTextView.setVisibility(View.GONE);
					passwordAddProviderTextView.setVisibility(View.GONE);
					uriAddProviderTextview.setVisibility(View.GONE);
					providerList.setSelection(0);

					AddProviderList(listOfProviders
							.toArray(new String[listOfProviders.size()]));
					settingsButton.startAnimation(animate_rotate_left);
				}

			}
		});

		// Add listener for the licensing button

		licensingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				LicensingView(null);
			}
		});

		// Ask first-time users whether usage data may be collected

		dataStore = new DataStore(getSharedPreferences("DataHash",
				android.content.Context.MODE_PRIVATE));
		dataHashList = new HashMap<String, String>();

		usageCollection = new DataStore(getSharedPreferences(
				"UsageCollection", android.content.Context.MODE_PRIVATE));
		collectData = usageCollection.readData();
		// An empty store means the user has never answered. The dialog does not block, so
		// collectUsageData stays false for this run until a button is pressed, and the answer is
		// persisted for later launches.
		if (collectData.isEmpty()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("uniFile");
			alert.setMessage("App requests to collect your usage data for analytical purposes.");
			alert.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					collectData.put("collectData", "allow");
					usageCollection.writeData(collectData);

					collectUsageData = true;

				}
			});
			alert.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					collectData.put("collectData", "don't allow");
					usageCollection.writeData(collectData);
					collectUsageData = false;
				}
			});

			alert.show();
		} else if (collectData.get("collectData").equalsIgnoreCase("allow")) {

			collectUsageData = true;
		} else {

			collectUsageData = false;
		}

		// Will only add a home view if it was new start not after saving
		if (savedInstanceState != null) {
			// reloadState is static and is never reset here. After one restore, later fresh starts
			// in the same process also skip the cache clean-up and trigger the observer instead.
			reloadState = true;

			Gson gsonParser = new Gson();
			String itemsListString = savedInstanceState.getString("GridItems");

			// The restored list replaces the shared static list entirely. Clearing first drops
			// items still held from before the recreate.
			if (!GridItemsList.gridItems.isEmpty()) {

				GridItemsList.gridItems.clear();
			}

			GridItemsList.gridItems = gsonParser.fromJson(itemsListString,
					new TypeToken<ArrayList<GridItem>>() {
					}.getType());

			supportedProviderCategory = (HashMap<String, String>) savedInstanceState
					.getSerializable("providerCategories");
			color = savedInstanceState.getString("Color");
			colorResourceId = savedInstanceState.getInt("ColorResourceID");
			showSearch = savedInstanceState.getBoolean("SearchEnabled");
			containerName = savedInstanceState.getString("ContainerName");
			currentProviderName = savedInstanceState.getString("ProviderName");
			isPaid = savedInstanceState.getBoolean("IsPaid");
			isDisplayingDialog = savedInstanceState.getBoolean("DisplayingDialog");
			isFileDialog = savedInstanceState.getBoolean("isFileDialog");
			
			if(isDisplayingDialog){

				if(isFileDialog){
					
					dialogStartProgressValue = savedInstanceState.getInt("DialogProgress");
				}
				
				// 100 means the transfer finished, so the dialog is not shown again. A non-file
				// dialog never restores a progress value, stays at 0, and is always reshown.
				if(dialogStartProgressValue != 100){
					
					showDialog(isFileDialog);
				}
			}
			
			// isHelpOpen is static, so an overlay open before the recreate is reopened.
			if(isHelpOpen){

				showOverLay();
			}
			
			if(isLicenseViewOpen){
				LicensingView(null);	
			}
			
			// The credentials form is rebuilt from the provider's settings file under
			// files/<container>/<provider>/Provider-Settings.txt, parsed as a JSON map. Any
			// failure, such as a missing file, is swallowed and the form simply stays closed.
			if(isCredentialsViewOpen){
				
				try {
					String providerDirectoryString = getFilesDir() + "/"
                            + containerName + "/" + currentProviderName;
                String fileName = "/Provider-Settings.txt";
			
				   FileReader reading = new FileReader(providerDirectoryString + fileName);
					StringBuilder stringBuilder = new StringBuilder();
					BufferedReader buffer = new BufferedReader(reading);
					String line = null;
					while ((line = buffer.readLine()) != null) {
						stringBuilder.append(line).append('\n');
					}
				   String providerConfigJson = stringBuilder.toString();
				   HashMap<String,String> providerSettings = gsonParser.fromJson(providerConfigJson, new HashMap<String,String>().getClass());
				   
				   Credentials(providerSettings, selectedItem, null);
				   
				} catch (Exception e) {
				}
			}

			// Both flags are set only on the restore path.
			doNotChangeColor = true;
			doNotDeleteBreadCrumb = true;
			
		} else {
			if (!openingLocalDocuments) {

				atHome = true;
				addButtonSubmit = (Button) findViewById(R.id.submit);
				addproviderCancel = (Button) findViewById(R.id.addproviderCancel);
				addButtonSubmit.setOnClickListener(addButtonSubmitListener);

				// A tree of size 1 holds only the home node, so the hub is shown. Otherwise the
				// deepest node is reopened, which resumes browsing where it left off.
				if (itemTree.getSize(itemTree.root) == 1) {

					loadHub();

				} else {				

					TreeModel leafNode = itemTree.getLeafNode(itemTree.root);
					loadView(leafNode.gridItem.getItemName(), "", leafNode.gridItem);
				}
			}

		}

		if(!reloadState){
			
			// On a fresh start, files left in the Download cache are deleted. listFiles returns
			// null when the folder does not exist, hence the null check. Only top-level entries
			// are removed.
			File toDelete = new File(getExternalCacheDir() + "/Download");
			File[] subFiles = toDelete.listFiles();
			
			if(subFiles != null && subFiles.length > 0){
				
				for(File f: subFiles){
				
					f.delete();
				}

			}
			
		}else{

			// On restore, observers are notified so the grid refills from the restored list rather
			// than reloading from the provider.
			ProviderFactory.gridItemsList.triggerObserver();
		}
		
		// Check if any licenses have been purchased and to be downloaded
		AutoAttacher licenseAttacher = new AutoAttacher(this);
		// License attachment runs last, after the grid and observers are set up.
		licenseAttacher.getLicensesToAttach();
	}
}
