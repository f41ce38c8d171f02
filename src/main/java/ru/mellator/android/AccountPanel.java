/*
 * Runs the account tab of the activity: show() rebuilds the whole body from the string in screen
 * (home, renew, promo, transfer or status), and each user action changes fields and then calls
 * show() again. Network work goes through net(), which runs a Job on a.io; each Job posts its
 * result back to a.main and drops it if generation or a.accountEpoch changed after the request
 * started. Server replies pass through response, promoResponse or shareResponse, which turn HTTP
 * codes and error keys into SafeError, AuthExpired or Pending, and net shows those in the notice
 * line. Buying or renewing goes from a price (offers or quote) to the transfer screen, then submit
 * creates an order, and the status screen follows it through maybePoll, refreshPayment and an
 * in-app payment WebView.
 */
package ru.mellator.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are written on the main thread. The Job bodies run on a.io and hand their results back
 * through a.main.post, so the render methods only ever see committed values.
 */
final class AccountPanel {
    /**
     * A network task body that may throw; net catches any Exception it raises and turns it into a
     * notice or a session expiry.
     */
    interface Job { void run() throws Exception; }

    /**
     * Raised by the reply parsers on HTTP 401; net handles it by calling a.expireSession and
     * showing the message, and does not write the notice.
     */
    static class AuthExpired extends MainActivity.SafeError {
        AuthExpired() { super("Сессия закончилась. Войди через Telegram заново."); }
    }

    /**
     * Raised for the pending_payment_exists error. It carries the existing payment id, so net can
     * switch to the status screen for that payment and no duplicate order is created.
     */
    static class Pending extends MainActivity.SafeError {
        final int id;
        Pending(int id) {
            super("У тебя уже есть заявка на проверке. Новая заявка не создана.");
            this.id = id;
        }
    }

    final MainActivity a;
    /**
     * Picks the renderer in show(); any value other than the four named screens falls back to the
     * home screen.
     */
    String screen = "home";
    /**
     * Manual payment instructions from the server; a non-empty value counts as a way to pay even
     * when online is false.
     */
    String details = "";
    /**
     * Text shown under the page title by column(); it survives re-renders, unlike the view that
     * shows it.
     */
    String notice = "";
    /**
     * Subscription being renewed; 0 while buying a new one, so the find-plan lookup by this id is
     * used only for renewals.
     */
    int renewalSid = 0;
    /**
     * Selected period in days, set from the 30/90/180/365 grid in renderRenew and sent with quotes
     * and orders.
     */
    int days = 30;
    /**
     * Priced offer for the current days; null means not yet calculated or not available, and that
     * keeps the pay button disabled.
     */
    JSONObject quote;
    /**
     * Bumped whenever a screen is left or a choice is replaced; async callbacks compare it with
     * the value they captured and drop stale results.
     */
    int generation = 0;
    /**
     * Payment followed on the status screen; values below 1 stop refreshPayment and maybePoll.
     */
    int paymentId = 0;
    /**
     * Plan list from the checkout endpoint; offerQuote reads it only in the buying flow.
     */
    JSONArray offers;
    /**
     * True while a request started by this panel is running; it disables pay and promo buttons and
     * blocks double submits.
     */
    boolean working = false;
    /**
     * Guards refreshPayment so that only one status request is in flight; net clears it on any
     * error.
     */
    boolean polling = false;
    /**
     * elapsedRealtime of the last status request; setting it to 0 lets the next maybePoll run at
     * once.
     */
    long lastStatusPoll = 0;
    /**
     * Whether the server offers online card payment; it chooses between the in-app payment page
     * and the manual details text.
     */
    boolean online = false;
    /**
     * Payment page link returned by the order call; only https links are ever opened.
     */
    String payUrl = "";
    Dialog payDialog; // единственное окно оплаты (страница банка)
    /**
     * True for a new subscription and false for renewing renewalSid; it changes titles, endpoints
     * and how prices are found.
     */
    boolean buying = false;
    /**
     * In the buying flow, prices come from router_price and the discount is shown as 0.
     */
    boolean buyRouter = false;
    /**
     * Live contents of the promo field, kept here so that a re-render keeps what the user typed.
     */
    String promoCode = "";
    /**
     * Code as confirmed by the check call; promoRedeem refuses to run while it is empty.
     */
    String promoChecked = "";
    /**
     * Final message of a redemption, shown under the promo card.
     */
    String promoStatus = "";
    /**
     * Check reply with kind, days and extendable targets; null hides the result card.
     */
    JSONObject promoInfo;
    /**
     * The notice view on the current screen; it is null between clearing the body and the next
     * column() call.
     */
    TextView noticeView;

    AccountPanel(MainActivity activity) {
        a = activity;
    }

    void reset() {
        // Bumping generation makes any reply still in flight be ignored after the state below is
        // wiped.
        generation++;
        screen = "home";
        details = "";
        notice = "";
        quote = null;
        paymentId = 0;
        online = false;
        payUrl = "";
        renewalSid = 0;
        buying = false;
        buyRouter = false;
        promoCode = "";
        promoChecked = "";
        promoStatus = "";
        promoInfo = null;
        offers = null;
        working = false;
        polling = false;  // иначе опрос после выхода больше не стартует
        lastStatusPoll = 0;
    }

    void note(String value) {
        // Updates the visible notice without a full re-render, so callbacks that do not call
        // show() still show their message.
        notice = value;
        if (noticeView != null) noticeView.setText(value);
    }

    void show() {
        // Every screen is built from scratch; the old noticeView is dropped so that note() does
        // not write into a detached view.
        a.body.removeAllViews();
        noticeView = null;
        if ("renew".equals(screen)) renderRenew();
        else if ("promo".equals(screen)) renderPromo();
        else if ("transfer".equals(screen)) renderTransfer();
        else if ("status".equals(screen)) renderStatus();
        else renderHome();
    }

    /** Аппаратная «назад» внутри экрана. false — уже на главном экране аккаунта. */
    boolean back() {
        // Returns false on the home screen so the caller can handle the back key itself.
        if ("home".equals(screen)) return false;
        // Abandons any pending quote, order or poll: its late reply no longer matches generation,
        // and the flags are cleared so buttons work again.
        generation++;
        working = false;
        polling = false;
        buying = false;
        screen = "home";
        quote = null;
        show();
        return true;
    }

    LinearLayout column(String title, String subtitle) {
        // The notice view is stored so that note() can change it later without rebuilding the
        // page.
        LinearLayout layout = a.page(title, subtitle);
        noticeView = a.text(notice, 13, a.muted);
        layout.addView(noticeView);
        return layout;
    }

    Button action(LinearLayout parent, String title, boolean primary, Runnable onClick) {
        Button button = a.button(title, primary);
        parent.addView(button);
        // Wraps a Runnable as the click handler and returns the button so callers can enable,
        // disable or fade it.
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    static String expiry(JSONObject item) {
        // Accepts either key. Values below 10^11 are treated as seconds and multiplied by 1000,
        // and larger ones are taken as milliseconds; zero, negative or missing gives the no-limit
        // text.
        long value = item.optLong("expires_at", item.optLong("expiresAt", 0));
        if (value <= 0) return "Без ограничения по сроку";
        if (value < 100000000000L) value *= 1000;
        return "До " + DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("ru")).format(new Date(value));
    }

