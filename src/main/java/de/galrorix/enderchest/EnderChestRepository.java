/*
 * Loads and saves a player's double ender chest: the vanilla ender chest contents plus extra slots
 * held by DataStorage, kept online in the player's persistent data container and offline through
 * OfflinePlayerDataStorage. save picks the online or offline route depending on whether the player
 * is online. An online save first writes a recovery backup of the current state, then serializes
 * and size-checks the extra slots, writes the vanilla contents and then the extra bytes, and
 * restores the old vanilla contents if the second write fails. Most failures are logged and
 * returned as SaveResult values.
 */
package de.galrorix.enderchest;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class EnderChestRepository {

    private final DoubleEnderChest plugin;
    private final DataStorage storage;
    private final OfflinePlayerDataStorage offlineStorage;
    private final BackupStorage backupStorage;
    /**
     * Volatile so that a value set during shutdown is seen by any thread that calls save; while
     * true, recovery backups are written synchronously.
     */
    private volatile boolean shuttingDown = false;

    public EnderChestRepository(DoubleEnderChest plugin, DataStorage storage,
                                BackupStorage backupStorage) {
        this.plugin = plugin;
        this.storage = storage;
        this.offlineStorage = new OfflinePlayerDataStorage(plugin, storage, backupStorage);
        this.backupStorage = backupStorage;
    }

    public void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    public boolean isOfflineAccessAvailable() {
        return offlineStorage.isAvailable();
    }

    public DoubleEnderChestData loadOnline(Player player) {
        // cloneItemArray throws unless the vanilla inventory has exactly VANILLA_SLOT_COUNT slots;
        // cloning keeps the result separate from the live inventory.
        ItemStack[] vanilla = cloneItemArray(player.getEnderChest().getContents(), EnderChestConstants.VANILLA_SLOT_COUNT);
        LoadResult loadResult = storage.loadExtraSlots(player);

        // Only CORRUPT yields null; any other status uses whatever items the result carries.
        if (loadResult.getStatus() == LoadResult.Status.CORRUPT) {
            return null;
        }

        ItemStack[] extra = loadResult.getItems();
        return new DoubleEnderChestData(vanilla, extra);
    }

    /**
     * Returns null, with a log entry, when offline storage is unavailable or loading throws.
     */
    public DoubleEnderChestData loadOffline(UUID uuid) {
        if (!offlineStorage.isAvailable()) {
            plugin.getLogger().warning("Offline access not available for " + uuid);
            return null;
        }

        try {
            return offlineStorage.load(uuid);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                "Error loading offline data for " + uuid, e);
            return null;
        }
    }

    public SaveResult save(UUID uuid, DoubleEnderChestData data) {
        Player player = plugin.getServer().getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            return saveOffline(uuid, data);
        }
        return saveOnline(uuid, data, player);
    }

    public SaveResult saveOnline(UUID uuid, DoubleEnderChestData data, Player player) {
        // The backup records the state before this save; its failures are logged inside and never
        // stop the save.
        createRecoverySnapshot(uuid, player);

        ItemStack[] extraContents = data.getExtraContents();

        byte[] serialized;
        try {
            serialized = ItemStack.serializeItemsAsBytes(extraContents);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Error serializing extra slots for " + uuid, e);
            return SaveResult.ONLINE_FAILED;
        }

        byte[] wrapped = storage.wrapPdcData(serialized);
        // The size check runs before any write, so an oversized payload leaves both the vanilla
        // chest and the data container untouched.
        if (wrapped.length > DataStorage.MAX_PDC_BYTES) {
            plugin.getLogger().severe("Extra slots too large for " + uuid
                + " (" + wrapped.length + " bytes, limit " + DataStorage.MAX_PDC_BYTES + ") — save aborted");
            return SaveResult.ONLINE_FAILED;
        }

        // Read old vanilla contents BEFORE any writes for rollback
        ItemStack[] oldVanillaContents;
        try {
            ItemStack[] current = player.getEnderChest().getContents();
            oldVanillaContents = new ItemStack[current.length];
            for (int i = 0; i < current.length; i++) {
                // cloneItem turns AIR into null, so the rollback copy holds only real stacks.
                oldVanillaContents[i] = cloneItem(current[i]);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Error reading old vanilla ender chest for " + uuid, e);
            return SaveResult.ONLINE_FAILED;
        }

        // Write vanilla first
        ItemStack[] vanillaContents = data.getVanillaContents();
        try {
            player.getEnderChest().setContents(vanillaContents);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Error writing vanilla ender chest for " + uuid, e);
            return SaveResult.ONLINE_FAILED;
        }

        // Write extra slots to PDC
        try {
            player.getPersistentDataContainer().set(storage.getPdcKey(),
                PersistentDataType.BYTE_ARRAY, wrapped);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Error writing extra slots for " + uuid + " — rolling back vanilla", e);
            // Rollback vanilla contents
            try {
                // Restoring the old vanilla contents keeps the two halves consistent when the
                // extra slots could not be written.
                player.getEnderChest().setContents(oldVanillaContents);
                plugin.getLogger().info("Vanilla ender chest restored for " + uuid);
            } catch (Exception rollbackEx) {
                plugin.getLogger().log(Level.SEVERE,
                    "CRITICAL: Vanilla rollback failed for " + uuid + " — data potentially lost", rollbackEx);
            }
            return SaveResult.ONLINE_FAILED;
        }

        return SaveResult.SUCCESS;
    }

    public SaveResult saveOffline(UUID uuid, DoubleEnderChestData data) {
        if (!offlineStorage.isAvailable()) {
            plugin.getLogger().severe("Offline save not available for " + uuid);
            return SaveResult.OFFLINE_FAILED;
        }

        // The boolean from offlineStorage is mapped to SUCCESS or OFFLINE_FAILED.
        boolean ok = offlineStorage.save(uuid, data);
        return ok ? SaveResult.SUCCESS : SaveResult.OFFLINE_FAILED;
    }

    /**
     * The contents are read and serialized on the calling thread, and only the file write goes to
     * an async task. During shutdown or while the plugin is disabled, it is written synchronously
     * instead, since Bukkit refuses tasks from a disabled plugin.
     */
    private void createRecoverySnapshot(UUID uuid, Player player) {
        if (!backupStorage.isEnabled()) return;

        try {
            DoubleEnderChestData current = loadOnline(player);
            // Corrupt stored extra slots produce no backup.
            if (current == null) return;

            byte[] vanillaBytes = ItemStack.serializeItemsAsBytes(current.getVanillaContents());
            byte[] extraBytes = ItemStack.serializeItemsAsBytes(current.getExtraContents());

            if (shuttingDown || !plugin.isEnabled()) {
                backupStorage.writeRecoveryBackup(uuid, vanillaBytes, extraBytes);
                return;
            }

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                backupStorage.writeRecoveryBackup(uuid, vanillaBytes, extraBytes));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Could not create recovery snapshot before online save for " + uuid, e);
        }
    }

    static ItemStack cloneItem(ItemStack item) {
        // Both null and AIR become null; a null result from clone() is raised as an error.
        if (item == null || item.getType() == Material.AIR) return null;
        ItemStack clone = item.clone();
        if (clone == null) {
            throw new RuntimeException("clone() returned null for " + item.getType());
        }
        return clone;
    }

    static ItemStack[] cloneItemArray(ItemStack[] source, int expectedLength) {
        if (source == null) {
            throw new IllegalArgumentException("source array is null, expected length " + expectedLength);
        }
        // The length must match exactly; a shorter or longer array throws instead of being padded
        // or cut.
        if (source.length != expectedLength) {
            throw new IllegalArgumentException(
                "source array length mismatch: expected " + expectedLength + ", got " + source.length);
        }
        ItemStack[] result = new ItemStack[expectedLength];
        for (int i = 0; i < expectedLength; i++) {
            result[i] = cloneItem(source[i]);
        }
        return result;
    }
}
