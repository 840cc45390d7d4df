// Stands in for the Live SDK's LiveOperationListener (com.microsoft.live): the callback of
// LiveConnectClient.getAsync.
package com.microsoft.live;

public interface LiveOperationListener {
    void onComplete(LiveOperation operation);

    void onError(LiveOperationException exception, LiveOperation operation);
}
