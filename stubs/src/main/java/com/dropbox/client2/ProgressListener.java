// Stands in for the Dropbox SDK's ProgressListener (the SDK is not served): told the bytes
// written so far and the total while DropboxAPI.getFile copies a file.
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
