/*
 * The host's side of MainActivity under Robolectric, for the start and the tests: installs the
 * keystore stand-in, starts the server stand-in, and plays only what the system and the WebView
 * would do (the sign-in page's cookie and return address, a page's next address). It also reads
 * the screen back as text and taps buttons by their label.
 */
package ru.mellator.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceKeyStore;
import stubs.Portal;

public final class Host {
    public static void setUp(String stateFile) throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
        Portal.start(stateFile);
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Signs in on the open sign-in page as its WebView would: the page sets the cookie and goes to the return address. */
    public static void signIn(String name) throws Exception {
        WebView web = webView(ShadowDialog.getLatestDialog());
        String back = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("return");
        HttpURLConnection post = (HttpURLConnection) new URL("https://portal.example/login").openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream output = post.getOutputStream()) {
            output.write(("name=" + URLEncoder.encode(name, "UTF-8") + "&return=" + URLEncoder.encode(back, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() != 302) throw new AssertionError("sign-in page answered " + post.getResponseCode());
        CookieManager.getInstance().setCookie("https://portal.example", post.getHeaderField("Set-Cookie").split(";")[0]);
        follow(web, post.getHeaderField("Location"));
    }

    /** The page in web moves to url; true when the app's client takes it over. */
    public static boolean follow(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    public static WebView webView(Dialog dialog) {
        for (View view : views(dialog.getWindow().getDecorView())) if (view instanceof WebView) return (WebView) view;
        throw new AssertionError("no WebView in the dialog");
    }

    /** Every shown view under root, depth first. */
    public static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i += 1) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** What the screen shows, a line a view: texts as they are, [buttons], <fields>. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (!(view instanceof TextView)) continue;
            String text = ((TextView) view).getText().toString();
            if (view instanceof EditText) out.append('<').append(text.isEmpty() ? ((EditText) view).getHint() : text).append(">\n");
            else if (view instanceof Button) out.append('[').append(text).append(view.isEnabled() ? "" : " (недоступна)").append("]\n");
            else if (!text.isEmpty()) out.append(text).append('\n');
        }
        return out.toString();
    }

    /** Taps the first shown button whose label starts with label, as a user can: only if it is enabled. */
    public static void click(View root, String label) {
        for (View view : views(root)) {
            if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) {
                if (!view.isEnabled()) throw new AssertionError("button " + label + " is disabled");
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
