/*
 * Marks a shared ender chest inventory with the UUID whose chest it shows. The inventory is
 * attached once after construction: getInventory returns null until then, and a second
 * setInventory throws.
 */
package de.galrorix.enderchest;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class SharedEnderChestHolder implements InventoryHolder {

    private Inventory inventory;
    private final UUID targetUuid;

    public SharedEnderChestHolder(UUID targetUuid) {
        this.targetUuid = targetUuid;
    }

    public void setInventory(Inventory inventory) {
        if (this.inventory != null) {
            throw new IllegalStateException("Inventory already assigned");
        }
        this.inventory = inventory;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
