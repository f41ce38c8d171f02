package ru.mellator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.Portal;

public class DiagLogTest extends AppCase {
    static JSONArray uploads() throws Exception {
        return Portal.state.getJSONArray("logs");
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("diag", 0);
    }

    /** The start's own upload has ended once its time is kept. */
    void awaitStartUpload() throws InterruptedException {
        // daily stays 0 until the first upload has been recorded, so a positive value means the
        // start's upload is done.
        Host.await(() -> prefs().getLong("daily", 0) > 0);
    }

    @Test
    public void startWritesRequestLinesAndUploadsTheLog() throws Exception {
        signIn("ivan");
        awaitStartUpload();
        JSONObject upload = uploads().getJSONObject(0);
        assertEquals("daily", upload.getString("reason"));
        assertEquals("1.0.0", upload.getString("app_version"));
        assertTrue(upload.getString("text").contains("start 1.0.0"));
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "diag.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("GET portal.example/api/miniapp/account: HTTP 200"));
        assertTrue(log.contains("logs upload (daily): HTTP 200"));
        // The session cookie's value must never reach the log.
        assertFalse(log.contains("session="));
    }

    @Test
    public void unexpectedDisconnectIsUploadedMasked() throws Exception {
        start();
        awaitStartUpload();
        // Both lines carry identifiers that the upload must show only as ***.
        DiagLog.w("connect vless://0b7e2f3c-5d41-4a8e-9c6b-2f1d3e4a5b6c@nl.service.example:443?sni=x#NL");
        DiagLog.w("device 5e4d3c2b-1a09-4f8e-b7d6-c5b4a3928170");
        DiagLog.unexpected("tunnel closed");
        Portal.state.put("last_log_at", 0);
        DiagLog.maybeSend(activity);
        JSONObject upload = uploads().getJSONObject(1);
        assertEquals("unexpected-disconnect", upload.getString("reason"));
        assertEquals("tunnel closed", upload.getString("detail"));
        assertTrue(upload.getString("text").contains("connect ***\n") && upload.getString("text").contains("device ***\n"));
        assertFalse(upload.getString("text").contains("5e4d3c2b"));
        // A detail that was sent is removed from pending.
        assertNull(prefs().getString("pending", null));
    }

    @Test
    public void onlyAPendingDetailOrADayStartsAnUpload() throws Exception {
        start();
        awaitStartUpload();
        // Right after the start's upload, with no pending detail and less than a day gone,
        // maybeSend sends nothing.
        DiagLog.maybeSend(activity);
        assertEquals(1, uploads().length());
        // One millisecond past 24 hours (86,400,000 ms) makes the daily upload due again.
        prefs().edit().putLong("daily", System.currentTimeMillis() - 86400001L).commit();
        Portal.state.put("last_log_at", 0);
        DiagLog.maybeSend(activity);
        assertEquals("daily", uploads().getJSONObject(1).getString("reason"));
    }

    @Test
    public void tooOftenClearsTheDetailAndAFailureKeepsIt() throws Exception {
        start();
        awaitStartUpload();
        DiagLog.unexpected("first");
        DiagLog.maybeSend(activity);
        assertEquals(1, uploads().length());
        assertNull(prefs().getString("pending", null));
        DiagLog.unexpected("second");
        Portal.state.put("last_log_at", 0).put("logs", "broken");
        DiagLog.maybeSend(activity);
        assertEquals("second", prefs().getString("pending", null));
    }
}
