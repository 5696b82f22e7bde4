/*
 * Prints, for a run by hand, the answer to installing the manifest file named by -Dmanifest, the
 * answer of installed, and the status, type and body of the path named by -Dget, api/patches by
 * default.
 */
package net.mivezo.wisero;

import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Starts the app under Robolectric, the Android host here, against the data server stand-in that
 * is already running; installs the build that -Dmanifest names and shows what -Dget serves.
 * Left out of the tests; see the README.
 */
public class Launch extends AppHarness {

    @Test
    public void launch() throws Exception {
        String manifest = System.getProperty("manifest");
        if (manifest != null) {
            System.out.println("install: " + call("GameData", "install",
                    "{\"manifest\":" + Files.readString(Path.of(manifest)) + "}"));
        }
        System.out.println("installed: " + call("GameData", "installed", "{}"));
        // get adds the /wisero-data/ prefix, so -Dget takes a path below it.
        WebResourceResponse response = get("/wisero-data/" + System.getProperty("get", "api/patches"));
        System.out.println(response.getStatusCode() + " " + response.getMimeType() + ": " + body(response));
    }
}
