/*
 * Stand-in for the service's servers: portal.example (sign-in page, account, checkout, payments,
 * promo codes, referrals, shares, WireGuard, devices), service.example (subscription server lists,
 * log uploads) and updates.example (the update manifest and APK). One HTTPS server on port 443;
 * stubs/hosts sends the three names here and the build makes its certificate. Every answer is
 * computed from its state, loaded from a JSON file (stubs/state.json by default). Billing is not
 * rebuilt: each payment it creates stays pending, and nothing here marks one paid.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    /** The whole state; a test may change it directly (only tests mark a payment paid). */
    public static JSONObject state;
    private static HttpsServer server;

    /** Loads the state file and, the first time, starts the server. */
    public static synchronized void start(String stateFile) throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(new File(stateFile).toPath()), StandardCharsets.UTF_8));
        if (server != null) return;
        char[] password = "mellator".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stubs.store", "target/stubs.p12"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Portal::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(HttpExchange exchange) {
        try {
            byte[] input = exchange.getRequestBody().readAllBytes();
            Reply reply;
            synchronized (Portal.class) {
                reply = route(exchange, new String(input, StandardCharsets.UTF_8));
            }
            reply.headers.forEach((key, value) -> exchange.getResponseHeaders().add(key, value));
            exchange.getResponseHeaders().add("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply.body);
            }
        } catch (Exception error) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static Reply route(HttpExchange exchange, String input) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (host.equals("updates.example")) return updates(path);
        if (host.equals("service.example")) {
            if (path.startsWith("/sub/")) return serverList(path.substring(5));
            if (path.equals("/api/desktop/v1/logs") && method.equals("POST")) return upload(new JSONObject(input));
            return json(404, error("not_found"));
        }
        if (path.equals("/login")) return method.equals("POST") ? signIn(form(input)) : page(
                "<form method=\"post\" action=\"/login\"><p>Вход через Telegram</p>"
                        + "<input name=\"name\" placeholder=\"Имя в Telegram\"><input type=\"hidden\" name=\"return\" value=\""
                        + query.getOrDefault("return", "") + "\"><button>Войти</button></form>");
        if (path.equals("/login/return") || path.equals("/pay/return")) return page("<p>Готово. Вернись в приложение.</p>");
        if (path.startsWith("/pay/")) {
            JSONObject payment = find(state.getJSONArray("payments"), "id", number(path.substring(5)));
            if (payment == null) return page("<p>Заявка не найдена.</p>");
            return page("<p>Заявка №" + payment.getInt("id") + ": " + payment.getInt("amount") + " ₽ — "
                    + payment.getString("status") + "</p><a href=\"/pay/return\">Вернуться в MellaTor</a>");
        }
        if (!path.startsWith("/api/miniapp/")) return json(404, error("not_found"));
        JSONObject viewer = session(exchange.getRequestHeaders().getFirst("Cookie"));
        if (viewer == null) return json(401, error("unauthorized"));
        JSONObject body = input.isEmpty() ? new JSONObject() : new JSONObject(input);
        String api = path.substring("/api/miniapp".length());
        Matcher match;
        if (api.equals("/account")) return account(viewer);
        if (api.equals("/vpn/v3/checkout/plans")) return checkoutPlans(viewer);
        if (api.equals("/vpn/v5/catalog")) return json(200, ok().put("payment_details", state.optString("payment_details"))
                .put("online_payment", state.optBoolean("online_payment")));
        if ((match = match("/vpn/v5/subscriptions/(\\d+)/quote", api)) != null) {
            return quote(viewer, number(match.group(1)), number(query.get("days")), -1);
        }
        if ((match = match("/vpn/v5/subscriptions/(\\d+)/order", api)) != null) {
            return quote(viewer, number(match.group(1)), body.optInt("days"), body.optInt("expected_amount"));
        }
        if (api.equals("/vpn/v3/checkout/order")) return order(viewer, body.optInt("days"), body.optBoolean("router"));
        if ((match = match("/vpn/v5/payments/(\\d+)", api)) != null) {
            JSONObject payment = find(state.getJSONArray("payments"), "id", number(match.group(1)));
            if (payment == null || payment.getInt("account") != viewer.getInt("id")) return json(404, error("not_found"));
            return json(200, ok().put("payment", paymentView(payment)));
        }
        if (api.equals("/vpn/v7/promo/check")) return promoCheck(viewer, body.optString("code"));
        if (api.equals("/vpn/v7/promo/redeem")) return promoRedeem(viewer, body);
        if ((match = match("/vpn/v7/promo/redemptions/(\\d+)", api)) != null) return redemption(viewer, number(match.group(1)));
        if (api.equals("/referral")) return referral(viewer);
        if (api.equals("/shares/invite")) return invite(viewer, body);
        if (api.equals("/shares")) {
            JSONArray received = new JSONArray();
            for (JSONObject share : each(state.getJSONArray("shares"))) {
                if (share.getInt("account") == viewer.getInt("id")) received.put(share);
            }
            return json(200, ok().put("received", received));
        }
        if ((match = match("/shares/(\\d+)/leave", api)) != null) {
            JSONArray shares = state.getJSONArray("shares");
            for (int i = 0; i < shares.length(); i += 1) {
                JSONObject share = shares.getJSONObject(i);
                if (share.getInt("id") == number(match.group(1)) && share.getInt("account") == viewer.getInt("id")) {
                    shares.remove(i);
                    return json(200, ok());
                }
            }
            return json(404, refusal("Эта подписка тебе не передавалась."));
        }
        if ((match = match("/vpn/subscriptions/(\\d+)/wireguard", api)) != null) {
            return wireguard(viewer, number(match.group(1)), query.get("inbound"));
        }
        if ((match = match("/vpn/subscriptions/(\\d+)/title", api)) != null) {
            JSONObject sub = owned(viewer, number(match.group(1)));
            String title = body.optString("title").trim();
            if (sub == null) return json(404, refusal("Подписка не найдена."));
            if (title.length() > 32) return json(400, refusal("Название длиннее 32 символов."));
            sub.put("title", title);
            return json(200, ok());
        }
        if ((match = match("/vpn/subscriptions/(\\d+)/devices", api)) != null) {
            return register(viewer, number(match.group(1)), body.optString("device_id"));
        }
        return json(404, error("not_found"));
    }

    // ---- sign-in and account

    private static Reply signIn(Map<String, String> form) throws Exception {
        String name = form.getOrDefault("name", "").trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
        if (name.isEmpty()) return page("<p>Укажи имя в Telegram.</p>");
        JSONObject account = find(state.getJSONArray("accounts"), "telegram", name);
        if (account == null) {
            account = new JSONObject().put("id", nextId(state.getJSONArray("accounts"))).put("telegram", name)
                    .put("label", "@" + name);
            state.getJSONArray("accounts").put(account);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        state.getJSONObject("sessions").put(token, account.getInt("id"));
        Reply reply = new Reply(302, "text/html; charset=utf-8", new byte[0]);
        reply.headers.put("Set-Cookie", "session=" + token + "; Path=/; Secure; HttpOnly");
        reply.headers.put("Location", form.getOrDefault("return", "/login/return"));
        return reply;
    }

    private static JSONObject session(String cookie) throws Exception {
        Matcher match = Pattern.compile("(?:^|;\\s*)session=([^;]+)").matcher(cookie == null ? "" : cookie);
        if (!match.find() || !state.getJSONObject("sessions").has(match.group(1))) return null;
        return find(state.getJSONArray("accounts"), "id", state.getJSONObject("sessions").getInt(match.group(1)));
    }

    private static Reply account(JSONObject viewer) throws Exception {
        JSONArray plans = new JSONArray();
        JSONArray routerPlans = new JSONArray();
        for (JSONObject sub : each(state.getJSONArray("subscriptions"))) {
            boolean own = sub.getInt("owner") == viewer.getInt("id");
            if (!own && shareOf(viewer, sub.getInt("id")) == null) continue;
            JSONObject owner = find(state.getJSONArray("accounts"), "id", sub.getInt("owner"));
            JSONObject plan = new JSONObject().put("id", sub.getInt("id")).put("title", sub.optString("title"))
                    .put("email", sub.getString("email")).put("active", active(sub))
                    .put("expires_at", sub.getLong("expires_at")).put("shared", !own)
                    .put("shared_by", own ? "" : owner.getString("label")).put("router", sub.optBoolean("router"))
                    .put("link", sub.optBoolean("router") ? "" : "https://service.example/sub/" + sub.getString("token"));
            (sub.optBoolean("router") ? routerPlans : plans).put(plan);
        }
        JSONArray payments = new JSONArray();
        JSONArray all = state.getJSONArray("payments");
        for (int i = all.length() - 1; i >= 0; i -= 1) {
            if (all.getJSONObject(i).getInt("account") == viewer.getInt("id")) payments.put(paymentView(all.getJSONObject(i)));
        }
        return json(200, ok().put("account", new JSONObject().put("id", viewer.getInt("id")).put("label", viewer.getString("label")))
                .put("plans", plans).put("router_plans", routerPlans).put("payments", payments));
    }

    private static Reply register(JSONObject viewer, int sid, String device) throws Exception {
        JSONObject sub = find(state.getJSONArray("subscriptions"), "id", sid);
        if (sub == null || sub.optBoolean("router") || (sub.getInt("owner") != viewer.getInt("id") && shareOf(viewer, sid) == null)) {
            return json(404, refusal("Подписка не найдена."));
        }
        if (!active(sub)) return json(403, refusal("Подписка не активна. Продли её, чтобы подключить телефон."));
        JSONArray devices = sub.getJSONArray("devices");
        int limit = sub.getInt("device_limit");
        boolean known = false;
        for (int i = 0; i < devices.length(); i += 1) known |= devices.getString(i).equals(device);
        if (!known && devices.length() >= limit) {
            return json(409, refusal("На подписке уже " + devices.length() + " из " + limit
                    + " устройств. Отключи одно из них в боте и попробуй снова.").put("error", "device_limit"));
        }
        if (!known) devices.put(device);
        return json(200, ok().put("count", devices.length()).put("limit", limit));
    }

    private static Reply serverList(String token) throws Exception {
        JSONObject sub = find(state.getJSONArray("subscriptions"), "token", token);
        if (sub == null || sub.optBoolean("router")) return new Reply(404, "text/plain", new byte[0]);
        StringBuilder out = new StringBuilder();
        for (JSONObject server : each(state.getJSONArray("servers"))) {
            out.append("vless://").append(sub.getString("uuid")).append('@').append(server.getString("host")).append(':')
                    .append(server.getInt("port")).append('?').append(server.getString("params")).append('#')
                    .append(URLEncoder.encode(server.getString("name"), "UTF-8").replace("+", "%20")).append('\n');
        }
        return new Reply(200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- checkout and payments

    /** The referral discount holds until the invited account's first paid payment. */
    private static int discount(JSONObject account) throws Exception {
        return account.has("invited_by") && !paid(account) ? state.getJSONObject("referral").getInt("discount_percent") : 0;
    }

    private static boolean paid(JSONObject account) throws Exception {
        for (JSONObject payment : each(state.getJSONArray("payments"))) {
            if (payment.getInt("account") == account.getInt("id") && payment.getString("status").equals("approved")) return true;
        }
        return false;
    }

    private static int price(JSONObject tariff, boolean router, int discount) throws Exception {
        return router ? tariff.getInt("router_price") : tariff.getInt("price") * (100 - discount) / 100;
    }

    private static Reply checkoutPlans(JSONObject viewer) throws Exception {
        JSONArray offers = new JSONArray();
        int discount = discount(viewer);
        for (JSONObject tariff : each(state.getJSONArray("tariffs"))) {
            offers.put(new JSONObject().put("days", tariff.getInt("days")).put("name", tariff.getString("name"))
                    .put("price", price(tariff, false, discount)).put("router_price", tariff.getInt("router_price"))
                    .put("discount_percent", discount));
        }
        return json(200, ok().put("plans", offers).put("payment_details", state.optString("payment_details"))
                .put("online_payment", state.optBoolean("online_payment")));
    }

    /** A renewal quote; with expected >= 0 it is the renewal order for that amount. */
    private static Reply quote(JSONObject viewer, int sid, int days, int expected) throws Exception {
        JSONObject sub = owned(viewer, sid);
        JSONObject tariff = find(state.getJSONArray("tariffs"), "days", days);
        if (sub == null || tariff == null) return json(404, error("not_found"));
        if (sub.optBoolean("inactive")) return json(409, error("subscription_inactive"));
        int discount = sub.optBoolean("router") ? 0 : discount(viewer);
        int price = price(tariff, sub.optBoolean("router"), discount);
        if (expected < 0) {
            return json(200, ok().put("quote", new JSONObject().put("days", days).put("subscription_id", sid)
                    .put("price", price).put("discount", discount).put("label", tariff.getString("name"))));
        }
        if (expected != price) return json(409, error("quote_changed"));
        return createPayment(viewer, price, "Продление " + sub.getString("email") + " · " + tariff.getString("name"));
    }

    private static Reply order(JSONObject viewer, int days, boolean router) throws Exception {
        JSONObject tariff = find(state.getJSONArray("tariffs"), "days", days);
        if (tariff == null) return json(404, error("not_found"));
        return createPayment(viewer, price(tariff, router, router ? 0 : discount(viewer)),
                (router ? "VPN для роутера · " : "VPN · ") + tariff.getString("name"));
    }

    private static Reply createPayment(JSONObject viewer, int amount, String tariff) throws Exception {
        for (JSONObject payment : each(state.getJSONArray("payments"))) {
            if (payment.getInt("account") == viewer.getInt("id") && payment.getString("status").equals("pending")) {
                return json(409, error("pending_payment_exists").put("payment_id", payment.getInt("id")));
            }
        }
        int id = nextId(state.getJSONArray("payments"));
        state.getJSONArray("payments").put(new JSONObject().put("id", id).put("account", viewer.getInt("id"))
                .put("amount", amount).put("status", "pending").put("tariff", tariff));
        return json(200, ok().put("payment_id", id).put("amount", amount).put("pay_url", "https://portal.example/pay/" + id));
    }

    private static JSONObject paymentView(JSONObject payment) throws Exception {
        return new JSONObject().put("id", payment.getInt("id")).put("amount", payment.getInt("amount"))
                .put("status", payment.getString("status")).put("tariff", payment.getString("tariff"));
    }

    // ---- promo codes

    private static JSONObject promo(String code) throws Exception {
        JSONObject promo = find(state.getJSONArray("promo_codes"), "code", code.trim().toUpperCase(Locale.ROOT));
        return promo == null || promo.getInt("uses_left") < 1 ? null : promo;
    }

    private static Reply promoCheck(JSONObject viewer, String code) throws Exception {
        JSONObject promo = promo(code);
        if (promo == null) return json(404, refusal("Код не найден или уже использован."));
        JSONArray targets = new JSONArray();
        for (JSONObject sub : each(state.getJSONArray("subscriptions"))) {
            if (sub.getInt("owner") == viewer.getInt("id") && !sub.optBoolean("router")) {
                targets.put(new JSONObject().put("email", sub.getString("email")).put("expires_at", sub.getLong("expires_at")));
            }
        }
        return json(200, ok().put("code", promo.getString("code")).put("kind", promo.getString("kind"))
                .put("days", promo.getInt("days")).put("targets", targets));
    }

    private static Reply promoRedeem(JSONObject viewer, JSONObject body) throws Exception {
        JSONObject promo = promo(body.optString("code"));
        if (promo == null) return json(404, refusal("Код не найден или уже использован."));
        JSONArray redemptions = state.getJSONArray("redemptions");
        int id = nextId(redemptions);
        redemptions.put(new JSONObject().put("id", id).put("account", viewer.getInt("id")).put("code", promo.getString("code"))
                .put("mode", body.optString("mode")).put("target", body.optString("target")).put("status", "queued"));
        return json(200, ok().put("redemption_id", id));
    }

    /** A queued redemption is carried out when its status is first asked for. */
    private static Reply redemption(JSONObject viewer, int id) throws Exception {
        JSONObject item = find(state.getJSONArray("redemptions"), "id", id);
        if (item == null || item.getInt("account") != viewer.getInt("id")) return json(404, refusal("Заявка не найдена."));
        if (item.getString("status").equals("queued")) {
            JSONObject promo = promo(item.getString("code"));
            JSONObject sub = item.getString("mode").equals("new") ? null
                    : find(state.getJSONArray("subscriptions"), "email", item.getString("target"));
            long now = System.currentTimeMillis() / 1000;
            if (promo == null || promo.optBoolean("fails") || (sub == null && !item.getString("mode").equals("new"))
                    || (sub != null && sub.getInt("owner") != viewer.getInt("id"))) {
                item.put("status", "failed");
            } else {
                if (sub == null) {
                    JSONArray subs = state.getJSONArray("subscriptions");
                    int sid = nextId(subs);
                    sub = new JSONObject().put("id", sid).put("owner", viewer.getInt("id")).put("title", "")
                            .put("email", viewer.getString("telegram") + "-" + sid + "@mellator").put("expires_at", now)
                            .put("device_limit", 3).put("devices", new JSONArray())
                            .put("token", UUID.randomUUID().toString()).put("uuid", UUID.randomUUID().toString());
                    subs.put(sub);
                }
                sub.put("expires_at", Math.max(sub.getLong("expires_at"), now) + promo.getInt("days") * 86400L);
                promo.put("uses_left", promo.getInt("uses_left") - 1);
                item.put("status", "done").put("email", sub.getString("email"));
            }
        }
        return json(200, ok().put("status", item.getString("status")).put("email", item.optString("email")));
    }

    // ---- referrals, shares, WireGuard

    private static Reply referral(JSONObject viewer) throws Exception {
        JSONObject referral = state.getJSONObject("referral");
        int invited = 0;
        int paid = 0;
        for (JSONObject account : each(state.getJSONArray("accounts"))) {
            if (account.optInt("invited_by") != viewer.getInt("id")) continue;
            invited += 1;
            if (paid(account)) paid += 1;
        }
        return json(200, ok().put("link", referral.getString("link") + viewer.getInt("id"))
                .put("share_text", referral.getString("share_text")).put("invited", invited).put("paid", paid)
                .put("rewards_year", Math.min(paid, referral.getInt("limit"))).put("limit", referral.getInt("limit"))
                .put("my_discount", discount(viewer)));
    }

    private static Reply invite(JSONObject viewer, JSONObject body) throws Exception {
        JSONObject sub = owned(viewer, body.optInt("subscription_id"));
        if (sub == null) return json(404, refusal("Подписка не найдена."));
        String name = body.optString("username").trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
        JSONObject friend = name.isEmpty() ? null : find(state.getJSONArray("accounts"), "telegram", name);
        if (friend != null && friend.getInt("id") == viewer.getInt("id")) return json(400, refusal("Это твой аккаунт."));
        if (friend != null) {
            JSONArray shares = state.getJSONArray("shares");
            shares.put(new JSONObject().put("id", nextId(shares)).put("subscription_id", sub.getInt("id"))
                    .put("account", friend.getInt("id")));
            return json(200, ok().put("kind", "direct"));
        }
        String token = UUID.randomUUID().toString().substring(0, 8);
        state.getJSONArray("share_links").put(new JSONObject().put("token", token).put("subscription_id", sub.getInt("id")));
        return json(200, ok().put("kind", "link").put("link", "https://t.me/example_support_bot?start=share-" + token));
    }

    private static Reply wireguard(JSONObject viewer, int sid, String inbound) throws Exception {
        JSONObject sub = owned(viewer, sid);
        if (sub == null) return json(404, refusal("Подписка не найдена."));
        JSONArray configs = new JSONArray();
        for (JSONObject config : each(sub.optJSONArray("wireguard"))) {
            if (inbound == null) {
                configs.put(new JSONObject().put("inbound_id", config.getInt("inbound_id")).put("name", config.getString("name"))
                        .put("filename", config.getString("filename")));
            } else if (config.getInt("inbound_id") == number(inbound)) {
                String file = "[Interface]\nPrivateKey = " + config.getString("private_key") + "\nAddress = "
                        + config.getString("address") + "\nDNS = 1.1.1.1\n\n[Peer]\nPublicKey = " + config.getString("public_key")
                        + "\nEndpoint = " + config.getString("endpoint") + "\nAllowedIPs = 0.0.0.0/0\n";
                return new Reply(200, "application/octet-stream", file.getBytes(StandardCharsets.UTF_8));
            }
        }
        return inbound == null ? json(200, ok().put("configs", configs)) : json(404, refusal("Конфигурация не найдена."));
    }

    // ---- service.example and updates.example

    private static Reply upload(JSONObject body) throws Exception {
        long now = System.currentTimeMillis();
        if (now - state.optLong("last_log_at") < state.getLong("log_interval_seconds") * 1000) return json(429, error("too_many"));
        String text;
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(body.getString("service_log_gz_b64"))))) {
            text = new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
        state.put("last_log_at", now);
        state.getJSONArray("logs").put(new JSONObject().put("reason", body.optString("reason"))
                .put("app_version", body.optString("app_version")).put("os", body.optString("os"))
                .put("detail", body.optString("detail")).put("text", text));
        return json(200, ok());
    }

    /** latest.json is built from the APK file the state names: size and sha256 are the file's own. */
    private static Reply updates(String path) throws Exception {
        JSONObject update = state.optJSONObject("update");
        File file = update == null ? null : new File(update.getString("file"));
        if (file == null || !file.isFile()) return json(404, error("no_update"));
        byte[] apk = Files.readAllBytes(file.toPath());
        String name = "MellaTor-" + update.getString("version_name") + ".apk";
        if (path.equals("/android/" + name)) return new Reply(200, "application/vnd.android.package-archive", apk);
        if (!path.equals("/android/latest.json")) return json(404, error("not_found"));
        StringBuilder digest = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) digest.append(String.format("%02x", value & 0xff));
        return json(200, new JSONObject().put("version_code", update.getLong("version_code"))
                .put("version_name", update.getString("version_name")).put("apk", name).put("size", apk.length)
                .put("sha256", digest.toString()).put("notes", update.optString("notes")));
    }

    // ---- helpers

    private static boolean active(JSONObject sub) throws Exception {
        return sub.getLong("expires_at") > System.currentTimeMillis() / 1000;
    }

    private static JSONObject owned(JSONObject viewer, int sid) throws Exception {
        JSONObject sub = find(state.getJSONArray("subscriptions"), "id", sid);
        return sub != null && sub.getInt("owner") == viewer.getInt("id") ? sub : null;
    }

    private static JSONObject shareOf(JSONObject viewer, int sid) throws Exception {
        for (JSONObject share : each(state.getJSONArray("shares"))) {
            if (share.getInt("subscription_id") == sid && share.getInt("account") == viewer.getInt("id")) return share;
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String key, Object value) throws Exception {
        for (JSONObject item : each(items)) if (String.valueOf(item.opt(key)).equals(String.valueOf(value))) return item;
        return null;
    }

    private static java.util.List<JSONObject> each(JSONArray items) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i += 1) list.add(items.getJSONObject(i));
        return list;
    }

    private static int nextId(JSONArray items) throws Exception {
        int max = 0;
        for (JSONObject item : each(items)) max = Math.max(max, item.getInt("id"));
        return max + 1;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception error) {
            return -1;
        }
    }

    private static Matcher match(String pattern, String path) {
        Matcher matcher = Pattern.compile(pattern).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("ok", false).put("error", code);
    }

    private static JSONObject refusal(String message) throws Exception {
        return new JSONObject().put("ok", false).put("message", message);
    }

    private static Reply json(int code, JSONObject body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(String html) {
        return new Reply(200, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\"><title>MellaTor</title>"
                + html).getBytes(StandardCharsets.UTF_8));
    }
}
