/*
 * Turns a list of grid items into grid cells. Only items with a non-null type are kept, and a
 * fresh cell is inflated for each position. Each cell's icon, badge and text depend on the item
 * type: folder-like entries, providers, containers, and everything else, which is treated as a
 * file whose extension picks a badge. A provider badge comes from a provider type read as JSON
 * from a per-provider settings file. For containers other than the personal one, it also depends
 * on a flag in the container's details file. A container badge is a Base64 image, found by
 * matching license file names against container GUIDs.
 */
package com.galdetro.mobileit.unifile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetro.mobileit.app.licensing.models.ContainerDetails;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class GridAdapter extends BaseAdapter {
	private Context context;
	public ArrayList<GridItem> gridItems;
	/**
	 * Must be a string Color.parseColor accepts, such as "#RRGGBB". Otherwise getView throws
	 * IllegalArgumentException when it tints the icons.
	 */
	public String color;
	private String containerLogo;
	/**
	 * getView reads this field for every provider other than local documents, so setContainerName
	 * has to be called before those cells are drawn.
	 */
	private String containerName;

	/**
	 * Positions refer to this filtered copy, not to the caller's list. Items with a null type
	 * never reach getCount or getView.
	 */
	public GridAdapter(Context context,ArrayList<GridItem> providers,String color, String containerLogo) {
		this.containerLogo = containerLogo;
		this.color = color;
		this.context=context;
		this.gridItems=new ArrayList<GridItem>();
		for (GridItem i:providers){
			if(i.getItemType()!=null){
				gridItems.add(i);
			}
		}
	}

	@Override
	public int getCount() 
	{
		return gridItems.size();
	}
	@Override
	public Object getItem(int position) 
	{
		return gridItems.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		// Ids are simply positions in the filtered list, so they change whenever the list changes.
		return position;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName; 
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GridItem item = gridItems.get(position);
		View view = new View(context);
		
			// convertView is ignored and a new cell is inflated on every call, so nothing carries
			// over from a recycled view.
			view = inflater.inflate(R.layout.grid_view_item, null);
			TextView providerName = (TextView) view.findViewById(R.id.textView3);
			TextView fileSize = (TextView) view.findViewById(R.id.textView2);
			TextView nameTxt = (TextView) view.findViewById(R.id.nameTextView);
			ImageView imgView = (ImageView) view.findViewById(R.id.grid_item_image);
			ImageView imgViewType = (ImageView) view.findViewById(R.id.grid_type_image);

			imgView.setColorFilter(changeColor(color));
			if(item.getItemType() !=null){
				if(item.getItemType().equals(ItemType.Folder.toString()) || item.getItemType().equals(ItemType.SPList.toString()) || item.getItemType().equals(ItemType.SPWeb.toString())){
					String addProvider = context.getResources().getString(R.string.add_a_provider);
					// The add-a-provider entry is recognised by both its localised name and the id
					// "-3". Only that entry gets the tinted add badge.
					if(item.getItemName().equalsIgnoreCase(addProvider)  && item.getItemId().equalsIgnoreCase("-3")){
						imgViewType.setColorFilter(changeColor(color));
						imgViewType.setImageResource(R.drawable.add2x);

					}
					imgView.setImageResource(R.drawable.foldertemplate_icon);
					fileSize.setText(" ");
					providerName.setText(item.getItemName());
					nameTxt.setText(item.getItemName());
				}
				else if(item.getItemType().equals(ItemType.Provider.toString()))
				{
					imgView.setImageResource(R.drawable.foldertemplate_icon);
					fileSize.setText(" ");
					providerName.setText(item.getItemName());
					nameTxt.setText(item.getItemName());

					if(item.getItemName().equalsIgnoreCase("local documents"))
					{
						if(item.getItemName().equalsIgnoreCase("local documents"))
						{
							String localDocs = context.getResources().getString(R.string.local_documents);
							// This replaces the stored name with the localised string. The text
							// views above were already set from the name as it was before this
							// line.
							item.setItemName(localDocs);
						};
						imgViewType.setImageResource(R.drawable.unifile_small_logo);						
					}
					else{

						Boolean isProviderContainerActive = true;

						String providerType = getProviderType(item.getItemName());

						// The personal container and a single-space name skip the details file,
						// and the provider badge is always shown for them.
						if(!containerName.equalsIgnoreCase("Personal") && !containerName.equalsIgnoreCase(" ")){

							File folderPathName = new File(context.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + "ContainerDetails.txt");
							// Only the last line of the file is parsed
							String containerJson = " ";
							String line;
							// Any failure in this block is swallowed, leaving the badge as the
							// layout defines it. That includes a missing file, bad JSON, a failed
							// cast or a missing showProviderIcon key.
							try {
								FileReader reader = new FileReader(folderPathName);
								BufferedReader bufferedReader = new BufferedReader(reader);
								while ((line = bufferedReader.readLine()) != null) {
									containerJson = line;
								}
								bufferedReader.close();
								ContainerDetails details;
								details = new ContainerDetails();

								Gson gson = new Gson();
								details = gson.fromJson(containerJson, details.getClass());
								// Gson deserialises the untyped customization object into its
								// internal LinkedHashTreeMap, which is why the casts name that
								// type. Only the first section's showProviderIcon value is
								// consulted.
								LinkedHashTreeMap<String, Object> containerData = (com.google.gson.internal.LinkedHashTreeMap<String, Object>) details.getCustomizationObject();
								LinkedHashTreeMap<String, String> sectionItems = (com.google.gson.internal.LinkedHashTreeMap<String, String>) containerData.get((containerData.keySet().toArray())[0]);
								String showProviderIcon = sectionItems.get("showProviderIcon");
								if(showProviderIcon.equalsIgnoreCase("true")){
									setProviderImageIcon(imgViewType, providerType);
								}
								else
								{
									imgViewType.setVisibility(View.INVISIBLE);
								}

							}
							catch(Exception e){};
						}
						else{
							setProviderImageIcon(imgViewType, providerType);
						}						   
					}


				}
				else if(item.getItemType().equals(ItemType.Container.toString())){
					
					if(item.getItemName().equalsIgnoreCase("personal")){
						imgViewType.setImageResource(R.drawable.unifile_small_logo);
					}
					else{
						// The Base64 icon string is looked up by matching the license files
						// against this container's details file.
						String containerIcon = getContainerLogo(item.getItemName());
						
						if(containerIcon != null){
							byte[] decodedString = Base64.decode(containerIcon, Base64.DEFAULT);
							Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							if(decodedString != null){
								imgViewType.setImageBitmap(decodedByte);
							}
							
						}
						else{
							imgViewType.setImageResource(R.drawable.unifile_small_logo);
						}
						
					}
					
					imgView.setImageResource(R.drawable.foldertemplate_icon);
					fileSize.setText(" ");
					providerName.setText(item.getItemName());
					nameTxt.setText(item.getItemName());
				}
				else{
					imgView.setImageResource(R.drawable.filetype_icon);
					int pos =item.getItemName().lastIndexOf(".");
					// For "report.PDF", pos is the index of the last dot and imageName becomes
					// "pdf". A name with no dot gives pos -1, so the whole lowercased name is
					// used.
					String imageName = item.getItemName().substring(pos + 1).toLowerCase();
					// The extension is looked up under the "fileTypeMapping" resource type. That
					// string's value in turn names the drawable used as the badge, and 0 means no
					// mapping exists.
					int resourceNodeId = context.getResources().getIdentifier(imageName, "fileTypeMapping", context.getPackageName());
					if(resourceNodeId != 0){
						String fileType = context.getResources().getString(resourceNodeId);
						int imageResourceId = context.getResources().getIdentifier(fileType, "drawable", context.getPackageName());
						imgViewType.setImageDrawable(context.getResources().getDrawable(imageResourceId));						
					}
					else{
						imgViewType.setImageResource(R.drawable.unknown_filetype_icon);
					}

					fileSize.setText(item.getItemSize());
					providerName.setText(item.getItemName());
					nameTxt.setText(item.getItemName());
				}
			}

		return view;
	}
	
	private String getProviderType(String providerName){
		String result = null;
		// The path uses the static UnifileActivity.containerName, not this adapter's containerName
		// field.
		File file = new File(context.getFilesDir().getAbsolutePath() +"/"+  UnifileActivity.containerName + "/" + providerName + "/Provider-Settings.txt");
		HashMap<String, String> providerSettings = new HashMap<String, String>();
		try {
			FileReader reader = new FileReader(file);
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line = null;		
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append('\n');
			}
			bufferedReader.close();
			String data = stringBuilder.toString();
			Gson gson = new Gson();
			// Gson fills a map from the JSON object, and the "ProviderType" entry is the result. A
			// missing file, bad JSON or missing key all end with null being returned.
			providerSettings = gson.fromJson(data, providerSettings.getClass());
			result = providerSettings.get("ProviderType");
		}

		catch (Exception e) {
			// Nothing
		} 
		return result;
	}
	public int changeColor(String parseColor) {
		return Color.parseColor(parseColor);
	}

	private void setProviderImageIcon(ImageView imgViewType, String providerType) {

		if(providerType != null){
			// Spaces are removed first, so the later patterns are matched in their space-free
			// form. For example, "A B (Managed)" becomes "AB(Managed)" and then "AB".
			String stringId = providerType.replace(" ", "");
			stringId = stringId.replace("(Managed)", "");
			stringId = stringId.replace("2010/2013", "");

			int resourceNodeId = context.getResources().getIdentifier(stringId, "providerLogo", context.getPackageName());
			// An unmatched type gives id 0, and getString then throws Resources.NotFoundException
			// to the caller. That exception is only caught when the call comes from inside
			// getView's try block.
			String providerLogoselected = context.getResources().getString(resourceNodeId);
			int imageResourceId = context.getResources().getIdentifier(providerLogoselected, "drawable", context.getPackageName());
			imgViewType.setImageDrawable(context.getResources().getDrawable(imageResourceId));
		}
	}
	
	public String getContainerLogo(String customerDownloadId)
	{
		File path = context.getFilesDir();
		// The Licenses folder is created if it is absent, so listFiles is run against an existing
		// directory.
		String directoryName = path.toString() + "/" + "Licenses";
		File directory= new File(directoryName);
		if (!directory.exists()) {
			directory.mkdir();
		}
		FilenameFilter filter = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.endsWith(".txt");
			}
		};
		File[] files = directory.listFiles(filter);

		for( File file : files){
			String licenseIdFileName = file.getName();
			// A license file name without "--" throws here, outside the try block, and that ends
			// the whole lookup.
			String[] textSplit = licenseIdFileName.split("--");
			licenseIdFileName = textSplit[1];
			Gson gson = new Gson();

			try {
				// Every pass reads the same details file; only the license name it is compared
				// with changes. A read or parse failure is logged, and the loop moves on to the
				// next license.
				File containerFolder = new File(context.getFilesDir().getAbsolutePath()+ "/" + customerDownloadId);
				File containerJsonFile =  new File(containerFolder, "ContainerDetails.txt");
				FileReader reader = new FileReader(containerJsonFile);
				BufferedReader bufferedReader = new BufferedReader(reader);
				String line = null;
				StringBuilder stringBuilder = new StringBuilder();
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}

				ContainerDetails containerdetails = new ContainerDetails();
				containerdetails = gson.fromJson(stringBuilder.toString(), containerdetails.getClass());

				if(containerdetails.getContainerGuid().toString().equalsIgnoreCase(licenseIdFileName)){
					containerLogo = containerdetails.getContainerIcon();
					break;
				}

			}
			catch (Exception ex) {

				Log.d("MobileIT.uniFile",ex.getMessage());
			}
		}

		// If no license matches, the field keeps its earlier value, so the logo given to the
		// constructor or found by an earlier call is returned.
		return containerLogo;
	}

}
