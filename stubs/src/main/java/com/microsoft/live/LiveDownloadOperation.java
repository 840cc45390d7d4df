// Stands in for the Live SDK's LiveDownloadOperation (com.microsoft.live): one running
// LiveConnectClient.downloadAsync call.
package com.microsoft.live;

public class LiveDownloadOperation {
    volatile boolean cancelled;

    // Stops the copy; the listener is called no more
    public void cancel() {
        cancelled = true;
    }
}
