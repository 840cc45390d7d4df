/*
 * The photo kind of Live item; accept calls the Visitor overload for photos, so visitors branch
 * without instanceof.
 */
package com.galdetro.mobileit.unifile.models;

import org.json.JSONObject;

public class SkyDrivePhoto extends SkyDriveObject {
    public static final String TYPE = "photo";

    public SkyDrivePhoto(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
