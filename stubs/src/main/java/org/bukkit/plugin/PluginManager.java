// Stand-in for Paper's PluginManager: loads plugin jars, and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads a plugin from a jar (or a folder of classes) by its plugin.yml, enables it, then runs
     * its COMMANDS handlers. Its classes come from a loader whose parent holds the stand-in.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, new PluginMeta((String) yml.get("name"), String.valueOf(yml.get("version"))), loader);
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((permission, entry) -> {
            if (Boolean.TRUE.equals(entry.get("default"))) server.addDefaultPermission(permission);
        });
        plugins.add(plugin);
        // Here the plugin is enabled as part of loading. In Paper, loadPlugin only loads the
        // plugin and enabling is a separate step.
        plugin.setEnabled(true);
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS,
                new ReloadableRegistrarEvent<>(new Commands(server.getCommands())));
        return plugin;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, and the plugin is not checked to be enabled. Paper
        // also finds non-public handlers and refuses a disabled plugin.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        // A stable sort keeps registration order within one priority.
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(Object event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getPluginMeta().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Each plugin is marked disabled, runs onDisable with its listeners still in place, then loses them. */
    public void disablePlugins() {
        // Plugins are disabled in load order here and no scheduled tasks are cancelled. Paper
        // disables them in reverse order and cancels each plugin's tasks.
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(false);
            plugin.onDisable();
            handlers.removeIf(handler -> handler.plugin() == plugin);
        }
        plugins.clear();
    }
}
