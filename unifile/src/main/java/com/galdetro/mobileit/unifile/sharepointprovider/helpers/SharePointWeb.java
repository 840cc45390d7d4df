/*
 * Holds one SharePoint web's URL as a plain string property.
 */
package com.galdetro.mobileit.unifile.sharepointprovider.helpers;

public class SharePointWeb 
{
	private String Url;
	
	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

}
