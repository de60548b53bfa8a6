// Stand-in for Paper's JavaPlugin: a plugin loaded from its jar, with its folder, config, logger and lifecycle.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final LifecycleEventManager lifecycleManager = new LifecycleEventManager();
    private Server server;
    private PluginMeta meta;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the server right after the plugin's class is made, before anything else. */
    public void init(Server server, PluginMeta meta, URLClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.loader = loader;
        this.logger = server.newLogger(meta.getName());
    }

    public abstract void onEnable();

    public abstract void onDisable();

    /** Copies the config.yml of the plugin's jar into its folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        // If the jar has no config.yml, this gives a NullPointerException here, where Paper throws
        // IllegalArgumentException.
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.createDirectories(getDataFolder().toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration(new File(getDataFolder(), "config.yml"));
        }
        return config;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return new File(server.getPluginsFolder(), meta.getName());
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }
}
