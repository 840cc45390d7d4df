package com.galdetro.mobileit.unifile;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.FileObserver;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.AccountManager.AccountHandler;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.app.licensing.LicenseView;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.ProviderInfo;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main activity of uniFile. Holds the add/edit provider controls and their
 * click listeners.
 */
@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver,
		DialogObserver, LicenseCancelObserver {

	Context context;
	Activity activity;

	ListView providerList;
	ListAdapter mobileArrayAdapter;

	DrawerLayout mDrawerLayout;
	static TableRow actionBarRow;
	static TableRow actionBarContainerRow;
	View mDrawerLinear;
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

	String currentFactoryMethod;
	public static String currentProviderType;
	static boolean changeSettings = false;

	HashMap<String, String> currentProviderSettings;
	public static HashMap<String, String> dataHashList;

	static FileObserver fileObserver;
	static NotificationHub hub;
	public static HashMap<String, String> registeredProviders;
	static boolean isHelpOpen = false;
	static boolean reloadState = false;
	static GridItemTree itemTree = new GridItemTree();
	static TreeModel homeModel = new TreeModel();
	static GridItem selectedItem = new GridItem();
	static boolean isDrawerOpen = false;
	static boolean atHome = true;
	static boolean isLicenseViewOpen = false;
	static boolean isCredentialsViewOpen = false;
	static String accessCodeText = " ";
	static String emailText = " ";
	static String userNameText = " ";
	static String passwordText = " ";
	static boolean accessCodeHasFocus = false;
	static boolean emailHasFocus = false;
	static boolean usernameHasFocus = false;
	static boolean passwordHasFocus = false;
	public static String company_username = "";
	public static String company_password = "";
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
	TreeModel associatedModelObject;
	Animation breadCrumbAddAnimation;
	Animation breadCrumbRemoveAnimation;
	String containerLogo;
	AlertDialog credentialsDialog;
	AlertDialog.Builder credentialsDialogBuilder;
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
	TreeModel removedNode;
	EditText searchText;
	ImageButton settingsButton;
	String supportedproviderStringName;
	UnifileDialog unifileDialog;
	DataStore usageCollection;
	boolean openingLocalDocuments = false;
	HashMap<String, String> collectData = new HashMap<String, String>();
	HashMap<String, String> helpOverlayData = new HashMap<String, String>();
	ArrayList<GridItem> currentItems = new ArrayList<GridItem>();
	boolean backPressedBool = false;
	boolean searchVar = false;
	boolean isDisplayingDialog = false;
	boolean isFileDialog = false;
	int dialogStartProgressValue = 0;
	String color = " ";
	String stringVersionNumber = " ";
	HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();
	boolean reload = false;
	boolean showSearch = false;
	int backButtonCount = 0;
	String oldProviderName = " ";
	boolean saveToLocal = false;
	ArrayList<GridItem> searchResults = new ArrayList<GridItem>();
	String removedNodeJson = " ";
	boolean homeClicked = false;
	HashMap<String, String> SupportedProviderSettings = null;
	ArrayList<String> supportedProviderlist = new ArrayList<String>();
	boolean collectUsageData = false;
	int colorResourceId = 0;
	boolean doNotChangeColor = false;
	boolean doNotDeleteBreadCrumb = false;
	boolean showLoadingDialog = true;

	private View.OnClickListener addButtonSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			phoneKeyboardCheck();

			String Pname = providerName.getText().toString();

			if (Pname.matches("")) {
				Toast.makeText(UnifileActivity.this,
						"Please enter a provider name", Toast.LENGTH_SHORT)
						.show();
				mDrawerLayout.closeDrawers();
			} else {
				if (!changeSettings) {
					if (!Pname.trim().isEmpty()) {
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
						oldSettings = gsonParser.fromJson(data,
								oldSettings.getClass());
						buffer.close();
					} catch (Exception e) {
					}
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
					providerSettings.put("UseDomainCredentials", "false");
					String providerCategory = supportedProviderCategory
							.get(oldSettings.get("ProviderType"));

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

					changeSettings = false;
					mDrawerLayout.closeDrawers();
					if (!Pname.equalsIgnoreCase(oldProviderName)) {
						if (!containerName.equalsIgnoreCase("Personal")) {
							File containerDir = new File(getFilesDir()
									.getAbsolutePath() + "/" + containerName);

							reloadContainer(containerDir);
						} else {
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
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (!changeSettings) {
				changeSettings = true;
			}
			mDrawerLayout.closeDrawers();
		}
	};

	private AdapterView.OnItemClickListener SupportedProviderClickListiner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String item = mobileArrayAdapter.getItem(position);
			supportedproviderStringName = item;

			if (!changeSettings) {
				String providerCategory = supportedProviderCategory
						.get(supportedproviderStringName);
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
				}
				String providerType = providerSettings.get("ProviderType");
				String providerCategory = supportedProviderCategory
						.get(providerType);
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
	AccountHandler account = new AccountHandler();
	TextView versionNumberView;
	public static String containerName = " ";
	public static String TempProviderType;

}
