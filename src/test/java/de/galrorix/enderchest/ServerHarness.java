/*
 * Wraps one test server for a test. The constructor optionally writes a config, starts the server
 * with its output captured in a buffer, and loads the plugin from the directory or jar the
 * plugin's compiled classes come from. run and stop clear that buffer before acting, so each
 * returns only what that call printed. The other helpers reach players, their "double-ender" byte
 * array, files in plugin subfolders, and descriptors this process holds open.
 */
package de.galrorix.enderchest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the stand-in server in a folder with the plugin loaded from the build's classes, and
 * types console lines into it.
 */
final class ServerHarness {

    final File folder;
    final Server server;
    final JavaPlugin plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** A null config keeps the bundled config.yml. */
    ServerHarness(File folder, String config) throws Exception {
        this.folder = folder;
        if (config != null) {
            File file = new File(folder, "plugins/DoubleEnderChest/config.yml");
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), config);
        }
        // Autoflush makes each print reach the buffer at once, so run sees all of it.
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = server.getPluginManager().loadPlugin(
                new File(DoubleEnderChest.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.settle();
    }

    /** Types the lines at the console and returns what the server printed meanwhile. */
    String run(String... lines) {
        // Clearing first keeps output from earlier calls out of this result.
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    String stop() {
        output.reset();
        server.stop();
        return output.toString(StandardCharsets.UTF_8);
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    /**
     * Tests use this to plant corrupt or legacy extra data under the same key that extraData
     * reads.
     */
    void setExtraData(String name, byte[] raw) {
        player(name).getPersistentDataContainer().set(new NamespacedKey(plugin, "double-ender"),
                PersistentDataType.BYTE_ARRAY, raw);
    }

    byte[] extraData(String name) {
        return player(name).getPersistentDataContainer().get(new NamespacedKey(plugin, "double-ender"),
                PersistentDataType.BYTE_ARRAY);
    }

    /** Counts the files under the plugin's folder that this process holds open (Linux's /proc). */
    long openFiles() throws Exception {
        String dir = new File(folder, "plugins/DoubleEnderChest").getAbsolutePath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // A descriptor counts when its link target lies under the plugin folder.
                    return Files.readSymbolicLink(fd).toString().startsWith(dir);
                } catch (Exception gone) {
                    // A descriptor closed between listing and reading has no link left, so it
                    // counts as not open.
                    return false;
                }
            }).count();
        }
    }

    File[] files(String dir) {
        File[] files = new File(folder, "plugins/DoubleEnderChest/" + dir).listFiles();
        // listFiles gives null for a missing folder; an empty array lets tests count zero backups.
        return files == null ? new File[0] : files;
    }
}
