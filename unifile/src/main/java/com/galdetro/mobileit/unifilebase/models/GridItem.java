/*
 * A data holder for one grid tile, with ids, name, path, a size both as text and as a long, a site
 * URL and a type, each read and written through a plain getter and setter. The type is the one
 * pair that differs: setItemType takes the ItemType enum, but the field and getItemType keep its
 * string form.
 */
package com.galdetro.mobileit.unifilebase.models;

import com.galdetro.mobileit.unifilebase.ItemType;

/**
 * One tile of the grid. Kept as plain strings so that Gson can store it in the breadcrumb tree;
 * the type is stored by its enum name.
 */
public class GridItem {
    private String ItemId;
    private String ItemName;
    private String ParentItemId;
    private String ItemPath;
    private String ItemSize;
    private String SiteUrl;
    private String ItemType;
    /**
     * The size as a number, kept apart from ItemSize, which holds it as text.
     */
    private long FileSize;

    public String getItemId() {
        return ItemId;
    }

    public void setItemId(String itemId) {
        ItemId = itemId;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public String getParentItemId() {
        return ParentItemId;
    }

    public void setParentItemId(String parentItemId) {
        ParentItemId = parentItemId;
    }

    public String getItemPath() {
        return ItemPath;
    }

    public void setItemPath(String itemPath) {
        ItemPath = itemPath;
    }

    public String getItemSize() {
        return ItemSize;
    }

    public void setItemSize(String itemSize) {
        ItemSize = itemSize;
    }

    public String getSiteUrl() {
        return SiteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        SiteUrl = siteUrl;
    }

    public String getItemType() {
        return ItemType;
    }

    public void setItemType(ItemType itemType) {
        // A null type stays null instead of failing on toString().
        ItemType = itemType == null ? null : itemType.toString();
    }

    public long getFileSize() {
        return FileSize;
    }

    public void setFileSize(long fileSize) {
        FileSize = fileSize;
    }
}
