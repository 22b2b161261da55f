// Stand-in for the box's browser engine and remote (Robolectric's WebView fetches and draws nothing): "pages" fetches
// what each web view in the window on top was last asked for (a new URL, a reload, back or forward) and reports it to the
// view's WebViewClient as the engine does: onPageStarted and onPageFinished, or onReceivedError when the server cannot
// be reached; a new page joins the view's back/forward history. "click <id name>" presses the remote's OK key on the
// view with that resource id name in the window on top.
package com.britenia.plugin.host;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public class HostWeb {
    /** Per web view: the load request, reload, back and forward counts already answered. */
    private static final Map<WebView, Object[]> answered = new WeakHashMap<>();

    static String pages(Host host) {
        StringBuilder out = new StringBuilder();
        for (WebView view : webViews(host.screen(), new ArrayList<>())) {
            ShadowWebView web = shadowOf(view);
            Object[] seen = answered.get(view);
            String asked = web.getLastLoadedUrl();
            Object[] now = {asked, web.getReloadInvocations(), web.getGoBackInvocations(), web.getGoForwardInvocations()};
            // The same request object answered once stays answered; a new loadUrl hands in a new string.
            boolean newPage = asked != null && (seen == null || seen[0] != asked);
            boolean moved = seen != null && !(seen[1].equals(now[1]) && seen[2].equals(now[2]) && seen[3].equals(now[3]));
            answered.put(view, now);
            if (!newPage && !moved) {
                continue;
            }
            String url = newPage ? asked : view.getUrl();
            if (newPage) {
                web.pushEntryToHistory(url);
            }
            out.append(out.length() == 0 ? "" : "; ").append(load(view, web.getWebViewClient(), url));
        }
        return out.length() == 0 ? "no page asked for" : out.toString();
    }

    static String click(Host host, String name) {
        View v = find(host.screen(), name);
        if (v == null) {
            return "no view " + name;
        }
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        boolean clicked = v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        return (clicked ? "clicked " : "not clickable ") + name;
    }

    private static String load(WebView view, WebViewClient client, String url) {
        int code = 0;
        String error = null;
        if (url.startsWith("http:") || url.startsWith("https:")) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                code = c.getResponseCode();
                try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                    if (in != null) {
                        in.readAllBytes();
                    }
                }
            } catch (UnknownHostException e) {
                code = WebViewClient.ERROR_HOST_LOOKUP;
                error = "net::ERR_NAME_NOT_RESOLVED";
            } catch (ConnectException e) {
                code = WebViewClient.ERROR_CONNECT;
                error = "net::ERR_CONNECTION_REFUSED";
            } catch (IOException e) {
                // A read or connect timeout lands here as ERROR_UNKNOWN, while the engine reports
                // it as ERROR_TIMEOUT.
                code = WebViewClient.ERROR_UNKNOWN;
                error = "net::ERR_FAILED";
            }
        }
        if (client == null) {
            return "page " + url + (error == null ? " loaded" : " failed") + " (no client)";
        }
        client.onPageStarted(view, url, null);
        // An HTTP error status never reaches the client here, unlike the WebView engine, which
        // reports a main-frame status of 400 or more through onReceivedHttpError; only a request
        // that cannot connect gets onReceivedError.
        if (error != null) {
            client.onReceivedError(view, mainFrame(url), error(code, error));
        }
        // The engine finishes a page also after an error or an HTTP error status.
        client.onPageFinished(view, url);
        return "page " + url + (error == null ? " loaded" + (code > 0 ? " (HTTP " + code + ")" : "") : " failed " + error);
    }

    private static List<WebView> webViews(View v, List<WebView> found) {
        if (v instanceof WebView) {
            found.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                webViews(g.getChildAt(i), found);
            }
        }
        return found;
    }

    private static View find(View v, String name) {
        if (v.getId() != View.NO_ID) {
            try {
                if (name.equals(v.getResources().getResourceEntryName(v.getId()))) {
                    return v;
                }
            } catch (android.content.res.Resources.NotFoundException ignored) {
                // an id made at run time has no name
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), name);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }
}
