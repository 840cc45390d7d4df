package com.galdetro.mobileit.unifilebase;

import android.content.Context;

import com.galdetro.mobileit.unifile.SplashActivity;
import com.galdetro.mobileit.unifile.UnifileActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the notification tags (one a line in Notification-Tags.txt): "uniFile" and one per
 * container GUID, with "<guid>_<id>" for each topic id given. After a change the tags are
 * registered again with the app's notification hub.
 */
public class NotificationsManager {
    private final Context context;

    public NotificationsManager(Context context) {
        this.context = context;
    }

    /**
     * Removes (remove true) or adds the container's tag, and its topic tags when ids are given.
     */
    public void updateTags(boolean remove, String guid, Integer[] ids) {
        File tagsFile = new File(context.getFilesDir(), "Notification-Tags.txt");
        try {
            List<String> tags = tagsFile.exists() ? FileUtils.readLines(tagsFile, "UTF-8") : new ArrayList<String>();
            List<String> changed = new ArrayList<String>();
            changed.add(guid);
            if (ids != null) {
                for (Integer id : ids) {
                    changed.add(guid + "_" + id);
                }
            }
            tags.removeAll(changed);
            if (!remove) {
                tags.addAll(changed);
            }
            FileUtils.writeLines(tagsFile, "UTF-8", tags, "\n");
            register(tags.toArray(new String[tags.size()]));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void register(final String[] tags) {
        if (UnifileActivity.hub == null || SplashActivity.regid == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UnifileActivity.hub.register(SplashActivity.regid, tags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
