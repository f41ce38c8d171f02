package ru.mellator.android;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servers of a subscription. A plan's link gives plain text, one vless:// address a line; each
 * becomes a Node whose outbound keeps the server, port, uuid and the address's parameters.
 */
final class VpnConfig {
    static final class Node {
        final String name;
        final JSONObject outbound;

        Node(String name, JSONObject outbound) {
            this.name = name;
            this.outbound = outbound;
        }
    }

    /** obj("a", 1, "b", "x") даёт {"a":1,"b":"x"}. */
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    /**
     * Lines that are not vless:// addresses, or lack a uuid, host or port, are skipped. The name
     * is the address's #fragment, else host:port.
     */
    static List<Node> parse(String text) throws Exception {
        List<Node> nodes = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.startsWith("vless://")) continue;
            URI uri;
            try {
                uri = new URI(line);
            } catch (Exception error) {
                continue;
            }
            if (uri.getUserInfo() == null || uri.getHost() == null || uri.getPort() < 1) continue;
            // Параметры адреса (type, security, sni…) лежат отдельно, чтобы их type не спорил с "vless".
            JSONObject params = new JSONObject();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals < 1) continue;
                    params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            String name = uri.getFragment() == null || uri.getFragment().isEmpty()
                    ? uri.getHost() + ":" + uri.getPort() : uri.getFragment();
            nodes.add(new Node(name, obj("type", "vless", "server", uri.getHost(), "port", uri.getPort(),
                    "uuid", uri.getUserInfo(), "params", params)));
        }
        return nodes;
    }
}
