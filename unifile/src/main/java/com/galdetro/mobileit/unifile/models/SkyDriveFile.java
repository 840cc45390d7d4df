/*
 * The fallback kind of Live item; accept calls the Visitor overload for files, so visitors need no
 * instanceof.
 */
package com.galdetro.mobileit.unifile.models;

import org.json.JSONObject;

public class SkyDriveFile extends SkyDriveObject {
    public static final String TYPE = "file";

    public SkyDriveFile(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