    static String paymentLabel(String status) {
        // Maps the server status to a Russian label; an unknown or empty status gets the generic
        // "being clarified" text.
        if ("approved".equals(status)) return "Оплата подтверждена";
        if ("rejected".equals(status)) return "Оплата отклонена";
        if ("processing".equals(status)) return "Продлеваем подписку";
        if ("pending".equals(status)) return "Ожидает проверки";
        return "Статус уточняется";
    }

    void renderHome() {
        // Home lists the phone's chosen plan, every phone and router subscription, buying, promo,
        // referral, recent payments and account actions, in that order.
        LinearLayout layout = column("Твой аккаунт", a.account + " · VPN и доступы Balance");

        LinearLayout phoneCard = a.card(layout);
        phoneCard.addView(a.text("Этот телефон", 17, a.ink));
        // Null when no subscription is bound to this phone; that changes both the plan line and
        // the hint below it.
        JSONObject selected = a.currentPlan();
        phoneCard.addView(a.text(selected == null ? "Выбери подписку ниже" : a.planName(selected),
                15, a.ink));
        // Three cases: nothing chosen, chosen and verified, or chosen but the phone is not yet
        // verified.
        phoneCard.addView(a.text(selected == null
                ? "Регистрация выполняется один раз. Выбор сохранится для следующих запусков."
                : a.deviceVerified
                ? "Регистрация подтверждена. Подписка и сервер сохранены для следующего запуска."
                : "Выбор сохранён. Перед подключением проверим регистрацию телефона.", 13, a.muted));
        // The device counter appears only when the server reports a positive limit.
        if (a.deviceLimit > 0) phoneCard.addView(a.text(
                "Устройств: " + a.deviceCount + " из " + a.deviceLimit, 12, a.muted));
        if (selected != null) action(phoneCard, "Перейти к VPN", false, () -> a.showTab(0));

        // The empty-state card with the bot link appears only when there are neither phone plans
        // nor router plans.
        if (a.plans.isEmpty() && a.routerPlans.isEmpty()) {
            LinearLayout start = a.card(layout);
            start.addView(a.text("Подписок пока нет", 18, a.ink));
            start.addView(a.text("Купи подписку ниже или возьми пробный доступ в боте. Продлевать её можно будет прямо в приложении.",
                    14, a.muted));
            action(start, "Открыть бота MellaTor", true, () -> a.openExternal("https://t.me/example_support_bot"));
        }

        for (JSONObject plan : a.plans) {
            int sid = plan.optInt("id");
            // Marks the plan bound to this phone; it gets a check mark and no select button.
            boolean selectedForPhone = sid == a.boundSubscriptionId;
            LinearLayout card = a.card(layout);
            card.addView(a.text((selectedForPhone ? "✓  " : "") + a.planName(plan), 18, a.ink));
            card.addView(a.text(plan.optBoolean("active") ? "Подписка активна"
                    : "Нужно продлить или проверить подписку", 13,
                    plan.optBoolean("active") ? 0xff40876b : a.muted));
            card.addView(a.text(expiry(plan), 14, a.muted));
            // A shared plan is renewed by its owner, so the receiver can only leave it; own plans
            // get renew, rename and share.
            if (plan.optBoolean("shared")) {
                card.addView(a.text("👥 Поделился " + plan.optString("shared_by")
                        + " · продлевает владелец", 12, a.muted));
                action(card, "🚪 Выйти из подписки", false, () -> leave(sid, plan));
            } else {
                action(card, "Продлить VPN", true, () -> renew(sid));
                action(card, "✏️ Переименовать", false, () -> rename(sid, plan));
                action(card, "👥 Поделиться", false, () -> share(sid, plan));
            }
            if (!selectedForPhone) {
                Button select = action(card, "Использовать на этом телефоне", false,
                        () -> a.chooseSubscription(sid));
                // Selecting needs an active plan with a connection link and no account load
                // running; a disabled button is drawn at half opacity.
                select.setEnabled(plan.optBoolean("active") && MainActivity.planHasLink(plan) && !a.loading);
                select.setAlpha(select.isEnabled() ? 1f : 0.5f);
            } else {
                card.addView(a.text("Выбрана для этого телефона. Сменить можно в этом разделе.", 12, a.muted));
                // Choosing the same plan again runs device verification when the bound plan is
                // active but not yet verified.
                if (!a.deviceVerified && plan.optBoolean("active")) {
                    action(card, "Проверить / активировать телефон", false, () -> a.chooseSubscription(sid));
                }
            }
        }

        // Router plans never get a select button because they do not connect on the phone.
        for (JSONObject plan : a.routerPlans) {
            int sid = plan.optInt("id");
            LinearLayout card = a.card(layout);
            card.addView(a.text("📡  " + a.planName(plan), 18, a.ink));
            card.addView(a.text("Подписка для роутера", 13, a.accent));
            card.addView(a.text(plan.optBoolean("active") ? "Подписка активна"
                    : "Нужно продлить или проверить подписку", 13,
                    plan.optBoolean("active") ? 0xff40876b : a.muted));
            card.addView(a.text(expiry(plan), 14, a.muted));
            card.addView(a.text("Работает на роутере. На телефоне эта подписка не подключается.",
                    12, a.muted));
            // WireGuard download is offered only for active plans owned by this account.
            if (plan.optBoolean("active") && !plan.optBoolean("shared")) {
                action(card, "⬇️ Скачать конфигурацию WireGuard", false, () -> routerWireguard(sid));
            }
            if (plan.optBoolean("shared")) {
                card.addView(a.text("👥 Поделился " + plan.optString("shared_by")
                        + " · продлевает владелец", 12, a.muted));
                action(card, "🚪 Выйти из подписки", false, () -> leave(sid, plan));
            } else {
                action(card, "Продлить VPN", true, () -> renew(sid));
                action(card, "✏️ Переименовать", false, () -> rename(sid, plan));
            }
        }

        LinearLayout buy = a.card(layout);
        buy.addView(a.text("Новая подписка", 18, a.ink));
        buy.addView(a.text("Купи ещё одну подписку — для себя, близких или роутера. Оплата картой или по СБП, подписка появится здесь сразу после оплаты.", 13, a.muted));
        action(buy, "Купить VPN", true, () -> buy(false));
        action(buy, "VPN для роутера", false, () -> buy(true));

        // Промокод: подарок для себя/друга и промокод Balance.
        LinearLayout promo = a.card(layout);
        promo.addView(a.text("Промокод", 18, a.ink));
        promo.addView(a.text("Подарочный код или промокод MellaTor: новая подписка или продление своей.", 13, a.muted));
        action(promo, "Активировать промокод", false, () -> {
            // Leaving home through here bumps generation so a late reply from another screen
            // cannot redraw over the promo screen.
            generation++;
            polling = false;
            working = false;
            screen = "promo";
            notice = "";
            // Clears the last check and redemption result but keeps promoCode, so the field shows
            // the earlier text.
            promoStatus = "";
            promoInfo = null;
            show();
        });

        LinearLayout ref = a.card(layout);
        ref.addView(a.text("👥 Пригласить друга", 18, a.ink));
        ref.addView(a.text("Другу — скидка 20% на первую покупку, тебе — подарочный код на 30 дней, когда он оплатит. Подарок другу тоже считается приглашением.", 13, a.muted));
        action(ref, "Пригласить друга", true, () -> invite());
        action(ref, "🎁 Подарить VPN в боте", false, () -> a.openExternal("https://t.me/example_support_bot"));

        if (a.payments.length() > 0) {
            layout.addView(a.text("Последние оплаты", 18, a.ink));
            // Shows at most the first five entries of a.payments, whatever order they are stored
            // in.
            for (int i = 0; i < Math.min(5, a.payments.length()); i += 1) {
                JSONObject payment = a.payments.optJSONObject(i);
                if (payment == null) continue;
                LinearLayout card = a.card(layout);
                card.addView(a.text("Заявка №" + payment.optInt("id") + " · "
                        + payment.optInt("amount") + " ₽", 15, a.ink));
                card.addView(a.text(paymentLabel(payment.optString("status")), 13, a.muted));
                // The status button is offered only for payments that can still change: pending or
                // processing.
                if ("pending".equals(payment.optString("status"))
                        || "processing".equals(payment.optString("status"))) {
                    // Local copy of the id for the lambda; it shadows the field, which the lambda
                    // sets through this.paymentId.
                    int paymentId = payment.optInt("id");
                    action(card, "Посмотреть статус", false, () -> {
                        generation++;
                        polling = false;
                        // Resetting lastStatusPoll lets the first poll run at once instead of
                        // waiting out the 10 second gap.
                        lastStatusPoll = 0;
                        this.paymentId = paymentId;
                        // The payment link of an older payment is not known here, so online and
                        // payUrl are cleared and the status screen offers no open-payment button.
                        online = false;
                        payUrl = "";
                        screen = "status";
                        notice = "";
                        show();
                    });
                }
            }
        }

        action(layout, "Обновить аккаунт", false, () -> a.refresh());
        action(layout, "Поддержка", false, () -> a.openSupport());
        // Logging out needs confirmation because it removes the saved connection from the phone.
        action(layout, "Выйти из аккаунта", false, () -> new AlertDialog.Builder(a)
                .setTitle("Выйти из аккаунта?")
                .setMessage("VPN отключится. Сохранённое подключение этого аккаунта будет удалено с телефона.")
                .setNegativeButton("Остаться", null)
                .setPositiveButton("Выйти", (dialog, which) -> a.logout())
                .show());
    }

