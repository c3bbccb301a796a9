/*
 * Unit-tests Updater's version reading and download against a loopback HTTP server. The static
 * serve, url and JAR members are shared with the application-level test. The download tests cover
 * a body with a declared length, a chunked body and an error status.
 */
package sk.lanlenex.commons.updater.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdaterTest {

    /**
     * 16 ASCII characters repeated 200 times give 3200 bytes, enough for several progress reports.
     */
    public static final byte[] JAR = "new application ".repeat(200).getBytes(UTF_8);

    @TempDir
    Path dir;

    /** Serves the version at /version.txt and {@link #JAR} at /app.jar, and at /chunked without a length. */
    public static HttpServer serve(String version) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The declared length counts the added newline: "1.2" gives 3 + 1 = 4 bytes, which matches
        // only for single-byte version text.
        server.createContext("/version.txt", exchange -> send(exchange, (version + "\n").getBytes(UTF_8), version.length() + 1));
        server.createContext("/app.jar", exchange -> send(exchange, JAR, JAR.length));
        // A length of 0 makes the JDK server send the body chunked, with no Content-Length header.
        server.createContext("/chunked", exchange -> send(exchange, JAR, 0));
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // Reads the port actually bound, since serve asked for any free port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void send(HttpExchange exchange, byte[] body, long length) throws IOException {
        exchange.sendResponseHeaders(200, length);
        exchange.getResponseBody().write(body);
        // Closing the exchange ends the response, including the final chunk of a chunked body.
        exchange.close();
    }

    @Test
    public void versionFileIsReadWithoutWhitespace() throws IOException {
        File file = Files.writeString(dir.resolve("version.txt"), " 1.2 \n\n").toFile();
        // Surrounding spaces and the blank lines must be trimmed away.
        assertEquals("1.2", Updater.getVersionFromFile(file));
    }

    @Test
    public void downloadWritesBytesAndReportsProgress() throws IOException {
        HttpServer server = serve("1.2");
        File target = dir.resolve("app.jar").toFile();
        List<Double> progress = new ArrayList<>();
        Updater.downloadApplication(url(server, "/app.jar"), target, progress::add);
        server.stop(0);
        assertArrayEquals(JAR, Files.readAllBytes(target.toPath()));
        // Progress is reported as a fraction, so the last report must be exactly 1.0.
        assertEquals(1.0, progress.get(progress.size() - 1));
    }

    @Test
    public void bodyWithoutLengthIsDownloaded() throws IOException {
        HttpServer server = serve("1.2");
        File target = dir.resolve("app.jar").toFile();
        // A null progress callback is passed, so downloadApplication must accept no listener.
        Updater.downloadApplication(url(server, "/chunked"), target, null);
        server.stop(0);
        assertArrayEquals(JAR, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void errorStatusFailsAndKeepsTarget() throws IOException {
        HttpServer server = serve("1.2");
        File target = Files.writeString(dir.resolve("app.jar"), "old").toFile();
        // The error status must raise an IOException and leave the existing "old" file untouched.
        assertThrows(IOException.class, () -> Updater.downloadApplication(url(server, "/missing"), target, null));
        server.stop(0);
        assertEquals("old", Files.readString(target.toPath()));
    }
}
