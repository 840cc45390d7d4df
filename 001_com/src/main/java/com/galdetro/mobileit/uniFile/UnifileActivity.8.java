package com.galdetro.mobileit.unifile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetro.androidlibraries.ApiValidator;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.app.licensing.LicenseView;
import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
import com.galdetro.mobileit.unifile.models.GridItemTree;
import com.galdetro.mobileit.unifile.models.TreeModel;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.galdetro.mobileit.unifilebase.networkmanager.NetworkManager;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Suppresses the lint warning for inflating the license layout with a null parent.
 */
@SuppressLint("InflateParams")
public class UnifileActivity
extends Activity 
implements GridObserver, DialogObserver, LicenseCancelObserver {

	/**
	 * Static fields are shared by all instances and outlive a recreated activity in the same
	 * process.
	 */
	public static String currentProviderName = "Hub";
	/**
	 * A single space means no container is selected, as tested in showOrHideAdvertisments.
	 */
	public static String containerName = " ";
	static boolean isLicenseViewOpen = false;
	static boolean emailHasFocus = false;
	static boolean	accessCodeHasFocus = false;
	static  String emailText =  " ";
	static  String accessCodeText =  " ";

	///////////////////////////Beginroot///////////////////////////////
	Activity activity;
	TreeModel  removedNode;
	///////////////////////////////End root//////////////////////////////

	//////////////////////////Begin Services and Models/////////////////
	HashMap<String, String> currentProviderSettings;
	TreeModel associatedModelObject;
	///////////////////////////End Services/////////////////////////////

	/////////////////////////////Begin Arrays and Collections////////////////
	String containerLogo;
	String removedNodeJson = " ";

	/////////////////////////////End Arrays and Collections /////////////////

	///////////////////////////Begin License Management////////////////////
	LicenseView licenseManager;
	///////////////////////////////End License Management//////////////////

	/////////////////////////BeginGoogle Ad Service//////////////////////
	RelativeLayout adLayout;
	AdView mAdView;
	//////////////////////////End Google Ad Service//////////////////////

	/////////////////////////Begin Dialogs//////////////////////////////
	boolean isDisplayingDialog = false;
	boolean isFileDialog = false;
	int dialogStartProgressValue = 0;
	UnifileDialog unifileDialog;
	/////////////////////////End Dialogs////////////////////////////////

	////////////////////////////BeginSave To Local//////////////////////
	boolean saveToLocal = false;
	////////////////////////////End Save To Local ////////////////////////

	///////////////////////BeginCore Classes//////////////////////////////
	static ProviderFactory providerFactory;
	static GridItemTree itemTree = new GridItemTree();
	static GridItem  selectedItem = new GridItem();
	/////////////////////////EndCore Classes//////////////////////////////

	///////////////////////BeginContex Objects/////////////////////////////
	Context context;
	/////////////////////////EndContex Objects/////////////////////////////

	//////////////////Display Licenseview Method/////////////////////////////////
	void LicensingView( String accessCodeString ) {

		// Inflate License View layout
		View alertView = getLayoutInflater().inflate( R.layout.license_alert , null );

		// Associate License View Layout Items to Variable Reference
		String app = getResources().getString(R.string.app_logo);
		// These ids are handed to LicenseView, which looks up its own widgets in alertView.
		int emailID = R.id.emailEditText;
		int licenseID = R.id.licenseEditText;
		int imageID = R.id.appLogo;
		int progressBarID = R.id.validationProgressBar;
		int textID = R.id.validationText;

		// Linkify.ALL turns web, email, phone and map text in this label into links.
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
		File  appSecurity = new File( appSecurityFileName );

		FileReader reader;

		// Both ids stay " " when the Managed-App-Security file is missing or unreadable, and are
		// passed to validateApi that way.
		String AppID = " ";
		String InstanceID = " ";

		// Read app id and instance id if Managed App Security file exists
		try {

			reader = new FileReader( appSecurity );		

			BufferedReader buffer = new BufferedReader( reader );

			String line; 
			int count  = 1;

			while( ( line = buffer.readLine() ) != null ) {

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


		// The static fields keep typed text and focus across a rebuild of this view while it was
		// open. If both focus flags are true, the access code field ends up focused, since it
		// requests focus last.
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

			// Set only when a network is available. The no-network path leaves the flag as it was.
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

		// Stays null when no license file matches, and a later match overwrites an earlier one.
		// Every license file is compared against the same ContainerDetails, the one for the
		// current containerName.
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

			// The match is case-sensitive, so a ".TXT" file is skipped.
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

				Log.d( "MobileIT.uniFile", e.getMessage() );
			}
		}

		// Return the Color
		return color;
	}
	/////////////////////////Get Container Color Method////////////////////////

	////////////////////////Load Hub On UI Thread//////////////////////////////
	public void loadHubOnUiThread() {

		// Posts to the UI thread through the activity field, so activity must be set before this
		// is called. It can be called from a background thread.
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

		// Set before the dialog is built. Here, only the cancel handlers clear it, and only when
		// the task is an AsyncTask.
		isDisplayingDialog = true;

		if ( downloadFile ) {

			isFileDialog = true;

			unifileDialog = new UnifileDialog( UnifileActivity.this );
			unifileDialog.setTitle( "uniFile" );
			unifileDialog.setMessage( "Downloading" );
			unifileDialog.setCancelable( true );
			unifileDialog.setIndeterminate( false );
			unifileDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			unifileDialog.setMax( 100 );
			// The download dialog is a 0–100 horizontal bar starting at dialogStartProgressValue.
			unifileDialog.setProgress( dialogStartProgressValue );
			// The back key cancels the dialog (cancelable is true), but touches outside it do not.
			unifileDialog.setCanceledOnTouchOutside( false );
			unifileDialog.setButton( "Cancel", new DialogInterface.OnClickListener() {

				// Only a task whose direct superclass is named AsyncTask is cancelled and has its
				// tree node restored. A deeper subclass or any other task type goes straight to
				// the grid refresh. The same steps are repeated in each cancel handler below, so a
				// change to one needs matching changes in the others.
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

							// Delete current node
							itemTree.delete( associatedModelObject );

							// Find tree model by item id
							removedNode = itemTree.findTreeModel( associatedModelObject.gridItem.getItemId() );

							// Convert tree node to json string
							removedNodeJson = gsonParser.toJson( removedNode );

							// Create copy of removed node from json string
							removedNode = gsonParser.fromJson( removedNodeJson , removedNode.getClass() );

							// Insert node into tree
							itemTree.add( removedNode );

							// Display breadCrumb with updated nodes
							buildBreadCrumb();

						} else {

							// Get leaf as selected item
							selectedItem = itemTree.getLeafNode( itemTree.root ).gridItem;
						}
					}

					// This runs on every cancel path, including when no task was cancelled, so
					// grid observers always refresh.
					ProviderFactory.gridItemsList.triggerObserver();
				}
			});
			unifileDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

				// The Gson round trip builds a new instance of the node's class that shares no
				// references with the tree. add() therefore inserts a fresh copy rather than the
				// object that was just deleted.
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

						} else {

							// Get leaf as selected item
							selectedItem = itemTree.getLeafNode( itemTree.root ).gridItem;
						}
					}

					ProviderFactory.gridItemsList.triggerObserver();
				}
			});

			// Registered so the dialog reports back through the DialogObserver methods.
			unifileDialog.registerObserver( UnifileActivity.this );

			unifileDialog.show();

		} else {

			// The structure dialog sets no progress style or maximum, so it keeps the
			// ProgressDialog defaults.
			isFileDialog = false;

			// Display updating dialog
			unifileDialog = new UnifileDialog( UnifileActivity.this );
			unifileDialog.setTitle( "uniFile" );
			unifileDialog.setMessage( "Updating uniFile structure" );
			unifileDialog.setCancelable( true );
			unifileDialog.setIndeterminate( false );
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

		// Set by any failed step. The error dialog is shown after the open or save path has run.
		boolean failed = false;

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

				// The stale copy is removed first, so a failed copy below leaves no old file to be
				// opened under the same name.
				documentFileExternal.delete();
			}

			try {

				// Make sure the item name resolves to a file inside the provider folder
				if ( !isWithinDirectory( providerDir, downloadedFile ) ) {

					// Thrown inside the try, so an item name that resolves outside the provider
					// folder is handled like a failed copy: error code "Download" and failed set.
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

					// This names one browser component explicitly. If it is absent, the query
					// below finds no match, startActivity throws, and the outer catch reports
					// "UnsupportedFileType".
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

					intent.setDataAndType( uri, type );	
				}

				// If operation failed
				if ( failed ) {

					// Display error message
					ErrorManager.displayErrorDialog();

				} else {

					// Check if file type supported
					PackageManager mgr = getPackageManager();

					// MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT. When
					// this app is the sole match, the file is reported as unsupported instead of
					// opening uniFile on it.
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

		// The downloaded file is copied into "Local Documents" and then deleted from the provider
		// folder. The delete runs only if the copy did not throw.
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

				// Thrown into the catch below, which only prints the trace. saveToLocal stays true
				// after this or any other failure, because it is reset only after a successful
				// copy.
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

		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();

		// Canonical paths resolve ".." segments and symbolic links before the comparison. The
		// separator suffix stops a sibling folder with the same prefix from passing. For directory
		// "/files/Hub", "/files/Hub/a.pdf" passes, but "/files/HubX/a.pdf" and "/files/Hub" itself
		// do not.
		return filePath.startsWith( directoryPath + File.separator );
	}

	////////////////////////ShowOrHide Advertisement Method///////////////////////
	private void showOrHideAdvertisments() {

		// Inititalize booleans
		boolean  showAdsInApp = true;
		boolean showAdsInContainer = true;

		//Filter to keep only container sub folders 
		FileFilter directoryFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				// Licenses, Personal and Local Documents are not container folders. Every other
				// subfolder is expected to hold ContainerDetails.txt.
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

				// A missing or unreadable details file leaves the builder with whatever was read,
				// possibly nothing, and parsing below still goes ahead.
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

			// containerName " " means no container is selected. In that case, as for "Personal",
			// showAdsInContainer keeps its default of true.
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

		// A false showAdsInApp in any container hides ads whatever the container setting says.
		// Otherwise the selected container's flag decides. Both start true, so with no container
		// folders the ads are shown.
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
}
