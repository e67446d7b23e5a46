/*
 * Keeps a server jar current from a background thread. On enable, it reads a small settings file
 * of key=value lines. It then periodically asks a remote build API for the latest successful build
 * of the configured version branch. When that build number differs from the stored one, it
 * downloads the jar and records the new number. createOrGet creates or repairs the settings file
 * and is called before every read, so each read sees the file's current contents. The static
 * initializer fills version by reflection, and getVersion rejects versions below 1.16.2.
 */
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Loader extends JavaPlugin {
    /**
     * Gson's raw Map adapter parses JSON numbers as Double, which is why onEnable casts "number"
     * through double before int.
     */
    private static TypeAdapter<Map> parser = new GsonBuilder().create().getAdapter(Map.class);
    /**
     * Build number set from the file at startup and from the API when an update is found; it also
     * appears in the download message.
     */
    int actual;
    static String version;
    /**
     * Base URL of the build API, which the updater.api system property can override.
     */
    static String api = System.getProperty("updater.api", "https://api.yatopiamc.org");

    static {
        try {
            // Takes segment index 3 of the server class's package name, e.g. the package
            // a.b.c.v1_16_R2 yields v1_16_R2, to build the versioned class name.
            Method getVersionMethod = Class.forName("net.minecraft.server." + Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3] + ".MinecraftVersion").getMethod("a");
            Method getNameMethod = Class.forName("com.mojang.bridge.game.GameVersion").getMethod("getName");
            // Any failure here leaves version null, so getVersion throws whenever createOrGet
            // needs a default version.
            version = getNameMethod.invoke(getVersionMethod.invoke(null)) + "";
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns null for null input and for unparsable JSON, so a caller that dereferences the
     * result gets an exception, which onEnable's loop catches.
     */
    public Map<?, ?> map(String json) {
        if (json == null) {
            return null;
        }
        try {
            return parser.fromJson(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans in order and returns the text after the first "key=" prefix match, or null when no
     * line matches; e.g. read("build_version", {"build_version=12"}) gives "12".
     */
    public String read(String path, String[] values) {
        for (String s : values) {
            if (s.startsWith(path + "=")) {
                return s.replaceFirst(path + "=", "");
            }
        }
        return null;
    }

    /**
     * Either replaces the first matching line in the passed array or returns a copy one element
     * longer with the line appended, so callers must use the returned array.
     */
    public String[] set(String path, String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].startsWith(path + "=")) {
                values[i] = path + "=" + value;
                return values;
            }
        }
        values = Arrays.copyOf(values, values.length + 1);
        values[values.length - 1] = path + "=" + value;
        return values;
    }

    /**
     * Overwrites the whole file, ending each entry with the platform line separator that the
     * readers split on.
     */
    public void write(File file, String[] values) throws Exception {
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        for (int i = 0; i < values.length; i++) {
            w.write(values[i] + System.lineSeparator());
        }
        w.close();
    }

    @Override
    public void onEnable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the file can't be prepared or build_version isn't an integer, the thread
                    // stops here and never checks for updates.
                    actual = Integer.valueOf(read("build_version", fromStream(new FileInputStream(createOrGet())).split(System.lineSeparator())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                // The loop ends once the plugin is disabled, but only after the current sleep
                // finishes.
                while (isEnabled()) {
                    try {
                        Map map = map(fromStream(new URL(api + "/v2/latestBuild?branch=ver/" + read("server_version", fromStream(new FileInputStream(createOrGet())).split(System.lineSeparator()))).openStream()));
                        // Any build number that differs from the stored one triggers a download,
                        // not only a higher one; e.g. stored 12 and API 11 still downloads 11.
                        if ((map.get("status").equals("SUCCESS")) && ((int) ((double) map.get("number")) != Integer.valueOf(read("build_version", fromStream(new FileInputStream(createOrGet())).split(System.lineSeparator()))))) {
                            actual = (int) ((double) map.get("number"));
                            // server_file holds the jar name without its extension, and
                            // downloadFile appends ".jar".
                            downloadFile(api + "/v2/latestBuild/download?branch=ver/" + read("server_version", fromStream(new FileInputStream(createOrGet())).split(System.lineSeparator())), read("server_file", fromStream(new FileInputStream(createOrGet())).split(System.lineSeparator())));
                            // The new build is recorded only after the download returns, so a
                            // download that throws is retried on the next pass.
                            write(createOrGet(), set("build_version", actual + "", fromStream(new FileInputStream(createOrGet())).split(System.lineSeparator())));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // wait 30 hours before the next check
                        Thread.sleep(30 * 60 * 1000 * 60);
                    } catch (Exception e){}
                }
            }
        }).start();
    }

    /**
     * On first use it writes all three defaults. Otherwise it appends any missing key with its
     * default: "minecraft_server", the running version, or "0". The file is rewritten on every
     * call, even when nothing is missing.
     */
    public File createOrGet() throws Exception {
        File f = new File("Yatopia-Updater.yml");
        String[] lines;
        if (!f.exists()) {
            f.createNewFile();
            write(f, lines = new String[]{"server_file=minecraft_server", "server_version=" + getVersion(), "build_version=0"});
        } else {
            lines = fromStream(new FileInputStream(f)).split(System.lineSeparator());
        }
        String[] missing = new String[3];
        try {
            if (read("server_file", lines) == null)
                missing[0] = "server_file";
            if (read("server_version", lines) == null)
                missing[1] = "server_version";
            if (read("build_version", lines) == null)
                missing[2] = "build_version";
        } catch (Exception ex) {
            missing = new String[]{"server_file", "sever_version", "build_version"};
        }
        for (String s : missing) {
            if (s != null)
                lines = set(s, s.equals("server_file") ? "minecraft_server" : (s.equals("server_version") ? getVersion() : "0"), lines);
        }
        write(f, lines);
        return f;
    }

    private String getVersion() throws Exception {
        // Reads the minor and optional patch numbers, e.g. "1.16.5" gives 16 and 5 and passes,
        // "1.16.1" gives 16 and 1 and throws, and "1.17" gives 17 and 0 and passes.
        int sub = Integer.valueOf(version.split("\\.")[1]);
        int last = version.split("\\.").length > 2 ? Integer.valueOf(version.split("\\.")[2]) : 0;
        if (sub > 16 || (sub == 16 && last >= 2))
            return version;
        throw new NoSuchProviderException("Your server version is older than supported version (1.16.2), please update your server version to the version 1.16.2 or newer");
    }

    /**
     * Re-joins the UTF-8 lines with the platform separator, so non-empty output always ends with
     * one. It returns null on a read error and closes the stream in every case.
     */
    public static String fromStream(InputStream stream) {
        try {
            InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String content;
            StringBuffer sb = new StringBuffer();
            while ((content = br.readLine()) != null) {
                sb.append(content + System.lineSeparator());
            }
            br.close();
            isr.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public void downloadFile(String fromUrl, String servername) throws Exception {
        Bukkit.getConsoleSender().sendMessage("Found new Yatopia update, downloading update..");
        // The jar goes in the working directory and replaces any existing file of that name.
        File localFile = new File(servername + ".jar");
        if (localFile.exists()) {
            localFile.delete();
        }
        localFile.createNewFile();

        URL url = new URL(fromUrl);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(servername + ".jar"));
        URLConnection conn = url.openConnection();
        InputStream in = conn.getInputStream();
        byte[] buffer = new byte[1024];
        int numRead;
        // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
        while ((numRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, numRead);
        }
        Bukkit.getConsoleSender().sendMessage("Yatopia update downloaded [build-" + actual + "], now you can restart server.");
        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
    }
}
