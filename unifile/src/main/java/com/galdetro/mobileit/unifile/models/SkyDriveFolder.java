/*
 * The folder kind of Live item; accept calls the Visitor overload for folders, so visitors branch
 * without instanceof.
 */
package com.galdetro.mobileit.unifile.models;

import org.json.JSONObject;

public class SkyDriveFolder extends SkyDriveObject {
    public static final String TYPE = "folder";

    public SkyDriveFolder(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
