/*
 * Base for the Robolectric tests: before each test it starts MainActivity with its Capacitor
 * bridge and keeps the activity, its WebView and GameData in fields. call drives plugin methods by
 * posting bridge messages and idling the main looper until the answer shows up as evaluated
 * JavaScript. get sends requests straight to the WebViewClient. restart rebuilds all of this over
 * the same data folder, and stopServer frees the server's port after each test.
 */
package net.mivezo.wisero;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the host does and talks to it as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    MainActivity activity;
    WebView webView;
    GameData data;
    HttpServer server;
    /**
     * Numbers the callbacks so that each call matches only its own answer.
     */
    private int calls;

    @Before
    public void startApp() throws Exception {
        // Set before restart so that the bridge built there already sees a WebView package with
        // this version name.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        restart();
    }

    @After
    public void stopServer() {
        // DataServer.serve binds the port given in app-config.json, so a server left running would
        // keep the next test from binding it.
        if (server != null) server.stop(0);
    }

    /** A new GameData over the same folder, as after a restart of the app, and MainActivity on it. */
    void restart() throws Exception {
        Field instance = GameData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static field so that GameData.get below builds a new instance over the same
        // folder.
        instance.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        data = GameData.get(activity);
    }

    /** Calls a plugin method through the bridge's JS interface and returns the bridge's answer. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = "call" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Plugin methods answer from another thread, so the loop idles the main looper and sleeps
        // between checks, giving up after 1000 rounds, about ten seconds plus the idle time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, and the answer's JSON is taken as its
            // text between the first '(' and the last ')'.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    /** A GET through MainActivity's WebViewClient. */
    WebResourceResponse get(String path) {
        // Goes straight to shouldInterceptRequest and hands back whatever it returns, null
        // included.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
                new Request("GET", "https://localhost" + path));
    }

    /** A request as the WebView hands it on. */
    static final class Request implements WebResourceRequest {
        private final String method;
        private final Uri url;

        Request(String method, String url) {
            this.method = method;
            this.url = Uri.parse(url);
        }

        public Uri getUrl() { return url; }
        public boolean isForMainFrame() { return false; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return method; }
        public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(GameData.readAll(response.getData()), StandardCharsets.UTF_8);
    }

    /** A folder with the given files, names and contents in turn. */
    File folder(String... namesAndContents) throws Exception {
        File folder = temp.newFolder();
        // Names and contents alternate, so an odd count throws; mkdirs makes the folders for names
        // such as Sub/Plain.txt.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(folder, namesAndContents[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), namesAndContents[i + 1]);
        }
        return folder;
    }
}
