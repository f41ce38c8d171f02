/*
 * The start: runs MainActivity under Robolectric with the stand-ins from stubs/ and prints what
 * the screen shows: the first screen, then the account tab after signing in on the portal's
 * sign-in page as -Dstart.user (default ivan) with the state -Dstart.state (default stubs/state.json).
 * Run it with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.mellator.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp(System.getProperty("start.state", "stubs/state.json"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("Первый экран", activity);
        if (activity.tab == -1) {
            Host.click(activity.body, "Войти через Telegram");
            Host.signIn(System.getProperty("start.user", "ivan"));
        }
        Host.await(() -> !activity.loading);
        print("Аккаунт", activity);
    }

    static void print(String title, MainActivity activity) {
        System.out.println("\n===== " + title + " =====\n" + Host.screen(activity)
                + (ShadowToast.getLatestToast() == null ? "" : "(сообщение: " + ShadowToast.getTextOfLatestToast() + ")\n"));
    }
}