    void buy(boolean router) {
        // Starts the purchase flow: renewalSid 0 and buying true select the checkout endpoints,
        // and the screen shows a loading state until offers arrive.
        generation++;
        polling = false;
        renewalSid = 0;
        buying = true;
        buyRouter = router;
        days = 30;
        quote = null;
        offers = null;
        details = "";
        screen = "renew";
        notice = "Получаем стоимость…";
        working = true;
        show();
        fetchOffers();
    }

    void fetchOffers() {
        // Captured counters let the reply be dropped if the user left this screen or switched
        // account meanwhile.
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        net(requestGeneration, requestEpoch, () -> {
            JSONObject payload = response(a.request(
                    "https://portal.example/api/miniapp/vpn/v3/checkout/plans",
                    "GET", null, true, false));
            // getJSONArray throws if the list is missing; that error is not a SafeError, so net
            // shows the generic connection message.
            JSONArray nextOffers = payload.getJSONArray("plans");
            String nextDetails = payload.optString("payment_details");
            boolean nextOnline = payload.optBoolean("online_payment");
            a.main.post(() -> {
                if (requestGeneration != generation || requestEpoch != a.accountEpoch) return;
                offers = nextOffers;
                details = nextDetails;
                online = nextOnline;
                working = false;
                quote = offerQuote();
                // The notice warns when there is neither online payment nor manual payment
                // details.
                notice = online || !details.trim().isEmpty() ? ""
                        : "Оплата временно недоступна. Напиши в поддержку.";
                // Redraws only while a.tab is 3, so a reply does not rebuild this view while
                // another tab is showing.
                if (a.tab == 3) show();
            });
        });
    }

    JSONObject offerQuote() {
        // Returns null before offers load or when no offer has exactly the chosen days; for
        // example, with days 90 and offers only for 30 and 365, there is no quote and paying stays
        // disabled.
        if (offers == null) return null;
        for (int i = 0; i < offers.length(); i += 1) {
            JSONObject offer = offers.optJSONObject(i);
            if (offer != null && offer.optInt("days") == days) {
                try {
                    int price = offer.optInt(buyRouter ? "router_price" : "price");
                    // A missing or zero price for the chosen kind counts as unavailable; a router
                    // purchase with router_price 0 gives no quote.
                    if (price <= 0) return null;
                    return VpnConfig.obj(
                            "days", days,
                            "price", price,
                            "discount", buyRouter ? 0 : offer.optInt("discount_percent"),
                            "label", (buyRouter ? "VPN для роутера · " : "VPN · ") + offer.optString("name"));
                } catch (Exception error) {
                    // A failure while building the quote object is treated like a missing offer.
                    return null;
                }
            }
        }
        return null;
    }

    void renew(int sid) {
        // Starts renewing an existing subscription; unlike buy, prices come from the server per
        // request, and fetchQuote(true) also reloads the catalog for payment details.
        generation++;
        polling = false;
        buying = false;
        renewalSid = sid;
        days = 30;
        quote = null;
        details = "";
        screen = "renew";
        notice = "Получаем стоимость продления…";
        working = true;
        show();
        fetchQuote(true);
    }

    void renderRenew() {
        // Looks the plan up by renewalSid for the subtitle; while buying, this lookup is not used.
        JSONObject plan = a.findAnyPlan(renewalSid);
        String title, subtitle;
        if (buying) {
            title = buyRouter ? "VPN для роутера" : "Купить VPN";
            subtitle = buyRouter
                    ? "Подписка для роутера — один роутер, без лимита трафика"
                    : "Новая подписка: до 3 устройств, без лимита трафика";
        } else {
            title = "Продлить VPN";
            subtitle = plan == null ? "Выбранная подписка" : a.planName(plan);
        }
        LinearLayout layout = column(title, subtitle);

        LinearLayout period = a.card(layout);
        period.addView(a.text("На какой срок?", 18, a.ink));
        // Values and labels share the index row*2+column; row 1, column 0 gives index 2, which is
        // 180 days and "6 месяцев".
        int[] values = {30, 90, 180, 365};
        String[] labels = {"1 месяц", "3 месяца", "6 месяцев", "12 месяцев"};
        for (int row = 0; row < 2; row += 1) {
            LinearLayout line = new LinearLayout(a);
            for (int column = 0; column < 2; column += 1) {
                int value = values[row * 2 + column];
                // The current period is drawn as the primary button.
                Button choice = a.button(labels[row * 2 + column], value == days);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Splits a 10dp gap between the two columns and adds 8dp above each row.
                params.setMargins(column == 0 ? 0 : a.dp(5), a.dp(8), column == 0 ? a.dp(5) : 0, 0);
                line.addView(choice, params);
                choice.setOnClickListener(v -> {
                    // Clicking the period already selected changes nothing and sends no request.
                    if (days == value) return;
                    // Purchase prices come from the offers already loaded, so a new period is
                    // priced locally without a request.
                    if (buying) {
                        days = value;
                        quote = offerQuote();
                        show();
                        return;
                    }
                    // For renewals, bumping generation discards a quote still in flight for the
                    // previous period before the new one is requested.
                    generation++;
                    days = value;
                    quote = null;
                    working = true;
                    notice = "Рассчитываем выбранный срок…";
                    show();
                    // false keeps the cached payment details; fetchQuote still reloads the catalog
                    // if they are empty.
                    fetchQuote(false);
                });
            }
            period.addView(line);
        }
        a.space(period, 14);
        // The price reads "Рассчитываем…" while there is no quote, whether loading is running or
        // has failed.
        period.addView(a.text(quote == null ? "Рассчитываем…" : quote.optInt("price") + " ₽", 30, a.ink));
        period.addView(a.text(buying
                ? "Стоимость учитывает текущую скидку."
                : "Стоимость учитывает скидку, страны и опции подписки.", 12, a.muted));
        if (quote != null && quote.optInt("discount") > 0) {
            period.addView(a.text("Скидка: " + quote.optInt("discount") + "%", 13, a.accent));
        }

        Button pay = action(period, "Перейти к оплате", true, () -> {
            screen = "transfer";
            notice = "";
            show();
        });
        // Payment opens only when no request is running, a quote exists and either online payment
        // is on or payment details are non-empty.
        pay.setEnabled(!working && quote != null && (online || !details.trim().isEmpty()));
        pay.setAlpha(pay.isEnabled() ? 1f : 0.5f);
        // Retry appears only after loading finished without a quote; renewal reloads the catalog
        // only if no details were ever received.
        if (!working && quote == null) {
            action(period, "Повторить расчёт", false, () -> {
                working = true;
                show();
                if (buying) fetchOffers();
                else fetchQuote(details.isEmpty());
            });
        }
        // Goes through back(), so pending requests are abandoned the same way as with the hardware
        // key.
        action(layout, "Назад к аккаунту", false, () -> back());
    }

