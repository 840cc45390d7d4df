/*
 * The album kind of Live item; accept calls the Visitor overload for albums, so visitors branch
 * without instanceof.
 */
package com.galdetro.mobileit.unifile.models;

import org.json.JSONObject;

public class SkyDriveAlbum extends SkyDriveObject {
    public static final String TYPE = "album";

    public SkyDriveAlbum(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
