/*
 * Runs a file browser whose levels are containers, providers, folders and documents, with each
 * provider's settings kept at files/<container>/<provider>/Provider-Settings.txt. A tap, back
 * press, breadcrumb tap or search goes through loadView, loadProviderInContainer or searchData.
 * These build a ProviderFactory subclass by reflection, using the class name stored under a
 * providerRegistration resource, and ask it to list, search or download. Results come back through
 * the GridObserver callback update(), which reads GridItemsList.gridItems
 * (PersonalContainerAlignment and reloadContainer also fill that list directly). update() then
 * reconciles the static GridItemTree breadcrumb with selectedItem, recolours the bars, sorts and
 * repaints the grid, and resets one-shot flags. ErrorManager.errorCode is shared: loaders set it,
 * update() acts on it and clears it, and completed downloads reach openOrSaveFile through
 * updateDialog.
 */
package com.galdetro.mobileit.unifile;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.galdetro.androidlibraries.ApiValidator;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.AccountManager.AccountHandler;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.app.licensing.LicenseView;
import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
import com.galdetro.mobileit.unifile.helpoverlay.HelpOverlayAdapter;
import com.galdetro.mobileit.unifile.helpoverlay.pageIndicator.CirclePageIndicator;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.ProviderInfo;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.galdetro.mobileit.unifilebase.networkmanager.NetworkManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;
import com.google.gson.reflect.TypeToken;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.NotificationHubUnauthorizedException;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Main activity of uniFile: the grid of containers, providers and files with its breadcrumb, and
 * the add/edit provider drawer. Navigation state lives in static fields so that it outlives this
 * instance when the activity is recreated within the same process; saved-state restore fills in
 * the rest. update() is the single repaint path after grid, dialog and license callbacks.
 */
