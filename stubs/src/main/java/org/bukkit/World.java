// Stand-in for Paper's World: a folder on disk and the blocks placed from the console.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public final class World {
    private final Server server;
    private final File folder;
    private final UUID uid;
    private final Map<String, Block> blocks = new HashMap<>();

    World(Server server, File folder) {
        this.server = server;
        this.folder = folder;
        // Derived from the folder name; Paper reads a world's UID from uid.dat.
        this.uid = UUID.nameUUIDFromBytes(folder.getName().getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUID() {
        return uid;
    }

    public File getWorldFolder() {
        return folder;
    }

    /** Blocks never set are air. */
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + " " + y + " " + z, k -> new Block(server, this, x, y, z));
    }
}
