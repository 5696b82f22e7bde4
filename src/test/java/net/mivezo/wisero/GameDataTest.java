/*
 * Checks how GameData serves requests under /wisero-data/. The cases are files of a build written
 * straight into data.dir and installed, requests the store cannot answer passed on to DataServer,
 * and a fallback to the server when the installed build can't be read.
 */
package net.mivezo.wisero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

import stubs.DataServer;

public class GameDataTest extends AppHarness {
    /**
     * Two thousand bytes of one phrase repeated, so deflate shrinks it and DataServer stores it
     * deflated, while the short files stay plain.
     */
    static final String BIG = "game data ".repeat(200);

    /** Installs a build that the stand-in wrote of a few files. */
    void install() throws Exception {
        File game = folder("Sub/Plain.txt", "plain", "big.json", BIG, "page.html", "<p>", "\u0080uro.txt", "latin");
        // Builds into data.dir and installs it directly, with no download.
        data.install(new JSONObject(DataServer.build(game.toPath(), data.dir.toPath(), "v1")));
    }

    @Test
    public void servesTheInstalledBuild() throws Exception {
        install();
        WebResourceResponse plain = get("/wisero-data/Sub/Plain.txt");
        assertEquals(200, plain.getStatusCode());
        assertEquals("text/plain", plain.getMimeType());
        assertEquals("plain", body(plain));
        // Five bytes, the length of "plain".
        assertEquals("5", plain.getResponseHeaders().get("Content-Length"));
        assertEquals("*", plain.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("no-store", plain.getResponseHeaders().get("Cache-Control"));
        assertEquals(BIG, body(get("/wisero-data/big.json")));
        // %5C is a backslash, so backslashes and a different case still reach sub/plain.txt, as a
        // doubled slash does on the next line.
        assertEquals("plain", body(get("/wisero-data/%5CSUB%5Cplain.TXT")));
        assertEquals("plain", body(get("/wisero-data//sub/plain.txt")));
        assertEquals("latin", body(get("/wisero-data/%E2%82%ACuro.txt")));
        // An HTML file is served as application/octet-stream, not as text/html.
        assertEquals("application/octet-stream", get("/wisero-data/page.html").getMimeType());
        assertEquals(404, get("/wisero-data/api/data-version").getStatusCode());
        assertEquals(404, get("/wisero-data/api/pack").getStatusCode());
        // A request other than GET gets null from serve.
        assertNull(data.serve(new Request("POST", "https://localhost/wisero-data/big.json")));
    }

    @Test
    public void proxiesWhatTheStoreLacks() throws Exception {
        server = DataServer.serve(folder("extra.txt", "from the server").toPath());
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://localhost/elsewhere");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        WebResourceResponse extra = get("/wisero-data/extra.txt");
        assertEquals(200, extra.getStatusCode());
        assertEquals("OK", extra.getReasonPhrase());
        assertEquals("text/plain", extra.getMimeType());
        assertEquals("utf-8", extra.getEncoding());
        // Fifteen bytes, the length of "from the server".
        assertEquals("15", extra.getResponseHeaders().get("Content-Length"));
        assertEquals("from the server", body(extra));
        assertEquals(404, get("/wisero-data/missing.txt").getStatusCode());
        // The 302 is answered with 502 instead of being followed.
        assertEquals(502, get("/wisero-data/moved").getStatusCode());
        server.stop(0);
        // With the server stopped, the same request gets 503.
        assertEquals(503, get("/wisero-data/extra.txt").getStatusCode());
    }

    @Test
    public void whatTheStoreCannotReadComesFromTheServer() throws Exception {
        install();
        server = DataServer.serve(folder("big.json", "server's", "sub/plain.txt", "server's").toPath());
        // Eight zero bytes written over the part leave the store unable to read big.json, which
        // then comes from the server.
        Files.write(new File(data.dir, "v1.part").toPath(), new byte[8]);
        assertEquals("server's", body(get("/wisero-data/big.json")));
        // An unreadable installed.json makes reload leave no build installed.
        Files.writeString(new File(data.dir, "installed.json").toPath(), "{");
        data.reload();
        assertNull(data.installed());
        Path part = new File(data.dir, "v1.part").toPath().toRealPath();
        // Reads the process's descriptors from /proc, so this check needs Linux, and a descriptor
        // closed while the list is read is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals("the old build's part is still open", part, Files.readSymbolicLink(fd.toPath()));
            } catch (IOException closedMeanwhile) {
            }
        }
        assertEquals("server's", body(get("/wisero-data/sub/plain.txt")));
    }
}
