// Stand-in for a Minecraft server (none can be had here): it becomes Bukkit's server, then loads
// each plug-in jar in ./plugins through its plugin.yml, creates the main class and enables it.
package org.bukkit.craftbukkit.v1_16_R3;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    public static void main(String[] args) throws Exception {
        Bukkit.setServer(new Server());
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
            Properties yml = new Properties(); // plugin.yml's flat "key: value" lines
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                yml.load(in);
            }
            ((JavaPlugin) loader.loadClass(yml.getProperty("main")).getDeclaredConstructor().newInstance()).setEnabled(true);
        }
    }
}
