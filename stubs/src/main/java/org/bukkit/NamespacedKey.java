// Stand-in for Paper's NamespacedKey: a key namespaced by the plugin's name in lower case.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(JavaPlugin plugin, String key) {
        this.namespace = plugin.getPluginMeta().getName().toLowerCase(Locale.ROOT);
        // The key is not checked here. Paper rejects invalid key characters with
        // IllegalArgumentException.
        this.key = key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
