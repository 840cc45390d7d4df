// Replaces the Live SDK's LiveConnectClient (com.microsoft.live): the SkyDrive service can't be had,
// so the calls answer from a local folder, the one the system property unifile.skydrive.folder
// names (read at each call). getAsync answers "me/skydrive/files", "<folderId>/files" and
// "me/skydrive/search?q=<text>" with the Live JSON shape {"data":[{id, name, type, size, source}]};
// downloadAsync copies "<source>/content" into a local file, reporting progress. Folder ids are
// "folder.<path>", file ids and sources "file.<path>" (path relative to that folder, URL-encoded).
// Types: a folder holding only photos is an "album", other folders "folder"; files are "photo",
// "audio", "video" or "file" by their extension. Listeners are called on the main thread.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

public class LiveConnectClient {
    private static final String HOME = "me/skydrive";
    private static final String SEARCH = "me/skydrive/search?q=";
    private static final String FOLDER = "folder.";
    private static final String FILE = "file.";
    private static final String PHOTOS = " jpg jpeg png gif bmp ";
    private static final String AUDIO = " mp3 wav wma m4a ";
    private static final String VIDEOS = " mp4 avi mov wmv 3gp ";

    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * The session is ignored, unlike the Live SDK client, which sends the session's access token
     * with each request. Here any session works, even null.
     */
    public LiveConnectClient(LiveConnectSession session) {
    }

    public LiveOperation getAsync(final String path, final LiveOperationListener listener) {
        final LiveOperation operation = new LiveOperation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    operation.result = get(path);
                    answer = new Runnable() {
                        public void run() {
                            if (!operation.cancelled)
                                listener.onComplete(operation);
                        }
                    };
                } catch (final Exception e) {
                    answer = new Runnable() {
                        public void run() {
                            if (!operation.cancelled)
                                listener.onError(new LiveOperationException(e.getMessage()), operation);
                        }
                    };
                }
                mainThread.post(answer);
            }
        }).start();
        return operation;
    }

    public LiveDownloadOperation downloadAsync(final String path, final File file,
                                               final LiveDownloadOperationListener listener) {
        final LiveDownloadOperation operation = new LiveDownloadOperation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!path.endsWith("/content"))
                        throw new FileNotFoundException(path);
                    File source = resolve(path.substring(0, path.length() - "/content".length()), FILE);
                    final int total = (int) source.length();
                    int remaining = total;
                    InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[16384];
                        int read;
                        while (!operation.cancelled && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            remaining -= read;
                            final int left = remaining;
                            mainThread.post(new Runnable() {
                                public void run() {
                                    if (!operation.cancelled)
                                        listener.onDownloadProgress(total, left, operation);
                                }
                            });
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    mainThread.post(new Runnable() {
                        public void run() {
                            if (!operation.cancelled)
                                listener.onDownloadCompleted(operation);
                        }
                    });
                } catch (final Exception e) {
                    mainThread.post(new Runnable() {
                        public void run() {
                            if (!operation.cancelled)
                                listener.onDownloadFailed(new LiveOperationException(e.getMessage()), operation);
                        }
                    });
                }
            }
        }).start();
        return operation;
    }

    private static File root() throws IOException {
        String folder = System.getProperty("unifile.skydrive.folder");
        if (folder == null)
            throw new FileNotFoundException("unifile.skydrive.folder is not set");
        return new File(folder).getCanonicalFile();
    }

    // The file or folder an id names, never outside the root
    private static File resolve(String id, String prefix) throws IOException {
        File root = root();
        if (!id.startsWith(prefix))
            throw new FileNotFoundException(id);
        File file = new File(root, URLDecoder.decode(id.substring(prefix.length()), "UTF-8")).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.exists())
            throw new FileNotFoundException(id);
        return file;
    }

    private static JSONObject get(String path) throws Exception {
        JSONArray data = new JSONArray();
        File root = root();
        if (path.startsWith(SEARCH)) {
            search(root, root, path.substring(SEARCH.length()).toLowerCase(Locale.ROOT), data);
        } else if (path.endsWith("/files")) {
            String id = path.substring(0, path.length() - "/files".length());
            File folder = id.equals(HOME) ? root : resolve(id, FOLDER);
            if (!folder.isDirectory())
                throw new FileNotFoundException(id);
            for (File child : children(folder))
                data.put(item(root, child));
        } else {
            throw new FileNotFoundException(path);
        }
        return new JSONObject().put("data", data);
    }

    private static void search(File root, File folder, String text, JSONArray data) throws Exception {
        for (File child : children(folder)) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(text))
                data.put(item(root, child));
            if (child.isDirectory())
                search(root, child, text, data);
        }
    }

    private static File[] children(File folder) {
        File[] children = folder.listFiles();
        if (children == null)
            return new File[0];
        Arrays.sort(children);
        return children;
    }

    private static JSONObject item(File root, File file) throws Exception {
        String id = URLEncoder.encode(file.getPath().substring(root.getPath().length() + 1), "UTF-8");
        JSONObject item = new JSONObject().put("name", file.getName());
        if (file.isDirectory()) {
            boolean album = children(file).length > 0;
            for (File child : children(file))
                album &= type(child).equals("photo");
            return item.put("id", FOLDER + id).put("type", album ? "album" : "folder").put("size", 0);
        }
        return item.put("id", FILE + id).put("type", type(file)).put("size", file.length()).put("source", FILE + id);
    }

    private static String type(File file) {
        if (file.isDirectory())
            return "folder";
        String name = file.getName();
        String extension = " " + name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) + " ";
        if (PHOTOS.contains(extension))
            return "photo";
        if (AUDIO.contains(extension))
            return "audio";
        if (VIDEOS.contains(extension))
            return "video";
        return "file";
    }
}
