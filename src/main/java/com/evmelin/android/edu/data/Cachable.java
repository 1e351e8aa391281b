package com.evmelin.android.edu.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evmelin.android.edu.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * A folder of files fetched from the network, on the device's external storage. A file is kept
 * under a key made from its address, so that the same address is fetched once.
 */
public class Cachable {
    public static final String ACTION_FILE_OPERATED = "com.evmelin.android.edu_APP_RECEIVER_FILE_OPERATED";
    private static final String SDCARD = "/sdcard/";

    private Context context;
    private String cachePath = "";

    public Cachable(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A folder under /sdcard/, taken on the device's external storage. */
    public void setCachePath(String path) {
        // E.g. "/sdcard/edu/" becomes the external storage folder + "/edu/"; other paths are used
        // as given.
        cachePath = path.startsWith(SDCARD)
                ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path.substring(SDCARD.length())
                : path;
    }

    /** The cache folder, made ready to write, with a trailing "/"; "" when it can't be had. */
    public String getSDCardPath() {
        File folder = new File(cachePath);
        // mkdirs runs on every call, so a folder removed meanwhile is made again.
        return folder.isDirectory() || folder.mkdirs() ? folder.getAbsolutePath() + "/" : "";
    }

    /** The extension of the path's file with its dot, in lower case (".m3u8"); "" without one. */
    public String getExtName(String path) {
        // The query and fragment go first, then the folders: "a.b/c.MP4?x=1" gives ".mp4".
        String name = path.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf("/") + 1);
        int dot = name.lastIndexOf(".");
        return dot < 0 ? "" : name.substring(dot).toLowerCase();
    }

    /** The key a file is kept under: a digest of its title and address, with the address's extension. */
    public String genToken(String title, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            StringBuilder key = new StringBuilder();
            // "|" keeps title and address apart; the key is 32 hex digits plus the extension.
            // cache() uses title "", so its files differ from download(title, url)'s unless that
            // title is empty.
            for (byte b : MessageDigest.getInstance("MD5").digest(((title == null ? "" : title) + "|" + url).getBytes("UTF-8"))) {
                key.append(String.format("%02x", b));
            }
            return key + getExtName(url);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isExisted(String key) {
        String folder = getSDCardPath();
        // A folder that cannot be had means no file exists.
        return !TextUtils.isEmpty(folder) && new File(folder + key).isFile();
    }

    public void remove(String key) {
        new File(getSDCardPath() + key).delete();
        // The broadcast goes out even when there was no file to delete.
        fileOperated(key);
    }

    /** The local path of the url's file, fetched into the folder when it isn't there yet; "" when it can't be had. */
    public String cache(String prefix, String url) {
        String folder = getSDCardPath();
        String fileName = prefix + genToken("", url);
        // Only http and https addresses are fetched.
        if (TextUtils.isEmpty(folder) || TextUtils.isEmpty(url) || !url.toLowerCase().startsWith("http")) {
            return "";
        }
        // A file present under the key is reused without going to the network.
        if (new File(folder + fileName).isFile()) {
            return folder + fileName;
        }
        if (!fetch(url, folder + fileName)) {
            return "";
        }
        cached(folder, fileName);
        return folder + fileName;
    }

    /** Called once a file is newly cached. */
    public void cached(String cachePath, String fileName) {
    }

    /** Fetches the url into the cache on a thread of its own; the file-operated broadcast tells when it is there. */
    public boolean download(final String title, final String url) {
        final String key = genToken(title, url);
        // False only without a key or a folder; a later fetch failure shows only as a missing
        // broadcast.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(getSDCardPath())) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                // The folder is looked up again on the thread.
                if (fetch(url, getSDCardPath() + key)) {
                    fileOperated(key);
                }
            }
        }.start();
        return true;
    }

    /**
     * Caches the url's file and, with open, shows it in the app that takes its type: a MIME type,
     * or a file name whose extension tells it.
     */
    public void download(String url, String type, boolean open) {
        String path = cache("", url);
        if (TextUtils.isEmpty(path) || !open) {
            return;
        }
        String mime = type != null && type.contains("/") ? type
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtName(type == null ? url : type).replace(".", ""));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mime == null ? "*/*" : mime);
        // Needed because context is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(Config.APP_LOG_TAG, "[Cachable:download] nothing opens " + path + ": " + e);
        }
    }

    private void fileOperated(String key) {
        context.sendBroadcast(new Intent(ACTION_FILE_OPERATED).putExtra("BUNDLE_DOWNLOAD_RES_ID", key));
    }

    private static boolean fetch(String url, String path) {
        File file = new File(path);
        // The body goes to ".part" and is renamed only when complete, so a half-fetched file never
        // shows under its key.
        File part = new File(path + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer writes nothing.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return part.renameTo(file);
        } catch (Exception e) {
            Log.d(Config.APP_LOG_TAG, "[Cachable] fetching " + url + " failed: " + e);
            // A failed fetch leaves no partial file behind.
            part.delete();
            return false;
        }
    }
}
