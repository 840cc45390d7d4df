// Stands in for the Dropbox SDK's DropboxAPI (the SDK is not served). A small working replacement
// for the Dropbox service: paths ("/" is the root) are read from the folder that the system
// property unifile.dropboxFolder names, at call time. The session must hold an access token.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    public static final String FOLDER_SETTING = "unifile.dropboxFolder";

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** A file or folder; a listed folder's children are in contents. */
    public static class Entry {
        public boolean isDir;
        public String path;
        public long bytes;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * Ignores fileLimit, hash and rev and reads the local folder. The Dropbox SDK sends them to
     * the service, which limits listings, can answer an unchanged hash with a not-modified error,
     * and returns the named revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = resolve(path);
        Entry entry = entry(path, file);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                entry.contents.add(entry((path.endsWith("/") ? path : path + "/") + child.getName(), child));
            }
        }
        return entry;
    }

    /**
     * Returns nothing and ignores rev, unlike the SDK's getFile, which returns a DropboxFileInfo
     * and fetches the named revision.
     */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new DropboxException("Not a file: " + path);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                done += read;
                if (listener != null) {
                    listener.onProgress(done, file.length());
                }
            }
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
    }

    private File resolve(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("Unlinked: no access token");
        }
        String folder = System.getProperty(FOLDER_SETTING);
        if (folder == null) {
            throw new DropboxException(FOLDER_SETTING + " is not set");
        }
        try {
            File root = new File(folder).getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            if (!file.exists() || !(file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator))) {
                throw new DropboxException("Not found: " + path);
            }
            return file;
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
    }

    private static Entry entry(String path, File file) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        return entry;
    }
}
