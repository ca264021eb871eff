/*
 * Manages engine network files kept in the app's "lc0" folder, with the chosen file's path stored
 * under "net" in the "net" preferences. Downloads and imports first write to "tmp", then rename
 * that file to the start time in milliseconds and store the new path. getNetworkPath returns the
 * stored path while its file exists, and otherwise the first numerically named file.
 * listNetworkFiles returns the files oldest first, leaving out "tmp".
 */
package cab.shashki.app.service;

import android.content.SharedPreferences;
import android.net.Uri;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.game.AndroidUtils;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class NetworkManager {
    public static final NetworkManager instance = new NetworkManager();
    private static final SharedPreferences prefs = ShashkiApp.Companion.getInstance().getSharedPreferences("net", 0);

    private NetworkManager() {
    }

    private final String findNetworkFile() {
        String string = prefs.getString("net", null);
        // A null stored path returns null with no fallback; only a stored path whose file is gone
        // triggers the search.
        if (string == null || new File(string).exists()) {
            return string;
        }
        File dir = new File(ShashkiApp.Companion.getInstance().getFilesDir(), "lc0");
        // A missing folder is created and, being empty, yields null.
        if (!dir.exists()) {
            dir.mkdir();
            return null;
        }
        // Only all-digit names qualify, so "tmp" and other files are never chosen.
        File[] files = dir.listFiles(file -> isNumberedFile(file));
        String path = null;
        if (files != null) {
            // listFiles promises no order, so "first" is whichever file it lists first; the result
            // is not written back to the preferences.
            File first = ArraysKt.firstOrNull(files);
            if (first != null) {
                path = first.getAbsolutePath();
            }
        }
        return path;
    }

    private static final boolean isNumberedFile(File it) {
        if (it.isFile()) {
            String name = it.getName();
            Intrinsics.checkNotNullExpressionValue(name, "it.name");
            // matches needs the whole name to be digits: "1700" passes and "1700.pb" does not.
            if (new Regex("\\d+").matches(name)) {
                return true;
            }
        }
        return false;
    }

    public final List<File> listNetworkFiles() {
        File dir = new File(ShashkiApp.Companion.getInstance().getFilesDir(), "lc0");
        if (!dir.exists()) {
            dir.mkdir();
            return CollectionsKt.emptyList();
        }
        File[] files = dir.listFiles(file -> isRegularFile(file));
        List<File> result = null;
        if (files != null) {
            List<File> sorted = ArraysKt.sortedWith(files, new LastModifiedComparator<>());
            if (sorted != null) {
                result = new ArrayList<>();
                for (File file : sorted) {
                    // Skips the partial download file.
                    if (!Intrinsics.areEqual(file.getName(), "tmp")) {
                        result.add(file);
                    }
                }
            }
        }
        return result == null ? CollectionsKt.emptyList() : result;
    }

    private static final boolean isRegularFile(File it) {
        return it.isFile();
    }

    public final boolean deleteFile(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        // The stored path is left as is; getNetworkPath then falls back to another numbered file.
        return file.delete();
    }

    public final boolean downloadNetwork() {
        File localFile = new File(ShashkiApp.Companion.getInstance().getFilesDir(), "lc0");
        if (!localFile.exists()) {
            localFile.mkdir();
        }
        File tmpFile = new File(localFile, "tmp");
        // The timestamp is taken before the transfer and names the final file.
        long ref = System.currentTimeMillis();
        try {
            InputStream input = new URL(AndroidUtils.INSTANCE.hostUrl("https://drive.google.com/uc?export=download&id=YOUR_FILE_ID")).openStream();
            try {
                FileOutputStream output = new FileOutputStream(tmpFile);
                try {
                    ByteStreamsKt.copyTo(input, output, 8192);
                } catch (Throwable th) {
                    // closeFinally closes the stream and adds any close failure to the original
                    // throwable before it is rethrown, as Kotlin's use does.
                    CloseableKt.closeFinally(output, th);
                    throw th;
                }
                CloseableKt.closeFinally(output, null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            CloseableKt.closeFinally(input, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        File downloadedFile = new File(localFile, String.valueOf(ref));
        tmpFile.renameTo(downloadedFile);
        setNetworkPath(downloadedFile.getAbsolutePath());
        return true;
    }

    public final void importNetwork(Uri uri) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        File dir = new File(ShashkiApp.Companion.getInstance().getFilesDir(), "lc0");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File tmpFile = new File(dir, "tmp");
        long ref = System.currentTimeMillis();
        // Unlike downloadNetwork, failures here reach the caller: opening "tmp" can throw
        // FileNotFoundException, and a null input stream throws from checkNotNull.
        FileOutputStream output = new FileOutputStream(tmpFile);
        try {
            InputStream input = ShashkiApp.Companion.getInstance().getContentResolver().openInputStream(uri);
            Intrinsics.checkNotNull(input);
            Intrinsics.checkNotNullExpressionValue(input, "ShashkiApp.app.contentRe\u2026er.openInputStream(uri)!!");
            try {
                ByteStreamsKt.copyTo(input, output, 4096);
            } catch (Throwable th) {
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            CloseableKt.closeFinally(input, null);
        } catch (Throwable th) {
            CloseableKt.closeFinally(output, th);
            throw th;
        }
        CloseableKt.closeFinally(output, null);
        File downloadedFile = new File(dir, String.valueOf(ref));
        tmpFile.renameTo(downloadedFile);
        setNetworkPath(downloadedFile.getAbsolutePath());
    }

    public final String getNetworkPath() {
        return findNetworkFile();
    }

    public final void setNetworkPath(String path) {
        // apply writes to disk asynchronously, but getNetworkPath sees the in-memory value at
        // once.
        prefs.edit().putString("net", path).apply();
    }
}
