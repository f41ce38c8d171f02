/*
 * Appends timestamped lines to a rotating diagnostic log in the app's files directory and uploads
 * a gzipped tail of it. init must run first; until then w and unexpected only return or skip their
 * work. unexpected records a pending detail in shared preferences. maybeSend later uploads the log
 * when a detail is pending or a day has passed, and clears that state once the server answers.
 * LOCK serialises appends, rotation and the reads of both files.
 */
package ru.mellator.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

final class DiagLog {
    /**
     * Set once by the first init; later init calls change nothing.
     */
    private static Context app;
    private static File file;
    private static final Object LOCK = new Object();

    static void init(Context context) {
        synchronized (LOCK) {
            if (app == null) {
                app = context.getApplicationContext();
                file = new File(app.getFilesDir(), "diag.log");
            }
        }
    }

    static void w(String line) {
        synchronized (LOCK) {
            if (file == null) return;
            try {
                // Rotation is checked before appending, so the current file can pass 1,048,576
                // bytes by one line. Only one older file, diag.log.1, is kept.
                if (file.length() > 1048576L) {
                    File old = new File(file.getPath() + ".1");
                    old.delete();
                    file.renameTo(old);
                }
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    // Each line gets a timestamp with milliseconds and the zone offset, then a
                    // newline.
                    writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
                            .format(new Date()) + " " + line + "\n");
                }
            } catch (IOException ignored) {
            }
        }
    }

    static void unexpected(String detail) {
        w("UNEXPECTED: " + detail);
        // Only the latest detail is kept, because each call overwrites the same "pending" key.
        if (app != null) prefs().edit().putString("pending", detail).apply();
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("diag", Context.MODE_PRIVATE);
    }

    /**
     * Returns at most the last limit bytes as UTF-8, so the text may start mid-line. A missing
     * file gives an empty string, and a read error gives a one-line marker naming the exception
     * class.
     */
    private static String tail(File source, int limit) {
        if (source == null || !source.exists()) return "";
        try (RandomAccessFile reader = new RandomAccessFile(source, "r")) {
            long start = Math.max(0, reader.length() - limit);
            reader.seek(start);
            byte[] data = new byte[(int) (reader.length() - start)];
            reader.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException error) {
            return "(не прочитан: " + error.getClass().getSimpleName() + ")\n";
        }
    }

    static void maybeSend(MainActivity activity) {
        if (app == null) return;
        String pending = prefs().getString("pending", null);
        long last = prefs().getLong("daily", 0);
        String reason = pending != null ? "unexpected-disconnect"
                : System.currentTimeMillis() - last > DateUtils.DAY_IN_MILLIS ? "daily" : null;
        if (reason == null) return;
        try {
            String text;
            synchronized (LOCK) {
                // Takes up to 100,000 bytes of the rotated file and 400,000 of the current one
                // while holding LOCK, so rotation cannot move the files mid-read.
                text = "== diag.log.1\n" + tail(new File(file.getPath() + ".1"), 100000)
                        + "== diag.log\n" + tail(file, 400000);
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(raw)) {
                gzip.write(text.replaceAll("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}|vless://\\S+", "***").getBytes(StandardCharsets.UTF_8));
            }
            MainActivity.Response response = activity.request(
                    "https://service.example/api/desktop/v1/logs", "POST",
                    new JSONObject().put("reason", reason)
                            .put("app_version", AppUpdater.installedName(activity))
                            .put("os", "Android " + Build.VERSION.RELEASE + " (API " +
                                    Build.VERSION.SDK_INT + ") " + Build.MANUFACTURER + " " + Build.MODEL)
                            .put("detail", pending == null ? "" : pending)
                            .put("service_log_gz_b64", Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP)),
                    true, true);
            w("logs upload (" + reason + "): HTTP " + response.code);
            // Both 200 and 429 clear the pending detail and restart the 24-hour wait. Any other
            // code leaves the state unchanged, so the next call tries again.
            if (response.code == 200 || response.code == 429) {
                prefs().edit().remove("pending").putLong("daily", System.currentTimeMillis()).apply();
            }
        } catch (Exception error) {
            // Failures are only logged; preferences stay as they were, so the upload is retried on
            // the next call.
            w("logs upload failed: " + error.getClass().getSimpleName());
        }
    }
}
