package net.mivezo.wisero;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    // Last keyboard height posted to the web layer; used to dedupe the event.
    private float lastKeyboardHeight = 0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register native plugins before super.onCreate() so the bridge is created with them.
        registerPlugin(GameDataPlugin.class);
        registerPlugin(GameDisplayPlugin.class);
        super.onCreate(savedInstanceState);

        // Without a bridge, none of the data routing, insets or keyboard handling below is set up.
        if (bridge == null) return;

        // On-device WebView perf tuning.
        tuneForGame(bridge.getWebView());

        // Apply the display policy (see GameDisplayPlugin).
        GameDisplayPlugin.apply(this, 60);

        GameData data = GameData.get(this);

        // Serve /wisero-data/ requests from the game data store, falling back to the default handler.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getPath();
                if (path != null && path.startsWith("/wisero-data/")) {
                    WebResourceResponse r = data.serve(request);
                    // A null response from serve falls through to the default handler.
                    if (r != null) return r;
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        // Keep the screen on while the activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Keyboard: don't resize or pan the window; the web layer receives the keyboard height
        // through the 'ro-keyboard-height' event instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Pad the decor view for system bars and cutouts, report the keyboard height to the web
        // layer, and consume those insets so they are not applied again further down.
        final View root = getWindow().getDecorView();
        root.post(() -> {
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
                Insets bars = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);

                // IME (keyboard) height above the system bars, in dp; posted only when it changes.
                float kb = 0f;
                if (ins.isVisible(WindowInsetsCompat.Type.ime())) {
                    int imeBottom = ins.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                    // imeBottom also counts the navigation bar under the keyboard, so subtract
                    // bars.bottom and clamp at 0. For example, (900 px − 63 px) / 2.625 density
                    // gives about 318.86 dp.
                    kb = Math.max(0, imeBottom - bars.bottom)
                            / getResources().getDisplayMetrics().density;
                }
                // The bridge and WebView are checked again because this listener runs long after
                // onCreate. lastKeyboardHeight starts at 0, so a first pass with the keyboard
                // hidden posts nothing.
                if (kb != lastKeyboardHeight && bridge != null && bridge.getWebView() != null) {
                    lastKeyboardHeight = kb;
                    bridge.getWebView().evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('ro-keyboard-height',{detail:"
                                    + kb + "}))", null);
                }

                // The decor view is already padded, so these insets are consumed to stop child
                // views from padding a second time.
                return new WindowInsetsCompat.Builder(ins)
                        .setInsets(WindowInsetsCompat.Type.systemBars()
                                        | WindowInsetsCompat.Type.displayCutout(),
                                Insets.NONE)
                        // IME: report height via event only — don't pad.
                        .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                        .build();
            });
            // Forces a first inset pass so padding applies at once instead of on the next inset
            // change.
            ViewCompat.requestApplyInsets(root);
        });
    }

    // WebView settings for games: no zoom, no overscroll/scrollbars, autoplaying media.
    private void tuneForGame(WebView wv) {
        if (wv == null) return;
        // Keep the WebView renderer at important priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true lets the priority drop while the WebView is not visible.
            wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        }
        // Kill scroll overshoot + hide scrollbars.
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        WebSettings s = wv.getSettings();
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // A fixed 100 keeps the system font scale from resizing page text.
        s.setTextZoom(100);
        // Allow audio without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again whenever focus returns, since dialogs or swipes can bring them
        // back.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }
}
