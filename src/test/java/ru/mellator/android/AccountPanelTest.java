package ru.mellator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Portal;

public class AccountPanelTest extends AppCase {
    static JSONObject lastPayment() throws Exception {
        JSONArray payments = Portal.state.getJSONArray("payments");
        return payments.getJSONObject(payments.length() - 1);
    }

    static EditText dialogField() {
        return (EditText) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void enterPromo(String code) {
        for (View view : Host.views(activity.body)) if (view instanceof EditText) ((EditText) view).setText(code);
        tap("Проверить код");
    }

    /** Buys or renews up to the bank page; returns the new payment. */
    JSONObject orderAndPay(String button, String price) throws Exception {
        tap(button);
        return pay(price);
    }

    JSONObject pay(String price) throws Exception {
        awaitScreen(price + " ₽");
        tap("Перейти к оплате");
        tap("💳 Оплатить " + price + " ₽");
        Host.await(() -> activity.panel.payDialog != null);
        return lastPayment();
    }

    @Test
    public void emptyAccountOffersTheBot() throws Exception {
        signIn("newbie");
        assertTrue(screen().contains("Подписок пока нет"));
        assertFalse(screen().contains("Последние оплаты"));
        tap("Открыть бота MellaTor");
        assertEquals("https://t.me/example_support_bot", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void buyingAPhoneSubscriptionOpensTheBankPage() throws Exception {
        signIn("ivan");
        tap("Купить VPN");
        awaitScreen("199 ₽");
        tap("3 месяца");
        JSONObject payment = pay("549");
        assertEquals(549, payment.getInt("amount"));
        assertEquals("pending", payment.getString("status"));
        assertEquals("status", activity.panel.screen);
        assertTrue(screen().contains("Заявка №" + payment.getInt("id")));
        assertEquals("https://portal.example/pay/" + payment.getInt("id"),
                shadowOf(Host.webView(activity.panel.payDialog)).getLastLoadedUrl());
    }

    @Test
    public void routerPurchaseTakesTheRouterPriceAndInvitedFriendsTheirDiscount() throws Exception {
        signIn("olga");
        tap("Купить VPN");
        awaitScreen("Скидка: 20%");
        assertTrue(screen().contains("159 ₽"));
        activity.onBackPressed();
        JSONObject payment = orderAndPay("VPN для роутера", "299");
        assertEquals("VPN для роутера · 1 месяц", payment.getString("tariff"));
    }

    @Test
    public void renewalOrdersTheQuotedAmount() throws Exception {
        Portal.state.put("payment_details", "");
        signIn("ivan");
        tap("Продлить VPN");
        awaitScreen("199 ₽");
        tap("12 месяцев");
        JSONObject payment = pay("1799");
        assertEquals("Продление ivan-11@mellator · 12 месяцев", payment.getString("tariff"));
    }

    @Test
    public void changedQuoteIsNotOrdered() throws Exception {
        signIn("ivan");
        tap("Продлить VPN");
        awaitScreen("199 ₽");
        Portal.state.getJSONArray("tariffs").getJSONObject(0).put("price", 249);
        int count = Portal.state.getJSONArray("payments").length();
        tap("Перейти к оплате");
        tap("💳 Оплатить 199 ₽");
        awaitScreen("Стоимость изменилась");
        assertEquals(count, Portal.state.getJSONArray("payments").length());
    }

    @Test
    public void pendingPaymentIsShownInsteadOfANewOne() throws Exception {
        Portal.state.getJSONArray("payments").put(new JSONObject("{\"id\": 600, \"account\": 1001, \"amount\": 549,"
                + " \"status\": \"pending\", \"tariff\": \"VPN · 3 месяца\"}"));
        signIn("ivan");
        assertTrue(screen().contains("Ожидает проверки"));
        tap("Продлить VPN");
        awaitScreen("199 ₽");
        tap("Перейти к оплате");
        tap("💳 Оплатить 199 ₽");
        awaitScreen("У тебя уже есть заявка на проверке");
        assertEquals("status", activity.panel.screen);
        assertEquals(600, activity.panel.paymentId);
    }

    @Test
    public void bankPageReturnClosesItAndRechecksTheStatus() throws Exception {
        signIn("ivan");
        JSONObject payment = orderAndPay("Купить VPN", "199");
        payment.put("status", "approved");
        assertTrue(Host.follow(Host.webView(activity.panel.payDialog), "https://portal.example/pay/return?id=1"));
        Host.await(() -> activity.panel.payDialog == null);
        awaitScreen("Оплата подтверждена");
        assertTrue(screen().contains("Подписка создана"));
    }

    @Test
    public void statusIsRefreshedByHandAndPolled() throws Exception {
        signIn("ivan");
        JSONObject payment = orderAndPay("Купить VPN", "199");
        activity.panel.payDialog.dismiss();
        Host.await(() -> !activity.panel.polling);
        tap("Обновить статус");
        Host.await(() -> !activity.panel.polling);
        assertTrue(screen().contains("Ожидает проверки"));
        payment.put("status", "approved");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        awaitScreen("Оплата подтверждена");
    }

    @Test
    public void giftCodeMakesANewSubscription() throws Exception {
        signIn("ivan");
        tap("Активировать промокод");
        enterPromo(" gift-ab3d-7kq2 ");
        awaitScreen("Это подарок! 1 мес. MellaTor");
        tap("Новая подписка на 1 мес.");
        awaitScreen("Готово! Создана подписка ivan-15@mellator.");
        Host.await(() -> !activity.loading && activity.findAnyPlan(15) != null);
    }

    @Test
    public void promoCodeExtendsAnOwnSubscription() throws Exception {
        signIn("ivan");
        tap("Активировать промокод");
        enterPromo("MELLA-90");
        awaitScreen("Код подходит: 3 мес. MellaTor");
        tap("Продлить ivan-11@mellator");
        awaitScreen("Готово! Продлена подписка ivan-11@mellator.");
        assertEquals(1924992000L + 90 * 86400, Portal.state.getJSONArray("subscriptions").getJSONObject(0).getLong("expires_at"));
    }

    @Test
    public void refusedAndFailedPromoCodes() throws Exception {
        signIn("ivan");
        tap("Активировать промокод");
        enterPromo("NOPE-000");
        awaitScreen("Код не найден или уже использован.");
        enterPromo("BROKEN-1");
        awaitScreen("Код подходит");
        tap("Новая подписка");
        awaitScreen("Не получилось активировать код, он остался действующим.");
    }

    @Test
    public void inviteShowsTheStateFigures() throws Exception {
        signIn("ivan");
        tap("Пригласить друга");
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(dialogMessage().contains("https://t.me/example_support_bot?start=ref1001"));
        assertTrue(dialogMessage().contains("Пришли: 2 · оплатили: 1\nНаград за год: 1 из 12"));
    }

    @Test
    public void shareByNameAndByLink() throws Exception {
        signIn("ivan");
        tap("👥 Поделиться");
        dialogField().setText(" @maria ");
        confirm();
        awaitScreen("Приглашение отправлено @maria в Telegram.");
        assertEquals(11, Portal.state.getJSONArray("shares").getJSONObject(1).getInt("subscription_id"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        tap("👥 Поделиться");
        confirm();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first && dialogMessage().contains("start=share-"));
    }

    @Test
    public void leavingASharedSubscriptionRemovesIt() throws Exception {
        signIn("ivan");
        assertNotNull(activity.findAnyPlan(13));
        tap("🚪 Выйти из подписки");
        confirm();
        awaitScreen("Готово: подписка больше не используется на этом аккаунте.");
        Host.await(() -> !activity.loading && activity.findAnyPlan(13) == null);
    }

    @Test
    public void wireguardConfigIsDownloadedWithTheSession() throws Exception {
        signIn("ivan");
        tap("⬇️ Скачать конфигурацию WireGuard");
        awaitScreen("Скачиваем keenetic_home.conf");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("https://portal.example/api/miniapp/vpn/subscriptions/12/wireguard?inbound=7",
                shadowOf(request).getUri().toString());
        Pair<String, String> header = shadowOf(request).getRequestHeaders().get(0);
        assertEquals("Cookie", header.first);
        assertTrue(header.second.startsWith("session="));
    }

    @Test
    public void renameShowsTheNewTitle() throws Exception {
        signIn("ivan");
        tap("✏️ Переименовать");
        dialogField().setText("Телефон мамы");
        confirm();
        awaitScreen("Подписка теперь называется «Телефон мамы».");
        Host.await(() -> !activity.loading && activity.findAnyPlan(11).optString("title").equals("Телефон мамы"));
    }

    @Test
    public void replyThatIsNotJsonAndAnExpiredSession() throws Exception {
        Portal.state.put("tariffs", "broken");
        signIn("ivan");
        tap("Купить VPN");
        awaitScreen("Сервис временно недоступен. Попробуй позже.");
        Portal.state.put("sessions", new JSONObject());
        tap("Назад к аккаунту");
        tap("Продлить VPN");
        awaitToast("Сессия закончилась. Войди через Telegram заново.");
        assertEquals(-1, activity.tab);
    }
}
