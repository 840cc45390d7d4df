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

    // Where the content is read from
    public String getSource() {
        return mObject.optString("source");
    }

    public long getSize() {
        return mObject.optLong("size");
    }
}
