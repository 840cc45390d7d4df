// Stands in for the Live SDK's LiveAuthException (com.microsoft.live): a failed sign-in.
package com.microsoft.live;

public class LiveAuthException extends Exception {

    public LiveAuthException(String message) {
        super(message);
    }
}
