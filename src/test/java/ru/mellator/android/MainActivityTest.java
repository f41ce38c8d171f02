package ru.mellator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.Portal;

public class MainActivityTest extends AppCase {
    @Test
    public void signInThroughTelegramLoadsTheAccount() throws Exception {
        start();
        assertTrue(screen().contains("[Войти через Telegram]"));
        signIn("ivan");
        // The sign-in dialog closes once the page's return address is handed back to the app.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, activity.tab);
        assertEquals("1001", activity.accountId);
        String screen = screen();
        assertTrue(screen.contains("@ivan · VPN и доступы Balance"));
        assertTrue(screen.contains("Мой телефон") && screen.contains("📡  ivan-router-12@mellator"));
        assertTrue(screen.contains("Заявка №501 · 199 ₽"));
    }

    @Test
    public void signInPageKeepsItsOwnAddresses() throws Exception {
        start();
        tap("Войти через Telegram");
        // A Telegram address opened inside the sign-in page is not taken over by the app's client,
        // so the page keeps loading it and the dialog stays open.
        assertFalse(Host.follow(Host.webView(ShadowDialog.getLatestDialog()), "https://oauth.telegram.org/auth"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void expiredSessionReturnsToSignIn() throws Exception {
        signIn("ivan");
        int epoch = activity.accountEpoch;
        Portal.state.put("sessions", new JSONObject());
        activity.refresh();
        awaitToast("Сессия закончилась");
        assertEquals(-1, activity.tab);
        // The epoch must rise on expiry, separating work started under the old account from what
        // follows.
        assertTrue(activity.accountEpoch > epoch);
        // Expiry must also drop the portal cookie, or the next sign-in would reuse it.
        assertNull(CookieManager.getInstance().getCookie(MainActivity.PORTAL));
    }

    @Test
    public void subscriptionOnThisPhoneIsRegisteredAndSaved() throws Exception {
        signIn("ivan");
        tap("Использовать на этом телефоне");
        // Binding ends by switching to tab 0, so waiting for it means the registration reply has
        // been handled.
        Host.await(() -> activity.tab == 0);
        assertTrue(activity.deviceVerified);
        assertTrue(screen().contains("Устройств: 2 из 3"));
        assertTrue(screen().contains("Нидерланды"));
        JSONObject saved = activity.memory.read("1001");
        // The saved snapshot keeps the three nodes in the portal's order; node 1 is the Finnish
        // server, whose outbound params carry the grpc transport.
        List<VpnConfig.Node> nodes = ConnectionMemory.nodes(saved);
        assertEquals(3, nodes.size());
        assertEquals("fi.service.example", nodes.get(1).outbound.getString("server"));
        assertEquals("grpc", nodes.get(1).outbound.getJSONObject("params").getString("type"));
        assertEquals(11, saved.getInt("subscription_id"));
        assertEquals("@ivan", saved.getString("account"));
    }

    @Test
    public void serverTapSelectsAndSavesAndTheNextStartRestoresIt() throws Exception {
        signIn("ivan");
        tap("Использовать на этом телефоне");
        Host.await(() -> activity.tab == 0);
        activity.showTab(1);
        tap("Финляндия");
        assertTrue(screen().contains("[✓  Финляндия]"));
        // The id of the second server is what the saved snapshot must name as selected_server.
        String finland = ConnectionMemory.nodeId(activity.servers.get(1));
        assertEquals(finland, activity.memory.readLast().getString("selected_server"));

        // The stand-in holds every reply while the next start draws: the saved plan, servers and selection.
        synchronized (Portal.class) {
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(next.loading);
            assertEquals(0, next.tab);
            assertEquals(finland, next.selectedServer);
            String screen = Host.screen(next);
            assertTrue(screen.contains("Мой телефон") && screen.contains("Финляндия"));
            // Since no reply can confirm the registration, the restored screen must say it is
            // still unchecked.
            assertTrue(screen.contains("Регистрация телефона ещё не проверена."));
        }
    }

    @Test
    public void phonePastTheDeviceLimitIsRefused() throws Exception {
        // A limit of 1 on the first subscription makes binding this phone go over it.
        Portal.state.getJSONArray("subscriptions").getJSONObject(0).put("device_limit", 1);
        signIn("ivan");
        tap("Использовать на этом телефоне");
        awaitToast("На подписке уже 1 из 1 устройств");
        assertFalse(activity.loading);
        assertEquals(0, activity.boundSubscriptionId);
        // After the refusal nothing may be bound or saved, not even a half-written snapshot.
        assertNull(activity.memory.readLast());
    }

    @Test
    public void anotherAccountsSnapshotIsNotRestored() throws Exception {
        signIn("ivan");
        tap("Использовать на этом телефоне");
        Host.await(() -> activity.tab == 0);
        // The session ends while ivan's connection is still saved on the phone, and the next
        // sign-in is as maria.
        activity.expireSession();
        tap("Войти через Telegram");
        Host.signIn("maria");
        Host.await(() -> !activity.loading);
        assertEquals("1002", activity.accountId);
        // maria gets account 1002, so ivan's snapshot for 1001 must not be applied to her and she
        // has to pick a subscription herself.
        assertEquals(0, activity.boundSubscriptionId);
        assertTrue(activity.servers.isEmpty());
        assertTrue(screen().contains("Выбери подписку ниже"));
    }

    @Test
    public void signOutDeletesTheSavedConnection() throws Exception {
        signIn("ivan");
        tap("Использовать на этом телефоне");
        Host.await(() -> activity.tab == 0);
        activity.showTab(3);
        tap("Выйти из аккаунта");
        // Sign-out asks first; the positive button confirms it.
        confirm();
        assertEquals(-1, activity.tab);
        assertNull(activity.memory.readLast());
        assertNull(CookieManager.getInstance().getCookie(MainActivity.PORTAL));
        assertEquals("home", activity.panel.screen);
        // A fresh activity after sign-out starts signed out with nothing bound, because the saved
        // connection was deleted.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(-1, next.tab);
        assertEquals(0, next.boundSubscriptionId);
    }

    @Test
    public void tabsAndTheBackKey() throws Exception {
        signIn("ivan");
        activity.showTab(0);
        assertTrue(screen().contains("Подписка не выбрана"));
        activity.showTab(1);
        assertTrue(screen().contains("Сначала выбери подписку"));
        activity.showTab(2);
        assertTrue(screen().contains("MellaTor 1.0.0") && screen().contains("[Проверить обновления]"));
        activity.showTab(3);
        tap("Активировать промокод");
        // The first back closes the promo code panel and returns the account tab to home; only the
        // second back, with nothing left to close, finishes the activity.
        activity.onBackPressed();
        assertEquals("home", activity.panel.screen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverListSkipsWhatIsNotAVlessAddress() throws Exception {
        // Of the four lines after the comment, the vmess line is not vless and the third has no
        // user part and no port, so only two nodes are kept; the #fragment is percent-decoded into
        // the name and path=%2Fws into /ws, and a line without a fragment is named host:port.
        List<VpnConfig.Node> nodes = VpnConfig.parse("# servers\n"
                + "vmess://abc@a.example:443#Old\n"
                + "vless://11111111-2222-3333-4444-555555555555@b.example:8443?type=ws&path=%2Fws#%D0%9F%D0%B5%D1%80%D0%B2%D1%8B%D0%B9\n"
                + "vless://no-port.example#Broken\n"
                + "vless://22222222-2222-3333-4444-555555555555@c.example:443\n");
        assertEquals(2, nodes.size());
        assertEquals("Первый", nodes.get(0).name);
        assertEquals("/ws", nodes.get(0).outbound.getJSONObject("params").getString("path"));
        assertEquals("vless", nodes.get(0).outbound.getString("type"));
        assertEquals(8443, nodes.get(0).outbound.getInt("port"));
        assertEquals("c.example:443", nodes.get(1).name);
    }

    @Test
    public void supportOpensTheBot() throws Exception {
        start();
        tap("Поддержка");
        assertEquals("https://t.me/example_support_bot",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
