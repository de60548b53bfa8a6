// Stand-in for Paper's Bukkit: static access to the one running server.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Overwrites any earlier server; Bukkit's own setServer throws once a server is set.
     */
    static void setServer(Server running) {
        server = running;
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }
}
