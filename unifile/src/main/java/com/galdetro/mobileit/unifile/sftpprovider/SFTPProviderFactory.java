package com.galdetro.mobileit.unifile.sftpprovider;

import android.content.Context;
import android.os.AsyncTask;

import com.galdetro.androidlibraries.DataStore;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.DepthType;
import com.galdetro.mobileit.unifilebase.ItemType;
import com.galdetro.mobileit.unifilebase.ProviderFactory;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridItemsList;
import com.google.gson.Gson;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * SFTPProviderFactory 
 * Extends: ProviderFactory
 * 
 * SFTPProviderFactory provides provider instance based on the (SSH File Transfer Protocol) SFTP protocol.
 * SFTPProviderFactory implements functionality to access directories, download and save files.
 *
 */
public class SFTPProviderFactory extends ProviderFactory {

	Session session = null;
	Channel channel = null;
	boolean getParent = false;
	boolean downloadFile = false;
	boolean getSubDirs = false;
	boolean saveFile = false;
	private HashMap<String, String> providerSettings = new HashMap<String, String>();
	DepthType depthType;
	
	GetSFTPData getSFTPData;
	GridItem fileItem; 
	
	/*
	 * Constructor  
	 * @param anAppContext The App Context
	 * @param aDataStore DataStore object passed to the base factory
	 * @param aContainerName The container name where Provider settings are stored
	 */
	public SFTPProviderFactory(Context anAppContext, DataStore aDataStore, String aContainerName) {
		super(anAppContext, aDataStore, aContainerName);
	}
	
	@Override
	/*
	 * Obtains the current taskProvider Object
	 * 
	 * @return getSFTPData The currently active getSFTPDataTask
	 */
	public Object getBackgroundTask() {
		return getSFTPData;
	}
	
