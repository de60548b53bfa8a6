/*
 * Pairs an open inventory with a block in an immutable holder whose getters return the references
 * exactly as given.
 */
package de.galrorix.enderchest;

import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;

public final class EnderChestSession {
    private final Inventory inventory;
    private final Block block;

    public EnderChestSession(Inventory inventory, Block block) {
        this.inventory = inventory;
        this.block = block;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Block getBlock() {
        return block;
    }
}
