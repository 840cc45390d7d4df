/*
 * Prepares the app's private storage and then hands over to UnifileActivity after a short delay.
 * onCreate records the app tier and prunes container folders against the licence files through
 * alignContainers. It then seeds the personal container's provider list, writes the app identity
 * and key files, starts a sample container download on first run, and makes sure an account key
 * file exists. Next it resets UnifileActivity's shared static collections, shows the splash layout
 * and starts IntentLauncher, whose thread waits one second before opening UnifileActivity. Static
 * fields such as currentContext, aesKey and InstanceID are set here and are visible to other
 * classes.
 */
package com.galdetro.mobileit.unifile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.galdetro.androidlibraries.ApiValidator;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.androidlibraries.Security;
import com.galdetro.mobileit.AccountManager.AccountHandler;
import com.galdetro.mobileit.AccountManager.EncriptorClass;
import com.galdetro.mobileit.app.licensing.LicenseView;
import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SplashActivity extends Activity {
    /**
     * Backed by the "AppVersion" preferences; onCreate seeds it with "Free" when it holds nothing
     * yet.
     */
    public static DataStore appVersion;
    static DataStore usageCollection;
    static HashMap<String, String> collectData = new HashMap<String, String>();
    private static String TAG = SplashActivity.class.getName();
    public static String regid;
    /**
     * Set at the start of onCreate and handed to LicenseView for the sample download.
     */
    private static Context currentContext;

    public static String AppID = "YOUR_APP_ID";
    public static String InstanceID = " ";
    public static ApiValidator apiValidator = new ApiValidator();
    public static Security security = new Security();

    /**
     * Replaced in onCreate by a newly generated key on every launch, which is then written to
     * Managed-App-Security.txt.
     */
    public static String aesKey = " ";

    DataStore dataStore;
    SharedPreferences sharedPreferences;
    Intent intent;

    DataStore sampleContentStore;

    ProgressBar progressBar;
    // secondary access code for the sample container
    String sampleAccessCode = "YOUR_SAMPLE_ACCESS_CODE";


    String rsaKey = "YOUR_RSA_KEY_XML";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentContext = this;
        InstanceID = "YOUR_INSTANCE_ID";
        aesKey = security.aesKeyGenerator();

        // Mode 0 is MODE_PRIVATE. An empty map means first run, so "Free" is added; existing
        // values are written back unchanged.
        appVersion = new DataStore(getSharedPreferences("AppVersion", 0));
        HashMap<String, String> appMap = new HashMap<String, String>();
        appMap = appVersion.readData();
        if (appMap.isEmpty()) {
            appMap.put("AppVersion", "Free");
        }
        appVersion.writeData(appMap);

        // This must run before addSupportedProvidersForPersonalContainer, because it creates the
        // Personal folder that the providers file is written into.
        alignContainers(this.getFilesDir());
        addSupportedProvidersForPersonalContainer();

        try {
            // The file holds four lines: app ID, instance ID, AES key and RSA key, with no newline
            // after the last one.
            String appSecurityFileName = this.getApplicationContext().getFilesDir() + "" + "/" + "Managed-App-Security.txt";
            File appSecurity = new File(appSecurityFileName);
            if (appSecurity.exists()) {
                appSecurity.delete();
            }
            PrintWriter out = new PrintWriter(appSecurity.getAbsolutePath());
            out.write(this.AppID);
            out.write("\n");
            out.write(InstanceID);
            out.write("\n");
            out.write(aesKey);
            out.write("\n");
            out.write(rsaKey);
            out.close();
            // These steps share the try block, so if the security file write throws, the messaging
            // instance and tags file are skipped and only a debug line is logged.
            UnifileActivity.gcm = GoogleCloudMessaging.getInstance(this);


            // Rewritten on every launch with the single tag "uniFile".
            String tagsFileName = this.getApplicationContext().getFilesDir() + "" + "/" + "Notification-Tags.txt";
            File tagsList = new File(tagsFileName);
            PrintWriter out1 = new PrintWriter(tagsList);
            out1.write("uniFile");
            out1.close();

        } catch (Exception e) {

            Log.d("uniFile", "uniFile");
        }

        sampleContentStore = new DataStore(getSharedPreferences("SampleContentShown", 0));
        HashMap<String, String> sampleContentMap = new HashMap<String, String>();
        sampleContentMap = sampleContentStore.readData();
        // The flag is stored before the download starts, so the download is attempted only on the
        // first launch, whether or not it succeeds.
        if (sampleContentMap.isEmpty()) {
            sampleContentMap.put("IsSampleContentDownloaded", "True");
            sampleContentStore.writeData(sampleContentMap);
            // getInt returns 0 for entries it cannot read as integers, and zeros are dropped
            // below, so an array of {160, 0, 320} yields [160, 320].
            TypedArray t = this.getResources().obtainTypedArray(R.array.pixeldensities);
            ArrayList<Integer> densities = new ArrayList<Integer>();
            for (int i = 0; i < t.length(); i++) {
                densities.add(t.getInt(i, 0));
            }
            ArrayList<Integer> arrDensities = new ArrayList<Integer>();
            for (Integer densit : densities) {
                if (densit != 0) {
                    arrDensities.add(densit);
                }
            }

            String ApiID = apiValidator.validateApi(this.AppID, this.InstanceID);
            LicenseView licenseView = new LicenseView(ApiID, this.sampleAccessCode, currentContext, arrDensities);
            licenseView.downloadSampleContainer();
        }

        // AesKey.txt is created only once, and AccountHandler.accountKey is assigned only on this
        // path; later launches keep the stored key.
        File file = new File(getApplicationContext().getFilesDir() + "" + "/" + "AesKey" + ".txt");
        if (!file.exists()) {
            AccountHandler.accountKey = new EncriptorClass().GenerateAESKey();
            writeToFile(AccountHandler.accountKey, "AesKey");
        }


        // Window features must be requested before setContentView, which runs further down;
        // Android throws if the order is reversed.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        sharedPreferences = getSharedPreferences("DataHash", Context.MODE_PRIVATE);

        dataStore = new DataStore(sharedPreferences);

        // Fresh empty collections are created each time the splash runs, before UnifileActivity
        // starts.
        UnifileActivity.dataHashList = new HashMap<>();
        UnifileActivity.providersList = new ArrayList<>();
        setContentView(R.layout.activity_splash);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Started after setContentView, so the layout and progress bar are visible during the
        // one-second wait.
        new SplashActivity.IntentLauncher().start();


    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    public void createLocalDocumentsFolder() {
        File appfilesDir = new File(getFilesDir().getAbsolutePath() + "/" + "LocalDocuments");
        if (!appfilesDir.exists())
            appfilesDir.mkdir();
    }

    /**
     * The file is named FileName plus ".txt" in the files directory. Data is written as bytes in
     * the platform default charset, and errors are only printed, not rethrown.
     */
    public void writeToFile(String data, String FileName) {
        File file = null;
        try {
            String filename = getApplicationContext().getFilesDir() + "" + "/" + FileName + ".txt";
            file = new File(filename);
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(data.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets the paid flag from the licence files and removes container folders without a matching licence
    public static void alignContainers(File fileDir) {
        // The Personal and Licenses folders are created if absent, so later code can write into
        // them.
        String uniFilePath = fileDir.toString();
        String personalPath = uniFilePath + "" + "/" + "Personal";
        File personaldir = new File(personalPath);
        if (!personaldir.exists()) {
            personaldir.mkdir();
        }
        String licenseDirPath = uniFilePath + "/" + "Licenses";
        File licensedir = new File(licenseDirPath);
        if (!licensedir.exists()) {
            licensedir.mkdir();
        }
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt");
            }
        };
        // Licence file names are split on "--" and the second part is taken as a container GUID;
        // for example, "Org--G1--2.txt" gives "G1".
        File[] listOfFiles = licensedir.listFiles(filter);
        ArrayList<String> licensedCompanies = new ArrayList<String>();
        if (listOfFiles != null) {
            // No licence files sets isPaid to false. A single file whose name contains "uniFile
            // Help" (ignoring case) also sets it to false. Any other case sets it to true. When
            // listFiles returns null, isPaid is left unchanged.
            if (listOfFiles.length == 0) {
                UnifileActivity.isPaid = false;
            } else if (listOfFiles.length == 1) {
                if (StringUtils.containsIgnoreCase(listOfFiles[0].getName(), "uniFile Help")) {
                    UnifileActivity.isPaid = false;
                } else {
                    UnifileActivity.isPaid = true;
                }
            } else {
                UnifileActivity.isPaid = true;
            }


            for (File file : listOfFiles) {
                String filename = file.getName();
                String[] splitFileNameString = filename.split("--");
                String licensedCompanyName = splitFileNameString[1];
                licensedCompanies.add(licensedCompanyName);
            }
        }
        FileFilter directoryFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Licenses, Personal and Local Documents are excluded so they are never treated as
                // containers or removed.
                return file.isDirectory() && !(file.getName().equalsIgnoreCase("Licenses")) && !(file.getName().equalsIgnoreCase("Personal"))
                        && !(file.getName().equalsIgnoreCase("Local Documents"));
            }
        };
        // Every other subdirectory of the files directory is treated as a container folder.
        File[] subdirs = fileDir.listFiles(directoryFilter);
        if (subdirs != null) {
            for (File subfolder : subdirs) {
                boolean doesContainerExist = false;
                File containerDetailsFile = new File(subfolder, "ContainerDetails.txt");
                // Stays a single space if ContainerDetails.txt is missing or cannot be parsed, so
                // such a folder normally finds no matching licence and is deleted.
                String containerUuid = " ";
                try {
                    ContainerDetails containerDetails = new ContainerDetails();
                    Gson gson = new Gson();
                    FileReader fiLeReader = null;
                    BufferedReader bufferedReader = null;
                    String liNe = " ";
                    String jsonString = " ";

                    fiLeReader = new FileReader(containerDetailsFile);
                    bufferedReader = new BufferedReader(fiLeReader);


                    // Only the last line is kept, so the JSON must be on the file's final line; an
                    // empty file leaves the value as a space.
                    while ((liNe = bufferedReader.readLine()) != null) {
                        jsonString = liNe;
                    }

                    Object stringObject = gson.fromJson(jsonString, containerDetails.getClass());
                    containerDetails = ((ContainerDetails) stringObject);
                    containerUuid = containerDetails.getContainerGuid().toString();
                } catch (Exception exc) {

                }
                String containerFolderName = subfolder.getName();
                // The match is exact and case-sensitive against every GUID collected from the
                // licence names.
                for (String guids : licensedCompanies) {
                    if (containerUuid.equals(guids)) {
                        doesContainerExist = true;
                    }
                }
                if (!doesContainerExist) {           // remove the folder of an unlicensed container

                    String filePath = fileDir.getAbsolutePath() + "/" + containerFolderName;
                    File file = new File(filePath);
                    // deleteQuietly removes the folder and its contents recursively and suppresses
                    // any errors.
                    FileUtils.deleteQuietly(file);
                }


            }


        }


    }


    /**
     * The provider names are written one per line, only when the file is absent, so an existing
     * list is never overwritten.
     */
    private void addSupportedProvidersForPersonalContainer() {
        File supportedProvidersFile = new File(getFilesDir().getAbsolutePath() + "/" + "Personal" + "/" + "SupportedProvidersList.txt");
        if (!supportedProvidersFile.exists()) {
            ArrayList<String> supportedProviderlist = new ArrayList<String>();
            supportedProviderlist.add("Google Drive");
            supportedProviderlist.add("Dropbox");
            supportedProviderlist.add("FTP");
            supportedProviderlist.add("SFTP");
            supportedProviderlist.add("SkyDrive");
            supportedProviderlist.add("Windows Share");
            supportedProviderlist.add("Box");
            supportedProviderlist.add("SharePoint 2010/2013");
            supportedProviderlist.add("WebDAV");


            try {
                PrintWriter out = new PrintWriter(supportedProvidersFile.getAbsolutePath());
                for (Object string : supportedProviderlist) {
                    out.write(string.toString());
                    out.write("\n");
                }

                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Runs off the UI thread so the one-second wait does not block drawing. finish removes the
     * splash from the back stack, so Back from UnifileActivity does not return here. Exceptions
     * are only logged under TAG.
     */
    private class IntentLauncher extends Thread {
        @Override

        public void run() {
            try {
                // Sleeping
                Thread.sleep(1000);
                // Start main activity
                Intent intent = new Intent(SplashActivity.this, UnifileActivity.class);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

}
