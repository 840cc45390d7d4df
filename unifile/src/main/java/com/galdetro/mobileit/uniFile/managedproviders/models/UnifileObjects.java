package com.galdetro.mobileit.uniFile.managedproviders.models;

/**
 * One entry of a managed provider's tree as the container service sends it (getuniFile) and as
 * Provider-Metadata.txt keeps it: a JSON array of these objects. Top-level entries have parentId
 * "0" (an entry with id "0" is skipped). type is an ItemType name (Folder or Document).
 */
public class UnifileObjects {
    private String id;
    private String name;
    private String size;
    private String parentId;
    private String path;
    private String type;

    public String getid() {
        return id;
    }

    public String getname() {
        return name;
    }

    public String getsize() {
        return size;
    }

    public String getparentId() {
        return parentId;
    }

    public String getpath() {
        return path;
    }

    public String gettype() {
        return type;
    }
}
