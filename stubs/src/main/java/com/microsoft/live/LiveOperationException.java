// Stands in for the Live SDK's LiveOperationException (com.microsoft.live): a failed call of
// LiveConnectClient.
package com.microsoft.live;

public class LiveOperationException extends Exception {

    public LiveOperationException(String message) {
        super(message);
    }
}