@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver,
		DialogObserver, LicenseCancelObserver {


	/**
	 * Both hold this activity, set at the start of onCreate. The inner listeners use them where a
	 * plain this would mean the anonymous class.
	 */
	Context context;
	Activity activity;

	/**
	 * The drawer list shows supported provider types when adding, or the container's existing
	 * providers when editing. Which one it is depends on changeSettings. AddProviderList replaces
	 * its adapter each time the drawer opens.
	 */
	ListView providerList;
	ListAdapter mobileArrayAdapter;

	DrawerLayout mDrawerLayout;
	/**
	 * Static breadcrumb rows in the custom action bar. buildBreadCrumb puts Folder nodes in
	 * actionBarRow and every other node type in actionBarContainerRow, and clears both on each
	 * rebuild.
	 */
	static TableRow actionBarRow;
	static TableRow actionBarContainerRow;
	View mDrawerLinear;
	/**
	 * The factory built most recently. Every load, search, add, hub load and credentials prompt
	 * replaces it, and the dialog cancel handlers and update() act on whichever instance is
	 * current.
	 */
	static ProviderFactory providerFactory;
	public static List<ProviderInfo> providersList;

	Button addproviderCancel;
	Button addButtonSubmit;

	EditText providerPassword;
	EditText providerUri;
	EditText providerUsername;
	EditText providerName;

	Switch useDomainCredentials;
	TextView useDomainCredentialsText;

	TextView providerNameTextview;
	TextView userNameAddProviderTextView;
	TextView passwordAddProviderTextView;
	TextView uriAddProviderTextview;

	/**
	 * One of "getFileContent", "getSbDirs" or "getMetadata", set in loadProviderInContainer.
	 * update() passes it to Credentials, and only "getMetadata" makes a saved prompt resume the
	 * listing.
	 */
	String currentFactoryMethod;
	public static String currentProviderType;
	/**
	 * True while the drawer edits an existing provider, false while it adds one. Both the submit
	 * listener and the list click listener branch on it, so every path that opens the drawer sets
	 * it first.
	 */
	static boolean changeSettings = false;

	/**
	 * The settings map of the provider being loaded or prompted for. update() checks its
	 * UseDomainCredentials entry before reopening the credentials prompt, and openOrSaveFile hands
	 * it to saveToLocalDocuments.
	 */
	HashMap<String, String> currentProviderSettings;
	public static HashMap<String, String> dataHashList;

	/**
	 * Watches the Licenses folder. Each onCreate replaces it with a new observer bound to the new
	 * instance.
	 */
	static FileObserver fileObserver;
	public static NotificationHub hub;
	public static HashMap<String, String> registeredProviders;
	/**
	 * These flags outlive recreation because they are static. When savedInstanceState is present,
	 * onCreate reopens the help overlay, license view or credentials prompt for each flag that is
	 * still true.
	 */
	static boolean isHelpOpen = false;
	/**
	 * Set true when onCreate restores saved state and cleared at the end of the next complete
	 * update(). While it is true, the download cache is not wiped, a displayed error is reset at
	 * once, and an open progress dialog is kept.
	 */
	static boolean reloadState = false;
	/**
	 * The breadcrumb as a chain. The root node has no grid item, and each rightChild is the next
	 * level down, so the leaf is the view on screen. loadHub, onBackPressed, searchData, update()
	 * and importData all edit it.
	 */
	static GridItemTree itemTree = new GridItemTree();
	static TreeModel homeModel = new TreeModel();
	/**
	 * The item whose listing is loading or shown. update() appends it as a new breadcrumb node
	 * when its id is not yet in the tree, and uses its type to choose colours and sorting.
	 */
	static GridItem selectedItem = new GridItem();
	static boolean isDrawerOpen = false;
	/**
	 * True while the hub is meant to be shown. update() sets it back to false at the end, so each
	 * path that reloads the hub sets it again before loading.
	 */
	static boolean atHome = true;
	static boolean isLicenseViewOpen = false;
	static boolean isCredentialsViewOpen = false;
	/**
	 * Field text and focus of the license and credentials dialogs. onSaveInstanceState captures
	 * them and the dialogs read them back when reopened after recreation. A single space is the
	 * starting value.
	 */
	static String accessCodeText = " ";
	static String emailText = " ";
	static String userNameText = " ";
	static String passwordText = " ";
	static boolean accessCodeHasFocus = false;
	static boolean emailHasFocus = false;
	static boolean usernameHasFocus = false;
	static boolean passwordHasFocus = false;
	/**
	 * Credentials in force for the current provider. They come from the settings file, the
	 * per-container account store or the credentials prompt, and they are copied into the settings
	 * map handed to the factory.
	 */
	public static String company_username = "";
	public static String company_password = "";
	/**
	 * "Hub" means no provider is open. Any other value names a folder under the container, and the
	 * loaders and file methods build paths from containerName plus this name.
	 */
	public static String currentProviderName = "Hub";
	public static boolean isPaid = false;

	DataStore HelpOverlayCollection;
	TextView HometextButton;
	ImageButton SearchButton;
	ActionBar actionBar;
	ViewGroup actionBarLayout;
	RelativeLayout adLayout;
	GridAdapter adapter;
	ImageButton addProviderButton;
	Animation animate_rotate_left;
	Animation animate_rotate_right;
	Animation animate_slide_in;
	Animation animate_slide_out;
	Animation animate_zoom;
	Animation animation1;
	Animation animation2;
	/**
	 * The breadcrumb node the user tapped to go back to. update() deletes it from the tree unless
	 * doNotDeleteBreadCrumb is set. It is saved as "ModelObject" and parsed back in onCreate.
	 */
	TreeModel associatedModelObject;
	Animation breadCrumbAddAnimation;
	Animation breadCrumbRemoveAnimation;
	/**
	 * Set as a side effect of getContainerColor when a container's details match a license.
	 */
	String containerLogo;
	AlertDialog credentialsDialog;
	AlertDialog.Builder credentialsDialogBuilder;
	/**
	 * The item last passed to loadProviderInContainer. update() hands it to Credentials when a
	 * domain-credential provider reports a Credentials error.
	 */
	GridItem currentGridItem;
	DataStore dataStore;
	RelativeLayout footer;
	GridView gridview;
	TextView header;
	HorizontalScrollView hsv;
	LicenseView licenseManager;
	ImageButton licensingButton;
	ArrayList<GridItem> loopItems;
	AdView mAdView;
	PopupWindow mpopup;
	String name;
	/**
	 * A snapshot of the breadcrumb node left behind by a breadcrumb tap. If the load is cancelled
	 * or fails, the cancel handlers and update() put a Gson copy of it back and rebuild the
	 * breadcrumb. A successful update() sets it to null.
	 */
	TreeModel removedNode;
	EditText searchText;
	ImageButton settingsButton;
	String supportedproviderStringName;
	UnifileDialog unifileDialog;
	DataStore usageCollection;
	/**
	 * Set by importData when a shared file is opened straight into Local Documents. onCreate skips
	 * its first load while this is true, and loadHub clears it.
	 */
	boolean openingLocalDocuments = false;
	HashMap<String, String> collectData = new HashMap<String, String>();
	HashMap<String, String> helpOverlayData = new HashMap<String, String>();
	ArrayList<GridItem> currentItems = new ArrayList<GridItem>();
	/**
	 * Set by onBackPressed. It makes loadView skip the branch that opens a provider, stops
	 * update() from appending a node, and selects update()'s back-press repaint branch, which
	 * clears it.
	 */
	boolean backPressedBool = false;
	/**
	 * True while search results are shown. onBackPressed pops the search node instead of walking
	 * the tree, and update() does not add breadcrumb nodes during a search.
	 */
	boolean searchVar = false;
	/**
	 * Saved across recreation so onCreate can redraw the progress dialog. A file dialog resumes
	 * from dialogStartProgressValue, and a saved value of 100 means the download finished, so
	 * nothing is redrawn.
	 */
	boolean isDisplayingDialog = false;
	boolean isFileDialog = false;
	int dialogStartProgressValue = 0;
	/**
	 * The theme colour as a string that Color.parseColor accepts. It is applied to the action bar,
	 * footer and grid adapter, and replaced from provider colour resources, container details or
	 * the default resource.
	 */
	String color = " ";
	String stringVersionNumber = " ";
	/**
	 * Maps a provider type's display name to its category: "Cloud", "Local", "Network" or
	 * "Managed". The category decides which drawer fields appear and which download path
	 * loadFileContent takes. It is filled from the container's config file or from the built-in
	 * table repeated in several methods.
	 */
	HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();
	/**
	 * When true, update() copies the items into the adapter and repaints without any further
	 * checks. Add and delete set it. Folder and provider loads and the credentials prompt clear
	 * it.
	 */
	boolean reload = false;
	boolean showSearch = false;
	int backButtonCount = 0;
	String oldProviderName = " ";
	/**
	 * Set by the document menu's Download item. openOrSaveFile then copies the finished file into
	 * Local Documents instead of launching a viewer, and saveToLocalDocuments clears it only when
	 * the copy succeeds.
	 */
	boolean saveToLocal = false;
	ArrayList<GridItem> searchResults = new ArrayList<GridItem>();
	String removedNodeJson = " ";
	boolean homeClicked = false;
	HashMap<String, String> SupportedProviderSettings = null;
	/**
	 * Provider types the current container allows, read one per line from
	 * SupportedProvidersList.txt. An empty list hides the add-provider button and the add tile.
	 */
	ArrayList<String> supportedProviderlist = new ArrayList<String>();
	/**
	 * True only after the user has allowed usage collection. Every EasyTracker event in this class
	 * checks it first.
	 */
	boolean collectUsageData = false;
	/**
	 * Id of a providerColor string resource chosen from the provider type, with 0 meaning none.
	 * update() reads the colour from it unless doNotChangeColor is set.
	 */
	int colorResourceId = 0;
	/**
	 * One-shot suppressions for the next refresh. A saved-state restore sets both, and searchData
	 * sets doNotDeleteBreadCrumb. update() clears doNotChangeColor and buildBreadCrumb clears
	 * doNotDeleteBreadCrumb.
	 */
	boolean doNotChangeColor = false;
	boolean doNotDeleteBreadCrumb = false;
	/**
	 * Set false while the credentials prompt stands in for a provider listing, so
	 * loadProviderInContainer does not call getMetadata. Saving the prompt then calls getMetadata
	 * itself.
	 */
	boolean showLoadingDialog = true;

	/**
	 * Handles the drawer's submit button. In add mode it creates the provider through AddGridItem.
	 * In edit mode it rewrites Provider-Settings.txt and, if the name changed, renames the
	 * provider folder and refreshes the grid.
	 */
	private View.OnClickListener addButtonSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			phoneKeyboardCheck();

			String Pname = providerName.getText().toString();

			// matches("") is true only for an empty string. A name of spaces passes here, is
			// rejected by the trim check in add mode, and is not checked again in edit mode.
			if (Pname.matches("")) {
				Toast.makeText(UnifileActivity.this,
						"Please enter a provider name", Toast.LENGTH_SHORT)
						.show();
				mDrawerLayout.closeDrawers();
			} else {
				if (!changeSettings) {
					if (!Pname.trim().isEmpty()) {
						// The analytics label joins name, type and container with colons, for
						// example "Work:FTP:Personal".
						if (collectUsageData) {
							EasyTracker easyTracker = EasyTracker
									.getInstance(UnifileActivity.this);
							easyTracker
									.send(MapBuilder
											.createEvent(
													"uniFile Event",
													"Provider Added",
													Pname
															+ ":"
															+ supportedproviderStringName
															+ ":"
															+ containerName,
													null).build());
						}

						AddGridItem(Pname, supportedproviderStringName);
						mDrawerLayout.closeDrawers();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								activity);

						alert.setTitle("uniFile");
						alert.setMessage("Please enter a valid provider name.");
						alert.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								});
						alert.show();
					}

				} else {
					// A rename that changes only letter case is allowed. providerExists compares
					// names case-insensitively against every folder in the container, so without
					// the first test the provider would clash with its own folder.
					if (!Pname.equalsIgnoreCase(oldProviderName) && providerExists(Pname)) {
						AlertDialog.Builder alert = new AlertDialog.Builder(activity);
						alert.setTitle("uniFile");
						alert.setMessage(Pname + " already exists, Please use a different name.");
						alert.setPositiveButton("Ok", null);
						alert.show();
						return;
					}
					// The old settings are read from the folder of the name shown when editing
					// began. If reading fails, oldSettings stays an empty map and its lookups
					// below return null.
					File oldProviderSettingsFile = new File(
							context.getFilesDir().getAbsolutePath() + "/"
									+ containerName + "/" + oldProviderName
									+ "/Provider-Settings.txt");
					HashMap<String, String> oldSettings = new HashMap<String, String>();
					try {
						FileReader reader = new FileReader(
								oldProviderSettingsFile);
						BufferedReader buffer = new BufferedReader(reader);
						StringBuilder stringBuilder = new StringBuilder();
						String line;

						while ((line = buffer.readLine()) != null) {
							stringBuilder.append(line).append("\n");
						}
						String data = stringBuilder.toString();
						Gson gsonParser = new Gson();
						// Gson fills a raw HashMap here. The keys this class writes are strings,
						// so lookups by "ProviderType" and similar keys return the stored strings.
						oldSettings = gsonParser.fromJson(data,
								oldSettings.getClass());
						buffer.close();
					} catch (Exception e) {
					}
					// The old settings file is deleted before the folder is renamed. The new file
					// is then written under the new name. The folder to move is found through the
					// ProviderName stored in the old settings.
					if (!Pname.equalsIgnoreCase(oldProviderName)) {
						File providerDir = new File(getFilesDir()
								.getAbsolutePath()
								+ "/"
								+ containerName
								+ "/"
								+ oldSettings.get("ProviderName"));
						oldProviderSettingsFile.delete();
						File newProviderDir = new File(getFilesDir()
								.getAbsolutePath()
								+ "/"
								+ containerName + "/" + Pname);
						providerDir.renameTo(newProviderDir);
					}

					// Built from the new name, so after a rename this points into the renamed
					// folder.
					File providerSettingsFile = new File(context.getFilesDir()
							.getAbsolutePath()
							+ "/"
							+ containerName
							+ "/"
							+ Pname
							+ "/Provider-Settings.txt");

					HashMap<String, String> providerSettings = new HashMap<String, String>();

					providerSettings.put("ProviderName", Pname);
					providerSettings.put("ProviderType",
							oldSettings.get("ProviderType"));
					// Stored as the text "true" or "false" because the map holds strings. Readers
					// compare with equals("true") or equalsIgnoreCase("true").
					providerSettings.put("UseDomainCredentials", useDomainCredentials.isChecked() ? "true" : "false");
					String providerCategory = supportedProviderCategory
							.get(oldSettings.get("ProviderType"));

					// Cloud and Local providers keep only name, type and the flag. When domain
					// credentials are on, Username and Password are left out, and the loaders
					// fetch them from the account store instead.
					if (providerCategory
							.equalsIgnoreCase("Cloud")
							|| providerCategory
									.equalsIgnoreCase("Local")) {
						// No settings to save
					} else {
						providerSettings.put("Uri", providerUri.getText()
								.toString());
						if (!useDomainCredentials.isChecked()) {
							providerSettings.put("Username",
									providerUsername.getText().toString());
							providerSettings.put("Password",
									providerPassword.getText().toString());
						}
					}
					try {
						// The file is recreated and written as one JSON object with no trailing
						// newline. The readers in this class join lines before parsing, so the
						// layout does not matter to them.
						if (providerSettingsFile.exists()) {
							providerSettingsFile.delete();
						}
						providerSettingsFile.createNewFile();
						Gson gsonParser = new Gson();
						String providerSettingsString = gsonParser
								.toJson(providerSettings);
						PrintWriter out = new PrintWriter(
								providerSettingsFile.getAbsolutePath());
						out.write(providerSettingsString);
						out.close();
					} catch (Exception e) {
					}

					// Leaves edit mode. The next drawer opening sets the mode again.
					changeSettings = false;
					mDrawerLayout.closeDrawers();
					// A refresh is needed only when the name, and so the folder and the tile
					// label, changed.
					if (!Pname.equalsIgnoreCase(oldProviderName)) {
						if (!containerName.equalsIgnoreCase("Personal")) {
							File containerDir = new File(getFilesDir()
									.getAbsolutePath() + "/" + containerName);

							reloadContainer(containerDir);
						} else {
							// As in AddGridItem: with only the Personal container, its providers are the hub.
							if (getFilesDir().listFiles(new FileFilter() {
								@Override
								public boolean accept(File pathname) {
									return pathname.isDirectory() && !pathname.getName().equals("Licenses")
											&& !pathname.getName().equalsIgnoreCase("Local Documents");
								}
							}).length == 1) {
								atHome = true;
							}
							// Outside the hub, the Personal grid is rebuilt in place. At the hub,
							// the whole hub is reloaded on the UI thread after resetting
							// containerName.
							if (!atHome) {
								PersonalContainerAlignment();
							} else {
								atHome = true;
								containerName = " ";
								loadHubOnUiThread();
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Forces edit mode even when the drawer was opened for adding. The add button, the add tile
	 * and the settings button each set changeSettings again before reopening the drawer.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (!changeSettings) {
				changeSettings = true;
			}
			mDrawerLayout.closeDrawers();
		}
	};

	/**
	 * In add mode the tapped row is a provider type and only decides which form fields appear. In
	 * edit mode the row is an existing provider folder, and its stored settings fill the form.
	 */
	private AdapterView.OnItemClickListener SupportedProviderClickListiner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String item = mobileArrayAdapter.getItem(position);
			supportedproviderStringName = item;

			if (!changeSettings) {
				String providerCategory = supportedProviderCategory
						.get(supportedproviderStringName);
				// Categories come from supportedProviderCategory, which the drawer openers fill
				// before listing. Cloud and Local types need only a name, so the address and
				// credential fields are hidden.
				if (providerCategory
						.equalsIgnoreCase("Cloud")
						|| providerCategory
								.equalsIgnoreCase("Local")) {
					useDomainCredentials.setVisibility(View.GONE);
					useDomainCredentialsText.setVisibility(View.GONE);
					providerUri.setVisibility(View.GONE);
					providerUsername.setVisibility(View.GONE);
					providerPassword.setVisibility(View.GONE);

					addButtonSubmit.setVisibility(View.VISIBLE);
					addproviderCancel.setVisibility(View.VISIBLE);

					providerNameTextview.setVisibility(View.VISIBLE);
					providerName.setVisibility(View.VISIBLE);

					userNameAddProviderTextView.setVisibility(View.GONE);
					passwordAddProviderTextView.setVisibility(View.GONE);
					uriAddProviderTextview.setVisibility(View.GONE);
				} else {
					// Acts only when the fields are hidden. Picking a second network type after a
					// first one leaves the form, and any text already typed, as it is.
					if (useDomainCredentials.getVisibility() == View.GONE) {
						useDomainCredentials.setVisibility(View.VISIBLE);
						useDomainCredentialsText.setVisibility(View.VISIBLE);
						providerUri.setVisibility(View.VISIBLE);
						providerUsername.setVisibility(View.VISIBLE);
						providerPassword.setVisibility(View.VISIBLE);

						addButtonSubmit.setVisibility(View.VISIBLE);
						addproviderCancel.setVisibility(View.VISIBLE);

						providerNameTextview.setVisibility(View.VISIBLE);
						providerName.setVisibility(View.VISIBLE);

						userNameAddProviderTextView.setVisibility(View.VISIBLE);
						passwordAddProviderTextView.setVisibility(View.VISIBLE);
						uriAddProviderTextview.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Reads the settings of the tapped provider. If the file is missing or unreadable,
				// an UnreadableSettings error is shown and the form stays hidden.
				File providerSettingsFile = new File(context.getFilesDir()
						.getAbsolutePath()
						+ "/"
						+ containerName
						+ "/"
						+ item
						+ "/Provider-Settings.txt");

				HashMap<String, String> providerSettings = new HashMap<String, String>();

				try {
					FileReader reader = new FileReader(providerSettingsFile);
					BufferedReader buffer = new BufferedReader(reader);
					StringBuilder stringBuilder = new StringBuilder();
					String line;
					while ((line = buffer.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					String data = stringBuilder.toString();
					Gson gsonParser = new Gson();
					providerSettings = gsonParser.fromJson(data,
							providerSettings.getClass());
					buffer.close();
				} catch (Exception e) {
					ErrorManager.appContext = UnifileActivity.this;
					ErrorManager.errorCode = "UnreadableSettings";
					ErrorManager.displayErrorDialog();
					return;
				}
				String providerType = providerSettings.get("ProviderType");
				String providerCategory = supportedProviderCategory
						.get(providerType);
				// Remembered so that submit can tell a rename from an edit and find the old
				// folder.
				oldProviderName = providerSettings.get("ProviderName");
				if (providerCategory
						.equalsIgnoreCase("Cloud")
						|| providerCategory
								.equalsIgnoreCase("Local")) {
					useDomainCredentials.setVisibility(View.GONE);
					useDomainCredentialsText.setVisibility(View.GONE);
					providerUri.setVisibility(View.GONE);
					providerUsername.setVisibility(View.GONE);
					providerPassword.setVisibility(View.GONE);

					addButtonSubmit.setVisibility(View.VISIBLE);
					addproviderCancel.setVisibility(View.VISIBLE);

					providerNameTextview.setVisibility(View.VISIBLE);
					providerName.setVisibility(View.VISIBLE);
					providerName.setText(providerSettings.get("ProviderName"));

					userNameAddProviderTextView.setVisibility(View.GONE);
					passwordAddProviderTextView.setVisibility(View.GONE);
					uriAddProviderTextview.setVisibility(View.GONE);
				} else {
					useDomainCredentials.setVisibility(View.VISIBLE);
					useDomainCredentialsText.setVisibility(View.VISIBLE);
					providerUri.setVisibility(View.VISIBLE);
					providerUri.setText(providerSettings.get("Uri"));
					providerUsername.setVisibility(View.VISIBLE);

					providerPassword.setVisibility(View.VISIBLE);

					addButtonSubmit.setVisibility(View.VISIBLE);
					addproviderCancel.setVisibility(View.VISIBLE);

					providerNameTextview.setVisibility(View.VISIBLE);
					providerName.setVisibility(View.VISIBLE);
					providerName.setText(providerSettings.get("ProviderName"));

					userNameAddProviderTextView.setVisibility(View.VISIBLE);
					passwordAddProviderTextView.setVisibility(View.VISIBLE);
					uriAddProviderTextview.setVisibility(View.VISIBLE);

					// When domain credentials are on, the username and password fields keep
					// whatever they held, which the drawer opener cleared to empty.
					if (providerSettings.get("UseDomainCredentials").equals(
							"true")) {
						useDomainCredentials.setChecked(true);
					} else {
						useDomainCredentials.setChecked(false);
						providerUsername
								.setText(providerSettings.get("Username"));
						providerPassword
								.setText(providerSettings.get("Password"));
					}
				}
			}
		}
	};
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static GoogleCloudMessaging gcm;
	String connectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
	/**
	 * Stores one credentials account per container name. getAccount and getAuthData are read by
	 * the loaders and the credentials prompt, and AddAccount is called when the prompt is saved.
	 */
	AccountHandler account = new AccountHandler();
	TextView versionNumberView;
	/** A single space means no container is selected. */
	public static String containerName = " ";
	public static String TempProviderType;




	/**
	 * Only single clicks act. The double-click callback is empty.
	 */
	DoubleClickListener itemClick = new DoubleClickListener() {

		@Override
		public void onDoubleClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
		}

		@Override
		public void onSingleClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
			final GridItem gridItem = (GridItem) adapter.getItem(arg2);
			view.startAnimation(animation1);

			// An item id of "-3" marks the synthetic "Add a provider" tile that update() appends
			// at a container's root.
			if (gridItem.getItemId().equalsIgnoreCase("-3")) {
				//Add provider
				changeSettings = false;
				if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
					mDrawerLayout.closeDrawers();
					mDrawerLinear.startAnimation(animate_slide_out);
					mDrawerLinear.setVisibility(View.VISIBLE);
					addProviderButton.startAnimation(animate_rotate_right);

				} else {
					String addProvider = context.getResources().getString(R.string.add_provider);
					header.setText(addProvider);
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

					// A container name of " " means none is selected. The supported list then
					// stays empty and the drawer shows no rows.
					if (!containerName.equalsIgnoreCase(" ")) {
						supportedProviderlist = getSupportedProvidersForContainer();

						// Categories come from SupportedProvidersWithConfig.txt only for a
						// container other than Personal that has a non-empty supported list.
						// Otherwise the built-in table below is used.
						if (!containerName.equalsIgnoreCase("Personal") && !supportedProviderlist.isEmpty()) {
							getSupportedProviderCategory();
						} else {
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
					}

					AddProviderList(supportedProviderlist.toArray(new String[supportedProviderlist.size()]));
					addProviderButton.startAnimation(animate_rotate_left);
				}
			} else { // all other items other than add provider
				// Tapping a normal tile leaves any search mode before the item loads.
				searchVar = false;

				loadView(gridItem.getItemName(), "", gridItem);
			}
		}

	};

	/*
	 * Google Analytics activity tracking
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// set listeners for search button(click listener, touch listener for List view and search)
	private View.OnClickListener SearchClickedListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Handle clicks
			searchVar = true;
			// The query is read before the field is cleared. A blank query still leaves searchVar
			// set to true.
			String searchStr = searchText.getText().toString();

			searchText.getText().clear();
			phoneKeyboardCheck();

			if (!searchStr.trim().equalsIgnoreCase("")) {
				searchData(searchStr);
			}
		}
	};

	private final View.OnTouchListener ListViewTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Disallow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}

			// Handle ListView touch events.
			v.onTouchEvent(event);
			// The event is forwarded to the list itself before being consumed, so the list still
			// scrolls and takes clicks while its parent cannot steal the gesture.
			return true;
		}
	};













	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The rating prompt counts only fresh starts, not recreations after rotation.
		if (savedInstanceState == null) {
			AppRater appRater = new AppRater();
			appRater.app_launched(this);
		}
		// Registers this instance as the grid observer, so factory results and triggerObserver
		// calls reach its update().
		ProviderFactory.gridItemsList.registerObserver(this);

		try {
			// The footer shows this version name. If the lookup fails, the label reads "Version:
			// ".
			stringVersionNumber = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		NetworkManager.appContext = this;
		// update() reads and writes this store to record whether the app is acting as free or
		// enterprise. It is created here if the splash screen has not already created it.
		if (SplashActivity.appVersion == null) {
			SplashActivity.appVersion = new DataStore(this
					.getSharedPreferences("AppVersion",
							android.content.Context.MODE_PRIVATE));
		}
		setContentView(R.layout.activity_unifile);

		context = this;
		activity = this;

		// Sets up push handling and registers with the notification hub on every creation.
		// registerWithNotificationHubs does its network work on a background thread.
		NotificationsManager.handleNotifications(this, "YOUR_GCM_SENDER_ID",
				UnifileNotificationHandler.class);

		hub = new NotificationHub("YOUR_NOTIFICATION_HUB_NAME", connectionString,
				this);
		registerWithNotificationHubs();

		// A fresh start takes the default colour. A restore rebuilds the breadcrumb tree and the
		// tapped node from the JSON strings written in onSaveInstanceState.
		if (savedInstanceState == null) {
			color = context.getResources()
					.getString(R.providerColor.defaultProvider);
		} else {

			Gson gsonParser = new Gson();
			// Get the breadcrumb
			String breadCrumbString = savedInstanceState
					.getString("BreadCrumb");
			// The restored nodes are new objects. After a restore, homeModel is no longer the same
			// object as itemTree.root.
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

		// The custom action bar layout holds both breadcrumb rows and the Home view.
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
		// Color.parseColor throws IllegalArgumentException for text it cannot parse, so the colour
		// string must be valid before this call.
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
		// The adapter starts with currentItems. update() later swaps adapter.gridItems and calls
		// notifyDataSetChanged.
		adapter = new GridAdapter(this, currentItems, color, containerLogo);
		gridview.setAdapter(adapter);
		// A long press on a tile opens the menu built in onCreateContextMenu.
		registerForContextMenu(gridview);
		gridview.startAnimation(animation2);

		gridview.setOnItemClickListener(itemClick);

		searchText = (EditText) findViewById(R.id.SearchEditText);
		SearchButton = (ImageButton) findViewById(R.id.Search);

		// On a fresh instance showSearch is false. update() sets the search controls again after
		// each listing.
		if (!showSearch) {
			searchText.setVisibility(View.INVISIBLE);
			SearchButton.setVisibility(View.INVISIBLE);
		} else {
			searchText.setVisibility(View.VISIBLE);
			SearchButton.setVisibility(View.VISIBLE);
		}
		SearchButton.setOnClickListener(SearchClickedListener);

		// Search is hidden for the hub, Local Documents and the help pseudo-provider.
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

		// Colour extras for the ad request, given as hex strings without a leading "#".
		Bundle bundle = new Bundle();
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

		// A first node with no grid item is a leftover and is cut off. An empty tree, as on the
		// first creation in a process, gets the home node as its root.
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

		// The Licenses folder must exist before it can be watched.
		String licenseDir = getFilesDir().getAbsolutePath() + "/Licenses";
		File licenseDirFile = new File(licenseDir);
		
		if (!licenseDirFile.exists()) {
			
			licenseDirFile.mkdir();
		}
		
		// Only file creation and deletion are watched. Either one resets the app to the hub.
		int mask = FileObserver.CREATE | FileObserver.DELETE;

		// FileObserver calls onEvent on a background thread, which is why the hub is reloaded
		// through loadHubOnUiThread.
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

		// Watching starts only now, after the folder is known to exist.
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

		// Home resets the navigation state before loading. homeClicked stops update() from
		// appending a breadcrumb node for the hub.
		homeClickView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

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

		// An empty store means first launch. The marker is written before the overlay is shown, so
		// the overlay appears automatically only once.
		HelpOverlayCollection = new DataStore(getSharedPreferences(
				"helpOverlayCollection", android.content.Context.MODE_PRIVATE));
		helpOverlayData = HelpOverlayCollection.readData();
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

		// Toggles the drawer in add mode. When opening, it hides every field until a provider type
		// is picked and refills the type list for the current container.
		addProviderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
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

					if (!containerName.equalsIgnoreCase(" ")) {

						supportedProviderlist = getSupportedProvidersForContainer();

						// The built-in category table is used for Personal or for a container with
						// no supported list. Otherwise categories are read from
						// SupportedProvidersWithConfig.txt.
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

					changeSettings = true;
					ArrayList<String> listOfProviders = new ArrayList<String>();
					String provider_settings = getResources().getString(R.string.provider_settings);
					header.setText(provider_settings);
					mDrawerLayout.openDrawer(mDrawerLinear);
					mDrawerLinear.startAnimation(animate_slide_in);

					if (!containerName.equalsIgnoreCase(" ")) {

						listOfProviders = getListofProviders();
					}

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

				// Opens the license view with no access code filled in. importData passes one when
				// a license file is opened.
				LicensingView(null);
			}
		});

		// Ask first-time users whether usage data may be collected

		dataStore = new DataStore(getSharedPreferences("DataHash",
				android.content.Context.MODE_PRIVATE));
		dataHashList = new HashMap<String, String>();

		usageCollection = new DataStore(getSharedPreferences(
				"UsageCollection", android.content.Context.MODE_PRIVATE));
		// An empty store means the user has never been asked. The answer is saved as "allow" or
		// "don't allow", and until the user answers, collectUsageData stays false.
		collectData = usageCollection.readData();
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
			// Marks this refresh as a restore for update(), which clears the flag when it
			// finishes.
			reloadState = true;

			Gson gsonParser = new Gson();
			String itemsListString = savedInstanceState.getString("GridItems");

			// The saved grid replaces the static item list. triggerObserver near the end of
			// onCreate then repaints from it.
			if (!GridItemsList.gridItems.isEmpty()) {

				GridItemsList.gridItems.clear();
			}

			GridItemsList.gridItems = gsonParser.fromJson(itemsListString,
					new TypeToken<ArrayList<GridItem>>() {
					}.getType());

			// Restored as the same map type that onSaveInstanceState stored.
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
			
			// A file download dialog resumes at its saved progress, and 100 means it already
			// finished. An "Updating" dialog keeps progress 0, so it is always redrawn.
			if(isDisplayingDialog){

				if(isFileDialog){
					
					dialogStartProgressValue = savedInstanceState.getInt("DialogProgress");
				}
				
				if(dialogStartProgressValue != 100){
					
					showDialog(isFileDialog);
				}
			}
			
			// These static flags survived recreation. Each reopens its dialog, which reads the
			// field text saved in the static fields.
			if(isHelpOpen){

				showOverLay();
			}
			
			if(isLicenseViewOpen){
				LicensingView(null);	
			}
			
			// The prompt is rebuilt from the current provider's settings. Its method is null, so
			// saving it will not resume a listing. If the settings cannot be read, the prompt
			// stays closed.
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

			// Keeps the restored colour and the tapped breadcrumb node through the next update().
			doNotChangeColor = true;
			doNotDeleteBreadCrumb = true;
			
		} else {
			// A tree holding only the home node loads the hub. A deeper tree, left by a
			// still-living process, reloads the view of its leaf.
			if (!openingLocalDocuments) {

				atHome = true;
				addButtonSubmit = (Button) findViewById(R.id.submit);
				addproviderCancel = (Button) findViewById(R.id.addproviderCancel);
				addButtonSubmit.setOnClickListener(addButtonSubmitListener);

				if (itemTree.getSize(itemTree.root) == 1) {

					loadHub();

				} else {				

					TreeModel leafNode = itemTree.getLeafNode(itemTree.root);
					loadView(leafNode.gridItem.getItemName(), "", leafNode.gridItem);
				}
			}

		}

		// The download cache is wiped only on a fresh start, so a file opened before a rotation
		// stays readable. Only top-level entries go, because File.delete fails on a non-empty
		// folder.
		if(!reloadState){
			
			File toDelete = new File(getExternalCacheDir() + "/Download");
			File[] subFiles = toDelete.listFiles();
			
			if(subFiles != null && subFiles.length > 0){
				
				for(File f: subFiles){
				
					f.delete();
				}

			}
			
		}else{

			// On restore, the saved grid is repainted without a new fetch.
			ProviderFactory.gridItemsList.triggerObserver();
		}
		
		// Check if any licenses have been purchased and to be downloaded
		AutoAttacher licenseAttacher = new AutoAttacher(this);
		// Looks for purchased licenses waiting to be attached to this device.
		licenseAttacher.getLicensesToAttach();
	}


	
	/****************** Delete Container and Provider Variables ******************/
	
	/******************************************************/
	
	/****************** Extension Manager Variables ******************/
	/************************************************************/
	
	/****************** Notification Hub Variables ******************/
	/*****************************************************************/
	
	/******************** Grid Variables ********************/
	/********************************************************/	
	
	/******************** Dialog Variables ********************/
    /**********************************************************/
    
    /******************** Tree Variables ********************/
     		// The application tree data structure used for navigation
    			  	// The model object associated with the current model view				
    	// The 'Home' or 'Root' tree node
	/**********************************************************/
    
    /******************** Licensing Variables ********************/
    /************************************************************/
    
    /******************** Local Variables ********************/
	
	/*********************************************************/
	
    /******************** Personalization Variables ********************/
    /********************************************************************/
    
    /******************** Edit Provider Name Dialog Variables ********************/
    /*****************************************************************************/
 
    /******************** Provider List Variables ********************/
    /*****************************************************************/
    
    /******************** Push Notification Variables ********************/
	/************************************************************/
	
	@Override
	public void onBackPressed() {
		
		// A first node below the root means the user is somewhere past the hub. At the hub itself,
		// back ends the whole process, and the static navigation state goes with it.
		if (itemTree.root.rightChild != null) {
			TreeModel parentNode;
			TreeModel leafNode;
			
			leafNode = itemTree.getLeafNode(itemTree.root);
			backPressedBool = true;
			
			// Leaving search results pops the search node and reloads its parent with nav set to
			// "nav".
			if (searchVar) {
				gridview.setSelection(0);						
					
				searchVar = false;
				name = currentProviderName;
				parentNode = itemTree.getParent(itemTree.getLeafNode(itemTree.root)); 					
				itemTree.delete(leafNode);
				itemTree.target = null;
				loadView(parentNode.gridItem.getItemName(),"nav",parentNode.gridItem);	
				
			}
			else if (isLicenseViewOpen) {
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
				
				// Folders that count as containers, the same test used by AddGridItem and
				// DeleteProvider.
				File[] containers = getFilesDir().listFiles(containerFilter); 
					
				// Back returns to the hub from Local Documents, from a container, or from a
				// provider when Personal is the only container. In that last case the providers
				// themselves form the hub.
				if (currentProviderName.equalsIgnoreCase("local documents") || leafNode.gridItem.getItemType().equalsIgnoreCase(ItemType.Container.toString()) ||  (leafNode.gridItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) && containers.length == 1)){
					gridview.setSelection(0);
					atHome = true;
					containerName = " ";
					currentProviderName = "Hub";
					loadHub();
				}
				else {
					// Otherwise the leaf is removed and its parent reloads. Because
					// backPressedBool is set, loadView takes its non-provider branches and
					// update() takes its back-press branch.
					gridview.setSelection(0);
					parentNode = itemTree.getParent(leafNode); 					
					itemTree.delete(leafNode);
					itemTree.target = null;
					loadView(parentNode.gridItem.getItemName(),"nav",parentNode.gridItem);	
				}	
				
			}	
			
		}
		else {
			// System.exit stops the process instead of finishing the activity, so no lifecycle
			// callbacks follow.
			System.exit(0);
		}
	}
	
	/**
	 * Picks a menu by the type of the pressed tile. Containers and providers get an open, cancel
	 * and delete menu, or a no-delete menu when deletion is not allowed. Folders, documents and
	 * other tiles get their own menus, and the add tile gets none.
	 */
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
	    
	    // The gridview id check also leaves the menu empty for any other view registered for
	    // context menus.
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
	    			
	    			if (!containerName.equalsIgnoreCase("Personal") && !containerName.equalsIgnoreCase(" ")){
	    				//***************** Reading the container's mandatory providers ******************//
	    				ArrayList<String> mandatoryProviders = new ArrayList<String>(); 
	    				// The mandatory list holds one provider name per line and is compared
	    				// case-insensitively. A missing file is logged, and the provider then
	    				// counts as optional.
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
	    			
	    			// Local Documents, the Personal container and mandatory providers get the menu
	    			// without a delete item.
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
	
	/**
	 * Open items reuse loadView. Delete items go to DeleteProvider or DeleteLocalDocuments, and
	 * cancel items only close the menu.
	 */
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
				// The flag must be set before loading, because openOrSaveFile reads it when the
				// download completes.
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
		// The options menu's first item stays hidden.
		menu.getItem(0).setVisible(false);
		return true;
	}
	
	/**
	 * Writes every key that onCreate reads back. The grid is saved as the JSON of currentItems and
	 * the breadcrumb as the JSON of the static tree.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		/******************** Serializing Model Objects ********************/
	    Gson gsonParser = new Gson();
	    // currentItems is the list on screen, including the add tile when it is shown.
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
	    
	    // Progress is saved only for a file dialog. onCreate reads it back only when isFileDialog
	    // is true.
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
	    
	    // The dialog may not exist even while the flag is set, so its fields are read only when it
	    // does.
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

	/**
	 * Each resume makes sure the Local Documents folder exists and imports a file handed in by a
	 * VIEW intent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (SplashActivity.appVersion == null)
			SplashActivity.appVersion = new DataStore(getSharedPreferences("AppVersion", Context.MODE_PRIVATE));
		
		File localDocumentsFolder = new File(getFilesDir().getAbsolutePath() + "/Local Documents");
		if (!localDocumentsFolder.exists())
			localDocumentsFolder.mkdir();
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		
		if (data != null) {
			importData(data);
			// Clearing the data keeps a later resume from importing the same file again.
			getIntent().setData(null);
		}
		
	}
	
	/**
	 * Each call builds a new adapter over the given names and re-attaches the shared click
	 * listener.
	 */
	protected void AddProviderList(String[] provList) {
		mobileArrayAdapter = new ListAdapter(context, provList);
		providerList.setAdapter(mobileArrayAdapter);
		providerList.setOnItemClickListener(SupportedProviderClickListiner);		
	}
	
	/**
	 * Runs on an AsyncTask thread. It gets a GCM registration id, stores it in
	 * SplashActivity.regid and registers it with the hub under the tags in Notification-Tags.txt.
	 * Any exception is caught and returned as the task result.
	 */
	public void registerWithNotificationHubs() {
		final Context currentContext = getApplicationContext();
		new AsyncTask() {
		    @Override
		    protected Object doInBackground(Object... params) {
		        Exception error;
		        try {
		            // The registration id is written to a static in the splash screen, where other
		            // code in the app can read it.
		            SplashActivity.regid = UnifileActivity.gcm.register("YOUR_GCM_SENDER_ID");
		            
		            // FileUtils.readLines returns one tag per line. A missing file throws, and the
		            // hub registration is then skipped.
		            String tagsFileString = currentContext.getFilesDir() + "/Notification-Tags.txt";
		            File tagsFile = FileUtils.getFile(tagsFileString);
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
	 * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names. It throws
	 * IllegalArgumentException for anything else.
	 */
	public int changeColor(String parseColor) {
		return Color.parseColor(parseColor);
	}
	
	/**
	 * Builds the factory named by the Local registration resource. Its constructor takes (Context,
	 * DataStore, String container), the same shape every factory here uses, and getMetadata(null)
	 * starts the listing. Reflection failures are swallowed, and the grid then stays as it was.
	 */
	private void getLocalDocuments() {
		// Getting extension class to be loaded
		String providerTypeClass = getResources().getString(R.providerRegistration.Local);
		Class<?> classToInvestigate;
		
		try {
			
			classToInvestigate = Class.forName(providerTypeClass);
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
	
	/**
	 * Deletes the file by its tile name and relists Local Documents so the tile disappears.
	 */
	private void DeleteLocalDocuments(GridItem griditem) {
		File documentFile = new File(getFilesDir().getAbsolutePath() + "/Local Documents/" + griditem.getItemName());
		documentFile.delete();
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
				// The file named Local Documents.txt is never matched as a document.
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
			
		// If the name is not in Local Documents, the path is built from the current container and
		// provider names.
		if (!found) {
			File filesDir = getApplicationContext().getFilesDir();	
			String newDir = filesDir.toString() + "/" + containerName + "/" + currentProviderName; 
			documentFile = new File(newDir,gridItem.getItemName());	
		}
		
		// The copy goes to external cache storage, so the viewer receives a path outside the app's
		// private files.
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
			
			// HTML files are sent to the stock browser component. If that component is missing,
			// startActivity throws, which ends in UnsupportedFileType.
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

					// With no "=", indexOf returns -1 and the whole line is kept.
					urlLink = urlLink.substring(urlLink.indexOf("=") + 1);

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

			// If no app matches the intent, startActivity throws ActivityNotFoundException, which
			// is reported as UnsupportedFileType.
			startActivity(intent);
			
	    }
	    catch (Exception e) {	        
	    	ErrorManager.appContext = this;
	        ErrorManager.errorCode = "UnsupportedFileType";
	        ErrorManager.displayErrorDialog();
	    }
	
	}
	
	/**
	 * Handles only file: URIs. A .gmlic file is read as a license access code for LicensingView.
	 * Any other file is copied into Local Documents and opened there. All exceptions are
	 * swallowed.
	 */
	private void importData(Uri data) {

		String scheme = data.getScheme();
		boolean isFileScheme = ContentResolver.SCHEME_FILE.equals(scheme);

		try {
			if (isFileScheme) {
				// The suffix test ignores case, so ".GMLIC" is also treated as a license.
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
					
					// Canonical paths resolve ".." and symbolic links. A file inside the app's own
					// data folder is never imported. For example, with the data folder at
					// /data/data/pkg, the path /data/data/pkg/files/x returns here.
					File dataFile = new File(data.getPath()).getCanonicalFile();
					String appDataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
					// Adding the separator keeps a sibling such as /data/data/pkg2 from matching
					// the /data/data/pkg prefix.
					if (dataFile.getPath().equals(appDataDir) || dataFile.getPath().startsWith(appDataDir + File.separator)) {
						return;
					}
					String fileName = dataFile.getName();
					File destFile = new File(localDocumentsDir, fileName);
					
					// A document of the same name already in Local Documents is overwritten.
					FileUtils.copyFile(dataFile, destFile);
					
					GridItem gridItem = new GridItem();
					gridItem.setItemName("Local Documents");
					gridItem.setItemType(ItemType.Provider);
					gridItem.setItemId("0");
					
					// A new two-node tree, home then Local Documents, replaces the whole
					// breadcrumb so back returns to the hub.
					itemTree = new GridItemTree();
					homeModel = new TreeModel();
					homeModel.rightChild = null;
					TreeModel treeModel = new TreeModel();
				    treeModel.gridItem = gridItem;
				    treeModel.rightChild = null;
				    
				    itemTree.add(homeModel);
				    itemTree.add(treeModel);
				    
					// Marks this load as an import, and loadView is called with nav null.
					openingLocalDocuments = true;
					loadView("Local Documents", null, gridItem);
					
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Rebuilds the grid from the folders under Personal, with one Provider tile per folder. A
	 * folder whose Provider-Settings.txt cannot be read gets no tile, because the exception skips
	 * the add.
	 */
	void PersonalContainerAlignment() {
		String providerDirectoryString;
		File providerDirectory;
		File documentFile;
		File[] personalProviders;
		String data;
		Gson gsonParser;
		HashMap<String, String> providerSettings;
		HashMap<String, String> map;
		// Clears any earlier error so update() takes its normal path.
		ErrorManager.errorCode = "NoError";
		currentProviderName = "Hub";
		File personalDir1 = new File(getFilesDir().getAbsolutePath() + "/Personal");
		
		FileFilter directoryFilterPersonal = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		};
		
		// listFiles returns null when Personal does not exist.
		personalProviders = personalDir1.listFiles(directoryFilterPersonal);

		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();
				
		for (File subFile : personalProviders) {
			providerDirectoryString = context.getFilesDir() + "/Personal/" + subFile.getName();
			providerDirectory = new File(providerDirectoryString);
			
			documentFile = new File(providerDirectory.getAbsolutePath() + "/" + "Provider-Settings.txt");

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
				
				// Tiles carry parent id "-1" and id "0", the same values reloadContainer and
				// importData use for providers.
				GridItem providerItem = new GridItem();
				providerItem.setItemName(subFile.getName());
				providerItem.setItemType(ItemType.Provider);
				providerItem.setParentItemId("-1");
				providerItem.setItemId("0");
				GridItemsList.gridItems.add(providerItem);
				
				buffer.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}		
		
		}
		
		// Grid changes reach the screen only through this observer call.
		ProviderFactory.gridItemsList.triggerObserver();
		
	}
	



    /**
     * Loads the view for the given provider and grid item.
     *
     * @param name  The name of the provider or item.
     * @param nav   The name of the navigation item.
     * @param gridItem The GridItem object representing the selected provider or item.
     */
    @SuppressLint("DefaultLocale")
    void loadView(String name, String nav, GridItem gridItem) {
        // Cleared before any branch. update() reads atHome to tell the hub apart from a deeper
        // view.
        atHome = false;

        GridItem currentItem = new GridItem();

        // Check if gridItem is not null and perform necessary operations if it is not null
        if (gridItem != null){

            selectedItem = gridItem;

            // Tapping a provider names it the current provider. Folders and documents keep the
            // provider already set.
            if (gridItem.getItemType().equals(ItemType.Provider.toString()))
				currentProviderName = name;

            // Check if the provider name is "Local Documents" and load local documents if true
            String localDocuments = getResources().getString(R.string.local_documents);

            // Local Documents returns early. Its own factory lists it, and the container does not
            // change.
            if(name.equalsIgnoreCase(localDocuments)){
				currentProviderName = "Local Documents";
                getLocalDocuments();
                return;
            }

            // Check if the gridItem is a container and update container-related variables
            if(gridItem.getItemType().equals(ItemType.Container.toString())){
				// Opening a container reloads its supported types and categories and resets the
				// provider to "Hub", because no provider is open in it yet.
				containerName = gridItem.getItemName();
                
                //clear previous supportedProviderlist and supportedProviderCategory if not empty.
                if(!supportedProviderlist.isEmpty())
                    supportedProviderlist.clear();

                if(!supportedProviderCategory.isEmpty())
                    supportedProviderCategory.clear();
                
                if(!containerName.equalsIgnoreCase(" ")){
                    supportedProviderlist = getSupportedProvidersForContainer();
                    
                    // The same category rule as the add tile: the config file is used only for a
                    // non-Personal container with a non-empty list.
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
                
				// At a container's root no provider is open.
				currentProviderName = "Hub";

            }

            // If the containerName is a "space" then technically no container is selected
			if(containerName.equals(" ")) {
                // Default to the Personal container if no container is selected
				containerName = "Personal";
			}
			
			// When gridItem is null, currentItem stays a new, empty GridItem.
			currentItem = gridItem;

        }
        // Dispatch on the current provider and the type of the current item
		if (currentProviderName.equals("Local Documents") && currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString())) 
            playLocalFile(currentItem);
        
        else if ((currentProviderName.equals("Hub") && currentItem.getItemType().equals(ItemType.Container.toString())) || (currentItem.getItemType().equals(ItemType.Provider.toString())) && !backPressedBool) {	
			// && binds tighter than ||, so this branch runs for a container at the hub, or for a
			// provider when back was not pressed. For example, pressing back onto a provider skips
			// this branch and reaches loadProviderInContainer in the final else.
			Boolean personalAlignment = false;
			
			if(containerName.equalsIgnoreCase("Personal") && currentItem.getItemType().equals(ItemType.Container.toString())){
				personalAlignment = true;
				PersonalContainerAlignment();
			}
			
			if (!personalAlignment) {
				
				if(!containerName.equalsIgnoreCase("Personal")){
                        NetworkManager.appContext = this;
						// A status of -1 is treated as offline.
						int res = NetworkManager.checkNetworkStatus();

                        // Check if there is no network connection and the container holds no provider directories
                        File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + containerName);
                        FileFilter providerFilter = new FileFilter() {
                            public boolean accept(File pathname) {
                                return pathname.isDirectory() && !pathname.getName().equals("uniFile-containerDetails");
                            }
                        };

                        File[] providerDirs = containerDir.listFiles(providerFilter);

                        // Offline with no provider folders (the uniFile-containerDetails folder
                        // does not count) means the container was never synced, so a NoNetwork
                        // error is raised through update(). With cached folders, loading goes
                        // ahead.
                        if((res == -1 && (providerDirs == null || providerDirs.length == 0))){
                            // Set the error code to indicate no network connection and trigger the observer.
                            ErrorManager.appContext = this;
							ErrorManager.errorCode = "NoNetwork";
                            ProviderFactory.gridItemsList.triggerObserver();
						}
						else if(currentItem.getItemType().equals(ItemType.Container.toString())) {
							//Instantiate the factory class
							String providerTypeClass = getResources().getString(R.providerRegistration.Managed);
							
							// Containers are listed by the factory registered as Managed.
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
							// A container with neither list file has not been fetched before, so
							// the Updating dialog is shown while getProviders runs.
							File supportedProvidersFile = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/SupportedProvidersList.txt");

                            // If neither the mandatory nor the supported providers lists exist
                            if (!mandatoryProvidersFile.exists() && !supportedProvidersFile.exists()){
								showDialog(false);
                            }
								providerFactory.getProviders();
						}
						else if(currentItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()) ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString())   ||
                                            currentItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString()) ){
										
                            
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
						loadProviderInContainer(nav, currentItem, name);
				}
                	else {
                            // Folders, documents and list items, and providers reached by back,
                            // all load through loadProviderInContainer.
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
        // Kept so update() can reopen the credentials prompt for this item.
        currentGridItem = currentItem;

		NetworkManager.appContext = this;
        int res = NetworkManager.checkNetworkStatus();
		// The path comes from containerName and currentProviderName, so both must be set before
		// this call.
		String providerDirectoryString = getFilesDir() + "/" + containerName + "/" +currentProviderName;
        File providerDirectory = new File(providerDirectoryString);
		File documentFile = new File(providerDirectory,"Provider-Metadata.txt");

		// Offline, the provider can still load if it has Provider-Metadata.txt. Without that file,
		// a NoNetwork error is raised through the observer.
		if(res == -1 && !documentFile.exists()){
            //Set the error code and trigger observer
			ErrorManager.appContext = this;
			ErrorManager.errorCode = "NoNetwork";
            ProviderFactory.gridItemsList.triggerObserver();
		}
		else{
		try {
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
			final HashMap<String, String> providerSettingsForDialog = providerSettings;
			currentProviderSettings = providerSettings;
			String type = providerSettings.get("ProviderType");
			// Builds the colour resource name from the type. For example, "SharePoint 2010/2013"
			// loses its space to give "SharePoint2010/2013", then its suffix to give "SharePoint",
			// and "WebDAV (Managed)" becomes "WebDAV". getIdentifier returns 0 when no resource
			// matches, and update() then keeps the current colour.
			type = type.replace(" ", "");
			type = type.replace("(Managed)", "");
			type = type.replace("2010/2013", "");
			colorResourceId = getResources().getIdentifier(type, "providerColor",getPackageName());
			Class<?> classToInvestigate;
			
			String providerType = providerSettings.get("ProviderType");
			String factoryKey;
			// The factory key rule shared with searchData, AddGridItem and Credentials. Any type
			// containing "Managed", in any letter case, maps to "Managed". Otherwise spaces are
			// removed, and anything containing "SharePoint" maps to "SharePoint".
			if(StringUtils.containsIgnoreCase(providerType, "Managed"))
				factoryKey = "Managed";
			else 
				factoryKey = providerType.replaceAll(" ", "");
			
			if(StringUtils.contains(factoryKey, "SharePoint"))
				factoryKey = "SharePoint";
			
			// getIdentifier returns 0 for an unknown key, and getString(0) then throws
			// Resources.NotFoundException.
			int factoryResourceId = getResources().getIdentifier(factoryKey, "providerRegistration",getPackageName());
			classToInvestigate = Class.forName(getResources().getString(factoryResourceId));
		
			// Create a constructor object and set the constructor parameter types
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Class[] argumentsType = new Class[]{Context.class, dataStore.getClass(), String.class};		
			
			// Get the constructor object and the arguments for the constructor
			Constructor<?> constructor = classToInvestigate.getDeclaredConstructor(argumentsType);
			// The third constructor argument is the container name, not the provider name.
			Object[] constructorArguments = new Object[]{this, dataStore, containerName};
	
			// Create an instance of the `ProviderFactory` class using the constructor and `newInstance()` method
			providerFactory = (ProviderFactory) constructor.newInstance(constructorArguments);
			
			// This is null for providers that do not store a username.
			company_username = providerSettings.get("Username");	
			
            
			// When the provider uses domain credentials, load them from the stored account
            if ((currentItem.getItemType().equals(ItemType.Provider.toString()) || 
                currentItem.getItemType().equals(ItemType.Folder.toString()) || 
                currentItem.getItemType().equals(ItemType.Document.toString())) && 
                providerSettings.containsKey("UseDomainCredentials") && 
                providerSettings.get("UseDomainCredentials").equalsIgnoreCase("true")) {
                
                // With domain credentials, the container's stored account replaces Username and
                // Password in the map. Without an account, only a provider tap prompts.
                // showLoadingDialog then stops the metadata call below, and saving the prompt
                // resumes it.
                Account existingAccount = account.getAccount(containerName);
                if (existingAccount != null) {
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
                    // The prompt's Save button later calls getMetadata with this same map.
                    Credentials(providerSettings, currentItem, "getMetadata");
                }
            }		
			// Documents refresh the category table first, because the category chooses the
			// download path in loadFileContent.
			if(currentItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
			{			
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
			
				// The category is looked up by the stored ProviderType, and the result may be null
				// if the table has no entry for it.
				String providerCategory = supportedProviderCategory.get(providerSettings.get("ProviderType"));
				currentFactoryMethod="getFileContent";
				// Only sizes ending in "MB" are parsed. For example, "12,5 MB" becomes 12.5 once
				// the comma is replaced. Sizes in KB or GB leave size at 0, so they never trigger
				// the prompt.
				String sizeString = currentItem.getItemSize();
				float size = 0;
				if(sizeString.endsWith("MB")){
					sizeString = sizeString.replace("MB", "");
					//for some regional settings it can occur that the decimal number is separated by "," insted of ".", this will cause exception -> replace(",",".")
					size = Float.parseFloat(sizeString.replace(",", ".").trim());
					}
				// A status of 0 is treated as mobile data, as the message says. Files over 10 MB
				// then wait for the user to confirm.
				if(size>10.0 && res ==0){
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("uniFile");
					alert.setMessage("Connected to your mobile network. Do you still wish to continue?");
	
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The dialog path uses the same settings map through a final alias.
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
				// The Updating dialog is shown before the listing starts. reload is cleared so
				// update() takes its normal branch.
				reload = false;
				currentFactoryMethod="getSbDirs";
				showDialog(false);		
				providerFactory.getSubDirectoriesAndFiles(currentProviderName, currentItem);
			}
			else if(currentItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString())){
				currentFactoryMethod="getMetadata";
				reload = false;

                // This is skipped while the credentials prompt stands in for the listing.
                if(showLoadingDialog){
                    // The progress dialog appears only the first time a provider is loaded, before
                    // any metadata is cached.
                    File documentFile2 = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/" + currentProviderName + "/Provider-Metadata.txt");
                    if (!documentFile2.exists())
                        showDialog(false);

                    providerFactory.getMetadata(providerSettings);
                }
			}
			// The reader is closed only on the success path.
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
        // Network providers download by parent item id and always show progress. Managed providers
        // use the item path. Cloud, Local and any other category pass the text "null" as the path.
        if (!providerCategory.equalsIgnoreCase("Network")) {
        // Stored account credentials replace the map's Username and Password only for categories
        // other than Network.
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
            // A Managed document already cached in the provider folder shows no progress. If it is
            // also being saved, it is copied to Local Documents straight away, and getFileContent
            // is still called afterwards.
            if(providerCategory.equalsIgnoreCase("Managed")){

                    // The cache path is the provider folder plus the item name.
                    File documentFile = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/" + currentProviderName+"/"+currentItem.getItemName());
                       if(!documentFile.exists()){
                          showDialog(true);
                       }
                    else if (documentFile.exists() && saveToLocal) {
                        openOrSaveFile();
                    }
                   providerFactory.getFileContent(providerSettings, currentItem.getItemPath(), currentItem, saveToLocal);
                   }
            else{
                showDialog(true);
                // The literal text "null" is passed, not a null reference.
                providerFactory.getFileContent(providerSettings, "null", currentItem, saveToLocal);
            }
		}
		else{
			showDialog(true);
			// For Network providers, the parent id stands in for the path.
			providerFactory.getFileContent(providerSettings, currentItem.getParentItemId(), currentItem, saveToLocal);
		}
	}
    /**
     * Checks if the screen keyboard on the phone is open, and if so, closes it.
     */
    public void phoneKeyboardCheck() {
		// toggleSoftInput flips the keyboard's state, so it is called only while text input is
		// active, which hides the keyboard.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isAcceptingText()) { // verify if the soft keyboard is open
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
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
		// The settings file path for the current provider. Local Documents reads a fixed JSON
		// string instead.
		String providerDirectoryString = getApplicationContext().getFilesDir() + "/" + containerName + "/" +currentProviderName;
		File providerDirectory = new File(providerDirectoryString);
		File documentFile = new File(providerDirectory,"Provider-Settings.txt");
		try {
			// Local Documents keeps no settings file; its provider type is fixed.
			Reader reader = currentProviderName.equals("Local Documents") ? new StringReader("{\"ProviderType\":\"Local\"}") : new FileReader(documentFile);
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
			
			// The factory key follows the same rule as loadProviderInContainer.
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
			Object[] constructorArguments = new Object[]{this, dataStore, containerName};
	
			// Create an instance of the `ProviderFactory` class using the constructor and `newInstance()` method
			providerFactory = (ProviderFactory) constructor.newInstance(constructorArguments);
			
			// The Updating dialog is shown before the search starts. Any exception below is
			// swallowed, and the dialog then stays until it is cancelled.
			showDialog(false);
			
			// A search becomes a Folder node with id "-2" and the name "Search Results - <query>".
			// buildBreadCrumb uses that id to run the search again when the crumb is tapped.
			TreeModel searchNode = new TreeModel();
			searchNode.gridItem = new GridItem();
			searchNode.gridItem.setItemName("Search Results - "+ searchStr);
            searchNode.gridItem.setItemId("-2");
			searchNode.gridItem.setItemType(ItemType.Folder);
			searchNode.rightChild = null;
			// At most one search node exists at a time, because an earlier one is removed before
			// the new one is added.
			TreeModel foundNode = itemTree.findTreeModel(searchNode.gridItem.getItemId());
			if(foundNode!=null)
			{
				itemTree.delete(foundNode);
			}
            // Keeps associatedModelObject through the refresh that the search triggers.
            doNotDeleteBreadCrumb = true;
            itemTree.add(searchNode);

			// The results arrive through the grid observer as usual.
			providerFactory.searchProvider(searchStr,currentProviderName);
 
			buff.close();
			
		}catch (Exception e) { }
	}


	


















	/**
	 * Creates a provider. It builds the factory for the type, rejects a duplicate name, checks the
	 * fields the category needs, then writes the folder and settings. Outside Personal the factory
	 * writes them; in Personal this method writes them directly. Exceptions are printed and
	 * nothing is refreshed.
	 */
	void AddGridItem(final String itemName, String providerType) {

		try {

			String formatedProviderType = null;

			// The same factory key rule as the loaders. For example, "SharePoint (Managed)"
			// becomes "Managed".
			if (StringUtils.containsIgnoreCase(providerType, "Managed")) {
				formatedProviderType = "Managed";
			}

			else {
				formatedProviderType = providerType.replaceAll(" ", "");
			}

			if (StringUtils.contains(formatedProviderType, "SharePoint")) {
				formatedProviderType = "SharePoint";
			}

			int factoryIdentifier = getResources().getIdentifier(
					formatedProviderType, "providerRegistration",
					getPackageName());
			String factoryName = getResources().getString(factoryIdentifier);
			Class<?> classToInvestigate = Class.forName(factoryName);

			Class[] argumentsType;
			Constructor<?> constructor;
			Object[] constructorArguments;

			argumentsType = new Class[] { Context.class, dataStore.getClass(),
					String.class };
			constructor = classToInvestigate
					.getDeclaredConstructor(argumentsType);
			constructorArguments = new Object[] { this, dataStore,
					containerName };

			providerFactory = (ProviderFactory) constructor
					.newInstance(constructorArguments);

			// Names are compared case-insensitively against every folder in the current container.
			boolean providerExists = providerExists(itemName);

			if (providerExists == true) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("uniFile");
				alert.setMessage(itemName
						+ " already exists, Please use a different name.");

				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

				alert.show();

			}

			else {

				HashMap<String, String> providerSettings = new HashMap<String, String>();
				providerSettings.put("ProviderName", itemName);
				providerSettings.put("ProviderType", providerType);

				String providerCategory = this.supportedProviderCategory
						.get(providerType);

				// Cloud and Local need only a name. Other categories need an address and, unless
				// domain credentials are on, both a username and a password.
				if (providerCategory.equalsIgnoreCase("Cloud")
						|| providerCategory.equalsIgnoreCase("Local")) {
					providerSettings.put("UseDomainCredentials", "false");
				}

				else {
					// Each failed check shows a toast and returns before anything is written to
					// disk.
					if (providerUri.getText().toString().matches("")) {
						Toast.makeText(this, "Please enter a provider uri",
								Toast.LENGTH_SHORT).show();
						return;
					}

					providerSettings.put("Uri", providerUri.getText()
							.toString());

					if (!useDomainCredentials.isChecked()) {

						providerSettings.put("UseDomainCredentials", "false");

						if (providerUsername.getText().toString().matches("")) {
							Toast.makeText(this, "Please enter a username",
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (providerPassword.getText().toString().matches("")) {
							Toast.makeText(this, "Please enter a password",
									Toast.LENGTH_SHORT).show();
							return;
						}

						providerSettings.put("Username", providerUsername
								.getText().toString());
						providerSettings.put("Password", providerPassword
								.getText().toString());
					}

					else {
						providerSettings.put("UseDomainCredentials", "true");
					}

				}

				// With no container selected, nothing is created.
				if (!containerName.equals(" ")) {

					if (!containerName.equalsIgnoreCase("Personal")) {
						// Outside Personal, the factory creates the provider folder.
						providerFactory.buildLocalFolder(itemName);
					}

					else {

						File containerDir = new File(getFilesDir()
								.getAbsolutePath() + "/" + containerName);

						File newFile = new File(containerDir.getAbsolutePath()
								+ "/" + itemName);
						newFile.mkdir();

					}

					// Makes the next update() repaint the grid directly.
					reload = true;

					if (!containerName.equalsIgnoreCase("Personal")) {

						// The factory stores the settings, then the grid is rebuilt from the
						// container's folders.
						providerFactory.saveProviderSettings(itemName,
								providerSettings);

						File containerDir = new File(getFilesDir()
								.getAbsolutePath() + "/" + containerName);

						reloadContainer(containerDir);
					}

					else {

						try {
							Gson gsonParser = new Gson();

							String providerDirectoryString = getFilesDir()
									+ "/Personal/" + itemName;

							File providerDirectory = new File(
									providerDirectoryString);

							File documentFile = new File(providerDirectory,
									"Provider-Settings.txt");
							documentFile.createNewFile();

							String providerSettingsString = gsonParser
									.toJson(providerSettings);

							PrintWriter out = new PrintWriter(documentFile
									.getAbsolutePath());
							out.write(providerSettingsString);
							out.close();

						}

						catch (Exception e) {
							Log.d("uniFIle", "Test");
						}

						FileFilter containerFilter = new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								return pathname.isDirectory()
										&& pathname.isDirectory()
										&& !pathname.getName().equals(
												"Licenses")
										&& !pathname.getName()
												.equalsIgnoreCase(
														"Local Documents");
							}
						};

						// As in the edit path, a Personal container that is the only container
						// means the hub itself shows its providers, so the hub is reloaded.
						if (getFilesDir().listFiles(containerFilter).length == 1) {
							atHome = true;
						}

						if (!atHome) {
							PersonalContainerAlignment();
						}

						else {

							atHome = true;
							containerName = " ";
							loadHubOnUiThread();

						}
					}
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the hub. It builds the hub factory, resets the colour to the default, starts its
	 * listing and trims the breadcrumb back to the root. It touches views, so background callers
	 * go through loadHubOnUiThread. Callers set atHome and containerName first.
	 */
	public void loadHub()
    {
		// Clears any earlier error so update() shows the hub listing.
		ErrorManager.errorCode = "NoError";
		colorResourceId = R.providerColor.defaultProvider;
		this.color = getResources().getString(R.providerColor.defaultProvider);

		homeClicked = true;

		openingLocalDocuments = false;

		try {

			// Push registration is repeated on every hub load.
			registerWithNotificationHubs();

			int factoryIdentifier = R.providerRegistration.Hub;
			String factoryName = getResources().getString(factoryIdentifier);
			Class<?> classToInvestigate = Class.forName(factoryName);

			Class[] argumentsType;
			Constructor<?> constructor;
			Object[] constructorArguments;

			argumentsType = new Class[] { Context.class, dataStore.getClass(),
					String.class };
			constructor = classToInvestigate
					.getDeclaredConstructor(argumentsType);
			constructorArguments = new Object[] { this, dataStore,
					containerName };

			providerFactory = (ProviderFactory) constructor
					.newInstance(constructorArguments);

			// The bars are recoloured at once instead of waiting for update().
			adapter.color = this.color;

			actionBarLayout.setBackgroundColor(changeColor(this.color));
			footer.setBackgroundColor(changeColor(this.color));

			// A null settings map means the hub factory needs no provider settings.
			providerFactory.getMetadata(null);

			currentProviderName = "Hub";
			currentProviderType = "";
			selectedItem = new GridItem();

			// Removes the node below the root and resets the tree's search target.
			TreeModel rightChild = itemTree.root.rightChild;

			if (rightChild != null) {
				itemTree.delete(rightChild);
				itemTree.target = null;
			}

			// The breadcrumb views are cleared right away.
			actionBarRow.removeAllViews();
			actionBarContainerRow.removeAllViews();

			actionBarRow.startAnimation(breadCrumbRemoveAnimation);

		} catch (ClassNotFoundException cfne) {

			Log.d("MobileIT.uniFile", "The Factory class was not found");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Supplies credentials for the current container. If an account is stored and the last error
	 * was not Credentials, its data is just loaded into company_username and company_password.
	 * Otherwise a prompt appears. Its Save stores the account, writes the values into both
	 * settings maps and, when method is "getMetadata", resumes that listing for currentItem.
	 */
	@SuppressLint("ShowToast")
	public void Credentials(
			final HashMap<String, String> providerSettings, final GridItem currentItem,
			final String method) {

		currentProviderSettings = providerSettings;
		final Account currentAccount = account.getAccount(containerName);

		credentialsDialogBuilder = new AlertDialog.Builder(this);

		// An account that exists but failed authentication, shown by the Credentials error code,
		// still leads to the prompt.
		if (currentAccount != null
				&& !ErrorManager.errorCode.equalsIgnoreCase("Credentials")) {

			if (currentAccount != null) {
				String[] authData = account.getAuthData(currentAccount);
				company_username = authData[0];
				company_password = authData[1];
			}
		}
		else {

			// Without an account, auth keeps two null entries.
			String[] auth = new String[2];

			if (currentAccount != null) {
				auth = account.getAuthData(currentAccount);
			}
			View promptsView = getLayoutInflater().inflate(
					R.layout.global_credentials, null);

			credentialsDialogBuilder.setView(promptsView);

			final EditText globalUser = (EditText) promptsView
					.findViewById(R.id.credentialsEditText1);
			// After an HTTP 401 the username field is filled with the stored one. The code is
			// reset to 0 in every case.
			if (GridItemsList.errorCode == 401) {
				globalUser.setText(auth[0]);
			}
			GridItemsList.errorCode = 0;

			final EditText globalPassword = (EditText) promptsView
					.findViewById(R.id.credentialsEditText2);

			String providerType = currentProviderSettings.get("ProviderType");

			// The factory is rebuilt for this provider's type, so a resumed listing runs on the
			// matching class.
			try {
				String formatedProviderType = null;

				if (StringUtils.containsIgnoreCase(providerType, "Managed")) {
					formatedProviderType = "Managed";
				}

				else {
					formatedProviderType = providerType.replaceAll(" ", "");
				}

				if (StringUtils.contains(formatedProviderType, "SharePoint")) {
					formatedProviderType = "SharePoint";
				}

				int factoryIdentifier = getResources().getIdentifier(
						formatedProviderType, "providerRegistration",
						getPackageName());
				String factoryName = getResources()
						.getString(factoryIdentifier);

				Class<?> classToInvestigate = Class.forName(factoryName);

				Class[] argumentsType;
				Constructor<?> constructor;
				Object[] constructorArguments;

				argumentsType = new Class[] { Context.class,
						dataStore.getClass(), String.class };

				constructor = classToInvestigate
						.getDeclaredConstructor(argumentsType);

				constructorArguments = new Object[] { this, dataStore,
						containerName };

				providerFactory = (ProviderFactory) constructor
						.newInstance(constructorArguments);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// set save button for the View
			credentialsDialogBuilder.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// get user input

							String userName = globalUser.getText().toString();
							String password = globalPassword.getText()
									.toString();

							// Empty input only shows a toast. The AlertDialog button still closes
							// the prompt, the error is cleared, and no listing is resumed.
							if (userName.equalsIgnoreCase("")
									|| password.equalsIgnoreCase("")) {
								Toast.makeText(context,
										"cannot save empty credentials",
										Toast.LENGTH_SHORT).show();
							}

							else {

								account.AddAccount(containerName, globalUser
                                        .getText().toString(), globalPassword
										.getText().toString());

								company_username = userName;
								company_password = password;

								currentProviderSettings.put("Username",
										company_username);
								currentProviderSettings.put("Password",
										company_password);
							}

							// Clearing the code here keeps update() from reopening the prompt.
							ErrorManager.errorCode = "NoError";

							// providerSettings and currentProviderSettings are often the same map.
							// With empty input, the values written are the earlier
							// company_username and company_password.
							providerSettings.put("Username", company_username);
							providerSettings.put("Password", company_password);

							reload = false;

							isCredentialsViewOpen = false;
							credentialsDialogBuilder = null;

							// Go on with the listing that the prompt stood in for, of the provider it was opened for
							if (!userName.equals("") && !password.equals("") && "getMetadata".equals(method)) {
								// Selecting the item first lets update() add it to the breadcrumb
								// when the metadata arrives.
								selectedItem = currentItem;
								providerFactory.getMetadata(providerSettings);
							}
						}
					});

			// set cancel button for the view
			credentialsDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							ErrorManager.errorCode = "NoError";
							isCredentialsViewOpen = false;
							credentialsDialogBuilder = null;
						}
					});

			// create alert dialog
			credentialsDialog = credentialsDialogBuilder.create();

			// When the prompt reopens after recreation, the saved text and focus are put back.
			if (isCredentialsViewOpen) {
				globalUser.setText(userNameText);
				globalPassword.setText(passwordText);

				if (usernameHasFocus) {
					globalUser.requestFocus();
				} else {
					if (passwordHasFocus) {
						globalPassword.requestFocus();
					}
				}
			}

			// Set before showing, so onSaveInstanceState reads the prompt's fields while it is
			// open.
			isCredentialsViewOpen = true;

			credentialsDialog.show();
			
			 // Enter in the password field repeats the Save logic. It dismisses the prompt itself,
			 // because no button does it here.
			 View.OnKeyListener keyListener = new View.OnKeyListener() {
	        	    @Override
	        	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        	            switch (keyCode) {
	        	            case KeyEvent.KEYCODE_ENTER:
	        	            	
	        	            	String userName = globalUser.getText().toString();
	    						String password = globalPassword.getText()
	    								.toString();

	    						if (userName.equalsIgnoreCase("")
	    								|| password.equalsIgnoreCase("")) {
	    							Toast.makeText(context,
	    									"cannot save empty credentials",
	    									Toast.LENGTH_SHORT).show();
	    						}

	    						else {

	    							account.AddAccount(containerName, globalUser
	                                        .getText().toString(), globalPassword
	    										.getText().toString());

	    							company_username = userName;
	    							company_password = password;

	    							currentProviderSettings.put("Username",
	    									company_username);
	    							currentProviderSettings.put("Password",
	    									company_password);
	    						}

	    						ErrorManager.errorCode = "NoError";

	    						providerSettings.put("Username", company_username);
	    						providerSettings.put("Password", company_password);

	    						reload = false;

	    						isCredentialsViewOpen = false;
	    						credentialsDialog.dismiss();

	    						if (!userName.equals("") && !password.equals("") && "getMetadata".equals(method)) {
	    							selectedItem = currentItem;
	    							providerFactory.getMetadata(providerSettings);
	    						}
	    						
	    						return true;

	        	            default:
	        	                break;
	        	            }
	        	        }
	        	        return false;
	        	    }
	        	};
	        	
	        	// Only the password field listens for Enter.
	        	globalPassword.setOnKeyListener(keyListener);
		}
	}

	/**
	 * Shows the help pager as a translucent full-screen dialog. Its images are picked by screen
	 * size bucket, large or normal. isHelpOpen lets recreation reopen it, and the close button
	 * clears that flag.
	 */
	private void showOverLay() {
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		
		dialog.setContentView(R.layout.overlay_view);

		ViewPager viewPager = (ViewPager) dialog.findViewById(R.id.pager);

		ImageView btnClose = (ImageView) dialog.findViewById(R.id.btnClose);
		
		btnClose.setColorFilter(changeColor("#808080"));
		btnClose.setImageResource((R.drawable.close2x));

		ArrayList<Integer> array_image = new ArrayList<Integer>();

		Window window = dialog.getWindow();

		window.setGravity(Gravity.CENTER);

		int screenLayout = context.getResources().getConfiguration().screenLayout;

		// A screen size that matches none of these cases leaves the pager with no images.
		switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {

		case Configuration.SCREENLAYOUT_SIZE_LARGE:

			array_image.add(R.drawable.large_help_overlay1);
			array_image.add(R.drawable.large_help_overlay2);
			array_image.add(R.drawable.large_help_overlay3);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			break;

		case Configuration.SCREENLAYOUT_SIZE_NORMAL:

			array_image.add(R.drawable.normal_help_overlay1);
			array_image.add(R.drawable.normal_help_overlay2);
			array_image.add(R.drawable.normal_help_overlay3);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			break;

		case Configuration.SCREENLAYOUT_SIZE_XLARGE:

			array_image.add(R.drawable.large_help_overlay1);
			array_image.add(R.drawable.large_help_overlay2);
			array_image.add(R.drawable.large_help_overlay3);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			break;

		case Configuration.SCREENLAYOUT_SIZE_SMALL:

			array_image.add(R.drawable.normal_help_overlay1);
			array_image.add(R.drawable.normal_help_overlay2);
			array_image.add(R.drawable.normal_help_overlay3);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			break;

		}

		HelpOverlayAdapter OverlayAdapter = new HelpOverlayAdapter(activity,
				array_image);

		viewPager.setAdapter(OverlayAdapter);

		CirclePageIndicator mIndicator = (CirclePageIndicator) dialog
				.findViewById(R.id.indicator);

		mIndicator.setViewPager(viewPager);

		WindowManager.LayoutParams layoutParameters = window.getAttributes();
		// The backdrop is darkened to 70%.
		layoutParameters.dimAmount = 0.7f;

		window.setAttributes(layoutParameters);

		window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				isHelpOpen = false;

				dialog.dismiss();
			}
		});

		// Set before showing, so a recreation during display reopens the overlay.
		isHelpOpen = true;

		dialog.show();
	}
	
	/**
	 * Deletes depth-first, emptying each subfolder before deleting it. If listFiles returns null,
	 * only the folder itself is attempted, and that fails when the folder is not empty.
	 */
	private void deleteDirectory(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File aFile : files) {
					if (aFile.isDirectory()) {
						deleteDirectory(aFile);
					}
					aFile.delete();
				}
			}
			dir.delete();
		}
	}












	/**
	 * Deletes a container or provider tile after the user confirms. The Personal container,
	 * mandatory providers and Local Documents are refused with a message.
	 */
	private void DeleteProvider(GridItem item) {

		//Get item name
		final String itemName = item.getItemName();

		//Delete container
		if (item.getItemType().equalsIgnoreCase(ItemType.Container.toString()))
		{
			// Personal may never be deleted.
			if (!item.getItemName().equalsIgnoreCase("Personal"))
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle("uniFile");
				alert.setMessage("Are you sure you want to delete the container " + itemName);

				// Set an Ok button handler
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Makes the next update() repaint directly.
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

						// Each license file name carries a container id after "--". The
						// container's ContainerDetails.txt id is read and compared with it to find
						// the license that belongs to this container.
						File containerLicenseDir = new File(getFilesDir().getAbsolutePath() + "/Licenses");
						if (containerLicenseDir.exists())
						{

							for (File file : containerLicenseDir.listFiles())
							{
								String fName=file.getName();
								// A file name without "--" throws ArrayIndexOutOfBoundsException
								// here, which is outside the try.
								String tempName = fName.split("--")[1];

								Gson gsonParser = new Gson();

								File containerDetails=new File(getFilesDir().getAbsolutePath() + "/" + itemName+"/ContainerDetails.txt");

								try
								{
									// FileUtils.readFileToString reads the whole details file as
									// one JSON object.
									String jsonContainerDetails = FileUtils.readFileToString(containerDetails);

									ContainerDetails containerDetailsObject= gsonParser.fromJson(jsonContainerDetails, new ContainerDetails().getClass());

									String containerGuid= containerDetailsObject.getContainerGuid().toString();

									//Remove subscriptions from Notification Hub
									com.galdetro.mobileit.unifilebase.NotificationsManager nManager = new com.galdetro.mobileit.unifilebase.NotificationsManager(getApplicationContext());
									Integer [] tIds = null;
									// Passing true with the container id and null tag ids removes
									// this container's hub subscriptions.
									nManager.updateTags(true, containerGuid, tIds);


									// Only the license whose id matches triggers the cleanup
									// below.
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
								        // JSONObject.getString throws if TokenKey is missing, and
								        // the catch then skips the cleanup for this license.
								        String TokenKey = mainObject.getString("TokenKey");



								        HashMap<String, String> checkTheDarta = new HashMap<String, String>();
						    			checkTheDarta=dataStore.readData();

						    			// Keys are copied to an array first, so removing entries
						    			// inside the loop cannot throw
						    			// ConcurrentModificationException.
						    			Object[] keyArray = checkTheDarta.keySet().toArray();

						    			//Remove stored entries that belong to this license's token
						    			for (Object key: keyArray){
						    					String hman = key.toString();

						    			    	 // Any stored key containing the token, in any letter
						    			    	 // case, is dropped.
						    			    	 if (StringUtils.containsIgnoreCase(hman, TokenKey)){
						    			    		 checkTheDarta.remove(key);

						    			    	 }


						    			}

						    			// The trimmed map replaces the stored data.
						    			dataStore.writeData(checkTheDarta);

								        bufferedReader.close();
								        // Delete container folder

										deleteDirectory(containerDir);

										//Delete its license
										file.delete();
										// Deleting the license file raises a DELETE event on the
										// Licenses observer set up in onCreate, which reloads the
										// hub. This handler does no repaint itself.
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
			File mandatoryProvidersFile = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName + "/MandatoryProvidersList.txt");

			// Mandatory providers exist only in containers other than Personal, and only when a
			// container is selected.
			if (!containerName.equals("Personal") && !containerName.equalsIgnoreCase(" ")) {
				try {
					FileReader fileReader =new FileReader(mandatoryProvidersFile);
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

			// A provider on the mandatory list is refused with a message.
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
						// Reads the provider's settings for the analytics label before its folder
						// is deleted, because the delete removes the file.
						reload = true;

						//Delete provider folder
						File providerDir = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName + "/" + itemName);

						File providerSettings = new File(providerDir.getAbsolutePath()+"/Provider-Settings.txt");


						HashMap<String, String> settings = new HashMap<String, String>();


						//Read provider settings from Provider-Settings.txt
						try {


							// If the settings cannot be read, the label's type reads "null".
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
							settings = gsonParser.fromJson(jsonPropObjects, settings.getClass() );
							bufferedReader.close();
						}
						catch (Exception ex)
						{
						}

						// The provider folder and everything in it is removed.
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
						// Counts the container folders, with Licenses and Local Documents
						// excluded.
						File[] fileList = UnifileActivity.this.getFilesDir().listFiles(filters);

						// Several containers: the current container, or Personal, is rebuilt in
						// place.
						if (fileList.length > 1) {

							selectedItem = UnifileActivity.itemTree.getLeafNode(UnifileActivity.itemTree.root).gridItem;


							if (!containerName.equalsIgnoreCase("Personal")) {
								File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName);
								reloadContainer(containerDir);
							} else {
								PersonalContainerAlignment();
							}

						} else if (fileList.length == 1) {
							// Personal is the only container, so the hub itself is reloaded.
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
	 * True when the container has at least one provider folder not on its mandatory list. This
	 * drives the settings button. A missing or unreadable list returns false.
	 */
	private boolean extraProvidersExist(String dirName)	{


		File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + dirName);
		FileFilter appsFilter = new FileFilter() {
        	public boolean accept(File file){return file.isDirectory() && !file.getName().equalsIgnoreCase("unifile-containerDetails");}
        };
		File[] fileList = containerDir.listFiles(appsFilter);
		ArrayList<String> listOfContainerProviders= new ArrayList<String>();
    	// listFiles returns null when the container folder is missing.
    	for (File f : fileList) {
    		String title = f.getName();
    		listOfContainerProviders.add(title);
    	}


    	ArrayList<String> listOfMandatoryItems = new ArrayList<String>();
		File mandatoryProvidersFile = null;
		mandatoryProvidersFile = new File(getFilesDir().getAbsolutePath() + "/" + dirName + "/MandatoryProvidersList.txt");

		try {
			FileReader fileReader =new FileReader(mandatoryProvidersFile);
	        BufferedReader bufferedReader = new BufferedReader(fileReader);
	        String line;
	        while ((line = bufferedReader.readLine()) != null) {
	        	listOfMandatoryItems.add(line);
	        }

			//Loops through mandatory providers
	        for (String mandatoryItem : listOfMandatoryItems) {
	        	// Only the first folder matching each mandatory name, in any letter case, is
	        	// removed. The break exits the inner loop right after the removal, so it cannot
	        	// throw ConcurrentModificationException.
	        	for (String complexItem : listOfContainerProviders) {
	        		if (complexItem.equalsIgnoreCase(mandatoryItem)) {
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

		return false;

	}

	/**
	 * The hub shows containers when any tile is of type Container. update() uses this to choose
	 * between enterprise and Personal-only layouts.
	 */
	private boolean containerExists(ArrayList<GridItem> tempGIList) {

		boolean foundContainer = false;

		for (GridItem gi : tempGIList) {

			if (gi.getItemType().equals(ItemType.Container.toString()))
			{

				foundContainer = true;
				break;
			}
		}
		return foundContainer;
	}


	/**
	 * A name is taken if any subfolder of the current container matches it case-insensitively.
	 * This includes the container's own details folder.
	 */
	private boolean providerExists(String providerName) {

		boolean foundProvider = false;

		File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName);
		FileFilter appsFilter = new FileFilter() {
            public boolean accept(File file) {
                	return file.isDirectory();
            }
		};

		// listFiles returns null when the container folder is missing.
		for (File file : containerDir.listFiles(appsFilter)) {

    		if (file.getName().equalsIgnoreCase(providerName))
    		{

    			foundProvider = true;
    			break;
    		}
		}


		return foundProvider;
	}

	/**
	 * Rebuilds the breadcrumb views from the tree, root.rightChild first. Tapping a crumb that has
	 * a child snapshots the node being left and reloads that level, or runs the search again for a
	 * search crumb. Tapping the leaf does nothing.
	 */
	public void buildBreadCrumb() {

		TreeModel thisModel = UnifileActivity.itemTree.root.rightChild;

		// doNotDeleteBreadCrumb is consumed here.
		if (!doNotDeleteBreadCrumb)
		{
			associatedModelObject=null;
		}
		doNotDeleteBreadCrumb=false;
		// A first node with no grid item is a placeholder and is cut off before drawing.
		if (thisModel != null && thisModel.gridItem == null)
		{
			UnifileActivity.itemTree.root.rightChild = null;
			UnifileActivity.homeModel.rightChild = null;
			thisModel = null;
		}



		// Both rows are cleared, so every call redraws the whole trail.
		actionBarRow.removeAllViews();
		actionBarContainerRow.removeAllViews();
		actionBarRow.startAnimation(breadCrumbRemoveAnimation);

		while (thisModel != null )
		{
			ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_column, null);
			TextView titleView = (TextView)layout.findViewById(R.id.titleView);

			titleView.setTag(thisModel);

			// Each crumb stores its tree node as the label's tag, and the click handler reads it
			// back from there.
			layout.setOnClickListener(new BreadCrumbItemClick(){

				@Override
				public void onSingleClick(View v) {
					TextView thisLabel = (TextView)v.findViewById(R.id.titleView);

					associatedModelObject = ((TreeModel) thisLabel.getTag());
					// Only a crumb with a child, meaning a level above the current view, acts.
					if (associatedModelObject.rightChild != null) {
						 removedNode = UnifileActivity.itemTree.findTreeModel(associatedModelObject.gridItem.getItemId());
						 Gson parser = new Gson();
						 // The JSON copy survives whatever the tree does to the node. The cancel
						 // handlers and update() parse it back if the load fails.
						 removedNodeJson = parser.toJson(removedNode);
						 UnifileActivity.itemTree.target=null;

						 // An item id of "-2" marks a search results node
						 if (associatedModelObject.gridItem.getItemId().equalsIgnoreCase("-2"))
						 {
							// Recovers the query. For example, "Search Results - invoice" runs the
							// search for "invoice" again.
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

			// Folders go in the folder row. Containers, providers and search nodes are not typed
			// Folder... except the search node, which is typed Folder and so also goes in the
			// folder row.
			if(thisModel.gridItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()))
				actionBarRow.addView(layout);
			else
				actionBarContainerRow.addView(layout);

			// Only the newest crumb animates in.
			TreeModel leaf = itemTree.getLeafNode(itemTree.root);
			if (leaf == thisModel)
				layout.startAnimation(breadCrumbAddAnimation);

			thisModel = thisModel.rightChild;
		}


		// The Handler runs on the main thread after 80 ms, once the row has its new width, then
		// scrolls to the newest crumb.
		Handler h = new Handler();
	    h.postDelayed(new Runnable() {
	      public void run() {
	      	hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	      }
	    }, 80);
	}

	/**
	 * Lists the provider folders the settings drawer may edit. Without a mandatory list, every
	 * folder is included; otherwise mandatory names are left out, compared case-insensitively.
	 */
	private ArrayList<String> getListofProviders()
	{

		File containerDir = new File(getFilesDir().getAbsolutePath() + "/" + containerName);

		File mandatoryProvidersList = new File (containerDir, "MandatoryProvidersList.txt");
		ArrayList<String> listOfMandatoryProviders= new ArrayList<String>();


		ArrayList<String> listOfProviders= new ArrayList<String>();

		// The details folder is excluded from both branches.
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

				// The loop checks every mandatory name without stopping early.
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

		// Natural String order is case-sensitive. For example, "Zeta" sorts before "alpha".
		Collections.sort(listOfProviders );

		return listOfProviders;
	}

	/**
	 * Rebuilds the grid from the container's provider folders, one Provider tile per folder.
	 */
	private void reloadContainer(File containerDir)
	{
		ErrorManager.errorCode = "NoError";
		// The view returns to the container's root with no error pending.
		UnifileActivity.currentProviderName = "Hub";

		FileFilter providerFilter = new FileFilter() {
        	public boolean accept(File file){return file.isDirectory() && !file.getName().equalsIgnoreCase("unifile-containerDetails");}
		};

		File[] providerDirs = (containerDir.listFiles(providerFilter));


		//Adds in the providers
		if (GridItemsList.gridItems.size() > 0)
			GridItemsList.gridItems.clear();

		for (File providerDir : providerDirs) {

			 GridItem gridItem = new GridItem();
			 gridItem.setItemName(providerDir.getName());
			 gridItem.setItemType(ItemType.Provider);

			 gridItem.setParentItemId("-1");
			 gridItem.setItemId("0");

			 GridItemsList.gridItems.add(gridItem);
		}

		// An empty container fires no update, so the grid keeps its previous tiles.
		if (GridItemsList.gridItems.size() > 0) {

			ProviderFactory.gridItemsList.triggerObserver();
		}
	}

	/**
	 * Reads SupportedProvidersWithConfig.txt, a JSON object keyed by provider name, and puts each
	 * entry's "Category" text into supportedProviderCategory. Any failure ends the loop and keeps
	 * the entries added so far.
	 */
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

	        // The raw map class is passed, so nested objects come back as Gson's own map types.
	        supportedConfigFileContents = gsonSPC.fromJson(stringBuilder.toString(), supportedConfigFileContents.getClass());

	        Object[] supportedProviderNames= supportedConfigFileContents.keySet().toArray();

	        for (Object supportedProviderName: supportedProviderNames){

	        	LinkedHashTreeMap<String,Object> providerConfig = new LinkedHashTreeMap<String,Object>();
	        	providerConfig =(LinkedHashTreeMap<String,Object>) supportedConfigFileContents.get(supportedProviderName);


				// An entry without "Category" maps to null.
				String categoryInfo= (String) providerConfig.get("Category");
				supportedProviderCategory.put(supportedProviderName.toString(), categoryInfo);

	        }

	        bufferedReader.close();

		}catch (Exception ex) {

		}
	}

	/**
	 * Reads SupportedProvidersList.txt, one provider type per line and blank lines included. A
	 * missing file gives an empty list.
	 */
	private ArrayList<String> getSupportedProvidersForContainer() {

		ArrayList<String> supportedProvidersListByContainer= new ArrayList<String>();

		File supportedProviderListFile = new File(getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName+"/SupportedProvidersList.txt");

		try {

			// A missing list is normal for Personal.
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




	///////////////////////////Beginroot///////////////////////////////
	///////////////////////////////End root//////////////////////////////

	//////////////////////////Begin Services and Models/////////////////
	///////////////////////////End Services/////////////////////////////

	/////////////////////////////Begin Arrays and Collections////////////////

	/////////////////////////////End Arrays and Collections /////////////////

	///////////////////////////Begin License Management////////////////////
	///////////////////////////////End License Management//////////////////

	/////////////////////////BeginGoogle Ad Service//////////////////////
	//////////////////////////End Google Ad Service//////////////////////

	/////////////////////////Begin Dialogs//////////////////////////////
	/////////////////////////End Dialogs////////////////////////////////

	////////////////////////////BeginSave To Local//////////////////////
	////////////////////////////End Save To Local ////////////////////////

	///////////////////////BeginCore Classes//////////////////////////////
	/////////////////////////EndCore Classes//////////////////////////////

	///////////////////////BeginContex Objects/////////////////////////////
	/////////////////////////EndContex Objects/////////////////////////////

	//////////////////Display Licenseview Method/////////////////////////////////
	void LicensingView( String accessCodeString ) {

		// Inflate License View layout
		View alertView = getLayoutInflater().inflate( R.layout.license_alert , null );

		// Associate License View Layout Items to Variable Reference
		String app = getResources().getString(R.string.app_logo);
		// LicensingView builds the license dialog. It gathers view ids, the usable pixel densities
		// and the managed-app ids, then creates a LicenseView with this activity registered as its
		// observer. It shows the dialog only when the network is reachable.
		int emailID = R.id.emailEditText;
		int licenseID = R.id.licenseEditText;
		int imageID = R.id.appLogo;
		int progressBarID = R.id.validationProgressBar;
		int textID = R.id.validationText;

		// Linkify turns web addresses and other links in the help text into tappable links.
		TextView textView = (TextView) alertView.findViewById( R.id.textView3 );
		Linkify.addLinks( textView, Linkify.ALL );

		// Get Screen Densities from resources
		TypedArray densitiesArray = getResources().obtainTypedArray( R.array.pixeldensities );

		// Initialize Densities array-list
		ArrayList<Integer> densities = new ArrayList<Integer>();

		//Iterate Densities TypedArray 
		for ( int i=0; i < densitiesArray.length(); i++ ) {

			// Add densities into density array-list
			densities.add( densitiesArray.getInt( i, 0 ) );
		}

		// Initialize available densities array-list
		ArrayList<Integer> availableDensities = new ArrayList<Integer>();

		// Iterate density array-list
		for ( Integer density : densities ) {

			// If current density not equal to 0
			if ( density != 0 ) {

				// Add current density to available densities list
				availableDensities.add( density );
			}
		}

		// Initialize Local Variables to read Managed App Security file
		String appSecurityFileName = getFilesDir()+"/"+"Managed-App-Security.txt";
		// Managed-App-Security.txt holds the app id on its first line and the instance id on its
		// second. Any further lines are ignored.
		File  appSecurity = new File( appSecurityFileName );

		FileReader reader;

		// A single space stands for a missing id when neither line can be read.
		String AppID = " ";
		String InstanceID = " ";

		// Read app id and instance id if Managed App Security file exists
		try {

			reader = new FileReader( appSecurity );		

			BufferedReader buffer = new BufferedReader( reader );

			String line; 
			int count  = 1;

			while( ( line = buffer.readLine() ) != null ) {

				// count starts at 1, so the first line read is the app id.
				if ( count == 1 ) {

					AppID = line;

				} else if ( count == 2 ) {

					InstanceID = line;
				}

				count++;
			}

			buffer.close();

		} catch( Exception e ) {

			//No Managed App Security file
		}

		// Retrieve the Api target
		String apiId = new ApiValidator().validateApi( AppID, InstanceID );

		// Create instance of License View 
		licenseManager = new LicenseView( apiId, alertView, emailID, licenseID, textID, availableDensities );

		// Register UniFile as an observer to licenseManager
		licenseManager.registerObserver( this );


		// When the dialog reopens after recreation, the saved field text and focus are put back.
		if( isLicenseViewOpen == true ) {

			EditText emailEditText = (EditText) alertView.findViewById( R.id.emailEditText );
			EditText accessCodeEditText = (EditText) alertView.findViewById( R.id.licenseEditText );

			emailEditText.setText( emailText );
			accessCodeEditText.setText( accessCodeText );

			if( emailHasFocus == true ) {

				emailEditText.requestFocus();
			}

			if( accessCodeHasFocus == true ) {

				accessCodeEditText.requestFocus();
			}
		}

		// If an access code was supplied
		if( accessCodeString != null) {

			// Strip leading and trailing whitespace
			accessCodeString = accessCodeString.trim();

			// Set access code
			licenseManager.setAccessCode( accessCodeString );
		}

		// Set application context
		NetworkManager.appContext = UnifileActivity.this;

		// Check network status
		int res = NetworkManager.checkNetworkStatus();

		// If phone has network capability
		if ( res != -1 ) {

			// Marked open only when the dialog is shown, so an offline attempt is not reopened
			// after recreation.
			isLicenseViewOpen = true;

			// Display license details
			licenseManager.addLicenseDetails( UnifileActivity.this, getPackageName(), 
					activity, progressBarID, imageID, app );

		} else {

			// Set context
			ErrorManager.appContext = UnifileActivity.this;

			// No network error message code
			ErrorManager.errorCode = "NoNetwork";

			// Display error message dialog
			ErrorManager.displayErrorDialog();
		}
	}
	//////////////////End Display Licenseview Method/////////////////////////////

	/////////////////////////////Get Container Color Method//////////////////////
	public String getContainerColor() {

		// Returns the colour from ContainerDetails.txt of the current container when its id
		// matches the id in a license file name, and null when none matches. If several licenses
		// match, the last one wins. A match also sets containerLogo.
		String color = null;

		File filesDir = getFilesDir();

		// Build licenses string
		String licenseDirString = filesDir.toString()+"/"+"Licenses";

		// Create new File reference using licenses string
		File licenseDir = new File( licenseDirString );

		// Check if licenses directory doesn't exist
		if ( !licenseDir.exists() ) {

			// Create licences directory
			licenseDir.mkdir();
		}

		// Instantiate filename filter
		FilenameFilter nameFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {

				// Check if file has .txt extension
				return filename.endsWith( ".txt" );
			}
		};

		// Get files that matches the filename filter (nameFilter)
		File[] subFiles = licenseDir.listFiles( nameFilter );

		// Iterate through the files within the Licenses directory
		for ( File  subFile : subFiles ) {

			// Get file name
			String path = subFile.getName();

			// Split base on file format containerName--ContainerGuid.txt
			String[] folderPath = path.split( "--" );

			// Update path and only return Guid portion of String
			path = folderPath[1];

			// Create new Gson parser
			Gson gsonParser = new Gson();

			// Read the container details looking for the Container guid
			try {

				// Build full path of ContainerDetails Path
				File containerDir = new File( context.getFilesDir().getAbsolutePath()+"/"+containerName);

				//Get Container details file
				File containerDetailsFile = new File( containerDir,"ContainerDetails.txt" );

				// Create instance of StringBuilder
				StringBuilder stringBuilder;

				// Create FileReader instance
				FileReader reader = new FileReader( containerDetailsFile );

				// Create BufferReader instance to file content
				BufferedReader buffer = new BufferedReader( reader );

				// Set new instance of StringBuilder
				stringBuilder = new StringBuilder();

				// Create instance of container details Reference Object
				ContainerDetails containerDetails;

				String line;

				// Loop through Container details file
				while( ( line = buffer.readLine() ) != null ) {

					// Add content to StringBuilder instance
					stringBuilder.append( line );

					// Add new line at the end
					stringBuilder.append( "\n" );
				}

				// Instantiate ContainerDetails object
				containerDetails = new ContainerDetails();

				// Parse json string representation to ContainerDetails object
				containerDetails = gsonParser.fromJson( stringBuilder.toString() , containerDetails.getClass() );

				// Check if current license Guid is equal to container Guid
				if ( containerDetails.getContainerGuid().toString().equalsIgnoreCase( path ) ) {

					// Store Container Color
					color = containerDetails.getColor();

					// Store Container Logo
					containerLogo = containerDetails.getContainerIcon();
				}

				// Close the BufferReader
				buffer.close();

			} catch( Exception e ) {

				// A read failure for one license is logged, and the loop goes on to the next.
				Log.d( "MobileIT.uniFile", e.getMessage() );
			}
		}

		// Return the Color
		return color;
	}
	/////////////////////////Get Container Color Method////////////////////////

	////////////////////////Load Hub On UI Thread//////////////////////////////
	public void loadHubOnUiThread() {

		// Posts loadHub to the main thread. FileObserver events and the delete handlers call this,
		// and loadHub touches views.
		activity.runOnUiThread( new Runnable() {			

			@Override
			public void run() {

				Log.d( "uniFile", "Hub Thread" );

				loadHub();  	

			}
		});
	}

	///////////////////////////Begin showDialog///////////////////////////////
	void showDialog(boolean downloadFile) {

		// Shows a progress dialog. With downloadFile true it is a horizontal 0 to 100 bar starting
		// at dialogStartProgressValue; otherwise it shows the "Updating" message. Both the Cancel
		// button and a back-key cancel set Cancelled, stop the factory's task, restore the
		// breadcrumb and fire the observer.
		isDisplayingDialog = true;

		// isFileDialog tells onSaveInstanceState whether progress must be saved.
		if ( downloadFile ) {

			isFileDialog = true;

			unifileDialog = new UnifileDialog( UnifileActivity.this );
			unifileDialog.setTitle( "uniFile" );
			unifileDialog.setMessage( "Downloading" );
			unifileDialog.setCancelable( true );
			unifileDialog.setIndeterminate( false );
			unifileDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			unifileDialog.setMax( 100 );
			// After recreation the bar resumes at the saved value, otherwise at 0.
			unifileDialog.setProgress( dialogStartProgressValue );
			unifileDialog.setCanceledOnTouchOutside( false );
			unifileDialog.setButton( "Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface arg0, int arg1 ) {

					// Set Error Code
					ErrorManager.errorCode = "Cancelled";

					// Get current background task
					Object backgroundTask = providerFactory.getBackgroundTask();

					// Get superclass of background task
					Class superClass = backgroundTask.getClass().getSuperclass();

					// Check if background task is an AsyncTask
					if ( superClass.getSimpleName().equalsIgnoreCase( "AsyncTask" ) ) {

						// Mark dialog as no longer displayed
						isDisplayingDialog = false;

						// Cancel AsyncTask
						( (AsyncTask) backgroundTask).cancel( true );

						// If a node was removed
						if ( removedNode != null ) {

							// Define Gson
							Gson gsonParser = new Gson();

							// Find tree model by item id
							removedNode = itemTree.findTreeModel( associatedModelObject.gridItem.getItemId() );

							// Convert tree node to json string
							removedNodeJson = gsonParser.toJson( removedNode );

							// Delete current node
							itemTree.delete( associatedModelObject );

							// Create copy of removed node from json string
							removedNode = gsonParser.fromJson( removedNodeJson , removedNode.getClass() );

							// Insert node into tree
							itemTree.add( removedNode );

							// Display breadCrumb with updated nodes
							buildBreadCrumb();

							// The node is back in place; nothing is left for update() to restore
							removedNode = null;

						} else {

							// Get leaf as selected item
							selectedItem = itemTree.getLeafNode( itemTree.root ).gridItem;
						}
					}

					// The observer fires even when the task was not an AsyncTask, so update()
					// always sees the Cancelled code. Only direct AsyncTask subclasses pass the
					// superclass test above and get cancelled.
					ProviderFactory.gridItemsList.triggerObserver();
				}
			});
			// Back-key cancellation repeats the Cancel button's steps.
			unifileDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel( DialogInterface dialog ) {

					// Set Error Code
					ErrorManager.errorCode = "Cancelled";

					// Get current background task
					Object backgroundTask = providerFactory.getBackgroundTask();

					// Get superclass of background task
					Class superClass = backgroundTask.getClass().getSuperclass();

					// Check if background task is an AsyncTask
					if ( superClass.getSimpleName().equalsIgnoreCase( "AsyncTask" ) ) {

						// Mark dialog as no longer displayed
						isDisplayingDialog = false;

						// Cancel AsyncTask
						( (AsyncTask) backgroundTask).cancel( true );

						// If a node was removed
						if ( removedNode != null ) {

							// Define Gson
							Gson gsonParser = new Gson();

							// Find new instance of removed node
							removedNode = itemTree.findTreeModel( associatedModelObject.gridItem.getItemId() );

							// Convert removed node to json string
							removedNodeJson = gsonParser.toJson( removedNode );

							// Delete current node
							itemTree.delete( associatedModelObject );

							// Create copy of removed node from json string
							removedNode = gsonParser.fromJson( removedNodeJson , removedNode.getClass() );

							// Insert node into tree
							itemTree.add( removedNode );

							// Display breadCrumb with updated nodes
							buildBreadCrumb();

							// The node is back in place; nothing is left for update() to restore
							removedNode = null;

						} else {

							// Get leaf as selected item
							selectedItem = itemTree.getLeafNode( itemTree.root ).gridItem;
						}
					}

					ProviderFactory.gridItemsList.triggerObserver();
				}
			});

			// Registering lets the dialog call updateDialog, which opens the file once progress
			// reaches 100.
			unifileDialog.registerObserver( UnifileActivity.this );

			unifileDialog.show();

		} else {

			// The Updating dialog sets no maximum or progress, so only its message and Cancel
			// button matter.
			isFileDialog = false;

			// Display updating dialog
			unifileDialog = new UnifileDialog( UnifileActivity.this );
			unifileDialog.setTitle( "uniFile" );
			unifileDialog.setMessage( "Updating uniFile structure" );
			unifileDialog.setCancelable( true );
			unifileDialog.setIndeterminate( false );
			// A touch outside does not close either dialog. Only Cancel and the back key do.
			unifileDialog.setCanceledOnTouchOutside( false );
			unifileDialog.setButton( "Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface arg0, int arg1 ) {

					// Set Error Code
					ErrorManager.errorCode = "Cancelled";

					// Get current background task
					Object backgroundTask = providerFactory.getBackgroundTask();

					// Get superclass of background task
					Class superClass = backgroundTask.getClass().getSuperclass();

					// Check if background task is an AsyncTask
					if ( superClass.getSimpleName().equalsIgnoreCase( "AsyncTask" ) ) {

						// Mark dialog as no longer displayed
						isDisplayingDialog = false;

						// Cancel AsyncTask
						( (AsyncTask) backgroundTask).cancel( true );

						// If a node was removed
						if ( removedNode != null  ) {

							// Define Gson
							Gson gsonParser = new Gson();

							// Find new instance of removed node from tree model
							removedNode = itemTree.findTreeModel( associatedModelObject.gridItem.getItemId() );

							// Convert removed node to json string
							removedNodeJson = gsonParser.toJson( removedNode );

							// Delete current node
							itemTree.delete( associatedModelObject );

							// Create copy of removed node from json string
							removedNode = gsonParser.fromJson( removedNodeJson , removedNode.getClass() );

							// Insert node into tree
							itemTree.add( removedNode );

							// Display breadCrumb with updated nodes
							buildBreadCrumb();

							// The node is back in place; nothing is left for update() to restore
							removedNode = null;

						} else {

							// Get leaf as selected item
							selectedItem = itemTree.getLeafNode( itemTree.root ).gridItem;
						}
					}

					ProviderFactory.gridItemsList.triggerObserver();
				}
			});
			unifileDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel( DialogInterface dialog ) {

					// Set Error Code
					ErrorManager.errorCode = "Cancelled";

					// Get current background task
					Object backgroundTask = providerFactory.getBackgroundTask();

					// Get superclass of background task
					Class superClass = backgroundTask.getClass().getSuperclass();

					// Check if background task is an AsyncTask
					if ( superClass.getSimpleName().equalsIgnoreCase( "AsyncTask" ) ) {

						// Mark dialog as no longer displayed
						isDisplayingDialog = false;

						// Cancel AsyncTask
						( (AsyncTask) backgroundTask).cancel( true );

						// If a node was removed
						if ( removedNode != null ) {

							// Define Gson
							Gson gsonParser = new Gson();

							// Find new instance of removed node from tree model
							removedNode = itemTree.findTreeModel( associatedModelObject.gridItem.getItemId() );

							// Convert removed node to json string
							removedNodeJson = gsonParser.toJson( removedNode );

							// Delete current node
							itemTree.delete( associatedModelObject );

							// Create copy of removed node from json string
							removedNode = gsonParser.fromJson( removedNodeJson , removedNode.getClass() );

							// Insert node into tree
							itemTree.add( removedNode );

							// Display breadCrumb with updated nodes
							buildBreadCrumb();

							// The node is back in place; nothing is left for update() to restore
							removedNode = null;

						} else {

							// Get leaf as selected item
							selectedItem = itemTree.getLeafNode( itemTree.root ).gridItem;
						}
					}

					ProviderFactory.gridItemsList.triggerObserver();
				}
			});
			unifileDialog.registerObserver( UnifileActivity.this );

			unifileDialog.show();
		}
	}
	//////////////////////////End showDialog//////////////////////////////

	/////////////////////////Begin openOrSaveFile/////////////////////////////
	@SuppressLint("DefaultLocale")
	public void  openOrSaveFile() {

		// Hands over a finished download. With saveToLocal false, the file is copied to the
		// external cache Download folder, made world-readable and offered to another app. With
		// saveToLocal true, it is moved into Local Documents. Failures are reported through
		// ErrorManager.
		boolean failed = false;

		// The file comes from the current provider folder under the selected item's name.
		if ( saveToLocal == false ) {

			// Folder holding files downloaded from the current provider
			File providerDir = new File( getFilesDir().getAbsolutePath()+"/"+UnifileActivity.containerName+
					"/"+currentProviderName );

			// Create File instance for downloaded file
			File downloadedFile = new File( getFilesDir().getAbsolutePath()+"/"+UnifileActivity.containerName+
					"/"+currentProviderName+"/"+UnifileActivity.selectedItem.getItemName() );

			// Initialize File Object for External Storage Download Directory
			String externalStroageString = getExternalCacheDir()+"/"+"Download"+"/";

			// Initialize instance of File for external Storage
			File externalStroage = new File( externalStroageString );

			// Initialize instance of File to represent file on External Storage
			File documentFileExternal = new File( externalStroage, downloadedFile.getName() );

			//If File exist
			if ( documentFileExternal.exists() ) {

				// An older copy is removed first so the new one replaces it.
				documentFileExternal.delete();
			}

			// An item name that resolves outside the provider folder is refused. For example, a
			// name containing "../" resolves elsewhere and is reported as a Download error.
			try {

				// Make sure the item name resolves to a file inside the provider folder
				if ( !isWithinDirectory( providerDir, downloadedFile ) ) {

					// The IOException goes to the catch below, which marks the open as failed.
					throw new IOException( "Invalid item name" );
				}

				// Copy the source file to the new external path
				FileUtils.copyFile( downloadedFile, documentFileExternal );

				// Give read permission to file
				documentFileExternal.setReadable( true, false );

			} catch ( IOException e ) {

				// Set application Context
				ErrorManager.appContext = UnifileActivity.this;

				// Set Error code 
				ErrorManager.errorCode = "Download";

				// Set Error if download to External storage failed
				failed = true;
			}

			// The extension is lower-cased before the lookup, so "PDF" and "pdf" map to the same
			// type.
			MimeTypeMap map = MimeTypeMap.getSingleton();

			//Calculate extension position
			int index = documentFileExternal.getName().lastIndexOf(".");

			// Get extension string substring
			String ext = documentFileExternal.getName().substring( index + 1 ).toLowerCase();

			// Get Mime type string from extension
			String type = map.getMimeTypeFromExtension( ext );

			try {

				// Use default mime type
				if ( type == null ) { type = "*/*"; }

				// Initialize Intent Object
				Intent intent = new Intent();

				// Set Action
				intent.setAction( Intent.ACTION_VIEW );

				// Set Intent Flag
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

				// Determine URI for downloaded file on external storage
				Uri uri = Uri.parse( "file://" + documentFileExternal.getAbsolutePath() );

				// Intitialize String object for Html link
				String urlLink;

				// Check of extension is html or htm
				if ( ext.equalsIgnoreCase( "htm" ) || ext.equalsIgnoreCase( "html" ) ) {

					// HTML files are sent to the stock browser component.
					intent.setClassName( "com.android.browser", "com.android.browser.BrowserActivity" );

					intent.addCategory( Intent.CATEGORY_BROWSABLE );

				}

				// Check url file
				if ( ext.equalsIgnoreCase( "url" ) ) {

					// Create new FileReader
					FileReader reader;

					try {

						// Initialize reader object
						reader = new FileReader( documentFileExternal );

						// Initialize BufferedReader object
						BufferedReader buffer = new BufferedReader( reader );

						// Initialize currentLine
						String line;

						// Initialize Url Link string
						urlLink = " ";

						// Loop until end of file
						while( ( line = buffer.readLine() ) != null ) {

							// Assign current line 
							urlLink = line;
						}

						// Calculate the "=" char location
						int charPosition = urlLink.indexOf( "=" );

						// Extract urlLink
						urlLink = urlLink.substring( charPosition + 1 );

						// Check if string doesn't start with http
						if ( !urlLink.startsWith( "http" ) && !urlLink.startsWith( "https" ) ) {

							// Append http to urlLink string
							urlLink = "http://" + urlLink;
						}

						// Set as current intent
						intent = new Intent( Intent.ACTION_VIEW, Uri.parse( urlLink ) );

						// Close buffer reader object
						buffer.close();

					} catch( Exception e ) {

						// Set application Context
						ErrorManager.appContext = UnifileActivity.this;

						// Set Error code 
						ErrorManager.errorCode = "Download";

						// Set Error if reading the url file failed
						failed = true;
					}	

				} else {

					// Every other type is opened by its file URI and MIME type.
					intent.setDataAndType( uri, type );	
				}

				// If operation failed
				if ( failed ) {

					// Display error message
					ErrorManager.displayErrorDialog();

				} else {

					// Check if file type supported
					PackageManager mgr = getPackageManager();

					// When this app is the only handler for the intent, the type counts as
					// unsupported and nothing is launched.
					List<ResolveInfo> list = mgr.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );

					//If only this application handles the intent
					if ( list.size() == 1 &&  list.get(0).activityInfo.packageName.equalsIgnoreCase( getPackageName() ) ) {

						// Set application Context
						ErrorManager.appContext = UnifileActivity.this;

						// Set Error code 
						ErrorManager.errorCode = "UnsupportedFileType";

						// Display error dialog 
						ErrorManager.displayErrorDialog();

					} else {

						// Open file in another application
						startActivity( intent );
					}
				}

			} catch ( Exception e ) {

				// Set application Context
				ErrorManager.appContext = UnifileActivity.this;

				// Set Error code 
				ErrorManager.errorCode = "UnsupportedFileType";

				// Set Error if opening the file failed
				failed = true;
			}

		} else if ( saveToLocal == true ) {

			// Save Downloaded file to local storage
			saveToLocalDocuments( selectedItem,  currentProviderSettings );
		}

		// If failure occurred
		if ( failed ) {

			// Display error message
			ErrorManager.displayErrorDialog();
		}
	}
	/////////////////////////End openOrSaveFile////////////////////////////////

	/////////////////////////Save To Local Documents Method////////////////////
	protected void saveToLocalDocuments( GridItem gridItem, HashMap<String, String> providerSettings) {

		// Moves the downloaded file from the provider folder into Local Documents, overwriting any
		// document of the same name, and deletes the source. Both paths must stay inside their
		// folders. A failure is only printed, and saveToLocal then stays set.
		try {

			//Folder Path
			File localDocumentsDir = new File( getFilesDir().getAbsolutePath()+"/"+"Local Documents" );

			// Get file name
			String fileName = gridItem.getItemName();

			//Document
			File dataFile = new File( getFilesDir().getAbsolutePath()+"/"+UnifileActivity.containerName+
					"/"+currentProviderName+"/"+fileName );

			//File Location
			File destFile = new File( localDocumentsDir, fileName );

			// Folder holding files downloaded from the current provider
			File providerDir = new File( getFilesDir().getAbsolutePath()+"/"+UnifileActivity.containerName+
					"/"+currentProviderName );

			// Make sure the item name resolves to files inside the expected folders
			if ( !isWithinDirectory( providerDir, dataFile ) || !isWithinDirectory( localDocumentsDir, destFile ) ) {

				// Refused names end the move before anything is copied.
				throw new IOException( "Invalid item name" );
			}

			//Copy Document From Temp Location To Local Documents
			FileUtils.copyFile( dataFile, destFile ); 

			//Delete DataFile
			dataFile.delete();

			//Set access indicator to false
			saveToLocal = false;

		} catch( Exception e ) {

			e.printStackTrace();
		}
	}
	///////////////////////End Save TO Local Documents Method////////////////////

	// Check whether a file lies within the given directory
	private static boolean isWithinDirectory( File directory, File file ) throws IOException {

		// Canonical paths resolve ".." and symbolic links before the comparison.
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();

		// The trailing separator keeps "/a/bc" from counting as inside "/a/b". The folder itself
		// does not count as inside.
		return filePath.startsWith( directoryPath + File.separator );
	}

	////////////////////////ShowOrHide Advertisement Method///////////////////////
	private void showOrHideAdvertisments() {

		// Inititalize booleans
		boolean  showAdsInApp = true;
		// Ads stay on unless a container turns them off.
		boolean showAdsInContainer = true;

		//Filter to keep only container sub folders 
		FileFilter directoryFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				// Only licensed containers are scanned, so Personal, Local Documents and Licenses
				// are left out.
				return pathname.isDirectory() && 
						!pathname.getName().equalsIgnoreCase("Licenses") &&
						!pathname.getName().equalsIgnoreCase("Personal") &&
						!pathname.getName().equalsIgnoreCase("Local Documents");
			}
		};

		// Get all subfolders in applications directory
		File[] subDirs = getFilesDir().listFiles( directoryFilter );

		//Loop through sub directories
		for ( File containerDir : subDirs ) {

			// Create new Gson parser
			Gson gsonParser = new Gson();

			//Get Container details file
			File containerDetailsFile = new File( containerDir, "ContainerDetails.txt" );

			// Create instance of StringBuilder
			StringBuilder containerStringBuilder = new StringBuilder();

			// Read the container details file
			try {

				// Create new Filereader instance
				FileReader containerReader = new FileReader( containerDetailsFile );

				// Create new buffer reader
				BufferedReader containerBuffer = new BufferedReader( containerReader );

				String line;

				// Loop through file
				while( ( line = containerBuffer.readLine() ) != null ) {

					// Append to String Builder
					containerStringBuilder.append( line );

					// Add new line
					containerStringBuilder.append( "\n" );
				}

			} catch( Exception e ) {

				// A container whose details cannot be read leaves the builder empty before
				// parsing.
				Log.d( "unifile", "test" );
			}

			// Instantiate container details refence object
			ContainerDetails containerDetails = new ContainerDetails();

			// Parse json string representation to ContainerDetails object
			containerDetails = gsonParser.fromJson( containerStringBuilder.toString(), containerDetails.getClass() );

			// Get the Container Customization From Container Details Object
			LinkedHashTreeMap<String, Object> customizationObject = (LinkedHashTreeMap<String, Object>) containerDetails.getCustomizationObject();

			// Get customization data
			LinkedHashTreeMap<String, Object> publicCustomizationData = ( (LinkedHashTreeMap<String, Object>) customizationObject.get( customizationObject.keySet().toArray()[ 1 ] ) );

			// Retrieve show ad in application display property 
			String showAds = (String ) publicCustomizationData.get( "showAdsInApp" );

			// Persist value
			showAdsInApp = Boolean.parseBoolean( showAds );

			// If ads in application set to false exit loop and hide advertisments
			if( showAdsInApp == false ) { break; }

			// showAdsInContainer is read only from the container being viewed. Any container whose
			// showAdsInApp is not "true" hides ads everywhere, because Boolean.parseBoolean
			// returns false for any other text, including a missing value.
			if ( ! containerName.equalsIgnoreCase( " " ) && ! containerName.equalsIgnoreCase( "Personal" ) ) {

				// Check if current container name is equal to selected Container name
				if ( containerName.equalsIgnoreCase( containerDir.getName() ) ) {

					// Retrieve show ad in container display property
					showAds = (String ) publicCustomizationData.get( "showAdsInContainer" );

					// Persist value
					showAdsInContainer = Boolean.parseBoolean( showAds );
				}
			}
		}

		// Either flag being false hides both the ad view and its layout.
		if ( showAdsInApp == false ) {

			View adLayout = findViewById( R.id.AdsLayout );

			//Hide AdView
			mAdView.setVisibility( View.GONE );

			//Hide ad layout
			adLayout.setVisibility( View.GONE );
			
		} else if ( showAdsInContainer == false ) {

			View adLayout = findViewById( R.id.AdsLayout );

			//Hide AdView
			mAdView.setVisibility( View.GONE );

			//Hide ad layout
			adLayout.setVisibility( View.GONE );

		} else {

			View adLayout = findViewById( R.id.AdsLayout );

			//Show AdView
			mAdView.setVisibility( View.VISIBLE );

			//Show ad layout
			adLayout.setVisibility( View.VISIBLE );
		}
	}
	//////////////////////////End showOrHide Advertisement Method/////////////////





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

		// True once an error dialog is shown. That skips the colour change and leaves the error
		// code set at the end.
		boolean dialogDisplay = false;
		// Cancelled is not reported. Any other error closes the progress dialog, goes back to the
		// leaf item and shows the error.
		if(!ErrorManager.errorCode.equalsIgnoreCase("NoError") && !ErrorManager.errorCode.equalsIgnoreCase("Cancelled"))
		{
			if(unifileDialog!=null)
			{
				unifileDialog.dismiss();
				isDisplayingDialog = false;
				isFileDialog = false;
			}
			selectedItem = itemTree.getLeafNode(itemTree.root).gridItem ;
			dialogDisplay = true;
			ErrorManager.displayErrorDialog();
			// During a restore the error is cleared straight away, so the shown dialog is not
			// shown again.
			if(reloadState)
				ErrorManager.errorCode = "NoError";
		}

		// The settings of the provider last loaded decide how an error is handled.
		if(currentProviderSettings != null){
			if(currentProviderSettings.containsKey("UseDomainCredentials"))
			{
				// For a domain-credential provider, a Credentials error reopens the prompt,
				// passing the method that was running.
				if(ErrorManager.errorCode.equalsIgnoreCase("Credentials") && currentProviderSettings.get("UseDomainCredentials").equals("true"))
				{
					Credentials(currentProviderSettings, currentGridItem, currentFactoryMethod);
				}
				//If there is an error other than a credentials error. Delete the last node from the bread crumb and change the selected item variable to the previous node/node.
				else if( !ErrorManager.errorCode.equalsIgnoreCase("NoError")){
					// Any other error puts back the node a breadcrumb tap left, rebuilding it from
					// its JSON copy, or otherwise selects the leaf.
					if(removedNode != null)
					{
						Gson gsonParser = new Gson();
						//Get the new model object associated with the node that needs to be removed.
						removedNode = itemTree.findTreeModel(associatedModelObject.gridItem.getItemId());
						removedNodeJson = gsonParser.toJson(removedNode);
						itemTree.delete(associatedModelObject);
						removedNode = gsonParser.fromJson(removedNodeJson , removedNode.getClass());
						itemTree.add(removedNode);
						buildBreadCrumb();
					}
					else
						selectedItem = itemTree.getLeafNode(itemTree.root).gridItem ;
				}
			}
		}
		// The rest runs only with no error, so a failed load leaves the grid as it was. Inside a
		// non-Personal provider, a repaint happens only after a container or provider deletion
		// refresh, or when a folder or document is selected. Otherwise the method returns early,
		// skipping the flag resets at its end.
		if(ErrorManager.errorCode.equalsIgnoreCase("NoError"))
		{
			//Only checked outside the Personal container and the Local Documents provider.
			if(!atHome && !(containerName.equalsIgnoreCase("Personal")) && !(currentProviderName.equalsIgnoreCase("Local Documents")))
			{
				//If the user just deleted a container.
				if(GridItemsList.refreshContainer)
				{
					// The refresh flags on GridItemsList are set outside this class.
					if(containerName.equalsIgnoreCase(GridItemsList.containerName))
					{
						currentProviderName  = "Hub";
						GridItemsList.refreshContainer = false;
						GridItemsList.refreshProvider = false;
						GridItemsList.providerName = " ";
						//Before removing the deleted container node from the bread crumb.....Check if the selected Item is not the container that was just deleted.
						if(!selectedItem.getItemName().equalsIgnoreCase(GridItemsList.containerName))
						{
							// If the deleted container is not the selected item, the view falls
							// back to the container node and everything below it is cut off.
							selectedItem = itemTree.root.rightChild.gridItem;
							itemTree.root.rightChild= null;
						}
					}
				}
				//If the user just deleted a provider.
				else if(GridItemsList.refreshProvider)
				{
					// If the deleted provider is not the selected item, the view falls back to the
					// second node and the trail is cut off after it.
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
				// Consumed here, so only one refresh keeps the restored colour.
				doNotChangeColor = false;
			}
			// During a restore, a progress dialog that onCreate showed again stays open.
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
				// Search is shown for a provider only if its factory says it can search.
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
				// The hub and Personal use a plain white background.
				gridview.setBackgroundColor(Color.WHITE);
			}
			else
			{
				// Other containers use their own background image for the current orientation.
				// Drawable.createFromPath returns null for a missing file, which clears the
				// background.
				File backgroundFile = null;
				if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					backgroundFile = new File(getFilesDir().getAbsolutePath() +"/" + containerName + "/uniFile-containerDetails/backgrounds/Landscape/bg.png");
				}
				else if(orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					backgroundFile = new File(getFilesDir().getAbsolutePath() + "/" + containerName + "/uniFile-containerDetails/backgrounds/Portrait/bg.png");
				}	
				
				@SuppressWarnings("deprecation")
				Drawable backgroundDrawable = BitmapDrawable.createFromPath(backgroundFile.getAbsolutePath());
				// setBackgroundDrawable is the older form of setBackground.
				gridview.setBackgroundDrawable(backgroundDrawable);
			}
			// A successful refresh leaves no node to restore.
			removedNode = null;


			//Get the HashMap.
			HashMap<String, String> appMap = new HashMap<String, String>();
			try{
				// appMap is written back below to record the app as Enterprise or Free.
				appMap= SplashActivity.appVersion.readData();}
			catch(Exception e1)
			{
				Log.e("uniFile",e1.getMessage());
			}

			//Sort the current items by name.
			currentItems  = GridItemsList.gridItems;	
			// currentItems becomes the same list object as GridItemsList.gridItems, so adding the
			// add tile later also adds it to the static list. Names sort case-sensitively.
			Collections.sort(currentItems, new Comparator<GridItem>() {
				@Override
				public int compare(GridItem item1, GridItem item2) {
					return item1.getItemName().compareTo(item2.getItemName());
				}
			});

			// The adapter is told the container before the list changes.
			adapter.setContainerName(containerName);
			//Sort by Folders first.
			if(selectedItem != null && selectedItem.getItemType() != null )
			{
				if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString())
						|| selectedItem.getItemType().equalsIgnoreCase(ItemType.SPList.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.SPWeb.toString())|| selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()) )
				{
					// Collections.sort is stable, so this second pass puts folders before
					// documents while keeping names in order within each group. Pairs the
					// comparator does not rank return 0 and keep their order.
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

			// Ad visibility is checked again on every full refresh.
			showOrHideAdvertisments();

			if(selectedItem != null)
			{
				// user has selected a document.
				if(selectedItem.getItemType() != null && selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
				{
					// The current colour is applied first. A container whose details say
					// showProviderColor is "false" then overrides it with the container colour.
					adapter.color =  color;
					actionBarLayout.setBackgroundColor(changeColor(color));
					footer.setBackgroundColor(changeColor(color));
					Boolean containerDetailsExist = true;
					File containerDetails = new File(context.getFilesDir().getAbsolutePath()+"/" + containerName + "/ContainerDetails.txt");
					String line = " ";
					Gson gsonParser = new Gson();
					try{
						FileReader fr = new FileReader(containerDetails);
						BufferedReader bufferedReader = new BufferedReader(fr);
						String docLine;
						//Keep the last line of the file.
						while ((docLine = bufferedReader.readLine()) != null) {
							line = docLine;
						}
						// Only the file's last line is parsed as JSON. The first customization
						// entry holds the showProviderColor value.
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
					// Documents, back presses, home clicks and open dialogs never add a breadcrumb
					// node.
					TreeModel newNode = new TreeModel();
					newNode.gridItem = selectedItem;
					newNode.rightChild = null;
					//Only add to the binary tree if the selected item's id is new and the user did not perform a search.
					if(itemTree.findTreeModel(selectedItem.getItemId()) == null && !searchVar && !isCredentialsViewOpen){
						// A node is added only for an id not already in the tree.
						itemTree.add(newNode);}

					//Set the colors for containers, folders, providers and documents.
					if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Container.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Folder.toString()) || 
							selectedItem.getItemType().equalsIgnoreCase(ItemType.Provider.toString()) || selectedItem.getItemType().equalsIgnoreCase(ItemType.Document.toString()))
					{
						if(selectedItem.getItemType().equalsIgnoreCase(ItemType.Container.toString()))
						{
							// A container's colour comes from its license. It is null when no
							// license matches.
							color = getContainerColor();
						}

						// Personal and Local Documents always use the default colour.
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
								BufferedReader bufferedReader = new BufferedReader(fr);
								String docLine;
								//Keep the last line of the file.
								while ((docLine = bufferedReader.readLine()) != null) {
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
			// A hub that shows containers is the enterprise layout. The provider controls are
			// hidden and no container is selected.
			if(containerExists && atHome)
			{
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
				// A hub without containers shows Personal directly. Personal becomes the current
				// container and its provider controls appear.
				currentProviderName = "Hub";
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

			// At a container's root, search is hidden, the add button follows the supported list,
			// and the add tile is kept at the end of the grid.
			if(!containerName.equalsIgnoreCase(" ") && currentProviderName.equalsIgnoreCase("Hub"))
			{
				searchText.setVisibility(View.INVISIBLE);
				SearchButton.setVisibility(View.INVISIBLE);

				// The list is read again here, because the branches above may have cleared it.
				supportedProviderlist = getSupportedProvidersForContainer();
				//No supported providers for this container.
				if(supportedProviderlist.isEmpty())
					addProviderButton.setVisibility(View.INVISIBLE);
				else
					addProviderButton.setVisibility(View.VISIBLE);

				String addAProvider = getResources().getString(R.string.add_a_provider);
				// The tile's id "-3" is what the click and context menu handlers test for.
				GridItem addGrid= new GridItem();
				addGrid.setItemId("-3");
				addGrid.setItemName(addAProvider);
				addGrid.setItemType(ItemType.Folder);
				// Stops the tile being added twice when the list already holds it.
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
					// In Personal at the hub, one or two tiles hide the settings button. Elsewhere
					// two or more show it. For example, 2 tiles at the hub hide it, while 2 tiles
					// away from the hub show it.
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

				Collections.sort(currentItems, new Comparator<GridItem>() {
					@Override
					public int compare(GridItem item1, GridItem item2) {
						return item1.getItemName().compareTo(item2.getItemName());
					}
				});

				// Every branch below ends with the tile last. An existing tile is found by its
				// English name, removed, and a new one is added after sorting.
				if(!supportedProviderlist.isEmpty())
				{					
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
				// After back, the bars are recoloured for the level returned to, and the grid is
				// always repainted.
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
							BufferedReader bufferedReader = new BufferedReader(fr);
							String docLine;
							//Keep the last line of the file.
							while ((docLine = bufferedReader.readLine()) != null) {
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
								color = getResources().getString(R.providerColor.defaultProvider);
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
							color = getResources().getString(R.providerColor.defaultProvider);
							adapter.color = color;
							actionBarLayout.setBackgroundColor(changeColor(color));
							footer.setBackgroundColor(changeColor(color));
						}

					}



				}
				// The back flag is consumed here, after the repaint.
				adapter.gridItems=  currentItems;
				adapter.notifyDataSetChanged();
				backPressedBool = false;
			}

			//Neither a reload nor a back press.
			else{


				// At the hub outside Personal, the stored app version becomes "Enterprise" when
				// containers are listed and "Free" otherwise.
				if(currentProviderName.equalsIgnoreCase("Hub") && !containerName.equalsIgnoreCase("Personal"))
				{
					//If the hub shows the containers.
					if(currentProviderName.equalsIgnoreCase("Hub") && containerName.equalsIgnoreCase(" ") && containerExists)
					{
						searchText.setVisibility(View.INVISIBLE);
						SearchButton.setVisibility(View.INVISIBLE);
						settingsButton.setVisibility(View.INVISIBLE);
						addProviderButton.setVisibility(View.INVISIBLE);
						// remove before put leaves a single AppVersion entry either way.
						appMap.remove("AppVersion");
						appMap.put("AppVersion", "Enterprise");
						SplashActivity.appVersion.writeData(appMap);
						adapter.gridItems=  currentItems;
						adapter.notifyDataSetChanged();
					}
					else
					{
						appMap.remove("AppVersion");
						appMap.put("AppVersion", "Free");
						adapter.gridItems=  currentItems;
						adapter.notifyDataSetChanged();
					}

					// Both branches are saved by this one write.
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
					// Inside a provider the add and settings buttons are hidden.
					settingsButton.setVisibility(View.INVISIBLE);
					adapter.gridItems=  currentItems;
					//Repaint the grid.
					adapter.notifyDataSetChanged();		
				}
			}

		}

		//Set the atHome variable to false.
		atHome = false;
		// The one-shot flags are consumed here. The error code is kept only when an error dialog
		// was shown.
		homeClicked = false;
		reloadState = false;
		// A cancellation has no further effect once this refresh is done.
		if(ErrorManager.errorCode.equals("Cancelled"))
			ErrorManager.errorCode= "NoError";

		if(!dialogDisplay)
			ErrorManager.errorCode = "NoError";

		// Every full refresh closes the drawer.
		if(mDrawerLayout.isDrawerOpen(mDrawerLinear))
			mDrawerLayout.closeDrawers();



	}





	@Override
	public void updateDialog(int fileSize) {
		// Only completion matters. At progress 100 the dialog closes and the file goes to
		// openOrSaveFile.
		if (unifileDialog.getProgress() == 100) {
			isDisplayingDialog = false;
			isFileDialog = false;
			unifileDialog.dismiss();

			openOrSaveFile();
		}
	}

	@Override
	public void updateLicenseView() {
		// Called by LicenseView. Clearing the flag stops a later recreation from reopening the
		// license view.
		isLicenseViewOpen = false;
	}

}
