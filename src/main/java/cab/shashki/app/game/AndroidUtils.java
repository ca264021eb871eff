/*
 * Shared Android helpers held in one instance: a worker thread count, a file download that reports
 * percent progress as a Flowable, recursive deletion, file-name lookup for a Uri, a memory budget
 * read from settings, a privacy dialog and a bottom-sheet toggle. The download path runs from
 * startDownload to fetchFirstAvailable, which passes each link through hostUrl so that a download
 * host chosen in the settings can replace the link's own host. Settings and system services come
 * from the ShashkiApp instance, so most helpers need it to exist.
 */
package cab.shashki.app.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AndroidUtils {
    public static final AndroidUtils INSTANCE = new AndroidUtils();
    /**
     * Evaluated once at class load. On API 17 and above it is the processor count the runtime
     * reports; below that it is a fixed 2.
     */
    private static final int threadCount = Build.VERSION.SDK_INT >= 17 ? Runtime.getRuntime().availableProcessors() : 2;

    private AndroidUtils() {}

    public int getThreads() { return threadCount; }

    /**
     * Tries the links in order and returns the body of the first successful (2xx) answer; an error
     * status or a failed call goes on to the next link. Returns null for an empty list or when every
     * link fails; each phase times out after 8 seconds, with no retry.
     */
    private ResponseBody fetchFirstAvailable(List<String> links) {
        // A new client is built on each call, so the 8-second limits and the disabled retry apply
        // only to this lookup.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false).build();
        for (String link : links) {
            // Each link goes through hostUrl first. With a download host set, every link is sent
            // to that host and keeps its own path.
            Request request = new Request.Builder().url(hostUrl(link)).build();
            Call call = client.newCall(request);
            try {
                Response answer = call.execute();
                if (answer.isSuccessful()) return answer.body();
                // Closing an unsuccessful answer releases its connection before the next link is
                // tried.
                answer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Emits 0 first, then percentages, then 100 just before the rename. If no link answers, or
     * reading fails, the stream ends with an error and without reaching 100.
     */
    public Flowable<Integer> startDownload(List<String> links, File tmp, File result, int expectedSize) {
        // All the blocking work runs inside this emitter, on whatever thread subscribes. LATEST
        // keeps only the newest progress value when the subscriber falls behind.
        return Flowable.create(emitter -> {
            emitter.onNext(0);
            ResponseBody response = INSTANCE.fetchFirstAvailable(links);
            if (response == null) {
                emitter.tryOnError(new IOException("no link answered"));
                return;
            }
            long total = 0L;
            // Prefer the length reported by the server, else fall back to expectedSize
            int fileSize = expectedSize;
            InputStream stream;
            try {
                long contentLength = response.contentLength();
                if (contentLength > 0) {
                    // A positive Content-Length replaces the fallback size. An unknown length is
                    // reported as -1 and keeps expectedSize.
                    fileSize = (int) contentLength;
                }
                stream = response.byteStream();
            } catch (Exception e) {
                emitter.tryOnError(e);
                return;
            }
            try (InputStream input = stream) {
                // Bytes go to tmp, and result is written only by the rename after the full read.
                try (FileOutputStream output = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[4 * 1024]; // or other buffer size
                    int read = input.read(buffer);
                    while (read >= 0) {
                        output.write(buffer, 0, read);
                        total += read;
                        read = input.read(buffer);
                        if (fileSize > 0) {
                            // total is a long, so 100 * total cannot overflow. The division
                            // truncates: with fileSize 8503280 the first 4096 bytes give 0, and 1
                            // is first reached at 85033 bytes.
                            emitter.onNext((int) (100 * total / fileSize));
                        }
                    }
                }
            } catch (Exception e) {
                emitter.tryOnError(e);
                return;
            }
            emitter.onNext(100);
            // renameTo returns false rather than throwing, so a failed move becomes an error after
            // 100 has already been emitted.
            if (tmp.renameTo(result)) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(new RuntimeException("rename fail"));
            }
        }, BackpressureStrategy.LATEST);
    }

    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories. listFiles gives null on an I/O error, and no delete result is checked.
     */
    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * A file Uri yields its last path segment. A content Uri yields DISPLAY_NAME from the first
     * row the app's resolver returns. Any other scheme, a null cursor or an empty result gives
     * null. Try-with-resources closes the cursor on every return.
     */
    public String getFileName(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return uri.getLastPathSegment();
        } else if ("content".equals(scheme)) {
            try (Cursor cursor = ShashkiApp.Companion.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor == null) {
                    return null;
                }
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (cursor.getCount() == 0) {
                    return null;
                }
                cursor.moveToFirst();
                return cursor.getString(index);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a memory budget in bytes. MemoryInfo starts with a 20 MiB threshold, 20 MiB
     * available and 160 MiB total, and these values stay if no ActivityManager is available. With
     * the memory setting at 0, the result is the smaller of 20 MiB and the threshold. Otherwise it
     * is the smaller of the threshold (full) or available memory (not full) and that percent of
     * total memory. Example: total 4096 MiB, setting 25, available 600 MiB and full false give
     * min(600, 1024) = 600 MiB.
     */
    public long getMemoryLimit(boolean full) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShashkiApp.Companion.getInstance());
        int memoryPercentLimit = prefs.getInt(ShashkiApp.Companion.getInstance().getString(R.string.key_memory), 0);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.threshold = 20 * 1024 * 1024L;
        mi.availMem = 20 * 1024 * 1024L;
        mi.totalMem = 20 * 1024 * 1024L * 8;
        Object service = ShashkiApp.Companion.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if (service instanceof ActivityManager) {
            ((ActivityManager) service).getMemoryInfo(mi);
        }
        return memoryPercentLimit == 0
            ? Math.min(20 * 1024 * 1024L, mi.threshold)
            : Math.min(full ? mi.threshold : mi.availMem, mi.totalMem * memoryPercentLimit / 100);
    }

    /**
     * Web addresses in the privacy text become clickable links. The dialog has only a cancel
     * button, which dismisses it.
     */
    public void showPrivacyDialog(Context context) {
        SpannableString message = new SpannableString(context.getString(R.string.privacy_content));
        Linkify.addLinks(message, Linkify.WEB_URLS);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.privacy);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Click handler that toggles a bottom sheet. Collapsed goes to half expanded, and any other
     * state, including expanded or dragging, goes back to collapsed. With a null sheet, clicks do
     * nothing.
     */
    public static final class SheetToggleListener implements View.OnClickListener {
        private final BottomSheetBehavior<?> sheet;

        public SheetToggleListener(BottomSheetBehavior<?> sheet) {
            this.sheet = sheet;
        }

        @Override
        public void onClick(View v) {
            if (sheet != null) {
                sheet.setState(sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED
                    ? BottomSheetBehavior.STATE_HALF_EXPANDED
                    : BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /**
     * The link on the download host of the settings (key_download_host, default R.string.download_host): its
     * scheme and host are replaced by that base URL; with none set the link stays as given.
     */
    public String hostUrl(String link) {
        Context app = ShashkiApp.Companion.getInstance();
        String base = PreferenceManager.getDefaultSharedPreferences(app).getString("key_download_host", app.getString(R.string.download_host));
        return base == null || base.isEmpty() ? link : link.replaceFirst("^[a-z]+://[^/]+", base);
    }
}
