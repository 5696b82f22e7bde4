/*
 * Stand-in for the game's data server, which can't be had here. It serves a folder's files over
 * HTTP at the address that src/main/assets/public/app-config.json gives (404 for what the folder
 * lacks), and writes a build of a folder in the format that GameData reads.
 *
 *   java stubs/DataServer.java build <folder> <out> <version>   writes <version>.wrix, <version>.part, manifest.json
 *   java stubs/DataServer.java serve <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;

public final class DataServer {

    public static void main(String[] args) throws IOException {
        if (args[0].equals("build")) {
            System.out.println(build(Path.of(args[1]), Path.of(args[2]), args[3]));
        } else {
            HttpServer server = serve(Path.of(args[1]));
            System.out.println("serving " + args[1] + " at " + server.getAddress());
        }
    }

    /** Serves the folder's files at the data server's address from app-config.json. */
    public static HttpServer serve(Path folder) throws IOException {
        String config = Files.readString(Path.of("src/main/assets/public/app-config.json"));
        Matcher address = Pattern.compile("\"dataServer\"\\s*:\\s*\"([^\"]+)\"").matcher(config);
        if (!address.find()) throw new IOException("app-config.json has no dataServer");
        URI uri = URI.create(address.group(1));
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        Path root = folder.toAbsolutePath().normalize();
        String base = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
        server.createContext(base, exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(base.length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                String type = URLConnection.guessContentTypeFromName(file.toString());
                if (type == null) type = "application/octet-stream";
                if (type.startsWith("text/")) type += "; charset=utf-8";
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Writes a build of the folder's files into out: the WRIX index (16-byte header, the record
     * count at byte 8; 32-byte records sorted by name bytes; the names after the records), one
     * part file of plain or raw-deflated entries, and manifest.json. Returns the manifest.
     */
    public static String build(Path folder, Path out, String version) throws IOException {
        Map<byte[], Path> files = new TreeMap<>(Arrays::compareUnsigned);
        try (Stream<Path> walk = Files.walk(folder)) {
            walk.filter(Files::isRegularFile).forEach(file -> files.put(
                    folder.relativize(file).toString().replace('\\', '/').toLowerCase(Locale.ROOT)
                            .getBytes(StandardCharsets.UTF_8), file));
        }
        ByteBuffer records = ByteBuffer.allocate(16 + 32 * files.size()).order(ByteOrder.LITTLE_ENDIAN);
        records.put("WRIX".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(files.size()).putInt(0);
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        for (Map.Entry<byte[], Path> entry : files.entrySet()) {
            byte[] plain = Files.readAllBytes(entry.getValue());
            byte[] packed = deflate(plain);
            boolean deflated = packed.length < plain.length;
            byte[] stored = deflated ? packed : plain;
            records.putInt(names.size()).putShort((short) entry.getKey().length)
                    .put((byte) (deflated ? 1 : 0)).put((byte) 0).putInt(0).putLong(part.size())
                    .putInt(stored.length).putInt(plain.length).putInt(0);
            names.write(entry.getKey());
            part.write(stored);
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        index.write(records.array());
        names.writeTo(index);
        Files.createDirectories(out);
        Files.write(out.resolve(version + ".wrix"), index.toByteArray());
        Files.write(out.resolve(version + ".part"), part.toByteArray());
        String manifest = "{\"version\":\"" + version + "\",\"patch\":0,\"index\":{\"file\":\"" + version
                + ".wrix\"},\"parts\":[{\"id\":0,\"file\":\"" + version + ".part\"}]}";
        Files.writeString(out.resolve("manifest.json"), manifest);
        return manifest;
    }

    private static byte[] deflate(byte[] plain) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(plain);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }
}
