/*
 * Lets the web layer set the window's preferred refresh rate: setFrameRate checks fps, and apply
 * makes the change, which is public and static so that it needs only an Activity.
 */
package net.mivezo.wisero;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Display policy: the frame rate that the game's window asks the display for. */
@CapacitorPlugin(name = "GameDisplay")
public class GameDisplayPlugin extends Plugin {

    /** Asks the display for fps frames a second for the activity's window, on the UI thread. */
    public static void apply(Activity activity, int fps) {
        // Window attributes are changed on the UI thread, since plugin methods can run off it.
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.preferredRefreshRate = fps;
            activity.getWindow().setAttributes(params);
        });
    }

    @PluginMethod
    public void setFrameRate(PluginCall call) {
        // getInt gives null when fps is missing, and the call then rejects.
        Integer fps = call.getInt("fps");
        if (fps == null) {
            call.reject("fps is required");
            return;
        }
        apply(getActivity(), fps);
        call.resolve();
    }
}