    void net(int requestGeneration, int requestEpoch, Job job) {
        // Only failures are handled here; a successful Job must post its own result and check the
        // counters itself.
        a.io.execute(() -> {
            try {
                job.run();
            } catch (Exception error) {
                a.main.post(() -> {
                    // A failure from an abandoned screen, another account or a destroyed activity
                    // is dropped silently.
                    if (requestGeneration != generation || requestEpoch != a.accountEpoch
                            || a.isDestroyed()) return;
                    // Any failure clears both flags, so buttons re-enable and polling can start
                    // again.
                    working = false;
                    polling = false;
                    // An expired session is handed to the activity, and the notice is left as it
                    // was.
                    if (error instanceof AuthExpired) {
                        a.expireSession();
                        a.message(error.getMessage());
                        return;
                    }
                    // An existing pending payment moves the panel to its status screen and reloads
                    // the account so the payment appears in a.payments; its message then goes to
                    // the notice below.
                    if (error instanceof Pending) {
                        paymentId = ((Pending) error).id;
                        screen = "status";
                        a.refresh();
                    }
                    // Only SafeError texts reach the user; any other exception gets the generic
                    // connection message.
                    note(error instanceof MainActivity.SafeError ? error.getMessage() :
                            "Не удалось получить ответ. Проверь соединение и обнови статус заявки перед повторной отправкой.");
                    // Redraws only on the account tab; elsewhere the notice waits for the next
                    // show().
                    if (a.tab == 3) show();
                });
            }
        });
    }

    JSONObject response(MainActivity.Response reply) throws Exception {
        // A body that is not JSON gives the "service unavailable" error whatever the HTTP code.
        JSONObject payload;
        try {
            payload = new JSONObject(reply.text);
        } catch (Exception error) {
            throw new MainActivity.SafeError("Сервис временно недоступен. Попробуй позже.");
        }
        // Success needs both HTTP 200 and ok true; a 200 with ok false falls through to the error
        // mapping.
        if (reply.code == 200 && payload.optBoolean("ok")) return payload;
        String error = payload.optString("error");
        // 401 is checked before the error keys, so an expired session wins over any error text.
        if (reply.code == 401) throw new AuthExpired();
        // Known error keys become specific messages; for example, HTTP 409 with
        // pending_payment_exists and payment_id 17 raises Pending(17). Any other key gives the
        // generic preparation error.
        if ("quote_changed".equals(error)) {
            throw new MainActivity.SafeError(
                    "Стоимость изменилась. Не оплачивай повторно: обнови расчёт или напиши в поддержку, если оплата уже прошла.");
        }
        if ("pending_payment_exists".equals(error)) {
            throw new Pending(payload.optInt("payment_id"));
        }
        if ("subscription_inactive".equals(error)) {
            throw new MainActivity.SafeError(
                    "Сервис не разрешил продление этой подписки. Напиши в поддержку.");
        }
        if ("free_option_requires_support".equals(error)) {
            throw new MainActivity.SafeError("Для бесплатного продления обратись в поддержку.");
        }
        throw new MainActivity.SafeError("Не удалось подготовить продление. Обнови аккаунт или попробуй позже.");
    }

    void fetchQuote(boolean needCatalog) {
        // Sid and days are captured so the reply can be checked against what was asked, even if
        // the user picks another period meanwhile.
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        final int requestedSid = renewalSid;
        final int requestedDays = days;
        net(requestGeneration, requestEpoch, () -> {
            // Reads the current details on the io thread as a starting point; they are replaced
            // only if the catalog is loaded.
            String nextDetails = details;
            boolean nextOnline = online;
            // The catalog is fetched on the first load or when no payment details are known yet.
            if (needCatalog || nextDetails.trim().isEmpty()) {
                JSONObject catalog = response(a.request(
                        "https://portal.example/api/miniapp/vpn/v5/catalog",
                        "GET", null, true, false));
                nextDetails = catalog.optString("payment_details");
                nextOnline = catalog.optBoolean("online_payment");
            }
            JSONObject quoteResponse = response(a.request(
                    "https://portal.example/api/miniapp/vpn/v5/subscriptions/"
                            + requestedSid + "/quote?kind=extend&days=" + requestedDays,
                    "GET", null, true, false));
            JSONObject nextQuote = quoteResponse.getJSONObject("quote");
            // The quote must echo the requested days and subscription and have a positive price
            // (missing price reads as -1); asking for 90 days and getting 30 back is an error, not
            // a quote.
            if (nextQuote.optInt("days") != requestedDays
                    || nextQuote.optInt("subscription_id") != requestedSid
                    || nextQuote.optInt("price", -1) <= 0) {
                throw new MainActivity.SafeError(
                        "Не удалось подтвердить сумму продления. Напиши в поддержку.");
            }
            // nextDetails and nextOnline are reassigned above, so final copies are needed for the
            // posted lambda.
            String committedDetails = nextDetails;
            boolean committedOnline = nextOnline;
            a.main.post(() -> {
                if (requestGeneration != generation || requestEpoch != a.accountEpoch) return;
                quote = nextQuote;
                details = committedDetails;
                online = committedOnline;
                working = false;
                // Same availability rule as in fetchOffers: neither online payment nor details
                // means paying is not possible.
                notice = online || !details.trim().isEmpty() ? "" :
                        "Оплата временно недоступна. Напиши в поддержку.";
                if (a.tab == 3) show();
            });
        });
    }

