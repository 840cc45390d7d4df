/*
 * The audio kind of Live item; accept calls the Visitor overload for audio, so visitors branch
 * without instanceof.
 */
package com.galdetro.mobileit.unifile.models;

import org.json.JSONObject;

public class SkyDriveAudio extends SkyDriveObject {
    public static final String TYPE = "audio";

    public SkyDriveAudio(JSONObject object) {
        super(object);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
