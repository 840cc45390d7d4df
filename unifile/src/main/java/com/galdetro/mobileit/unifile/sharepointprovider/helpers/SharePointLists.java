/*
 * Holds lists in a String-keyed map that stays null until assigned.
 */
package com.galdetro.mobileit.unifile.sharepointprovider.helpers;

import java.util.HashMap;

public class SharePointLists
{
	public HashMap<String, SharePointList> lists;
}
