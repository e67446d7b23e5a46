// Stand-in for the Bukkit API's Bukkit (no registry serves it): the server that runs, and its console.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;

public class Bukkit {
    private static Object server;

    /**
     * Unlike Bukkit, replacing the server is allowed.
     */
    public static void setServer(Object server) {
        Bukkit.server = server;
    }

    public static Object getServer() {
        return server;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return new ConsoleCommandSender();
    }
}