    void renderTransfer() {
        // Without a quote there is nothing to pay, so the renew screen is shown and also stored in
        // screen.
        if (quote == null) {
            screen = "renew";
            renderRenew();
            return;
        }
        JSONObject plan = a.findAnyPlan(renewalSid);
        String title, subtitle;
        if (buying) {
            title = "Оплата подписки";
            subtitle = quote.optString("label");
        } else {
            title = "Оплата продления";
            subtitle = plan == null ? "Выбранная подписка" : a.planName(plan);
        }
        LinearLayout layout = column(title, subtitle);
        LinearLayout card = a.card(layout);
        card.addView(a.text(quote.optInt("price") + " ₽", 32, a.ink));
        card.addView(a.text(quote.optString("label"), 15, a.muted));
        a.space(card, 12);
        // With online payment, the pay button submits an order; the screen returns early and the
        // manual details are not shown.
        if (online) {
            card.addView(a.text("Оплата картой или по СБП. Страница оплаты откроется прямо в приложении — после оплаты всё выдастся автоматически.", 14, a.muted));
            // While an order is being created the button shows progress text and is disabled,
            // which blocks a second order.
            action(card, working ? "Создаём оплату…" : "💳 Оплатить " + quote.optInt("price") + " ₽", true, this::submit)
                    .setEnabled(!working);
            action(layout, "Изменить срок", false, () -> {
                // Changing the period is ignored while an order request runs, so its result cannot
                // land on a different price.
                if (working) return;
                screen = "renew";
                show();
            });
            return;
        }
        // Manual payment shows the server's details text as it is, or an unavailable text when it
        // is empty.
        card.addView(a.text(details.trim().isEmpty()
                ? "Оплата временно недоступна. Попробуй чуть позже или напиши в поддержку."
                : details, 14, a.muted));
        action(card, "Поддержка", false, () -> a.openSupport());
        action(layout, "Изменить срок", false, () -> {
            if (working) return;
            screen = "renew";
            show();
        });
    }

    void submit() {
        // Guards against a double tap creating two orders.
        if (working || quote == null) return;
        working = true;
        notice = "";
        show();
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        // All inputs are taken now, because the fields may change while the request runs.
        final int sid = renewalSid;
        final int requestedDays = days;
        final boolean purchase = buying;
        final boolean router = buyRouter;
        final int amount = quote.optInt("price");
        net(requestGeneration, requestEpoch, () -> {
            JSONObject result;
            // A purchase posts days and the router flag to checkout; a renewal posts days and the
            // expected amount, so the server can reply with quote_changed if the price has moved.
            if (purchase) {
                result = response(a.request(
                        "https://portal.example/api/miniapp/vpn/v3/checkout/order",
                        "POST",
                        VpnConfig.obj("days", requestedDays, "router", router),
                        true, false));
            } else {
                result = response(a.request(
                        "https://portal.example/api/miniapp/vpn/v5/subscriptions/"
                                + sid + "/order?kind=extend",
                        "POST",
                        VpnConfig.obj("days", requestedDays, "expected_amount", amount),
                        true, false));
            }
            // The order must echo the quoted amount and give a positive payment id; for a quote of
            // 300 and a reply amount of 350 the user is told to check the status and not pay
            // again.
            if (result.optInt("amount") != amount || result.optInt("payment_id") < 1) {
                throw new MainActivity.SafeError(
                        "Нужно уточнить статус оплаты. Открой аккаунт и обнови заявки; не оплачивай повторно.");
            }
            a.main.post(() -> {
                if (requestGeneration != generation || requestEpoch != a.accountEpoch) return;
                working = false;
                paymentId = result.optInt("payment_id");
                payUrl = result.optString("pay_url");
                screen = "status";
                // The "request saved" text is shown unless there is a payment page to open.
                notice = online && !payUrl.isEmpty() ? ""
                        : "Заявка сохранена. Как только оплата пройдёт, всё выдастся автоматически.";
                if (a.tab == 3) show();
                // Reloads the account so the new payment appears in a.payments for the status
                // screen.
                a.refresh();
                // The payment page opens only for online payment and an https link.
                if (online && payUrl.startsWith("https://")) openPay(payUrl);
            });
        });
    }

    void renderStatus() {
        String title, kind;
        if (buying) {
            title = "Заявка №" + paymentId;
            kind = "Покупка VPN";
        } else {
            title = "Заявка №" + paymentId;
            kind = "Продление VPN";
        }
        LinearLayout layout = column(title, kind);
        // Finds the followed payment in the account's list; until it appears there it is shown as
        // pending.
        JSONObject payment = null;
        for (int i = 0; i < a.payments.length(); i += 1) {
            JSONObject candidate = a.payments.optJSONObject(i);
            if (candidate != null && candidate.optInt("id") == paymentId) {
                payment = candidate;
                break;
            }
        }
        String status = payment == null ? "pending" : payment.optString("status");
        LinearLayout box = a.card(layout);
        box.addView(a.text(paymentLabel(status), 22, a.ink));
        if (payment != null) {
            box.addView(a.text(payment.optInt("amount") + " ₽ · "
                    + payment.optString("tariff"), 15, a.muted));
        }
        // Text depends on the final state; for a payment still waiting it also depends on whether
        // online payment was used.
        box.addView(a.text("approved".equals(status)
                ? (buying ? "Подписка создана. Она уже в списке подписок аккаунта."
                        : "Подписка продлена. Новая дата появится в аккаунте.")
                : "rejected".equals(status)
                ? "Если оплата прошла, напиши в поддержку и укажи номер заявки."
                : (online ? "Ждём оплату. Как только она пройдёт, всё выдастся автоматически — экран обновится сам." : "Заявка ждёт оплаты. Повторно оплачивать не нужно."),
                14, a.muted));
        // The payment page can be reopened only while the payment is not yet approved or rejected
        // and an https link is known.
        if (online && payUrl.startsWith("https://") && !"approved".equals(status) && !"rejected".equals(status)) {
            action(box, "💳 Открыть оплату", true, () -> openPay(payUrl));
        }
        // The refresh button is primary when there is no payment page, because refreshing is then
        // the main action.
        action(box, "Обновить статус", !online || payUrl.isEmpty(), () -> refreshPayment());
        action(layout, "К подпискам", false, () -> {
            // Leaving the status screen stops polling and ends the purchase flow.
            generation++;
            polling = false;
            working = false;
            buying = false;
            screen = "home";
            notice = "";
            show();
        });
        action(layout, "Написать в поддержку", false, () -> a.openExternal("https://t.me/example_support_bot"));
    }

    /** Срок целыми месяцами (до 12), иначе в днях. */
    static String daysText(int days) {
        // Whole months up to 360 days: 90 gives "3 мес.", 365 gives "365 дн." and 45 gives "45
        // дн.".
        if (days % 30 == 0 && days <= 360) return (days / 30) + " мес.";
        return days + " дн.";
    }

    JSONObject promoResponse(MainActivity.Response reply) throws Exception {
        // Unlike response, this parser passes the server's own message through, with a "code does
        // not fit" fallback.
        JSONObject payload;
        try {
            payload = new JSONObject(reply.text);
        } catch (Exception error) {
            throw new MainActivity.SafeError("Сервис временно недоступен. Попробуй позже.");
        }
        // 401 is checked before ok here, so an expired session is reported even if the body says
        // ok.
        if (reply.code == 401) throw new AuthExpired();
        if (reply.code != 200 || !payload.optBoolean("ok")) {
            throw new MainActivity.SafeError(payload.optString("message", "Код не подходит."));
        }
        return payload;
    }

    void renderPromo() {
        // The promo screen checks a code first, then offers redeeming it as a new subscription or
        // as an extension of one target.
        LinearLayout layout = column("Активировать промокод", "Подарочный код или промокод MellaTor");

        LinearLayout entry = a.card(layout);
        final EditText field = a.field(entry, "GIFT-AB3D-7KQ2",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Restores the typed code after a re-render; the watcher below keeps promoCode in step
        // with each edit.
        field.setText(promoCode);
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { promoCode = s.toString(); }
        });
        // While a check or redemption runs, the button shows progress text and stays disabled.
        action(entry, working ? "Проверяем…" : "Проверить код", true, () -> promoCheck())
                .setEnabled(!working);

