/*
 * The video kind of Live item; accept calls the Visitor overload for videos, so visitors branch
 * without instanceof.
 */
package com.galdetro.mobileit.unifile.models;

import org.json.JSONObject;

public class SkyDriveVideo extends SkyDriveObject {
    public static final String TYPE = "video";

    public SkyDriveVideo(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
