package ru.mellator.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.CookieManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the real MainActivity against the stand-ins, as a new user on a new phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void fresh() throws Exception {
        Host.setUp("stubs/state.json");
        CookieManager.getInstance().removeAllCookies(null);
        // DiagLog keeps its first Context for the process; each test has a new app.
        for (String name : new String[] {"app", "file"}) {
            // The fields are static, so set(null, null) clears them on the class itself rather
            // than on an instance.
            Field field = DiagLog.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Pressing the button opens the sign-in dialog that Host.signIn reads its WebView from; the
     * wait then lasts until the account load has ended.
     */
    MainActivity signIn(String name) throws Exception {
        start();
        tap("Войти через Telegram");
        Host.signIn(name);
        Host.await(() -> !activity.loading);
        return activity;
    }

    String screen() {
        return Host.screen(activity);
    }

    void tap(String label) {
        Host.click(activity.body, label);
    }

    void awaitScreen(String text) throws InterruptedException {
        Host.await(() -> screen().contains(text));
    }

    void awaitToast(String text) throws InterruptedException {
        Host.await(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }

    void confirm(int button) {
        // Idling the main looper lets the click's handlers run before the test checks what
        // followed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void confirm() {
        confirm(AlertDialog.BUTTON_POSITIVE);
    }
}