        // The result card exists only after a successful check and is cleared again once
        // redemption is queued.
        if (promoInfo != null) {
            LinearLayout result = a.card(layout);
            int promoDays = promoInfo.optInt("days");
            result.addView(a.text(("gift".equals(promoInfo.optString("kind"))
                    ? "Это подарок! " : "Код подходит: ") + daysText(promoDays) + " MellaTor", 17, a.ink));
            action(result, "Новая подписка на " + daysText(promoDays), true,
                    () -> promoRedeem("new", null)).setEnabled(!working);
            // Each target gives one extension button keyed by its email; a missing list gives only
            // the new-subscription option.
            JSONArray targets = promoInfo.optJSONArray("targets");
            for (int i = 0; targets != null && i < targets.length(); i += 1) {
                JSONObject target = targets.optJSONObject(i);
                if (target == null) continue;
                String email = target.optString("email");
                // The expiry text is lower-cased so it reads inside the button label.
                action(result, "Продлить " + email + " ("
                        + expiry(target).toLowerCase(new Locale("ru")) + ")", false,
                        () -> promoRedeem("extend", email)).setEnabled(!working);
            }
        }

        // The redemption result stays visible until a new check or redemption starts.
        if (!promoStatus.isEmpty()) layout.addView(a.text(promoStatus, 15, a.ink));
        action(layout, "К подпискам", false, () -> {
            // Bumping generation here also makes a redemption poll still running drop its final
            // message.
            generation++;
            working = false;
            screen = "home";
            notice = "";
            show();
        });
    }

    void promoCheck() {
        // Codes shorter than three characters after trimming are ignored, as are taps during a
        // running request.
        final String code = promoCode.trim();
        if (code.length() < 3 || working) return;
        working = true;
        promoInfo = null;
        promoStatus = "";
        notice = "";
        show();
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        net(requestGeneration, requestEpoch, () -> {
            JSONObject payload = promoResponse(a.request("https://portal.example/api/miniapp/vpn/v7/promo/check",
                    "POST", VpnConfig.obj("code", code), true, false));
            a.main.post(() -> {
                if (requestGeneration != generation || requestEpoch != a.accountEpoch) return;
                working = false;
                promoInfo = payload;
                // The code as returned by the server is kept for redemption; if the server returns
                // none, the trimmed typed text is used.
                promoChecked = payload.optString("code", code);
                if (a.tab == 3) show();
            });
        });
    }

    void promoRedeem(String mode, String email) {
        // Redemption needs a code that passed the check and no running request.
        if (working || promoChecked.isEmpty()) return;
        working = true;
        promoStatus = "";
        notice = "Активируем…";
        show();
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        final String code = promoChecked;
        net(requestGeneration, requestEpoch, () -> {
            JSONObject body = VpnConfig.obj("code", code, "mode", mode, "source", "android");
            // A target email is sent only for extensions; new-subscription redemptions send none.
            if (email != null) body.put("target", email);
            JSONObject queued = promoResponse(a.request(
                    "https://portal.example/api/miniapp/vpn/v7/promo/redeem",
                    "POST", body, true, false));
            // The redemption is queued and then followed by id.
            final int redemption = queued.optInt("redemption_id");
            // The inputs are cleared as soon as the code is queued, while this io task goes on
            // polling.
            a.main.post(() -> {
                if (requestGeneration != generation || requestEpoch != a.accountEpoch) return;
                promoInfo = null;
                promoChecked = "";
                promoCode = "";
                if (a.tab == 3) show();
            });

            String message = null;
            // Polls up to 30 times at 1.5 second intervals, about 45 seconds in all; done or
            // failed ends the loop early.
            for (int attempt = 0; attempt < 30; attempt += 1) {
                Thread.sleep(1500);
                JSONObject status = promoResponse(a.request(
                        "https://portal.example/api/miniapp/vpn/v7/promo/redemptions/" + redemption,
                        "GET", null, true, false));
                if ("done".equals(status.optString("status"))) {
                    message = ("new".equals(mode) ? "Готово! Создана подписка "
                            : "Готово! Продлена подписка ") + status.optString("email") + ".";
                    break;
                }
                if ("failed".equals(status.optString("status"))) {
                    message = "Не получилось активировать код, он остался действующим. Попробуй позже.";
                    break;
                }
            }
            // If no final status arrived in time, the user is told the result will come later
            // instead of getting an error.
            final String result = message != null ? message
                    : "Активация занимает больше времени, чем обычно. Бот пришлёт сообщение, когда всё будет готово.";
            a.main.post(() -> {
                if (requestGeneration != generation || requestEpoch != a.accountEpoch) return;
                working = false;
                promoStatus = result;
                if (a.tab == 3) show();
                // Success is recognised by the message prefix; the account reloads only when no
                // load is already running.
                if (result.startsWith("Готово") && !a.loading) a.refresh();
            });
        });
    }

    void invite() {
        // The reply is checked only against the account epoch below, so the dialog still shows if
        // the user has changed screens meanwhile.
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        net(requestGeneration, requestEpoch, () -> {
            JSONObject payload = shareResponse(a.request(
                    "https://portal.example/api/miniapp/referral",
                    "GET", null, true, false));
            String link = payload.optString("link");
            String shareText = payload.optString("share_text");
            // Builds the dialog text from the referral counters; the discount line is added only
            // when my_discount is positive.
            String message = "Отправь другу ссылку:\n\n" + link + "\n\n"
                    + "Пришли: " + payload.optInt("invited")
                    + " · оплатили: " + payload.optInt("paid") + "\n"
                    + "Наград за год: " + payload.optInt("rewards_year")
                    + " из " + payload.optInt("limit")
                    + (payload.optInt("my_discount") > 0
                    ? "\n\n🎉 У тебя скидка " + payload.optInt("my_discount")
                    + "% на первую покупку — она уже в ценах." : "");
            a.main.post(() -> {
                if (requestEpoch != a.accountEpoch || a.isDestroyed()) return;
                new AlertDialog.Builder(a)
                        .setTitle("Пригласить друга")
                        .setMessage(message)
                        .setPositiveButton("Отправить", (d, which) -> {
                            // Shares the server's share text followed by the link through the
                            // system chooser; a failure to start it is ignored.
                            Intent intent = new Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, shareText + "\n" + link);
                            try {
                                a.startActivity(Intent.createChooser(intent, "Пригласить друга"));
                            } catch (Exception error) { /* нет приложений */ }
                        })
                        .setNeutralButton("Скопировать", (d, which) -> {
                            // Copies only the link, without the share text.
                            ClipboardManager clipboard = (ClipboardManager)
                                    a.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(ClipData.newPlainText("MellaTor", link));
                            }
                            note("Ссылка скопирована.");
                        })
                        .setNegativeButton("Закрыть", null)
                        .show();
            });
        });
    }

    /** Поделиться подпиской: по нику в Telegram или по ссылке-приглашению. */
    void share(int sid, JSONObject plan) {
        // Nickname limited to 33 characters; an empty nickname asks the server for a one-time
        // invite link instead.
        EditText nickname = new EditText(a);
        nickname.setSingleLine(true);
        nickname.setHint("@ivan");
        nickname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(33) });
        LinearLayout card = new LinearLayout(a);
        card.setPadding(a.dp(22), a.dp(8), a.dp(22), 0);
        card.addView(nickname, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(a)
                .setTitle("Поделиться · " + a.planName(plan))
                .setMessage("Человек получит свой ключ на эту подписку (до 2 устройств), продлеваешь её ты. Напиши его ник в Telegram — или оставь поле пустым и получи ссылку-приглашение.")
                .setView(card)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Пригласить", (dialog, which) -> {
                    // The nickname and counters are read when the dialog button is pressed, not
                    // when the dialog opened.
                    final String username = nickname.getText().toString().trim();
                    final int requestGeneration = generation;
                    final int requestEpoch = a.accountEpoch;
                    net(requestGeneration, requestEpoch, () -> {
                        JSONObject body = VpnConfig.obj("subscription_id", sid);
                        // The username key is sent only when something was typed.
                        if (!username.isEmpty()) body.put("username", username);
                        JSONObject payload = shareResponse(a.request(
                                "https://portal.example/api/miniapp/shares/invite",
                                "POST", body, true, false));
                        String kind = payload.optString("kind");
                        String link = payload.optString("link");
                        a.main.post(() -> {
                            if (requestEpoch != a.accountEpoch) return;
                            // A "direct" reply means the invite was delivered to the user by
                            // nickname, so only a notice is shown; any other kind shows the link
                            // dialog.
                            if ("direct".equals(kind)) {
                                note("Приглашение отправлено " + username + " в Telegram. Как только примет — подписка появится у него.");
                                return;
                            }
                            // The link dialog offers sending through the system chooser or copying
                            // to the clipboard.
                            new AlertDialog.Builder(a)
                                    .setTitle("Ссылка-приглашение")
                                    .setMessage("Перешли её — она действует 7 дней и сработает один раз:\n\n" + link)
                                    .setPositiveButton("Отправить", (d, w) -> {
                                        Intent intent = new Intent(Intent.ACTION_SEND)
                                                .setType("text/plain")
                                                .putExtra(Intent.EXTRA_TEXT,
                                                        "Делюсь с тобой подпиской MellaTor: " + link);
                                        try {
                                            a.startActivity(Intent.createChooser(intent, "Отправить приглашение"));
                                        } catch (Exception ignored) { /* нет приложений */ }
                                    })
                                    .setNeutralButton("Скопировать", (d, w) -> {
                                        ClipboardManager clipboard = (ClipboardManager)
                                                a.getSystemService(Context.CLIPBOARD_SERVICE);
                                        if (clipboard != null) {
                                            clipboard.setPrimaryClip(
                                                    ClipData.newPlainText("MellaTor", link));
                                        }
                                        note("Ссылка скопирована.");
                                    })
                                    .setNegativeButton("Закрыть", null)
                                    .show();
                        });
                    });
                })
                .show();
    }

    /** Ответ шаринга: дружелюбные тексты сервера показываем пользователю как есть. */
    JSONObject shareResponse(MainActivity.Response reply) throws Exception {
        // Unlike response, a reply without an ok field counts as success when the code is 200.
        JSONObject payload;
        try {
            payload = new JSONObject(reply.text);
        } catch (Exception error) {
            throw new MainActivity.SafeError("Сервис временно недоступен. Попробуй позже.");
        }
        if (reply.code == 401) throw new AuthExpired();
        // The error text is message, or detail if message is missing, or a generic retry text if
        // both are empty; a 400 with only detail "x" shows "x".
        if (reply.code != 200 || !payload.optBoolean("ok", true)) {
            throw new MainActivity.SafeError(payload.optString("message",
                    payload.optString("detail", "")).isEmpty()
                    ? "Не получилось. Попробуй ещё раз."
                    : payload.optString("message", payload.optString("detail")));
        }
        return payload;
    }

    /** Выйти из чужой подписки: лишний ключ просто перестаёт работать. */
    void leave(int sid, JSONObject plan) {
        // Leaving needs confirmation because the receiver's key stops working.
        new AlertDialog.Builder(a)
                .setTitle("Выйти из подписки?")
                .setMessage("«" + a.planName(plan) + "» — твой ключ перестанет работать.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Выйти", (dialog, which) -> {
                    final int requestGeneration = generation;
                    final int requestEpoch = a.accountEpoch;
                    net(requestGeneration, requestEpoch, () -> {
                        // The share id is found by listing received shares and matching
                        // subscription_id against sid; the first match wins.
                        JSONObject list = shareResponse(a.request(
                                "https://portal.example/api/miniapp/shares",
                                "GET", null, true, false));
                        JSONArray received = list.optJSONArray("received");
                        int shareId = 0;
                        for (int i = 0; received != null && i < received.length(); i += 1) {
                            JSONObject item = received.optJSONObject(i);
                            if (item != null && item.optInt("subscription_id") == sid) {
                                shareId = item.optInt("id");
                                break;
                            }
                        }
                        // No matching share means the local list is out of date, so the user is
                        // asked to refresh.
                        if (shareId <= 0) {
                            throw new MainActivity.SafeError("Не нашли эту подписку. Обнови аккаунт.");
                        }
                        // The leave reply is only checked for errors; its content is not used.
                        shareResponse(a.request(
                                "https://portal.example/api/miniapp/shares/" + shareId + "/leave",
                                "POST", new JSONObject(), true, false));
                        a.main.post(() -> {
                            if (requestEpoch != a.accountEpoch) return;
                            note("Готово: подписка больше не используется на этом аккаунте.");
                            a.refresh();
                        });
                    });
                })
                .show();
    }

    /** Скачать WireGuard-конфигурацию: менеджер загрузок сохранит файл в «Загрузки». */
    void routerWireguard(int sid) {
        // Loads the list of WireGuard configs for this router subscription; an empty or missing
        // list is reported as unavailable.
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        net(requestGeneration, requestEpoch, () -> {
            JSONObject payload = shareResponse(a.request(
                    "https://portal.example/api/miniapp/vpn/subscriptions/" + sid + "/wireguard",
                    "GET", null, true, false));
            JSONArray configs = payload.optJSONArray("configs");
            if (configs == null || configs.length() == 0) {
                throw new MainActivity.SafeError(
                        "Для этой подписки пока нет конфигурации WireGuard. Напиши в поддержку.");
            }
            a.main.post(() -> {
                if (requestEpoch != a.accountEpoch) return;
                // A single config downloads directly; several open a picker.
                if (configs.length() == 1) {
                    downloadWireguard(sid, configs.optJSONObject(0));
                    return;
                }
                String[] names = new String[configs.length()];
                for (int i = 0; i < names.length; i += 1) {
                    JSONObject config = configs.optJSONObject(i);
                    // Picker labels use name, then filename; a null entry is shown as "WireGuard".
                    names[i] = config == null ? "WireGuard" : config.optString("name", config.optString("filename"));
                }
                new AlertDialog.Builder(a)
                        .setTitle("Какую конфигурацию скачать?")
                        .setItems(names, (d, which) -> downloadWireguard(sid, configs.optJSONObject(which)))
                        .setNegativeButton("Отмена", null)
                        .show();
            });
        });
    }

    void downloadWireguard(int sid, JSONObject config) {
        // A null config, for example from a picker entry that is not an object, does nothing.
        if (config == null) return;
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "home router.conf" is saved as "home_router.conf"; the default name is built from the
        // sid.
        String filename = config.optString("filename", "mellator-" + sid + ".conf")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            DownloadManager manager = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
            // The system download service fetches the file itself, selected by the config's
            // inbound_id.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                    "https://portal.example/api/miniapp/vpn/subscriptions/" + sid
                            + "/wireguard?inbound=" + config.optInt("inbound_id")));
            // The WebView session cookie for the portal is copied into the request, because the
            // download manager does not share the app's session.
            String cookie = CookieManager.getInstance().getCookie("https://portal.example");
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.setTitle(filename);
            request.setMimeType("application/octet-stream");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the public Downloads folder under the cleaned name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            manager.enqueue(request);
            note("Скачиваем " + filename
                    + " — файл появится в «Загрузках». Загрузи его в роутер "
                    + "(Keenetic: WireGuard → «Загрузить из файла»).");
        } catch (Exception error) {
            note("Не удалось скачать файл на этом телефоне. Скачай конфигурацию в личном кабинете на сайте.");
        }
    }

    void rename(int sid, JSONObject plan) {
        // The title is limited to 32 characters; an empty title is sent as it is, and the notice
        // then reports a return to the standard name.
        final EditText field = new EditText(a);
        field.setSingleLine(true);
        field.setHint("Например, «Телефон мамы»");
        field.setText(plan.optString("title", ""));
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
        LinearLayout card = new LinearLayout(a);
        card.setPadding(a.dp(22), a.dp(8), a.dp(22), 0);
        card.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(a)
                .setTitle("Название подписки")
                .setMessage("До 32 символов. Оставь пустым, чтобы вернуть стандартное.")
                .setView(card)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    final String title = field.getText().toString().trim();
                    final int requestGeneration = generation;
                    final int requestEpoch = a.accountEpoch;
                    net(requestGeneration, requestEpoch, () -> {
                        // Uses response, so a reply without ok true is reported as a preparation
                        // error.
                        response(a.request(
                                "https://portal.example/api/miniapp/vpn/subscriptions/" + sid + "/title",
                                "POST", VpnConfig.obj("title", title), true, false));
                        a.main.post(() -> {
                            if (requestEpoch != a.accountEpoch) return;
                            note(title.isEmpty() ? "Вернули стандартное название." :
                                    "Подписка теперь называется «" + title + "».");
                            // Reloads the account so the new title shows on the cards.
                            a.refresh();
                        });
                    });
                })
                .show();
    }

    /** Окно оплаты в WebView: страница банка в приложении. */
    void openPay(String url) {
        // Only one payment window exists at a time; an older one is dismissed first, which also
        // runs its dismiss listener.
        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }
        // A full-screen dialog with a title bar and close button above a WebView that fills the
        // rest.
        Dialog dialog = new Dialog(a, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(a);
        bar.setPadding(a.dp(16), a.dp(10), a.dp(8), a.dp(10));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(a.text("Оплата MellaTor", 17, a.ink), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(a);
        close.setText("Закрыть");
        close.setAllCaps(false);
        close.setOnClickListener(v -> dialog.dismiss());
        bar.addView(close);
        root.addView(bar);
        WebView web = new WebView(a);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on for bank pages, and local file access is off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Возврат с платёжной страницы или переход в Telegram закрывает окно.
                if (target.startsWith("https://portal.example/pay/return") || target.startsWith("https://t.me/")) {
                    dialog.dismiss();
                    return true;
                }
                // Ordinary web links stay inside the WebView.
                if (target.startsWith("https://") || target.startsWith("http://")) return false;
                // Схемы банковских приложений открываем только как BROWSABLE, без явного компонента.
                try {
                    Intent intent = target.startsWith("intent:")
                            ? Intent.parseUri(target, Intent.URI_INTENT_SCHEME)
                            : new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    // The browsable category plus a cleared component and selector leave only apps
                    // that accept browsable links able to handle the intent.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        a.startActivity(intent);
                    } catch (ActivityNotFoundException missing) {
                        // When no app handles the intent, an https browser_fallback_url loads in
                        // the WebView; otherwise a toast reports the missing bank app.
                        String fallback = intent.getStringExtra("browser_fallback_url");
                        if (fallback != null && fallback.startsWith("https://")) {
                            view.loadUrl(fallback);
                        } else {
                            Toast.makeText(a, "Нужное банковское приложение не установлено",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception error) {
                    Toast.makeText(a, "Не удалось открыть приложение банка", Toast.LENGTH_LONG).show();
                }
                // Every non-web link is consumed here, whether or not an app was started.
                return true;
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            // Closing releases the WebView, then re-checks the payment at once, since the user may
            // just have paid.
            web.stopLoading();
            web.destroy();
            // Only clears the field if it still points to this dialog, so closing an older window
            // does not forget a newer one.
            if (payDialog == dialog) payDialog = null;
            lastStatusPoll = 0;
            refreshPayment();
        });
        payDialog = dialog;
        dialog.show();
        // The dismiss listener is attached before loading, so closing at any point triggers the
        // status check.
        web.loadUrl(url);
    }

    /** Пока открыт экран незавершённой заявки, опрашиваем её статус не чаще раза в 10 секунд. */
    void maybePoll() {
        // Polls only while the account tab is in the foreground on the status screen of a real
        // payment, with no request running and at least 10 seconds since the last one; a last poll
        // at 5,000 ms and a time of 12,000 ms gives 7,000 ms, so it waits.
        if (a.tab != 3 || !a.foreground) return;
        if (!"status".equals(screen) || paymentId < 1 || polling) return;
        if (SystemClock.elapsedRealtime() - lastStatusPoll < 10000) return;
        // Stops once the local copy shows a final status; a payment not yet in the list is still
        // polled.
        for (int i = 0; i < a.payments.length(); i += 1) {
            JSONObject payment = a.payments.optJSONObject(i);
            if (payment != null && payment.optInt("id") == paymentId
                    && !Arrays.asList("pending", "processing")
                    .contains(payment.optString("status"))) return;
        }
        refreshPayment();
    }

    void refreshPayment() {
        // A request already in flight or no payment to follow makes the call a no-op, even when
        // called from the dismiss listener.
        if (polling || paymentId < 1) return;
        polling = true;
        // The timestamp is set at the start, so the 10 second gap counts from the request, not the
        // reply.
        lastStatusPoll = SystemClock.elapsedRealtime();
        final int requestGeneration = generation;
        final int requestEpoch = a.accountEpoch;
        final int requestedId = paymentId;
        net(requestGeneration, requestEpoch, () -> {
            JSONObject payment = response(a.request(
                    "https://portal.example/api/miniapp/vpn/v5/payments/" + requestedId,
                    "GET", null, true, false)).getJSONObject("payment");
            // A reply for another payment id is rejected instead of being merged.
            if (payment.optInt("id") != requestedId) {
                throw new MainActivity.SafeError("Не удалось подтвердить номер заявки.");
            }
            a.main.post(() -> {
                if (requestGeneration != generation || requestEpoch != a.accountEpoch
                        || requestedId != paymentId) return;
                polling = false;
                // The refreshed payment moves to the front and its old copy is removed; payments
                // [5, 9] refreshed for 9 become [9, 5].
                JSONArray next = new JSONArray();
                next.put(payment);
                for (int i = 0; i < a.payments.length(); i += 1) {
                    JSONObject existing = a.payments.optJSONObject(i);
                    if (existing != null && existing.optInt("id") != requestedId) next.put(existing);
                }
                a.payments = next;
                notice = "";
                // Approval closes the payment window, if one is open, so the user sees the result.
                if ("approved".equals(payment.optString("status")) && payDialog != null) {
                    payDialog.dismiss();
                    payDialog = null;
                }
                if (a.tab == 3) show();
                // Approval reloads the account so the new or extended subscription appears, unless
                // a load is already running.
                if ("approved".equals(payment.optString("status")) && !a.loading) a.refresh();
            });
        });
    }
}
