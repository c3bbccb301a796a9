/*
 * Tests the updater end to end by starting it in a separate JVM, with JavaFX jars on the module
 * path and everything else on the class path. Before each test a loopback HTTP server starts,
 * serving version 1.2 and a known jar. Each test sets up the version file in a temporary directory
 * and runs the process with four arguments: jar URL, version URL, version file and target. It then
 * checks the exit code, the target's bytes and the version file's contents.
 */
package sk.lanlenex.commons.updater.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.lanlenex.commons.updater.update.UpdaterTest.JAR;
import static sk.lanlenex.commons.updater.update.UpdaterTest.serve;
import static sk.lanlenex.commons.updater.update.UpdaterTest.url;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the updater as a process of its own, the way javafx:run starts it.
 */
public class ApplicationUpdaterTest {

    @TempDir
    Path dir;

    private HttpServer server;
    private Path versionFile;
    private Path target;

    @BeforeEach
    public void serveVersion() throws Exception {
        // A fresh server per test keeps the tests independent; it must be stopped in stop().
        server = serve("1.2");
        versionFile = dir.resolve("version.txt");
        target = dir.resolve("app.jar");
    }

    @AfterEach
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private int run(String... args) throws Exception {
        List<String> javafx = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        // Splits the test class path by file name: an entry such as javafx-controls-….jar goes to
        // the module path, any other entry goes to -cp.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (new File(entry).getName().startsWith("javafx-") ? javafx : rest).add(entry);
        }
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", String.join(File.pathSeparator, javafx), "--add-modules", "javafx.controls,javafx.fxml",
                "-cp", String.join(File.pathSeparator, rest), ApplicationUpdater.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into standard output and both go to output.txt, so tests can
        // search what the updater printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("output.txt").toFile()).start();
        // The timeout makes a hung updater fail the test instead of blocking it, and exitValue is
        // valid only once the process has ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the updater did not quit");
        return process.exitValue();
    }

    private int update(String versionUrl) throws Exception {
        return run(url(server, "/app.jar"), versionUrl, versionFile.toString(), target.toString());
    }

    @Test
    public void fewerThanFourArgumentsLogsUsage() throws Exception {
        // Three arguments are one short, so a non-zero exit and usage text are expected.
        assertEquals(255, run("a", "b", "c"));
        assertTrue(Files.readString(dir.resolve("output.txt")).contains("Usage"));
    }

    @Test
    public void newVersionIsDownloaded() throws Exception {
        Files.writeString(versionFile, "1.1");
        assertEquals(0, update(url(server, "/version.txt")));
        assertArrayEquals(JAR, Files.readAllBytes(target));
        assertEquals("1.2", Files.readString(versionFile));
    }

    @Test
    public void failedDownloadExitsWithErrorAndKeepsVersion() throws Exception {
        Files.writeString(versionFile, "1.1");
        // /missing has no context on the server, so the jar download fails and the version file
        // must keep 1.1.
        assertEquals(255, run(url(server, "/missing"), url(server, "/version.txt"), versionFile.toString(), target.toString()));
        assertEquals("1.1", Files.readString(versionFile));
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        // The served body is also "1.2\n", so the versions match and no jar may be written.
        Files.writeString(versionFile, "1.2\n");
        assertEquals(0, update(url(server, "/version.txt")));
        assertFalse(Files.exists(target));
    }

    @Test
    public void missingVersionFileStillUpdates() throws Exception {
        assertEquals(0, update(url(server, "/version.txt")));
        assertArrayEquals(JAR, Files.readAllBytes(target));
        assertEquals("1.2", Files.readString(versionFile));
    }

    @Test
    public void refusedVersionUrlExitsWithError() throws Exception {
        String versionUrl = url(server, "/version.txt");
        // The server is stopped before the run, so the connection to the version URL is refused.
        server.stop(0);
        assertEquals(255, update(versionUrl));
    }
}
