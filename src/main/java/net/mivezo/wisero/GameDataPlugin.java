/*
 * Gives the web layer Capacitor methods over the process's GameData, which each call takes from
 * GameData.get. install downloads every file a manifest names into data.downloads, moves them into
 * data.dir and only then records the manifest. patch marks the named files pending, fetches each
 * one and closes the generation. Both get files through fetch, and both reject with the
 * exception's message when something fails outside the per-file patch fetch.
 */
package net.mivezo.wisero;

import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The web layer's hold on GameData: the installed build, installing one, and patches. */
@CapacitorPlugin(name = "GameData")
public class GameDataPlugin extends Plugin {

    /**
     * When GameData has no manifest, putting null leaves the key out, so the web layer gets an
     * empty result rather than a null field.
     */
    @PluginMethod
    public void installed(PluginCall call) {
        JSObject result = new JSObject();
        result.put("manifest", GameData.get(getContext()).installed());
        call.resolve(result);
    }

    /** Downloads the files that the manifest names, moves them into place and installs it. */
    @PluginMethod
    public void install(PluginCall call) {
        JSObject manifest = call.getObject("manifest");
        if (manifest == null) {
            call.reject("manifest is required");
            return;
        }
        GameData data = GameData.get(getContext());
        try {
            List<String> files = new ArrayList<>();
            files.add(manifest.getJSONObject("index").getString("file"));
            JSONArray parts = manifest.getJSONArray("parts");
            for (int i = 0; i < parts.length(); i++) files.add(parts.getJSONObject(i).getString("file"));
            // Every file is downloaded before any is moved, so a 404 rejects the call with
            // data.dir untouched and the previous build still installed.
            for (String file : files) {
                byte[] body = fetch(data, file);
                if (body == null) throw new IOException("Not on the server: " + file);
                Files.write(new File(data.downloads, file).toPath(), body);
            }
            for (String file : files) {
                Files.move(new File(data.downloads, file).toPath(), new File(data.dir, file).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Recorded last, so the manifest never names files that are not yet in data.dir.
            data.install(manifest);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /** Fetches the files changed in patch generation gen; a file the server lacks is removed. */
    @PluginMethod
    public void patch(PluginCall call) {
        JSArray files = call.getArray("files", null);
        if (files == null) {
            call.reject("files is required");
            return;
        }
        GameData data = GameData.get(getContext());
        try {
            List<String> names = files.toList();
            List<String> keys = new ArrayList<>();
            // keys.get(i) stays paired with names.get(i): the store is addressed by the key, and
            // the server by the name as given.
            for (String name : names) keys.add(new String(GameData.key(name), StandardCharsets.UTF_8));
            // Every key is pending before the first fetch, so one whose fetch fails below stays
            // pending.
            data.patchPending(keys);
            for (int i = 0; i < keys.size(); i++) {
                try {
                    // fetch gives null on a 404, and patchDone gets that null as the body; any
                    // other status but 200, or a timeout, throws IOException.
                    data.patchDone(keys.get(i), fetch(data, names.get(i)));
                } catch (IOException e) {
                    // Left pending: served by the server until a later patch lands it.
                }
            }
            // The generation closes even when some fetches failed, and gen is 0 when the call
            // gives none.
            data.patchFinished(call.getInt("gen", 0));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void patchAllStale(PluginCall call) {
        GameData.get(getContext()).patchAllStale(call.getInt("gen", 0));
        call.resolve();
    }

    /** The file's bytes from the data server, or null where it answers 404. */
    private static byte[] fetch(GameData data, String file) throws IOException {
        // Uri.encode keeps '/' and escapes the rest, so "Sub/a b.txt" is requested as
        // "Sub/a%20b.txt" after data.server.
        HttpURLConnection connection = (HttpURLConnection) new URL(data.server + Uri.encode(file, "/")).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        int status = connection.getResponseCode();
        if (status == 404) return null;
        if (status != 200) throw new IOException("HTTP " + status + " for " + file);
        return GameData.readAll(connection.getInputStream());
    }
}
