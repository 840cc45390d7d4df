package com.galdetro.mobileit.unifile;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.Toast;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.AccountManager.AccountHandler;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.unifile.helpoverlay.HelpOverlayAdapter;
import com.galdetro.mobileit.unifile.helpoverlay.pageIndicator.CirclePageIndicator;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver,
		DialogObserver, LicenseCancelObserver {
	
	Activity activity;
	Context context;

	DataStore dataStore;
	GridAdapter adapter;
	static TableRow actionBarRow;
	static TableRow actionBarContainerRow;
	RelativeLayout footer;
	static ProviderFactory providerFactory;
	static boolean isHelpOpen = false;

	static GridItemTree itemTree = new GridItemTree();
	public static String currentProviderType;

	static GridItem selectedItem = new GridItem();
	static boolean atHome = true;

	static boolean isCredentialsViewOpen = false;
	static String userNameText = " ";
	static String passwordText = " ";
	static boolean usernameHasFocus = false;
	static boolean passwordHasFocus = false;
	public static String company_username = "";
	public static String company_password = "";

	public static String currentProviderName = "Hub";

	public static String containerName = " ";

	ViewGroup actionBarLayout;

	Animation breadCrumbRemoveAnimation;

	boolean openingLocalDocuments = false;

	String color = " ";

	HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();

	boolean reload = false;

	HashMap<String, String> currentProviderSettings;

	Switch useDomainCredentials;
	EditText providerUri;
	EditText providerUsername;
	EditText providerPassword;

	AccountHandler account = new AccountHandler();

	boolean homeClicked = false;

	int colorResourceId = 0;
	AlertDialog credentialsDialog;
	AlertDialog.Builder credentialsDialogBuilder;

	void AddGridItem(final String itemName, String providerType) {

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
			String factoryName = getResources().getString(factoryIdentifier);
			Class<?> classToInvestigate = Class.forName(factoryName);

			Class[] argumentsType;
			Constructor<?> constructor;
			Object[] constructorArguments;

			argumentsType = new Class[] { Context.class, dataStore.getClass(),
					String.class };
			constructor = classToInvestigate
					.getDeclaredConstructor(argumentsType);
			constructorArguments = new Object[] { (Context) this, dataStore,
					(String) containerName };

			providerFactory = (ProviderFactory) constructor
					.newInstance(constructorArguments);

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

				if (providerCategory.equalsIgnoreCase("Cloud")
						|| providerCategory.equalsIgnoreCase("Local")) {
					providerSettings.put("UseDomainCredentials", "false");
				}

				else {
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

				if (!containerName.equals(" ")) {

					if (!containerName.equalsIgnoreCase("Personal")) {
						providerFactory.buildLocalFolder(itemName);
					}

					else {

						File containerDir = new File(getFilesDir()
								.getAbsolutePath() + "/" + containerName);

						File newFile = new File(containerDir.getAbsolutePath()
								+ "/" + itemName);
						newFile.mkdir();

					}

					reload = true;

					if (!containerName.equalsIgnoreCase("Personal")) {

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

	public void loadHub()
    {
		ErrorManager.errorCode = "NoError";
		colorResourceId = R.providerColor.defaultProvider;
		this.color = getResources().getString(R.providerColor.defaultProvider);

		homeClicked = true;

		openingLocalDocuments = false;

		try {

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
			constructorArguments = new Object[] { (Context) this, dataStore,
					(String) containerName };

			providerFactory = (ProviderFactory) constructor
					.newInstance(constructorArguments);

			adapter.color = this.color;

			actionBarLayout.setBackgroundColor(changeColor(this.color));
			footer.setBackgroundColor(changeColor(this.color));

			providerFactory.getMetadata(null);

			currentProviderName = "Hub";
			currentProviderType = "";
			selectedItem = new GridItem();

			TreeModel rightChild = itemTree.root.rightChild;

			if (rightChild != null) {
				itemTree.delete(rightChild);
				itemTree.target = null;
			}

			actionBarRow.removeAllViews();
			actionBarContainerRow.removeAllViews();

			actionBarRow.startAnimation(breadCrumbRemoveAnimation);

		} catch (ClassNotFoundException cfne) {

			Log.d("MobileIT.uniFile", "The Factory class was not found");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("ShowToast")
	public void Credentials(
			final HashMap<String, String> providerSettings, final GridItem currentItem,
			final String method) {

		currentProviderSettings = providerSettings;
		final Account currentAccount = account.getAccount(containerName);

		credentialsDialogBuilder = new AlertDialog.Builder(this);

		if (currentAccount != null
				&& !ErrorManager.errorCode.equalsIgnoreCase("Credentials")) {

			if (currentAccount != null) {
				String[] authData = account.getAuthData(currentAccount);
				company_username = authData[0];
				company_password = authData[1];
			}
		}
		else {

			String[] auth = new String[2];

			if (currentAccount != null) {
				auth = account.getAuthData(currentAccount);
			}
			View promptsView = getLayoutInflater().inflate(
					R.layout.global_credentials, null);

			credentialsDialogBuilder.setView(promptsView);

			final EditText globalUser = (EditText) promptsView
					.findViewById(R.id.credentialsEditText1);
			if (GridItemsList.errorCode == 401) {
				globalUser.setText(auth[0]);
			}
			GridItemsList.errorCode = 0;

			final EditText globalPassword = (EditText) promptsView
					.findViewById(R.id.credentialsEditText2);

			String providerType = currentProviderSettings.get("ProviderType");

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
							credentialsDialogBuilder = null;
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

			isCredentialsViewOpen = true;

			credentialsDialog.show();
			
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
	    						
	    						return true;

	        	            default:
	        	                break;
	        	            }
	        	        }
	        	        return false;
	        	    }
	        	};
	        	
	        	globalPassword.setOnKeyListener(keyListener);
		}
	}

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

		isHelpOpen = true;

		dialog.show();
	}
	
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

}
