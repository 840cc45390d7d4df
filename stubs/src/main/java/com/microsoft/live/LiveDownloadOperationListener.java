// Stands in for the Live SDK's LiveDownloadOperationListener (com.microsoft.live): the callback of
// LiveConnectClient.downloadAsync.
package com.microsoft.live;

public interface LiveDownloadOperationListener {
    void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);

    void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

    void onDownloadCompleted(LiveDownloadOperation operation);
}
