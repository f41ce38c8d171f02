/*
 * Checks a remote JSON manifest for a newer build, downloads the APK it names, verifies it, and
 * hands it to the Android package installer. The state string moves through
 * idle/checking/ready/downloading/installing/failed and is the shared switch that busy(), the
 * dialogs and the card views read. Network and file work run on activity.io, and every state
 * change is posted back to activity.main before activity.onUpdateChanged() is called. The flow is
 * check() → ask() → start() → download() → fetch() → verifyArchive() → install(), with onStatus()
 * handling the installer's reply and onResume() continuing after the permission screen.
 */
package ru.mellator.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * The manifest file name "latest.json" is also replaced by the APK name in download() to form
     * the download address.
     */
    static final String MANIFEST = "https://updates.example/android/latest.json";
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000), the minimum gap between
     * automatic checks in maybeCheck().
     */
    static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;
    /**
     * Action set on the PendingIntent that install() passes to the installer, so the status result
     * returns to MainActivity.
     */
    static final String ACTION_STATUS = "ru.mellator.android.UPDATE_STATUS";

    final MainActivity activity;
    /**
     * One of "idle", "checking", "ready", "downloading", "installing" or "failed"; the last three
     * are the only values refreshViews() gives their own text.
     */
    String state = "idle";
    /**
     * The validated manifest of a newer build, or null when none is known; download() copies the
     * reference before starting so later changes do not affect it.
     */
    JSONObject available;
    /**
     * User-facing error text shown on the card while state is "failed".
     */
    String problem = "";
    int percent = 0;
    long lastCheck = 0;
    /**
     * Set when the user is sent to the install-sources settings screen, and consumed by the next
     * onResume().
     */
    boolean resumeAfterPermission = false;
    TextView hintView;
    Button buttonView;

    AppUpdater(MainActivity activity) { this.activity = activity; }

    /**
     * Returns 0 if the package lookup fails, which makes any manifest with a positive version_code
     * count as newer in validate().
     */
    static long installedCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception exception) { return 0; }
    }

    static String installedName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception exception) { return ""; }
    }

    String versionName() {
        return available == null ? "" : available.optString("version_name");
    }

    /**
     * Blocks new checks, dialogs and downloads while work is in flight; "ready" and "failed" are
     * not busy so the user can retry.
     */
    boolean busy() {
        return "checking".equals(state) || "downloading".equals(state) || "installing".equals(state);
    }

    void maybeCheck() {
        if (busy()) return;
        // lastCheck starts at 0, so the first call always checks; afterwards, for example, a call
        // 2 hours after the last check returns here.
        if (System.currentTimeMillis() - lastCheck < CHECK_INTERVAL) return;
        check(false);
    }

    void check(boolean userInitiated) {
        if (busy()) return;
        state = "checking";
        problem = "";
        // The timestamp is taken before the request, so a failed check also delays the next
        // automatic one by CHECK_INTERVAL.
        lastCheck = System.currentTimeMillis();
        if (userInitiated) activity.message("Проверяем обновления…");
        activity.io.execute(() -> {
            JSONObject found = null;
            String error = "Не удалось проверить обновления. Попробуй позже.";
            try {
                MainActivity.Response response = activity.request(MANIFEST, "GET", null, false, false);
                // A 404 counts as "no update" rather than an error, because error is cleared
                // below; any other non-200 code keeps the default error text.
                if (response.code == 404) found = null;
                else if (response.code != 200) throw new IOException("HTTP " + response.code);
                else found = validate(new JSONObject(response.text), installedCode(activity));
                error = null;
            } catch (Exception ignored) {}
            JSONObject finalFound = found;
            String finalError = error;
            // Results are applied on the main thread, and dropped if the activity was destroyed
            // while the request ran.
            activity.main.post(() -> {
                if (activity.isDestroyed()) return;
                available = finalFound;
                // A failed check also ends in "idle" with available cleared; the error text is
                // only shown when the user started the check.
                state = finalFound == null ? "idle" : "ready";
                if (userInitiated) {
                    activity.message(finalError != null ? finalError : finalFound == null
                            ? "У тебя последняя версия MellaTor " + installedName(activity) + "."
                            : "Доступна версия " + versionName() + ".");
                }
                activity.onUpdateChanged();
            });
        });
    }

    /**
     * Rejects malformed manifests by throwing even when they are not newer, so check() reports
     * them as a failed check; returns null only for a valid manifest whose version_code is not
     * above the installed one.
     */
    static JSONObject validate(JSONObject manifest, long installedCode) throws Exception {
        long code = manifest.optLong("version_code", 0);
        String name = manifest.optString("version_name");
        String file = manifest.optString("apk");
        String digest = manifest.optString("sha256").toLowerCase(Locale.ROOT);
        long size = manifest.optLong("size", 0);
        if (!name.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}") || !file.equals("MellaTor-" + name + ".apk") ||
                !digest.matches("[0-9a-f]{64}") || size < 1000000L || size > 250000000L) {
            throw new IOException("Invalid update manifest");
        }
        if (code <= installedCode) return null;
        // Stores the lowercased digest back so fetch() can compare it directly with its lowercase
        // hex output.
        manifest.put("sha256", digest);
        return manifest;
    }

    void ask() {
        if (available == null || busy()) return;
        String notes = available.optString("notes", "").trim();
        new AlertDialog.Builder(activity)
                .setTitle("Обновить MellaTor до " + versionName() + "?")
                .setMessage((notes.isEmpty() ? "" : notes + "\n\n") + "Загрузим обновление (" +
                        (available.optLong("size") / (1024 * 1024)) + " МБ) и откроем установку Android. " +
                        "Подписка, сервер и регистрация телефона сохранятся. Если VPN включён, он ненадолго отключится.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Обновить", (dialog, which) -> start())
                .show();
    }

    void start() {
        if (available == null || busy()) return;
        // Without the install-packages permission the download is deferred; onResume() starts it
        // once the user returns with the permission granted.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разреши установку обновлений")
                    .setMessage("Android попросит один раз разрешить MellaTor устанавливать обновления. " +
                            "Включи переключатель и вернись в приложение — загрузка начнётся сама.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        resumeAfterPermission = true;
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception exception) {
                            // The flag is cleared so a later onResume() does not treat the failed
                            // navigation as a return from settings.
                            resumeAfterPermission = false;
                            activity.message("Не удалось открыть настройки. Разреши установку из MellaTor вручную.");
                        }
                    })
                    .show();
            return;
        }
        download();
    }

    /**
     * A return from the settings screen skips the periodic check and either downloads or explains
     * why the update cannot proceed.
     */
    void onResume() {
        if (resumeAfterPermission) {
            resumeAfterPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) download();
            else activity.message("Без разрешения на установку обновление не установится.");
            return;
        }
        maybeCheck();
    }

    void download() {
        JSONObject target = available;
        if (target == null) return;
        state = "downloading";
        percent = 0;
        problem = "";
        // The UI is switched to "downloading" before the background task starts, so busy() blocks
        // repeated taps right away.
        activity.onUpdateChanged();
        activity.io.execute(() -> {
            File directory = new File(activity.getCacheDir(), "updates");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache");
                // Earlier downloads are removed first; if listFiles() returns null the resulting
                // exception falls into the generic failure message.
                File[] old = Objects.requireNonNull(directory.listFiles());
                for (File item : old) item.delete();
                File file = new File(directory, target.getString("apk"));
                // The download address is the manifest address with its file name swapped for the
                // APK name, e.g. ".../android/latest.json" becomes
                // ".../android/MellaTor-1.2.3.apk". validate() limits that name to digits, dots
                // and the fixed prefix, so it cannot add path segments.
                fetch(new URL(MANIFEST.replace("latest.json", target.getString("apk"))), file,
                        target.getLong("size"), target.getString("sha256"));
                // The hash check in fetch() proves the bytes match the manifest; this second step
                // checks what the APK itself declares.
                verifyArchive(file, target.getLong("version_code"));
                activity.main.post(() -> {
                    state = "installing";
                    activity.onUpdateChanged();
                });
                // Runs on the io thread right after posting the state change, so the UI may still
                // show the previous state while the session is written.
                install(file);
            } catch (Exception exception) {
                Log.e("MellaTor", "update failed (" + exception.getClass().getSimpleName() + ")");
                // Only SafeError messages are written for the user; any other exception, including
                // JSON or I/O errors, gets the generic network message.
                String error = exception instanceof MainActivity.SafeError ? exception.getMessage() :
                        "Не удалось загрузить обновление. Проверь интернет и попробуй ещё раз.";
                activity.main.post(() -> {
                    state = "failed";
                    problem = error;
                    activity.message(error);
                    activity.onUpdateChanged();
                });
            }
        });
    }

    private void fetch(URL source, File destination, long expected, String expectedHash) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        // Redirects are not followed, so a 3xx reply fails the != 200 test below and is reported
        // with its HTTP code.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "MellaTor-Android/" + installedName(activity));
        try {
            if (connection.getResponseCode() != 200)
                throw new MainActivity.SafeError("Сервер обновлений недоступен (HTTP " + connection.getResponseCode() + "). Попробуй позже.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // Stops as soon as the stream exceeds the manifest size instead of reading an
                    // unbounded body.
                    if (total > expected) throw new MainActivity.SafeError("Файл обновления повреждён. Попробуй ещё раз.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    // For example 5,000,000 of 10,000,000 bytes gives 50; a post is made only when
                    // the whole-percent value changes, so at most 101 updates reach the main
                    // thread.
                    int progress = (int) ((total * 100) / expected);
                    if (progress != lastPercent) {
                        lastPercent = progress;
                        activity.main.post(() -> { percent = progress; activity.onUpdateChanged(); });
                    }
                }
            }
            StringBuilder actual = new StringBuilder();
            // Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 formats as
            // "ff"; the result is 64 lowercase hex characters.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            // A body shorter than the declared size or with a different hash deletes the file so
            // it can never reach the installer.
            if (total != expected || !actual.toString().equals(expectedHash)) {
                destination.delete();
                throw new MainActivity.SafeError("Проверка файла обновления не прошла. Попробуй ещё раз.");
            }
        } finally {
            connection.disconnect();
        }
    }

    private void verifyArchive(File file, long expectedCode) throws Exception {
        PackageManager manager = activity.getPackageManager();
        // The signer data is requested with the flag that matches the SDK level, the same flag
        // sameSigner() reads from.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // Returns null when the file is not a parseable APK, which fails the check below.
        PackageInfo update = manager.getPackageArchiveInfo(file.getPath(), flags);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
        long updateCode = update == null ? 0 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? update.getLongVersionCode() : update.versionCode);
        // The APK must have this app's package name, exactly the manifest's version_code, a code
        // above the installed one, and the same signers as the installed app.
        if (update == null || !activity.getPackageName().equals(update.packageName) || updateCode != expectedCode ||
                updateCode <= installedCode(activity) || !sameSigner(update, current)) {
            throw new MainActivity.SafeError("Обновление не прошло проверку подписи. Установка отменена.");
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean sameSigner(PackageInfo first, PackageInfo second) {
        Signature[] firstSignatures;
        Signature[] secondSignatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (first.signingInfo == null || second.signingInfo == null) return false;
            // getApkContentsSigners() gives the signers currently used, not the rotation history.
            firstSignatures = first.signingInfo.getApkContentsSigners();
            secondSignatures = second.signingInfo.getApkContentsSigners();
        } else {
            firstSignatures = first.signatures;
            secondSignatures = second.signatures;
        }
        if (firstSignatures == null || secondSignatures == null || firstSignatures.length == 0) return false;
        Set<String> firstSet = new HashSet<>();
        Set<String> secondSet = new HashSet<>();
        for (Signature signature : firstSignatures) firstSet.add(signature.toCharsString());
        for (Signature signature : secondSignatures) secondSet.add(signature.toCharsString());
        return firstSet.equals(secondSet);
    }

    private void install(File file) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package, so the installer rejects an APK for any
        // other package.
        parameters.setAppPackageName(activity.getPackageName());
        parameters.setSize(file.length());
        int sessionId = installer.createSession(parameters);
        try {
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(file)) {
                    try (OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(output);
                    }
                }
                // SINGLE_TOP lets an already-running MainActivity receive the status intent rather
                // than a new instance being created.
                Intent staged = new Intent(activity, MainActivity.class).setAction(ACTION_STATUS).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // On Android 12 and later the PendingIntent must be mutable so the installer can
                // add the status extras read in onStatus().
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent callback = PendingIntent.getActivity(activity, 73, staged, flags);
                session.commit(callback.getIntentSender());
            }
        } catch (Exception exception) {
            // Any failure after the session exists abandons it so no half-written session is left,
            // then rethrows so download() reports the error.
            try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            throw exception;
        }
    }

    /**
     * A missing status extra defaults to STATUS_FAILURE, so an unexpected intent ends in the
     * "failed" state.
     */
    void onStatus(Intent result) {
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system needs the user to confirm the installation.
            Intent confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // When the confirmation screen opens, the method returns without changing state;
                // the installer reports the final outcome in a later status intent.
                try { activity.startActivity(confirmation); return; } catch (Exception ignored) {}
            }
            status = PackageInstaller.STATUS_FAILURE;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            state = "idle"; available = null;
            activity.message("Обновление установлено.");
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            state = "ready"; activity.message("Установка отменена. Обновиться можно в любой момент.");
        } else {
            state = "failed";
            // Storage shortage gets its own message; every other failure code shares the generic
            // one.
            problem = status == PackageInstaller.STATUS_FAILURE_STORAGE
                    ? "Недостаточно места для обновления. Освободи память и повтори." :
                    "Android не установил обновление. Попробуй ещё раз или скачай APK на странице приложения.";
            activity.message(problem);
        }
        activity.onUpdateChanged();
    }

    boolean bannerShown() { return hintView != null; }

    /**
     * Dropping the view references stops refreshViews() from touching views of a previous layout.
     */
    void forgetViews() { hintView = null; buttonView = null; }

    void render(LinearLayout profile) {
        // Called first so a missing update leaves no stale views, and bannerShown() then reports
        // false.
        forgetViews();
        if (available == null) return;
        LinearLayout card = activity.card(profile);
        TextView title = activity.text("Доступна версия " + versionName(), 17, activity.ink);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        card.addView(title);
        hintView = activity.text("", 13, activity.muted);
        card.addView(hintView);
        buttonView = activity.button("", true);
        buttonView.setOnClickListener(view -> ask());
        card.addView(buttonView);
        refreshViews();
    }

    void refreshViews() {
        // Does nothing until render() has built the card for a known update.
        if (hintView == null || buttonView == null || available == null) return;
        String notes = available.optString("notes", "").trim();
        hintView.setText("downloading".equals(state) ? "Загружаем обновление… " + percent + "%" :
                "installing".equals(state) ? "Открываем установку Android…" :
                "failed".equals(state) ? problem : (notes.isEmpty() ? "Исправления и улучшения. Подписка и сервер сохранятся." : notes));
        buttonView.setText("downloading".equals(state) ? "Загрузка " + percent + "%" :
                "installing".equals(state) ? "Установка…" :
                "failed".equals(state) ? "Повторить обновление" : "Обновить сейчас");
        buttonView.setEnabled(!busy());
        // Disabled while busy() is true and dimmed to 65% opacity to show that.
        buttonView.setAlpha(buttonView.isEnabled() ? 1f : 0.65f);
    }
}
