/*
 * Provider factory whose only working path is getProviders, which calls getMetadata. getMetadata
 * builds the top-level grid list from folders in the app's files directory and then notifies the
 * list's observers. A Local Documents entry always comes first. If exactly one other folder
 * qualifies, the listing switches to the subfolders of Personal and marks them as providers
 * instead of containers. The remaining overrides return null or false, or do nothing.
 */
package com.galdetro.mobileit.uniFile.hubprovider;

import android.content.Context;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

public class HubProviderFactory extends ProviderFactory {
    /**
     * Set by each getMetadata call when only one folder is found.
     */
    boolean onlyPersonal = false;

    public HubProviderFactory(Context appContext, DataStore settings, String containerName) {
        super(appContext, settings, containerName);
    }


    @Override
    protected String getFileSize(long size) {
        return null;
    }

    @Override
    public String getFileContent(HashMap<String, String> settings, String identifier, GridItem item, boolean refresh) {
        return null;
    }

    @Override
    public void getSubDirectoriesAndFiles(String directory, GridItem item) {
    }


    @Override
    public boolean testConnection() {
        return false;
    }

    @Override
    public void getHighLevelStructure(String folder, GridItem item, DepthType depthType) {

    }

    @Override
    public Object getBackgroundTask() {
        return null;
    }

    @Override
    protected boolean saveFile() {
        return false;
    }

    @Override
    public void buildLocalFolder(String folderName) {

    }

    @Override
    public void saveProviderSettings(String providerName, HashMap<String, String> settings) {

    }

    @Override
    public void searchProvider(String folderName, String searchFor) {

    }

    /**
     * The null argument is fine because getMetadata never reads nativeCollection.
     */
    @Override
    public void getProviders() {
        getMetadata(null);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void getMetadata(HashMap<String, String> nativeCollection) {
        File fileDir;
        FileFilter myFileFilter;
        fileDir = appContext.getFilesDir();
        // Both names are compared ignoring case, so a folder named "licenses" is skipped too.
        myFileFilter = new FileFilter() {
            // Accept directories other than Licenses and Local Documents
            public boolean accept(File file) {
                return file.isDirectory()
                        && !file.getName().equalsIgnoreCase("Licenses")
                        && !file.getName().equalsIgnoreCase("Local Documents");

            }
        };

        File listFiles[] = fileDir.listFiles(myFileFilter);
        onlyPersonal = false;

        // With exactly one qualifying folder, whatever its name, the listing moves to Personal.
        // For example, a files directory holding only Licenses and Personal lists Personal's
        // subfolders.
        if (listFiles.length == 1) {
            fileDir = appContext.getFilesDir();
            fileDir = new File(fileDir.toString() + "/Personal");
            onlyPersonal = true;
            // Get all directories from the directory
            listFiles = fileDir.listFiles(myFileFilter);
        }

        // The Personal folder may not exist
        if (listFiles == null) {
            listFiles = new File[0];
        }


        // Clearing first keeps repeated calls from stacking duplicate entries.
        if (gridItemsList.gridItems.size() > 0) {
            gridItemsList.gridItems.clear();
        }

        // The fixed entry uses item id "0", parent "-1" and the literal string "null" as its path,
        // like the folder entries below.
        GridItem tmpItem = new GridItem();
        tmpItem.setItemName("Local Documents");
        tmpItem.setItemType(ItemType.Provider);
        tmpItem.setParentItemId("-1");
        tmpItem.setItemId("0");
        tmpItem.setItemPath("null");
        gridItemsList.gridItems.add(tmpItem);

        for (File file : listFiles) {
            tmpItem = new GridItem();
            tmpItem.setItemName(file.getName());
            // In Personal mode subfolders become providers with id "0"; otherwise they are
            // containers with id "-1". Ids are therefore not unique among entries.
            if (onlyPersonal) {
                tmpItem.setItemType(ItemType.Provider);
                tmpItem.setItemId("0");
            } else {
                tmpItem.setItemType(ItemType.Container);
                tmpItem.setItemId("-1");
            }
            tmpItem.setParentItemId("-1");
            tmpItem.setItemPath("null");
            gridItemsList.gridItems.add(tmpItem);
        }

        // Observers are notified once, after the whole list has been rebuilt.
        gridItemsList.triggerObserver();
    }

}
