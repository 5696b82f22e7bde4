/*
 * Checks what MainActivity sets up for the game: the registered plugins, WebView and window
 * settings, inset handling with keyboard height events, system bars hidden on focus, and how
 * requests are split between GameData and Capacitor.
 */
package net.mivezo.wisero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppHarness {

    @Test
    public void startsTheBridgeTunedForAGame() {
        assertNotNull(activity.getBridge().getPlugin("GameData"));
        assertNotNull(activity.getBridge().getPlugin("GameDisplay"));
        // Zoom, text scaling and scroll bars are off, and media may play without a user gesture.
        WebSettings settings = webView.getSettings();
        assertFalse(settings.supportZoom());
        assertFalse(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertEquals(WebSettings.LayoutAlgorithm.NORMAL, settings.getLayoutAlgorithm());
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                window.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // The window asks for 60 frames a second before the web layer sets anything.
        assertEquals(60f, window.preferredRefreshRate, 0f);
    }

    @Test
    public void theWebLayerSetsTheFrameRate() throws Exception {
        // apply posts its change to the main looper before the answer is queued there, so it has
        // run by the time call sees the answer.
        assertTrue(call("GameDisplay", "setFrameRate", "{\"fps\":90}").getBoolean("success"));
        assertEquals(90f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        assertFalse(call("GameDisplay", "setFrameRate", "{}").getBoolean("success"));
    }

    @Test
    public void insetsPadTheDecorViewAndTheKeyboardHeightIsPostedWhenItChanges() {
        View root = activity.getWindow().getDecorView();
        // Status bar 50 on top, navigation bar 63 at the bottom and a cutout 30 on the left.
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 63))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .build();
        // Adds a visible keyboard 900 high at the bottom.
        WindowInsetsCompat keyboard = new WindowInsetsCompat.Builder(bars)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .build();
        WindowInsetsCompat left = ViewCompat.dispatchApplyWindowInsets(root, keyboard);
        // The decor view is padded by the bars and the cutout, not by the keyboard.
        assertEquals(30, root.getPaddingLeft());
        assertEquals(50, root.getPaddingTop());
        assertEquals(63, root.getPaddingBottom());
        // Nothing of the bars or the keyboard is passed on to the children.
        assertEquals(Insets.NONE, left.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()));
        // 837 is 900 less the navigation bar's 63, which is the keyboard's height above the bars,
        // posted in dp; at density 2 it would be 418.5.
        float dp = 837 / activity.getResources().getDisplayMetrics().density;
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'ro-keyboard-height',{detail:" + dp + "}"));

        // A marker script: dispatching the same insets again must evaluate nothing, so the marker
        // stays last.
        webView.evaluateJavascript("same", null);
        ViewCompat.dispatchApplyWindowInsets(root, keyboard);
        assertEquals("same", shadowOf(webView).getLastEvaluatedJavascript());
        // Without the keyboard the height falls to 0 and is posted again.
        ViewCompat.dispatchApplyWindowInsets(root, bars);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("{detail:0.0}"));
    }

    @Test
    public void regainingFocusHidesTheSystemBars() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // The bars are shown and set to show on touch, so the test can see the focus change undo
        // both.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
        controller.show(WindowInsetsCompat.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes()
                & WindowInsetsCompat.Type.systemBars());
    }

    @Test
    public void dataRequestsGoToGameDataAndTheRestToCapacitor() throws Exception {
        assertEquals("{\"enabled\":false}", body(get("/wisero-data/api/patches")));
        assertTrue(body(get("/app-config.json")).contains("dataServer"));
    }

    @Test
    public void installedHasNoManifestBeforeAnInstall() throws Exception {
        JSONObject answer = call("GameData", "installed", "{}");
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").has("manifest"));
    }
}
