// Stand-in for Paper's Block: one block of a world, with the lid of an ender chest.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;

public final class Block {
    private final Server server;
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private boolean lidOpen;

    public Block(Server server, World world, int x, int y, int z) {
        this.server = server;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    /**
     * Takes any Material, blocks or not; the server's setType rejects a material that is not a
     * block with IllegalArgumentException.
     */
    public void setType(Material type) {
        this.type = type;
    }

    public BlockState getState() {
        return type == Material.ENDER_CHEST ? new EnderChest(this, lidOpen) : new BlockState();
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    void setLid(boolean open) {
        if (lidOpen == open) return;
        lidOpen = open;
        server.print("Ender chest at " + x + " " + y + " " + z + ": lid " + (open ? "opens" : "closes"));
    }
}
