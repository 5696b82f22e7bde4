/*
 * Runs the GameData plugin end to end: DataServer writes a build of three files into a served
 * folder, and the tests install it through call and patch it with files dropped into that folder.
 * Each test then checks what get serves, both before and after a restart.
 */
package net.mivezo.wisero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import stubs.DataServer;

public class GameDataPluginTest extends AppHarness {

    /** The stand-in serving a folder with a build of three files in it. */
    String serveBuild(String version, Path www) throws Exception {
        // The contents carry the version so a test can tell which build is served, and
        // Sub/Plain.txt also tests case and subfolders.
        File game = folder("Sub/Plain.txt", "plain " + version, "other.txt", "other " + version,
                "stale.txt", "stale " + version);
        String manifest = DataServer.build(game.toPath(), www, version);
        // Only the first build starts the server; later builds are written into the folder it
        // already serves.
        if (server == null) server = DataServer.serve(www);
        return manifest;
    }

    @Test
    public void installsABuildFromTheServer() throws Exception {
        Path www = temp.newFolder().toPath();
        String manifest = serveBuild("v1", www);
        assertFalse(call("GameData", "install", "{}").getBoolean("success"));
        // Names v2.part, which the server lacks, so the install must fail and leave nothing
        // installed.
        String lacking = manifest.replace("v1.part", "v2.part");
        assertFalse(call("GameData", "install", "{\"manifest\":" + lacking + "}").getBoolean("success"));
        assertNull(data.installed());

        assertTrue(call("GameData", "install", "{\"manifest\":" + manifest + "}").getBoolean("success"));
        assertEquals("v1", call("GameData", "installed", "{}").getJSONObject("data")
                .getJSONObject("manifest").getString("version"));
        // With the server down the file can come only from the local store, and the lower-case
        // path still finds Sub/Plain.txt.
        server.stop(0);
        assertEquals("plain v1", body(get("/wisero-data/sub/plain.txt")));
        restart();
        assertEquals("v1", data.installed().getString("version"));
        assertEquals("plain v1", body(get("/wisero-data/sub/plain.txt")));
    }

    @Test
    public void appliesPatches() throws Exception {
        Path www = temp.newFolder().toPath();
        call("GameData", "install", "{\"manifest\":" + serveBuild("v1", www) + "}");
        Files.createDirectories(www.resolve("Sub"));
        Files.writeString(www.resolve("Sub/Plain.txt"), "patched");
        Files.writeString(www.resolve("other.txt"), "other from the server");
        Files.writeString(www.resolve("stale.txt"), "stale from the server");
        Files.writeString(www.resolve("new.txt"), "new");
        // Sub/Plain.txt and new.txt are fetched, and gone.txt answers 404.
        assertTrue(call("GameData", "patch", "{\"gen\":2,\"files\":[\"Sub/Plain.txt\",\"new.txt\",\"gone.txt\"]}")
                .getBoolean("success"));
        Files.writeString(www.resolve("Sub/Plain.txt"), "newer on the server");
        assertEquals("patched", body(get("/wisero-data/sub/plain.txt")));
        assertEquals(404, get("/wisero-data/gone.txt").getStatusCode());
        assertFalse(call("GameData", "patch", "{\"gen\":3}").getBoolean("success"));

        // HttpServer picks the longest matching context, so other.txt alone now answers 500.
        server.createContext("/other.txt", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // The 500 makes fetch throw, which leaves other.txt pending, and get then passes the
        // server's 500 through.
        call("GameData", "patch", "{\"gen\":3,\"files\":[\"other.txt\"]}");
        assertEquals(500, get("/wisero-data/other.txt").getStatusCode());
        server.removeContext("/other.txt");
        assertEquals("stale v1", body(get("/wisero-data/stale.txt")));
        assertTrue(call("GameData", "patchAllStale", "{\"gen\":5}").getBoolean("success"));

        // After the restart the overlay keeps gen 5, and the files that were patched or marked
        // stale answer with the server's copies.
        restart();
        assertEquals(5, data.overlay().gen);
        assertEquals("patched", body(get("/wisero-data/sub/plain.txt")));
        assertEquals("other from the server", body(get("/wisero-data/other.txt")));
        assertEquals("stale from the server", body(get("/wisero-data/stale.txt")));

        // A new install drops the overlay: gen is back to 0 and v2's contents are served.
        call("GameData", "install", "{\"manifest\":" + serveBuild("v2", www) + "}");
        assertEquals("plain v2", body(get("/wisero-data/sub/plain.txt")));
        assertEquals(0, data.overlay().gen);
    }
}
