/*
 * Builds one row per string in values and sets its text and a provider logo. Which string is
 * matched depends on the static UnifileActivity.changeSettings flag. When it is off, the row text
 * itself is compared. When it is on, Gson reads a ProviderType from that provider's
 * Provider-Settings.txt under the folder named by the static UnifileActivity.containerName. Both
 * branches run the same ordered chain of comparisons, so a change to one chain has to be repeated
 * in the other.
 */
package com.galdetro.mobileit.unifile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Provider list rows; the icon is picked by matching a name against known provider types.
 */
public class ListAdapter extends ArrayAdapter<String> {
	/**
	 * Supplies the layout inflater and the app files directory used to find the settings files.
	 */
	private final Context context;
	/**
	 * getView reads each row's label from this array by position, not from the adapter's item
	 * list.
	 */
	private final String[] values;

	public ListAdapter(Context context, String[] values) {
		super(context, R.layout.list_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call inflates a new row.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent with attachToRoot false applies the parent's layout params without adding
		// the row; the ListView adds it.
		View rowView = inflater.inflate(R.layout.list_item, parent, false);
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.lstitemImage);
		TextView textView = (TextView) rowView.findViewById(R.id.lblListItem);
		textView.setText(values[position]);
		// Change icon based on name
		String listItemName = values[position];
		// Without changeSettings, the row text itself is matched as a provider type. With it, the
		// row text is a provider name, and its type is read from that provider's
		// Provider-Settings.txt.
		if (!UnifileActivity.changeSettings){
		// These are whole-string matches that ignore case: "box" matches, but "Box Drive" does
		// not.
		if (listItemName.equalsIgnoreCase("Box")) {
			imageView.setImageResource(R.drawable.box_colour_logo);
		} else if (listItemName.equalsIgnoreCase("DropBox")) {
			imageView.setImageResource(R.drawable.dropbox_icon2);
		} else if (listItemName.equalsIgnoreCase("FTP")) {
			imageView.setImageResource(R.drawable.ftp_colour_logo);
		} else if (StringUtils.containsIgnoreCase(listItemName, "WebDAV")) {
			imageView.setImageResource(R.drawable.webdav_colour_logo);
		} else if (listItemName.equalsIgnoreCase("Google Drive")) {
			
			imageView.setImageResource(R.drawable.googledrive_colour_logo);
		} else if (listItemName.equalsIgnoreCase("SFTP")) {
			imageView.setImageResource(R.drawable.sftp_colour_logo);
		} else if (StringUtils.containsIgnoreCase(listItemName, "Sharepoint")) {
			imageView.setImageResource(R.drawable.sharepoint_colour_logo);
		} else if (listItemName.equalsIgnoreCase("SkyDrive")) {
			imageView.setImageResource(R.drawable.skydrive_colour_logo);
		} else if (listItemName.equalsIgnoreCase("Windows Share")) {
			// A name that matches no branch leaves the image the layout declares.
			imageView.setImageResource(R.drawable.smb_colour_logo);
		}
		}else{
			// Each row gets its own folder, filesDir/containerName/rowText, so a row text with a
			// slash in it points into a subfolder.
			File file = new File(context.getFilesDir().getAbsolutePath() + "/" + UnifileActivity.containerName + "/" + listItemName + "/Provider-Settings.txt");
			HashMap<String, String> providerSettings = new HashMap<String, String>();
			try{
				FileReader reader = new FileReader(file);
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(reader);
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				String data = stringBuilder.toString();
				Gson gson = new Gson();
				// The whole file is parsed as one JSON object of string values, and ProviderType
				// is then read from it.
				providerSettings = gson.fromJson(data, providerSettings.getClass());
				bufferedReader.close();
			}
			catch (Exception e)
			{
				
			}
			// A file that is missing, empty or lacks the key gives no type, and the row keeps the
			// layout's icon.
			String providerType = providerSettings == null ? "" : StringUtils.defaultString(providerSettings.get("ProviderType"));
			// The same order as the chain above, tested against the stored type instead of the row
			// text.
			if (providerType.equalsIgnoreCase("Box")) {
				imageView.setImageResource(R.drawable.box_colour_logo);
			} else if (providerType.equalsIgnoreCase("DropBox")) {
				imageView.setImageResource(R.drawable.dropbox_icon2);
			} else if (providerType.equalsIgnoreCase("FTP")) {
				imageView.setImageResource(R.drawable.ftp_colour_logo);
			} else if (StringUtils.containsIgnoreCase(providerType, "WebDAV")) {
				imageView.setImageResource(R.drawable.webdav_colour_logo);
			} else if (providerType.equalsIgnoreCase("Google Drive")) {
				
				imageView.setImageResource(R.drawable.googledrive_colour_logo);
			} else if (providerType.equalsIgnoreCase("SFTP")) {
				imageView.setImageResource(R.drawable.sftp_colour_logo);
			} else if (StringUtils.containsIgnoreCase(providerType, "Sharepoint")) {
				imageView.setImageResource(R.drawable.sharepoint_colour_logo);
			} else if (providerType.equalsIgnoreCase("SkyDrive")) {
				imageView.setImageResource(R.drawable.skydrive_colour_logo);
			} else if (providerType.equalsIgnoreCase("Windows Share")) {
				imageView.setImageResource(R.drawable.smb_colour_logo);
			}
		}

		return rowView;
	}
}
