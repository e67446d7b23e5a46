/*
 * Tests the packaged updater plug-in end to end. One-time setup copies its jar into plugins/,
 * starts the build API on a free loopback port, points the updater.api property at it and captures
 * standard output and error in console. Before each test the working folder's files, the build
 * jars and the version property are cleared, so each test begins with no config and no server jar.
 * Tests call start() one or more times, then check the .yml config, the server jar and the console
 * text, which is never reset between tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.v1_16_R3.Server;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import updater.BuildApi;

// Runs in target/it: the server stand-in enables the packaged plug-in from plugins/, against the stand-in build API.
public class LoaderTest {
    static ByteArrayOutputStream console = new ByteArrayOutputStream();
    static File builds = new File("builds/1.16.5"), serverJar = new File("minecraft_server.jar");

    @BeforeClass
    public static void install() throws Exception {
        new File("plugins").mkdirs();
        builds.mkdirs();
        Files.copy(Paths.get("../updater-1.0.jar"), Paths.get("plugins/updater.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Binding port 0 makes the system pick a free port, and closing it releases that port so
        // BuildApi can bind it on the next line.
        ServerSocket free = new ServerSocket(0);
        free.close();
        BuildApi.main(new String[]{"builds", free.getLocalPort() + ""});
        System.setProperty("updater.api", "http://127.0.0.1:" + free.getLocalPort());
        // Autoflush pushes each println into the buffer at once, and the next line routes stack
        // traces, such as the NoSuchProviderException checked later, into the same buffer.
        System.setOut(new PrintStream(console, true));
        System.setErr(System.out);
    }

    @Before
    public void clean() {
        for (File file : new File(".").listFiles())
            file.delete(); // files only: the folders are not empty
        // Removes build jars left by an earlier test, so each test declares its own builds.
        for (File file : builds.listFiles())
            file.delete();
        System.clearProperty("minecraft.version");
    }

    // starts the server and waits until the plug-in's thread is asleep or has ended
    static void start() throws Exception {
        // Threads alive before the server starts are removed from the later snapshot, leaving only
        // the threads started during main; if none were started, start() returns at once.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Server.main(new String[0]);
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Thread plugin : started)
            while (plugin.isAlive() && plugin.getState() != Thread.State.TIMED_WAITING)
                Thread.sleep(10);
    }

    static File config() {
        // Takes the first .yml in the working folder; with none, indexing the empty array throws
        // ArrayIndexOutOfBoundsException.
        return new File(".").listFiles((dir, name) -> name.endsWith(".yml"))[0];
    }

    static List<String> lines() throws Exception {
        return Files.readAllLines(config().toPath());
    }

    @Test
    public void startWritesConfigWithDetectedVersion() throws Exception {
        start();
        assertEquals(Arrays.asList("server_file=minecraft_server", "server_version=1.16.5", "build_version=0"), lines());
    }

    @Test
    public void versionFrom1162On() throws Exception {
        for (String version : new String[]{"1.16.2", "1.17"}) {
            System.setProperty("minecraft.version", version);
            start();
            assertTrue(lines().contains("server_version=" + version));
            // Deleting the config makes the next start write a fresh one for the next version.
            config().delete();
        }
        System.setProperty("minecraft.version", "1.16.1");
        start();
        assertTrue(console.toString().contains("NoSuchProviderException: Your server version is older than supported version (1.16.2)"));
    }

    @Test
    public void configKeepsValuesAndFillsMissingKeys() throws Exception {
        start();
        // Leaves only server_file, so the second start must keep its value and add the other two
        // keys in their usual order.
        Files.write(config().toPath(), Arrays.asList("server_file=custom"));
        start();
        assertEquals(Arrays.asList("server_file=custom", "server_version=1.16.5", "build_version=0"), lines());
    }

    @Test
    public void updateDownloadsOnlyANewBuild() throws Exception {
        // Version folder 1.16.5 matches the default version, so build 7 is the newest build the
        // API offers.
        Files.write(new File(builds, "7.jar").toPath(), "build 7".getBytes());
        start();
        assertEquals("build 7", new String(Files.readAllBytes(serverJar.toPath())));
        assertTrue(lines().contains("build_version=7"));
        assertTrue(console.toString().contains("downloading update..") && console.toString().contains("[build-7]"));

        serverJar.delete();
        start(); // build_version=7 already
        assertFalse(serverJar.exists());

        new File(builds, "7.jar").delete();
        start(); // no build for the branch
        assertFalse(serverJar.exists());
        assertTrue(lines().contains("build_version=7"));

        Files.write(new File(builds, "8.jar").toPath(), "build 8".getBytes());
        // Also drops build_version, so a failed download must leave it at its filled-in default
        // rather than 8.
        Files.write(config().toPath(), Arrays.asList("server_file=missing/server"));
        start(); // the download fails: no folder missing/
        assertTrue(lines().contains("build_version=0"));
    }
}
