/*
 * Wraps one Live JSON item and reads each field only when asked. The getters use opt calls, so
 * absent fields give an empty string or 0 instead of throwing. create chooses the subclass, and
 * each subclass's accept calls back the matching Visitor overload, so callers can handle every
 * kind without casting.
 */
package com.galdetro.mobileit.unifile.models;

import org.json.JSONObject;

// One item of a Live listing ({id, name, type, size, source}); the type picks the subclass
public abstract class SkyDriveObject {

    public interface Visitor {
        void visit(SkyDriveAlbum album);
        void visit(SkyDriveAudio audio);
        void visit(SkyDrivePhoto photo);
        void visit(SkyDriveFolder folder);
        void visit(SkyDriveFile file);
        void visit(SkyDriveVideo video);
    }

    protected final JSONObject mObject;

    public SkyDriveObject(JSONObject object) {
        mObject = object;
    }

    /**
     * optString gives an empty string when type is missing, which matches no name and so yields a
     * SkyDriveFile; the matching is case-sensitive.
     */
    public static SkyDriveObject create(JSONObject skyDriveObject) {
        String type = skyDriveObject.optString("type");

        if (type.equals(SkyDriveFolder.TYPE))
            return new SkyDriveFolder(skyDriveObject);
        else if (type.equals(SkyDriveAlbum.TYPE))
            return new SkyDriveAlbum(skyDriveObject);
        else if (type.equals(SkyDrivePhoto.TYPE))
            return new SkyDrivePhoto(skyDriveObject);
        else if (type.equals(SkyDriveAudio.TYPE))
            return new SkyDriveAudio(skyDriveObject);
        else if (type.equals(SkyDriveVideo.TYPE))
            return new SkyDriveVideo(skyDriveObject);
        // Any other type is a plain file
        return new SkyDriveFile(skyDriveObject);
    }

    public abstract void accept(Visitor visitor);

    public String getId() {
        return mObject.optString("id");
    }

    public String getName() {
        return mObject.optString("name");
    }

    // Where a file's content is read from
    public String getSource() {
        return mObject.optString("source");
    }

    public long getSize() {
        // optLong gives 0 when size is absent or not a number.
        return mObject.optLong("size");
    }
}
