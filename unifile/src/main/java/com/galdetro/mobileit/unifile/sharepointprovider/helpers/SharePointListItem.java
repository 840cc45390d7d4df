package com.galdetro.mobileit.unifile.sharepointprovider.helpers;

import com.galdetro.mobileit.unifilebase.ItemType;

/**
 * Holds one row of a list or folder: its name, unique id, size, server-relative path and whether
 * it is a folder or a document.
 */
public class SharePointListItem
{
	private String Name;
	private String ID;
	private String Size;
	private String Path;
	private ItemType Type;

	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
	}
	public String getSize() {
		return Size;
	}
	public void setSize(String size) {
		Size = size;
	}
	public String getPath() {
		return Path;
	}
	public void setPath(String path) {
		Path = path;
	}
	public ItemType getType() {
		return Type;
	}
	public void setType(ItemType type) {
		Type = type;
	}
}
