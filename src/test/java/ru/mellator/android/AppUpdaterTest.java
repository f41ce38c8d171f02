package ru.mellator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Portal;

public class AppUpdaterTest extends AppCase {
    File apk;

    /** Puts an APK of the given size into the stand-in's state as version 1.1.0 (code 2). */
    void publish(int size) throws Exception {
        apk = Files.createTempFile("update", ".apk").toFile();
        byte[] data = new byte[size];
        // Seed 7 gives the same bytes on every run, so the file's content is repeatable.
        new Random(7).nextBytes(data);
        Files.write(apk.toPath(), data);
        Portal.state.put("update", new JSONObject().put("version_code", 2).put("version_name", "1.1.0")
                .put("notes", "Быстрее подключение.").put("file", apk.getPath()));
    }

    static SigningInfo signer(String hex) {
        SigningInfo info = new SigningInfo();
        // The shadow is needed to put signatures into a SigningInfo, which has no public setter.
        shadowOf(info).setSignatures(new Signature[] {new Signature(hex)});
        return info;
    }

    /** What the system would read from the downloaded archive and from the installed app. */
    void systemReads(String archiveSigner) throws Exception {
        PackageManager manager = activity.getPackageManager();
        PackageInfo update = new PackageInfo();
        update.packageName = activity.getPackageName();
        update.setLongVersionCode(2);
        update.signingInfo = signer(archiveSigner);
        shadowOf(manager).setPackageArchiveInfo(
                new File(activity.getCacheDir(), "updates/MellaTor-1.1.0.apk").getPath(), update);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), 0);
        // The installed app is always signed with 0a0b; passing 0a0b for the archive makes the
        // signers match, and passing 0c0d makes them differ.
        installed.signingInfo = signer("0a0b");
        shadowOf(manager).installPackage(installed);
    }

    MainActivity withUpdate() throws Exception {
        publish(1200000);
        signIn("ivan");
        Host.await(() -> activity.updater.available != null);
        return activity;
    }

    @Test
    public void updateIsCheckedDownloadedAndInstalled() throws Exception {
        withUpdate();
        systemReads("0a0b");
        activity.showTab(2);
        assertTrue(screen().contains("Доступна версия 1.1.0\nБыстрее подключение.\n[Обновить сейчас]"));
        tap("Обновить сейчас");
        confirm();
        // The first confirm accepted the update; without install permission the app shows this
        // second dialog, whose positive button opens the system setting checked next.
        assertEquals("Разреши установку обновлений", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The grant only takes effect once the activity comes back, which pause and resume act
        // out.
        controller.pause().resume();
        Intent[] status = new Intent[1];
        // A one-cell array lets the lambda hand the intent it found back to the test.
        Host.await(() -> (status[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(AppUpdater.ACTION_STATUS, status[0].getAction());
        Host.await(() -> "installing".equals(activity.updater.state));
        assertTrue(screen().contains("[Установка… (недоступна)]"));
        // The installer's status is fed back as a new intent with STATUS_SUCCESS, as the system
        // would deliver it after installing.
        controller.newIntent(status[0].putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        awaitToast("Обновление установлено.");
        assertFalse(screen().contains("Доступна версия"));
    }

    @Test
    public void wrongDigestOrSizeFails() throws Exception {
        withUpdate();
        systemReads("0a0b");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // Writing 16 zero bytes at the start changes the content but keeps the length, so only
            // the digest check can fail.
            file.write(new byte[16]);
        }
        activity.updater.start();
        awaitToast("Проверка файла обновления не прошла.");
        // Appending 10 bytes changes the length as well, which the updater reports with a
        // different message.
        Files.write(apk.toPath(), new byte[10], java.nio.file.StandardOpenOption.APPEND);
        activity.updater.start();
        awaitToast("Файл обновления повреждён.");
        assertEquals("failed", activity.updater.state);
    }

    @Test
    public void archiveOfAnotherSignerIsRefused() throws Exception {
        withUpdate();
        systemReads("0c0d");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.updater.start();
        awaitToast("Обновление не прошло проверку подписи.");
    }

    @Test
    public void manualCheckWithoutAnUpdateAndWithABrokenManifest() throws Exception {
        signIn("ivan");
        activity.showTab(2);
        tap("Проверить обновления");
        awaitToast("У тебя последняя версия MellaTor 1.0.0.");
        // A 1000-byte file published after the first check gives a manifest the app fails to
        // verify; the failed check must leave available null.
        publish(1000);
        tap("Проверить обновления");
        awaitToast("Не удалось проверить обновления.");
        assertEquals(null, activity.updater.available);
    }
}
