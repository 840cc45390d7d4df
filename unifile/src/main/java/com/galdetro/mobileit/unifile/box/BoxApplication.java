package com.galdetro.mobileit.unifile.box;

import com.box.boxandroidlibv2.BoxAndroidClient;

/**
 * Holds the signed-in Box client that BoxFactory's tasks use.
 */
public class BoxApplication {

    private BoxAndroidClient client;

    public void setClient(BoxAndroidClient client) {
        this.client = client;
    }

    public BoxAndroidClient getClient() {
        return client;
    }
}
