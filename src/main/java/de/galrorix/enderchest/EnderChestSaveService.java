/*
 * Persists the combined ender chest inventory by first copying it on the main thread into a
 * vanilla part and an extra part, then handing that copy to the repository. An online target is
 * saved at once on the main thread. An offline target is saved on a background thread, with saves
 * for the same UUID chained through pendingSaves so they finish in start order, and the completion
 * callback is sent back to the main thread. Shutdown saves run every case synchronously. A failed
 * snapshot or save leads to an attempt to write a serialized recovery backup through
 * BackupStorage.
 */
package de.galrorix.enderchest;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class EnderChestSaveService {
    private final DoubleEnderChest plugin;
    private final EnderChestRepository repository;
    private final BackupStorage backupStorage;
    /**
     * Tail of the chain of offline saves per UUID: each new offline save replaces the entry with
     * its own future and runs after the one it replaced. An entry is removed only by the save that
     * put it, so the key is absent once the last queued save for that UUID has finished.
     */
    private final ConcurrentHashMap<UUID, CompletableFuture<Void>> pendingSaves = new ConcurrentHashMap<>();

    public EnderChestSaveService(DoubleEnderChest plugin, EnderChestRepository repository, BackupStorage backupStorage) {
        this.plugin = plugin;
        this.repository = repository;
        this.backupStorage = backupStorage;
    }

    /**
     * Returns the future of the most recently started offline save for this UUID that has not
     * finished yet, or null if none is pending. Online and shutdown saves never appear here, so
     * only async offline writes can be waited on this way.
     */
    public CompletableFuture<Void> getPendingSave(UUID targetUuid) {
        return pendingSaves.get(targetUuid);
    }

    /**
     * Splits the contents by position: indexes from 0 up to VANILLA_SLOT_COUNT become the vanilla
     * part and the rest up to TOTAL_SLOT_COUNT the extra part. Each part goes through
     * cloneItemArray, so later edits to the open inventory do not change the returned data. An
     * inventory of any other size is rejected with IllegalStateException rather than truncated or
     * padded.
     */
    public DoubleEnderChestData snapshot(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        if (contents.length != EnderChestConstants.TOTAL_SLOT_COUNT) {
            throw new IllegalStateException("Inventory has unexpected size: " + contents.length + " (expected 54)");
        }
        ItemStack[] vanillaSlots = EnderChestRepository.cloneItemArray(
                Arrays.copyOfRange(contents, 0, EnderChestConstants.VANILLA_SLOT_COUNT), EnderChestConstants.VANILLA_SLOT_COUNT);
        ItemStack[] extraSlots = EnderChestRepository.cloneItemArray(
                Arrays.copyOfRange(contents, EnderChestConstants.VANILLA_SLOT_COUNT, EnderChestConstants.TOTAL_SLOT_COUNT),
                EnderChestConstants.EXTRA_SLOT_COUNT);
        return new DoubleEnderChestData(vanillaSlots, extraSlots);
    }

    /**
     * A failed snapshot or an online target yields a completed handle and calls completion before
     * returning. An offline save instead returns an async handle whose success() is false, and the
     * real outcome arrives later through completion on the main thread, so callers must check
     * async() first. completion may be null.
     */
    public SaveHandle saveInventory(UUID targetUuid, Inventory inventory, String context, Consumer<Boolean> completion) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("saveInventory must be started on the main thread");
        }

        DoubleEnderChestData data;
        try {
            data = snapshot(inventory);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Snapshot failed for " + targetUuid + " (" + context + ")", e);
            // No snapshot exists at this point, so the backup is attempted from the live
            // inventory; that path logs rather than throws if it cannot copy it.
            writeRecoveryBackup(targetUuid, inventory);
            if (completion != null) {
                completion.accept(false);
            }
            return SaveHandle.completed(false);
        }

        // An online player is saved synchronously on this thread. A result other than SUCCESS is
        // logged and backed up from the live inventory, and the caller still receives a completed
        // handle with the outcome.
        if (plugin.getServer().getPlayer(targetUuid) != null) {
            SaveResult result = repository.saveOnline(targetUuid, data, plugin.getServer().getPlayer(targetUuid));
            boolean success = result == SaveResult.SUCCESS;
            if (!success) {
                plugin.getLogger().severe("Online save failed for " + targetUuid + " (" + result + ") — " + context);
                writeRecoveryBackup(targetUuid, inventory);
            }
            if (completion != null) {
                completion.accept(success);
            }
            return SaveHandle.completed(success);
        }

        // The snapshot is taken on the main thread before the async task starts. The worker
        // therefore only touches the cloned data and never the live inventory. A save that starts
        // while an earlier one for the same UUID still runs waits for it, so an older snapshot is
        // never written last.
        CompletableFuture<Void> future = new CompletableFuture<>();
        // put swaps in the new future atomically and returns the one it replaced, so two saves
        // started back to back chain rather than overlap. With no predecessor, an already
        // completed future starts the task at once. thenRunAsync without an executor runs the task
        // on CompletableFuture's default async executor.
        CompletableFuture<Void> previous = pendingSaves.put(targetUuid, future);
        (previous != null ? previous : CompletableFuture.<Void>completedFuture(null)).thenRunAsync(() -> {
            boolean offlineSuccess;
            try {
                SaveResult offlineSaveResult = repository.saveOffline(targetUuid, data);
                offlineSuccess = offlineSaveResult == SaveResult.SUCCESS;
                if (!offlineSuccess) {
                    plugin.getLogger().severe("Offline save failed for " + targetUuid + " (" + offlineSaveResult + ") — " + context);
                    // The backup is built from the cloned data, keeping this worker away from the
                    // live inventory.
                    writeRecoveryBackup(targetUuid, data);
                }
            } catch (Exception offlineError) {
                offlineSuccess = false;
                plugin.getLogger().log(Level.SEVERE, "Unexpected offline save error for " + targetUuid + " (" + context + ")", offlineError);
                writeRecoveryBackup(targetUuid, data);
            }

            final boolean offlineResult = offlineSuccess;

            // The two-argument remove deletes the entry only if it still maps to this save's
            // future, so a newer save already queued behind this one keeps its entry. Completing
            // the future afterwards releases that next save before the callback is even scheduled.
            pendingSaves.remove(targetUuid, future);
            future.complete(null);

            try {
                // The callback is moved back to the main thread through the Bukkit scheduler. If
                // the plugin is disabled by the time the task runs, completion is skipped and
                // never called. runTask throws when the plugin is already disabled, and that case
                // is caught and logged at fine level.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!plugin.isEnabled()) {
                        plugin.getLogger().fine("Skipping save completion callback for " + targetUuid + " — plugin is disabled");
                        return;
                    }
                    if (completion != null) {
                        completion.accept(offlineResult);
                    }
                });
            } catch (Exception scheduleError) {
                plugin.getLogger().fine("Could not schedule save completion callback for " + targetUuid + " — plugin is disabling");
            }
        });

        return SaveHandle.asyncHandle();
    }

    /**
     * Fully synchronous variant: both online and offline targets are saved on the calling main
     * thread, so the outcome is known when it returns. It works independently of pendingSaves.
     */
    public boolean saveInventoryForShutdown(UUID targetUuid, Inventory inventory, String context) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Shutdown save must run on the main thread");
        }

        DoubleEnderChestData data;
        try {
            data = snapshot(inventory);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Shutdown snapshot failed for " + targetUuid, e);
            writeRecoveryBackup(targetUuid, inventory);
            return false;
        }

        SaveResult result;
        try {
            Player player = plugin.getServer().getPlayer(targetUuid);
            // Unlike saveInventory, the online branch also requires isOnline(); any other case
            // goes through saveOffline.
            if (player != null && player.isOnline()) {
                result = repository.saveOnline(targetUuid, data, player);
            } else {
                result = repository.saveOffline(targetUuid, data);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Shutdown save failed for " + targetUuid + " (" + context + ")", e);
            // A thrown exception is mapped to ONLINE_FAILED whichever branch threw, which sends it
            // through the same log-and-backup step below as a non-SUCCESS result.
            result = SaveResult.ONLINE_FAILED;
        }

        if (result != SaveResult.SUCCESS) {
            plugin.getLogger().severe("Shutdown save failed for " + targetUuid + " (" + result + ") — recovery backup created");
            // The backup reuses the snapshot already taken instead of reading the inventory again.
            writeRecoveryBackup(targetUuid, data);
            return false;
        }

        return true;
    }

    /**
     * Used when no snapshot exists yet. It checks the backup switch itself, so the disabled case
     * is logged here, then snapshots and delegates to the data overload. A snapshot failure is
     * logged and swallowed so the caller's own failure handling continues.
     */
    private void writeRecoveryBackup(UUID targetUuid, Inventory inventory) {
        if (!backupStorage.isEnabled()) {
            plugin.getLogger().severe("Recovery backup disabled — data may be lost for " + targetUuid);
            return;
        }

        try {
            DoubleEnderChestData snapshot = snapshot(inventory);
            writeRecoveryBackup(targetUuid, snapshot);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Recovery snapshot failed for " + targetUuid, e);
        }
    }

    @SuppressWarnings("deprecation")
    private void writeRecoveryBackup(UUID targetUuid, DoubleEnderChestData data) {
        if (!backupStorage.isEnabled()) {
            return;
        }

        try {
            byte[] vanillaBytes = ItemStack.serializeItemsAsBytes(data.getVanillaContents());
            byte[] extraBytes = ItemStack.serializeItemsAsBytes(data.getExtraContents());
            backupStorage.writeRecoveryBackup(targetUuid, vanillaBytes, extraBytes);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not serialize recovery backup for " + targetUuid, e);
        }
    }

    /**
     * Returned by saveInventory. A completed handle carries the final outcome, while an async
     * handle only signals that the outcome will arrive through the completion callback; its
     * success flag is fixed at false.
     */
    public static final class SaveHandle {
        private final boolean async;
        private final boolean success;

        private SaveHandle(boolean async, boolean success) {
            this.async = async;
            this.success = success;
        }

        public static SaveHandle completed(boolean success) {
            return new SaveHandle(false, success);
        }

        public static SaveHandle asyncHandle() {
            return new SaveHandle(true, false);
        }

        public boolean async() {
            return async;
        }

        public boolean success() {
            return success;
        }
    }
}
