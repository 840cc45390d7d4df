/*
 * Keeps the set of location-bound licences stored on the device in step with where the device is.
 * Each accepted location fix runs getLicensesToAttach, which builds an API id and, when location
 * and network allow, starts GeoAwareLicenseFetcher. The fetcher asks the licence server for
 * licences at the current position. Back on the UI thread it compares them with the JSON list
 * saved in GeoAware.txt, attaches new ones through LicenseView and removes dropped ones with their
 * container directories. The fields licensesToDelete, licensesToAttach, apiId and
 * availableDensities pass state between these steps, so getLicensesToAttach must run before a
 * fetch result is handled.
 */
package com.galdetro.mobileit.unifile;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.galdetro.androidlibraries.ApiValidator;
import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.app.licensing.LicenseView;
import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
import com.galdetro.mobileit.unifile.helpers.ListOperations;
import com.galdetro.mobileit.unifile.models.GeoAwareLicense;
import com.galdetro.mobileit.unifilebase.networkmanager.NetworkManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AutoAttacher implements LocationListener {

    /**
     * Latest fix stored by onLocationChanged, or null until the first update arrives;
     * getCurrentLocation and getLicensesToDeactivate read it instead of querying the providers.
     */
    Location currentLocation;
    // Path under the licence server, whose base address is the unifile.licenseServer setting.
    String licensingUrl = "/getAvailableLicenses";
    /**
     * Licences returned by the server that onPostExecute picks for attaching; reassigned on each
     * fetch result.
     */
    ArrayList<GeoAwareLicense> licensesToAttach = new ArrayList<GeoAwareLicense>();
    /**
     * Licences picked for removal. deleteOutOfBoundLicenses(false) acts on whatever this holds, so
     * it must be filled first, either by onPostExecute's list comparison or by
     * getLicensesToDeactivate, which only appends to it.
     */
    ArrayList<GeoAwareLicense> licensesToDelete = new ArrayList<GeoAwareLicense>();
    Context appContext;
    DataStore dataStore;
    LocationManager locationManager;
    /**
     * Set by getLicensesToAttach from ApiValidator and read again when onPostExecute builds each
     * LicenseView.
     */
    String apiId = " ";
        /*data declarations*/

    ArrayList<Integer> availableDensities;


    /**
     * Both providers are registered with zero minimum time and distance, so every fix from either
     * source reaches onLocationChanged and the first fix starts a full check. The platform
     * requires location permission for requestLocationUpdates.
     */
    public AutoAttacher(Context context) {


        appContext = context;
        dataStore = new DataStore(context
                .getSharedPreferences("DataHash", Context.MODE_PRIVATE));

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    /**
     * Prepares the shared inputs, then takes one of three paths. With a fix and a network it
     * fetches server licences asynchronously. With a fix but no network it only fills
     * licensesToDelete through getLicensesToDeactivate, and nothing is removed. With no fix it
     * removes every saved licence not flagged AvailableOutsideRange.
     */
    public void getLicensesToAttach() {


        // getInt(i, 0) yields 0 for an entry without an integer value, and the loop below drops
        // zeros; e.g. values 120, 0 and 240 give availableDensities [120, 240].
        TypedArray densityArray = appContext.getResources().obtainTypedArray(R.array.pixeldensities);
        ArrayList<Integer> densitiesRes = new ArrayList<Integer>();

        for (int i = 0; i < densityArray.length(); i++) {
            densitiesRes.add(densityArray.getInt(i, 0));
        }
        availableDensities = new ArrayList<Integer>();
        for (Integer res : densitiesRes)
            if (res != 0) {
                availableDensities.add(res);
            }

        String fileName = appContext.getFilesDir() + "/Managed-App-Security.txt";
        File file = new File(fileName);

        String AppID = " ";
        String InstanceId = " ";


        try {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            int index = 1;
            while ((line = br.readLine()) != null) {

                if (index == 1) {
                    AppID = line;
                } else if (index == 2) {
                    InstanceId = line;
                }

                index++;
            }
            br.close();
        } catch (Exception e) {

        }

        apiId = new ApiValidator().validateApi(AppID, InstanceId);
        // Only indexes 0 and 1 are read by the fetcher, and index 1 is set only when a fetch is
        // started.
        Object[] objects = new Object[3];
        objects[0] = apiId;

        // null when both providers are disabled or no fix has been stored yet.
        double[] latLongArray = getCurrentLocation();
        if (latLongArray != null) {

            NetworkManager.appContext = appContext;
            // A status of -1 is treated as no connectivity.
            int connectivityStatus = NetworkManager.checkNetworkStatus();
            if (connectivityStatus != -1) {
                objects[1] = latLongArray;
                // A new task is created for every fetch because an AsyncTask instance can be
                // executed only once.
                geoAwareLicenseFetcher = new GeoAwareLicenseFetcher();
                geoAwareLicenseFetcher.execute(objects);
            } else {
                getLicensesToDeactivate();
            }
        } else {
            // true makes the delete list the whole saved list, since no position is known.
            deleteOutOfBoundLicenses(true);
        }

    }

    /**
     * With forAll true, licensesToDelete is replaced by every licence in GeoAware.txt; otherwise
     * the caller must have filled it already. Each entry with AvailableOutsideRange false loses
     * its licence file, stored data and container. GeoAware.txt is then rewritten with the list
     * that ListOperations.subtractLists returns for the saved list and licensesToDelete. Any
     * exception, such as a missing GeoAware.txt, ends the method without rewriting the file.
     */
    private void deleteOutOfBoundLicenses(boolean forAll) {
        try {

            if (forAll) {
                String geoAwareLicensesFileAbsoluteName = appContext.getFilesDir().getAbsolutePath() + "/GeoAware.txt";

                File geoAwareLicensesFile = new File(geoAwareLicensesFileAbsoluteName);
                Gson jsonHandler = new Gson();

                String existingGeoAwareLicensesString = FileUtils.readFileToString(geoAwareLicensesFile);

                // Gson returns null for an empty file, and the loop below then throws into the
                // catch.
                licensesToDelete = jsonHandler.fromJson(existingGeoAwareLicensesString,
                        new TypeToken<ArrayList<GeoAwareLicense>>() {
                        }.getType());
            }

            for (GeoAwareLicense geoAwareLicense : licensesToDelete) {

                if (geoAwareLicense.AvailableOutsideRange == false) {
                    removeLicenseAndContainer(geoAwareLicense.LicenseKey);
                }
            }
            // The file is read again here so the rewrite also happens when forAll is false and the
            // read above was skipped.
            String geoAwareLicensesFileAbsoluteName = appContext.getFilesDir().getAbsolutePath() + "/GeoAware.txt";

            File geoAwareLicensesFile = new File(geoAwareLicensesFileAbsoluteName);
            Gson jsonHandler = new Gson();

            String existingGeoAwareLicensesString = FileUtils.readFileToString(geoAwareLicensesFile);
            ArrayList<GeoAwareLicense> existingGeoAwareLicenses = new ArrayList<GeoAwareLicense>();
            existingGeoAwareLicenses = jsonHandler.fromJson(existingGeoAwareLicensesString,
                    new TypeToken<ArrayList<GeoAwareLicense>>() {
                    }.getType());
            ArrayList<GeoAwareLicense> newGeoAwareLicenses = new ListOperations().subtractLists(existingGeoAwareLicenses, licensesToDelete);
            // Serialize back to disk as json
            String json = jsonHandler.toJson(newGeoAwareLicenses);
            FileUtils.writeStringToFile(geoAwareLicensesFile, json);

        } catch (Exception e) {

        }

    }

    /**
     * Removes one licence by key. It takes the first file under Licenses whose name starts with
     * the key. That name must hold the container GUID after "--", e.g. "KEY--GUID" splits to GUID
     * at index 1. The licence JSON's TokenKey then selects the DataStore entries to drop. Finally
     * the container directory and the licence file are deleted. A missing Licenses directory makes
     * listFiles return null, and the length check throws into the catch.
     */
    private void removeLicenseAndContainer(String licenseKey) {

        try {
            final String prefix = licenseKey;

            File licenseFiles = new File(appContext.getFilesDir().getAbsolutePath() + "/Licenses");
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File licenseFiles, String name) {
                    return name.startsWith(prefix);
                }
            };

            File[] files = licenseFiles.listFiles(filter);

            if (files.length > 0) {


                String licenseFileName = files[0].getName();
                String[] licenseFileNameSplit = licenseFileName.split("--");
                String containerGuid = licenseFileNameSplit[1];
                String containerFriendlyName = getContainerName(containerGuid);

                String licenseContents = FileUtils.readFileToString(files[0]);

                JSONObject licenseJSONObject = new JSONObject(licenseContents);

                String licenseTokenKey = licenseJSONObject.getString("TokenKey");

                HashMap<String, String> hashData = new HashMap<String, String>();
                hashData = dataStore.readData();

                // Keys are copied to an array first, so removing entries from the map inside the
                // loop does not disturb iteration.
                Object[] keySet = hashData.keySet().toArray();

                for (Object keyObject : keySet) {
                    String key = keyObject.toString();
                    // Every key that contains the token key, ignoring case, is dropped, not only
                    // exact matches.
                    if (StringUtils.containsIgnoreCase(key, licenseTokenKey)) {
                        hashData.remove(keyObject);
                    }
                }
                // The pruned map is written back before any files are deleted.
                dataStore.writeData(hashData);


                File container = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerFriendlyName);
                deleteDirectory(container);
                files[0].delete();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Scans the top-level directories of the files dir except Licenses, Local Documents and
     * Personal (matched ignoring case). Each one's ContainerDetails.txt is parsed as JSON, and the
     * friendly name of the first whose GUID matches ignoring case is returned. If nothing matches,
     * or a read or parse fails in any directory, the whole scan ends with null.
     */
    private String getContainerName(String containerGuid) {

        try {
            File containerFilesLocation = appContext.getFilesDir();

            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && !file.getName().equalsIgnoreCase("Licenses")
                            && !file.getName().equalsIgnoreCase("Local Documents")
                            && !file.getName().equalsIgnoreCase("Personal");
                }
            };

            File[] allContainers = containerFilesLocation.listFiles(fileFilter);


            for (File container : allContainers) {

                File containerDetailsFile = new File(container.getAbsolutePath() + "/ContainerDetails.txt");
                String containerDetailsString = FileUtils.readFileToString(containerDetailsFile);
                Gson jsonParser = new Gson();
                ContainerDetails containerDetails = new ContainerDetails();
                containerDetails = jsonParser.fromJson(containerDetailsString, containerDetails.getClass());
                String containerDetailsGuid = containerDetails.getContainerGuid().toString();
                if (containerGuid.equalsIgnoreCase(containerDetailsGuid)){
                    return containerDetails.getFriendlyName();
                }
            }


        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Depth-first removal: a subdirectory's contents are deleted before the subdirectory itself,
     * because File.delete fails on a non-empty directory, and the given path is deleted last. A
     * missing path is ignored, and a plain file is deleted directly because listFiles returns null
     * for it.
     */
    private void deleteDirectory(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (null != files) {
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            deleteDirectory(files[i]);
                        }
                        files[i].delete();
                    }
                }
            }
            file.delete();
        }

    }

    /**
     * Returns {latitude, longitude} of the stored fix, or null when neither GPS nor network is
     * enabled or no fix has arrived yet.
     */
    private double[] getCurrentLocation() {

        double latitude = 0;
        double longitude = 0;

        double[] latLongArray = new double[2];

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
            latLongArray = null;
        } else {

            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();

                latLongArray[0] = latitude;
                latLongArray[1] = longitude;
            } else {
                latLongArray = null;
            }
        }
        return latLongArray;
    }

    /**
     * Adds to licensesToDelete every saved licence whose centre is farther from currentLocation
     * than its Radius; with no fix, the delete list becomes the whole saved list. It deletes
     * nothing itself.
     */
    private void getLicensesToDeactivate() {

        try {
            String geoAwareLicensesFileAbsoluteName = appContext.getFilesDir().getAbsolutePath() + "/GeoAware.txt";

            File geoAwareLicensesFile = new File(geoAwareLicensesFileAbsoluteName);
            Gson jsonHandler = new Gson();

            String existingGeoAwareLicensesString = FileUtils.readFileToString(geoAwareLicensesFile);
            ArrayList<GeoAwareLicense> existingGeoAwareLicenses = new ArrayList<GeoAwareLicense>();
            existingGeoAwareLicenses = jsonHandler.fromJson(existingGeoAwareLicensesString,
                    new TypeToken<ArrayList<GeoAwareLicense>>() {
                    }.getType());
            if (currentLocation != null) {


                for (GeoAwareLicense geoAwareLicense : existingGeoAwareLicenses) {
                    float[] distanceResults = new float[1];

                    Location.distanceBetween(geoAwareLicense.Latitude, geoAwareLicense.Longitude,
                            currentLocation.getLatitude(), currentLocation.getLongitude(), distanceResults);

                    // distanceBetween gives metres, compared directly with Radius; e.g. 1200
                    // against a Radius of 1000 adds the licence, while 800 does not.
                    if (distanceResults[0] > geoAwareLicense.Radius) {
                        licensesToDelete.add(geoAwareLicense);
                    }
                }
            } else {
                licensesToDelete = existingGeoAwareLicenses;
            }


        } catch (Exception e) {

        }
    }

    /**
     * The first fix always starts a check. A later fix starts one, and replaces the stored fix,
     * only when both its latitude and its longitude differ from the stored fix, so a change in
     * just one coordinate is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (currentLocation == null) {
            currentLocation = location;
            getLicensesToAttach();
        } else {

            if (currentLocation.getLatitude() != location.getLatitude() &&
                    currentLocation.getLongitude() != location.getLongitude()) {
                currentLocation = location;
                getLicensesToAttach();
            }
        }
    }

    /**
     * Provider status and enable or disable events do not trigger checks; only location fixes do.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Most recently started fetch task; replaced on every fetch.
     */
    GeoAwareLicenseFetcher geoAwareLicenseFetcher;

    /**
     * Untyped AsyncTask. doInBackground reads params[0] as the API id and params[1] as {latitude,
     * longitude} and fills geoAwareLicenses. onPostExecute runs on the UI thread and reconciles
     * that list with GeoAware.txt.
     */
    private class GeoAwareLicenseFetcher extends AsyncTask {

        /**
         * Left null when the request throws or the status is not 200.
         */
        ArrayList<GeoAwareLicense> geoAwareLicenses;

        @Override
        protected Object doInBackground(Object... params) {

            DefaultHttpClient httpClient = new DefaultHttpClient();


            HttpParams httpParameters = new BasicHttpParams();
            // Only the connection timeout is set here: 6000 ms to connect.
            int timeoutConnection = 6000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            httpClient.setParams(httpParameters);
            // Base address from the unifile.licenseServer system property, or the default given
            // here, with licensingUrl appended.
            HttpGet httpGet = new HttpGet(System.getProperty("unifile.licenseServer", "http://127.0.0.1:8099") + licensingUrl);
            String apiid = (String) params[0];
            double[] latLongArray = (double[]) params[1];
            // Identity and position go as request headers, and coordinates use Java's decimal
            // string form of a double.
            httpGet.addHeader("apiid", apiid);
            httpGet.addHeader("Accept", "application/json");
            httpGet.addHeader("Latitude", latLongArray[0] + "");
            httpGet.addHeader("Longitude", latLongArray[1] + "");

            try {
                HttpResponse response = httpClient.execute(httpGet);

                // Any other status leaves geoAwareLicenses unset.
                if (response.getStatusLine().getStatusCode() == 200) {
                    Gson jsonParser = new Gson();
                    HttpEntity entity = response.getEntity();
                    InputStream instream = entity.getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            instream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Read lines from the BufferReader into SringBuilder
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    // The body is parsed as a JSON array of GeoAwareLicense objects.
                    String geoAwareResponse = sb.toString();
                    geoAwareLicenses = new ArrayList<GeoAwareLicense>();
                    geoAwareLicenses = jsonParser.fromJson(geoAwareResponse,
                            new TypeToken<ArrayList<GeoAwareLicense>>() {
                            }.getType());
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            try {
                super.onPostExecute(o);

                String geoAwareLicensesFileAbsoluteName = appContext.getFilesDir().getAbsolutePath() + "/GeoAware.txt";

                File geoAwareLicensesFile = new File(geoAwareLicensesFileAbsoluteName);
                Gson jsonHandler = new Gson();
                ArrayList<GeoAwareLicense> existingGeoAwareLicenses = new ArrayList<GeoAwareLicense>();

                // With no GeoAware.txt, an empty file is created and the saved list stays empty,
                // which leads to the branch that attaches every fetched licence.
                if (!geoAwareLicensesFile.exists()) {
                    geoAwareLicensesFile.createNewFile();

                } else {

                    String existingGeoAwareLicensesString = FileUtils.readFileToString(geoAwareLicensesFile);
                    existingGeoAwareLicenses = new ArrayList<GeoAwareLicense>();
                    existingGeoAwareLicenses = jsonHandler.fromJson(existingGeoAwareLicensesString,
                            new TypeToken<ArrayList<GeoAwareLicense>>() {
                            }.getType());
                }

                // A null geoAwareLicenses throws here into the catch, so nothing is attached or
                // removed.
                if (geoAwareLicenses.size() > 0) {

                    ArrayList<GeoAwareLicense> newGeoAwareLicenses = new ArrayList<GeoAwareLicense>();

                    // Gson returns null for an empty file, such as one created above and never
                    // written, so this branch attaches every fetched licence.
                    if (existingGeoAwareLicenses != null) {
                        if (existingGeoAwareLicenses.size() > 0) {
                            // licensesToAttach takes subtractLists(fetched, saved) and
                            // licensesToDelete takes subtractLists(saved, fetched); removal runs
                            // before attaching.
                            licensesToAttach = new ListOperations().subtractLists(geoAwareLicenses, existingGeoAwareLicenses);
                            licensesToDelete = new ListOperations().subtractLists(existingGeoAwareLicenses, geoAwareLicenses);

                            // false keeps the delete list just computed instead of reloading every
                            // saved licence.
                            deleteOutOfBoundLicenses(false);

                            for (GeoAwareLicense geoAwareLicense : licensesToAttach) {

                                LicenseView licenseView = new LicenseView(apiId, availableDensities, geoAwareLicense.LicenseKey, appContext);
                                licenseView.autoAttachLicense();
                            }
                            // Built from the saved list as read before deleteOutOfBoundLicenses
                            // rewrote the file; the write below replaces that rewrite.
                            newGeoAwareLicenses = new ListOperations().addLists(licensesToAttach, existingGeoAwareLicenses);
                        } else {
                            licensesToAttach = geoAwareLicenses;

                            for (GeoAwareLicense geoAwareLicense : licensesToAttach) {

                                LicenseView licenseView = new LicenseView(apiId, availableDensities, geoAwareLicense.LicenseKey, appContext);
                                licenseView.autoAttachLicense();
                            }
                            newGeoAwareLicenses = licensesToAttach;
                        }
                    } else {

                        licensesToAttach = geoAwareLicenses;

                        for (GeoAwareLicense geoAwareLicense : licensesToAttach) {

                            LicenseView licenseView = new LicenseView(apiId, availableDensities, geoAwareLicense.LicenseKey, appContext);
                            licenseView.autoAttachLicense();
                        }
                        newGeoAwareLicenses = licensesToAttach;
                    }

                    // Serialize back to disk as json
                    String json = jsonHandler.toJson(newGeoAwareLicenses);

                    // The saved list is written here only when the server returned at least one
                    // licence.
                    FileUtils.writeStringToFile(geoAwareLicensesFile, json);
                } else {
                    // An empty server answer: licences whose radius excludes the current fix are
                    // collected and then removed.
                    getLicensesToDeactivate();
                    deleteOutOfBoundLicenses(false);
                }

            } catch (Exception e) {
                // Any failure ends reconciliation with only a debug log.
                Log.d("Data", "Data");
            }
        }
    }
}
