/*
 * Builds the grid listing from the "Local Documents" folder under the app's files directory.
 * getMetadata empties the shared static GridItemsList.gridItems, adds one GridItem per file whose
 * name contains searchText ignoring case, and then calls triggerObserver. searchProvider stores
 * the text and reruns getMetadata, which is how a search replaces the listing.
 */
package com.galdetro.mobileit.unifile.localdocuments;

import android.content.Context;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class LocalDocumentsFactory extends ProviderFactory {

    // Set by searchProvider; the empty text keeps every document.
    private String searchText = "";

    public LocalDocumentsFactory(Context applicationContext, DataStore dataStore, String containerName) {

        super(applicationContext, dataStore, containerName);
    }

    @Override
    public String getFileContent(HashMap<String, String> authenticationParams, String itemId, GridItem gridItem, boolean saveToLocal) {
        return null;
    }

    @Override
    public void getHighLevelStructure(String managedProvider, GridItem gridItem, DepthType depthType) {

    }

    @Override
    public void buildLocalFolder(String cacheFile) {

    }

    @Override
    public void getProviders() {

    }

    @Override
    public void getMetadata(HashMap<String, String> authenticationParams) {
        File localDocumentsFolder = new File(appContext.getFilesDir().getAbsolutePath() + "/Local Documents");
        GridItem gridItem;

        // Clearing first makes each call replace the previous listing instead of appending to it.
        if (!(GridItemsList.gridItems.isEmpty())) {
            GridItemsList.gridItems.clear();
        }

        FilenameFilter searchFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The folder's "Local Documents.txt" entry is never listed, whatever the search
                // text.
                if (filename.equalsIgnoreCase("Local Documents.txt"))
                    return false;
                else
                    return StringUtils.containsIgnoreCase(filename, searchText);
            }
        };
        // Only direct entries are returned; a subfolder whose name matches is listed too and still
        // gets ItemType.Document.
        File[] files = localDocumentsFolder.listFiles(searchFilter);

        // listFiles returns null when the folder does not exist yet
        if (files != null) {
            for (File file : files) {

                gridItem = new GridItem();
                String size = getFileSize(file.length());
                // File size holds the raw byte count, while item size holds the text formed from
                // it.
                gridItem.setFileSize(file.length());
                gridItem.setItemSize(size);
                gridItem.setItemName(file.getName());
                // The absolute path doubles as the item id, which makes ids unique within the
                // folder.
                gridItem.setItemId(file.getAbsolutePath());
                gridItem.setItemType(ItemType.Document);
                gridItem.setItemPath(file.getAbsolutePath());
                gridItem.setParentItemId("-1");
                GridItemsList.gridItems.add(gridItem);
            }
        }
        // Runs even when the folder is missing, so observers then see the cleared, empty list.
        gridItemsList.triggerObserver();
    }

    @Override
    public void getSubDirectoriesAndFiles(String managedProvider, GridItem parentGridItem) {

    }

    @Override
    public void saveProviderSettings(String providerType, HashMap<String, String> authenticationParams) {

    }

    @Override
    public boolean testConnection() {
        return false;
    }

    @Override
    protected boolean saveFile() {
        return false;
    }

    @Override

    public Object getBackgroundTask() {
        return null;
    }

    @Override
    public void searchProvider(String searchText, String parentFolderId) {
        // The listing keeps only the names that contain the text.
        this.searchText = searchText;
        // getMetadata never reads its parameter, so null is passed; parentFolderId is not used.
        getMetadata(null);
    }

    @Override
    public boolean isSearchable() {
        return true;
    }
}