	@Override
	/*
	 * Builds the local app storage directory for the current Provider 
	 * inside the containerName directory
	 * 
	 * @param providerName This is the name assigned to the current provider instance
	 * @return nothing
	 */
	public void buildLocalFolder(String providerName) {
		File rootDir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerName);
		if (!rootDir.exists()) rootDir.mkdir();
	}

	@Override
	/*
	 * Downloads the file referenced by path and gridItem in the background
	 * 
	 * @param providerSettings This is the provider specific settings passed into the function
	 * @param path This is the path to the file on the storage device
	 * @param gridItem This is the GridItem that is being imported or opened from the provider
	 * @param openFile Stored as the saveFile flag
	 * @return String Always returns null because the file is downloaded in the background
	 */
	public String getFileContent(HashMap<String, String> providerSettings, String path, GridItem gridItem, boolean openFile) {
		this.fileItem = new GridItem();
		this.fileItem = gridItem;
		this.downloadFile = true;
		this.getSubDirs = false;
		this.getParent = false;
		this.saveFile = openFile;
		this.providerSettings = providerSettings;
		String params[] = {path, gridItem.getItemName(), providerSettings.get("ProviderName")};
		getSFTPData = new GetSFTPData();
				
		// before downloading check that the parent element exists
		File dir1 = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName);
		if (!dir1.exists()) {
			dir1.mkdir();
		}
		
		// before downloading check that the provider element exists
		File dir = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName + "/" + providerSettings.get("ProviderName"));
		if (!dir.exists()) {
			dir.mkdir();
		}
					
		getSFTPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return null;
	}

	@Override
	/*	Gets the directory listing at the requested depth relative to currentItem
	 *  
	 *	@param providerName This is the name of the provider as saved in storage
	 *	@param currentItem The cloud-file of which the info must be retrieved
	 *	@param depthType Describes the depth relative to the cloud-file that the information should be obtained
	 *
	 *	@return nothing
	 */
	public void getHighLevelStructure(String providerName, GridItem currentItem, DepthType depthType) {
		// Get the provider settings from storage
		this.providerSettings = getProviderSettings(providerName);
		this.depthType = depthType;
		
		// Based on the depth type set parameters and params values
		if (depthType.equals(DepthType.Parent)) { 
			// if parent is the requested depthType
			this.downloadFile = false;
			this.getSubDirs = true;
			this.getParent = false;
			
			getSFTPData = new GetSFTPData();
			String params[] = {currentItem.getParentItemId()};
			getSFTPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else if (depthType.equals(DepthType.GrandParent) || depthType.equals(DepthType.GreatGrandParent)) {
			// if grand/great-grand parent is the requested depthType
			this.downloadFile = false; 
			this.getSubDirs = false;
			this.getParent = true;
			
			getSFTPData = new GetSFTPData();
			String params[] = {currentItem.getParentItemId()};	// the task resolves the parents of this path
			getSFTPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

	@Override
	/*
	 * gets the metadata of the File Provider Account showing the directories and files of the account
	 * @param providerSettings This is the provider specific settings passed into the function
	 * @return nothing
	 */
	public void getMetadata(HashMap<String, String> providerSettings) {
		this.getParent = false;
		this.downloadFile = false;
		this.getSubDirs = true;
		this.providerSettings = providerSettings;
		getSFTPData = new GetSFTPData();
		String params[] = {"root"};
		
		getSFTPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	public void getProviders() {
		
	}

	@Override
	/*
	 * Gets the subDirectories and files of the current directory identified by the provider specific 
	 * path
	 * 
	 * @param providerName This is the name of the provider as saved in storage
	 * @param currentItem This is the item path of interest as provided by the provider gridItemsList
	 * @return nothing
	 */
	public void getSubDirectoriesAndFiles(String providerName, GridItem currentItem) {
		// Get the provider settings from storage
		this.providerSettings = getProviderSettings(providerName);
		this.downloadFile = false;
		this.getSubDirs = true;
		this.getParent = false;
		getSFTPData = new GetSFTPData();
			
		// getSubDirs for the currentItem
		getSFTPData = new GetSFTPData();
		String params[] = {currentItem.getItemId()};
		getSFTPData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected boolean saveFile() {
		return false;
	}
	
	@Override
	/*
	 * Saves the provider settings to storage
	 * @param providerName This is the name assigned to the current provider instance
	 * @param providerSettings This is the provider specific settings passed into the function
	 * @return nothing
	 */
	public void saveProviderSettings(String providerName, HashMap<String, String> providerSettings) {
		try {
			Gson gsonParser = new Gson();
			String providerDirectoryString = appContext.getFilesDir() + "/" + this.containerName + "/" + providerName;
			File providerDirectory = new File(providerDirectoryString);
			File documentFile = new File(providerDirectory, "Provider-Settings.txt");
			if (documentFile.exists()) documentFile.delete();
			documentFile.createNewFile();
			String providerSettingsString = gsonParser.toJson(providerSettings);
			PrintWriter out = new PrintWriter(documentFile.getAbsolutePath());
			out.write(providerSettingsString);
			out.close();
		} catch(Exception exc) { 
			// errors are ignored
		}
	}

	@Override
	public boolean testConnection() {
		return false;
	}
	
	@Override
	/*
	 * Get Provider specific settings from storage based on the ProviderName and containerName
	 * 
	 * @param providerName The name of the provider as stored in storage
	 * @return HashMap<String, String> providerSettings that is required for the provider to function
	 */
	protected HashMap<String, String> getProviderSettings(String providerName) {
		return super.getProviderSettings(providerName);
	}
	
	@Override
	public void searchProvider(String searchTerm, String parentId) {
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	protected String getFileSize(long fileSize) {
		return super.getFileSize(fileSize);
	}
	
	private class GetSFTPData extends AsyncTask<String, Integer, Void> {
		ChannelSftp sftp;
		String path;
		String parentPath = " ";
		String fileName = " ";
		String providerName = " ";
		boolean isCanceled = false;
		long fileSize = 0;
		long totalCount = 0;
		File downloadedFile;
		boolean failed = false;
		
		ArrayList<LsEntry> entries = new ArrayList<LsEntry>();
		
		@Override
		protected Void doInBackground(String... params) {
			String host = providerSettings.get("Uri");
			String username = providerSettings.get("Username");
			String password = providerSettings.get("Password");
			path = params[0];
			int port = 22;

			try {
				if (host.contains(":")) {
					int index = host.indexOf(":");
					String portString = host.substring(index + 1);
					host = host.substring(0, index);
					port = Integer.parseInt(portString);
				}

				JSch jsch = new JSch();
				session = jsch.getSession(username, host, port);
				session.setPassword(password);
				Properties config = new Properties();
				config.put("StrictHostKeyChecking", "no");
				session.setConfig(config);
				session.connect(30000);

				// Open the sftp channel, then run the requested operation
				channel = session.openChannel("sftp");
				channel.connect();

				sftp = (ChannelSftp) channel;
				if (getSubDirs) {
					getSubDirs();
				} else if (getParent) {
					getParentPath(path);

					if (depthType.equals(DepthType.GrandParent)) {

						// Now that we have the parent(in the from params) we want the parent's parent
						downloadFile = false;
						getSubDirs = true;
						getParent = false;
						path = parentPath;
						getSubDirs();
						
					} else if (depthType.equals(DepthType.GreatGrandParent)) {
						// Now that we have the parent(in the from params) we want
						// the parent's parent
						getParentPath(parentPath);
						
						downloadFile = false;
						getSubDirs = true;
						getParent = false;
						path = parentPath;
						getSubDirs();
					}
				}
				if (downloadFile) {
					fileName = params[1];
					providerName = params[2];
					downloadFile();
				}
			} catch (JSchException | NumberFormatException JSchExc) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Credentials";
				failed = true;
	   		}
			return null; 
		}

		/*
		 * get the parent Path of the current folder defined by path
		 */
		private void getParentPath(String path) {
			try {
				sftp.cd(path);
				sftp.cd("..");
				parentPath = sftp.pwd();
			} catch (SftpException sftpExc) {
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				failed = true;
			}
		}

		/*
		 * getSubDirs The subdirectories and files of the current directory,
		 * skipping hidden entries
		 */
		private void getSubDirs() {
			if (path.equalsIgnoreCase("root")) {
				// No path was provided, so we start at the provider
				// root directory
				try {
					path = sftp.pwd();
					ChannelSftp.LsEntrySelector selector = new ChannelSftp.LsEntrySelector() {
						public int select(ChannelSftp.LsEntry entry) {
							if (!entry.getFilename().startsWith(".")) {
								entries.add(entry);
							}
							return CONTINUE;
						}
					};
					sftp.ls(path, selector);
				} catch (SftpException sftpExc) {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Download";
					failed = true;
				}
			} else {
				try {
					sftp.cd(path);
					ChannelSftp.LsEntrySelector selector = new ChannelSftp.LsEntrySelector() {
						public int select(ChannelSftp.LsEntry entry) {
							if (!entry.getFilename().startsWith(".")) {
								entries.add(entry);
							}
							return CONTINUE;
						}
					};
					sftp.ls(path, selector);
				} catch (SftpException sftpExc) {
					ErrorManager.appContext = appContext;
					ErrorManager.errorCode = "Download";
					failed = true;
				} 
			} 
		}

		/*
		 * downloadFile the requested file from the remote sftp server to local
		 * storage without opening it
		 */
		private void downloadFile() {
			try {
				sftp.cd(path);
				final ArrayList<LsEntry> entries = new ArrayList<LsEntry>();
				ChannelSftp.LsEntrySelector selector = new ChannelSftp.LsEntrySelector() {
					public int select(ChannelSftp.LsEntry entry) {
						if (!entry.getFilename().startsWith(".")) {
							if (entry.getFilename().equals(fileName)) entries.add(entry);
						}
						return CONTINUE;
					}
				};

				sftp.ls(path, selector);
				if (entries.isEmpty()) throw new SftpException(ChannelSftp.SSH_FX_NO_SUCH_FILE, fileName);
				fileSize = entries.get(0).getAttrs().getSize();

				SftpProgressMonitor monitor = new SftpProgressMonitor() {

					@Override
					public void init(int op, String src, String dest, long max) {
					}

					@Override
					public boolean count(long count) {
						totalCount += count;
						int percentage = (int) (totalCount * 100 / fileSize);
						publishProgress(percentage);
						return true;
					}

					@Override
					public void end() {
					}

				};
				downloadedFile = new File(appContext.getFilesDir().getAbsolutePath() + "/" + containerName+ "/" + providerName + "/" + fileName);
				if (downloadedFile.exists()) downloadedFile.delete(); // ensures that we always have the latest file
				sftp.get(fileName, downloadedFile.getAbsolutePath(), monitor);
			} catch (SftpException sftpExc) {
				downloadFile = false;
				ErrorManager.appContext = appContext;
				ErrorManager.errorCode = "Download";
				failed = true;
			}
		}

		@Override
		protected void onCancelled() {
			if (channel != null) {
				channel.disconnect();
				if (session != null)
					session.disconnect();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (channel != null)
				channel.disconnect();
			if (session != null)
				session.disconnect();
			
			if (failed) {
				gridItemsList.triggerObserver();
			} else if (!isCanceled) {
				if (getSubDirs) {
					// Clear the current collection if it was not empty
					if (GridItemsList.gridItems.size() > 0) GridItemsList.gridItems.clear();
					try {
						// populate the gridItems collection for
						// display
						GridItem fileItem;
						for (LsEntry entry : entries) {
							fileItem = new GridItem();
							fileItem.setItemName(entry.getFilename());
							fileItem.setParentItemId(path);
							fileItem.setItemId(path + "/" + entry.getFilename());
							if (entry.getAttrs().isDir()) {
								fileItem.setItemSize("0");
								fileItem.setItemType(ItemType.Folder);
							} else {
								long fileSize = entry.getAttrs().getSize();
								fileItem.setItemSize(getFileSize(fileSize));
								fileItem.setFileSize(fileSize);
								fileItem.setItemType(ItemType.Document);
							}
							GridItemsList.gridItems.add(fileItem);
						}
					} catch (Exception exc) {
						// errors are ignored
					}
					
					gridItemsList.triggerObserver(); 
				} else {
					if (downloadFile) {
						UnifileDialog unifileDialog = UnifileDialog.getInstance();
						if (unifileDialog != null) unifileDialog.setProgress(100);
					} else {
						// Trigger the refresh of the grid
						gridItemsList.triggerObserver();
					}
				}		
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int newProgress = values[0];
			UnifileDialog unifileDialog = UnifileDialog.getInstance();
			if (unifileDialog != null) {
				if (newProgress < 100) {
					unifileDialog.setProgress(newProgress);
				}
			}
		}
	}
}
