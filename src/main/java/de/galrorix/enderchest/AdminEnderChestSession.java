package de.galrorix.enderchest;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

/**
 * Tracks an active admin ({@code /ecsee}) session: which admin opened which
 * target ender chest.
 */
public final class AdminEnderChestSession {

    private final UUID adminUuid;
    private final UUID targetUuid;
    private final Inventory inventory;

    public AdminEnderChestSession(UUID adminUuid, UUID targetUuid, Inventory inventory) {
        this.adminUuid = adminUuid;
        this.targetUuid = targetUuid;
        this.inventory = inventory;
    }

    /**
     * Returns the UUID of the admin who opened this session.
     *
     * @return admin UUID
     */
    public UUID getAdminUuid() {
        return adminUuid;
    }

    /**
     * Returns the UUID of the target player whose ender chest is being edited.
     *
     * @return target UUID
     */
    public UUID getTargetUuid() {
        return targetUuid;
    }

    /**
     * Returns the live shared inventory.
     *
     * @return the live inventory
     */
    public Inventory getInventory() {
        return inventory;
    }
}
