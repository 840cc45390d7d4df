// Stands in for the Live SDK's LiveOperation (com.microsoft.live): one running or finished
// LiveConnectClient.getAsync call and its JSON result.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    volatile boolean cancelled;
    JSONObject result;

    public JSONObject getResult() {
        return result;
    }

    // A cancelled operation calls its listener no more
    public void cancel() {
        cancelled = true;
    }
}
