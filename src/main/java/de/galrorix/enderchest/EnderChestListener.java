/*
 * Replaces the vanilla ender chest screen with a larger custom inventory whose holder is a
 * SharedEnderChestHolder. It opens when the player right-clicks an ender chest block, when their
 * own vanilla ender chest is opened, or through openCustomInventoryByCommand.
 * openCustomInventoryInternal either reuses an inventory the shared manager still holds for the
 * player or builds one from repository.loadOnline, then registers the player as a viewer and
 * records a session and a per-block open count. Closing, quitting and reopening all go through
 * closePlayerSession, which leaves saving to the shared manager and releases the session and block
 * count. A join task one tick later saves any inventory the manager kept pending for a rejoining
 * player.
 */
package de.galrorix.enderchest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.EnderChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class EnderChestListener implements Listener {

    private final DoubleEnderChest plugin;
    private final EnderChestRepository repository;
    /**
     * Set through setSharedManager after construction; while it is null the join task does nothing
     * and closes count as saved without saving anything.
     */
    private SharedEnderChestManager sharedManager;
    /**
     * Set through setAdminListener; used only to refuse opens while the player's chest is locked
     * by an administrator.
     */
    private AdminEnderChestListener adminListener;
    /**
     * Per-player record of the open custom inventory and the block it was opened from, which is
     * null for command opens; an entry lives from a successful open until the close path releases
     * it.
     */
    private final Map<UUID, EnderChestSession> sessions = new HashMap<>();
    /**
     * Open sessions per ender chest block, so the lid animation closes only when the last viewer
     * leaves; command opens carry no block and are not counted.
     */
    private final Map<BlockKey, Integer> openBlockCount = new HashMap<>();

    public EnderChestListener(DoubleEnderChest plugin, EnderChestRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    public void setSharedManager(SharedEnderChestManager sharedManager) {
        this.sharedManager = sharedManager;
    }

    public void setAdminListener(AdminEnderChestListener adminListener) {
        this.adminListener = adminListener;
    }

    /**
     * Drops every session and block count without saving anything and without closing any lid
     * animation.
     */
    public void clearAllSessions() {
        sessions.clear();
        openBlockCount.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Runs one tick after the join; the player is looked up again by UUID, so a player who has
        // already left is skipped.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player p = plugin.getServer().getPlayer(uuid);
            if (p == null || !p.isOnline()) return;
            if (sharedManager == null) return;
            if (repository == null) return;

            // A null result means nothing is pending for this player, so nothing is saved.
            Inventory pendingInv = sharedManager.beginPendingJoin(uuid);
            if (pendingInv == null) {
                return;
            }

            DoubleEnderChestData snapshot;
            try {
                // Every failure below reports back through failPendingJoin, and the log text
                // states that the session then stays PENDING_JOIN.
                snapshot = plugin.getSaveService().snapshot(pendingInv);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE,
                    "Snapshot failed during join-apply for " + uuid, e);
                sharedManager.failPendingJoin(uuid);
                return;
            }

            SaveResult result;
            try {
                result = repository.saveOnline(uuid, snapshot, p);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE,
                    "Join-apply save threw for " + uuid, e);
                sharedManager.failPendingJoin(uuid);
                return;
            }

            if (result == SaveResult.SUCCESS) {
                sharedManager.completePendingJoin(uuid);
                plugin.getLogger().info("Applied pending ender chest state to " + p.getName());
            } else {
                plugin.getLogger().severe("Join-apply save failed for " + p.getName()
                    + " (" + result + ") — session retained as PENDING_JOIN");
                sharedManager.failPendingJoin(uuid);

                // On a non-success result the snapshot is also written as a recovery backup when
                // backup storage exists and is enabled; a backup error is only logged, and the
                // player still gets the failure message.
                if (plugin.getBackupStorage() != null && plugin.getBackupStorage().isEnabled()) {
                    try {
                        byte[] vanillaBytes = ItemStack.serializeItemsAsBytes(snapshot.getVanillaContents());
                        byte[] extraBytes = ItemStack.serializeItemsAsBytes(snapshot.getExtraContents());
                        plugin.getBackupStorage().writeRecoveryBackup(uuid, vanillaBytes, extraBytes);
                    } catch (Exception backupEx) {
                        plugin.getLogger().log(Level.SEVERE,
                            "Recovery backup failed during join-apply for " + uuid, backupEx);
                    }
                }
                p.sendMessage(Component.text(
                    "Your Ender Chest could not be saved after rejoin. Please try again.",
                    NamedTextColor.RED));
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only the main-hand right click on a block is handled, so the off-hand event for the same
        // click cannot open the chest a second time.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.ENDER_CHEST) return;

        Player player = event.getPlayer();
        // Sneaking with a block in the main hand is left to vanilla, so the player can still place
        // that block against the chest.
        if (player.isSneaking() && player.getInventory().getItemInMainHand().getType().isBlock()) {
            return;
        }

        // The vanilla interaction is cancelled before the checks below, so the vanilla chest stays
        // shut even when the custom one is refused.
        event.setCancelled(true);
        UUID uuid = player.getUniqueId();

        // The admin lock refuses the open only when the manager holds no live inventory for the
        // player; an existing inventory can still be reopened.
        if (adminListener != null && adminListener.isTargetLocked(uuid)
                && sharedManager != null && sharedManager.getInventory(uuid) == null) {
            player.sendMessage(Component.text(
                "Your ender chest is currently being edited by an administrator.",
                NamedTextColor.RED));
            return;
        }

        // A player already viewing their own chest is left as is, so no second session is stacked
        // on the first.
        if (sharedManager != null && sharedManager.isViewer(uuid, uuid)) {
            return;
        }

        // Any previous session is closed first; a failed last-viewer save returns false and blocks
        // the reopen, so the unsaved contents are not replaced by a fresh load.
        if (!closePlayerSession(uuid, "Reopen")) return;

        openCustomInventory(player, uuid, block);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        Inventory inv = event.getInventory();
        // The plugin's own inventories pass through; without this check, opening the custom
        // inventory would be intercepted here again.
        if (inv.getHolder() instanceof SharedEnderChestHolder) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        if (inv.getType() != InventoryType.ENDER_CHEST) return;
        // Only the player's own vanilla ender chest is intercepted; it is cancelled and replaced
        // one tick later, outside this event.
        if (inv.getHolder() != event.getPlayer()) return;

        event.setCancelled(true);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            openCustomInventoryByCommand(player);
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        Inventory closing = event.getInventory();
        if (!(closing.getHolder() instanceof SharedEnderChestHolder)) return;

        UUID uuid = player.getUniqueId();
        EnderChestSession session = sessions.get(uuid);
        if (session == null) return;
        // Only closing the exact inventory recorded in the session releases it.
        if (session.getInventory() != closing) return;

        closePlayerSession(uuid, "Close");
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Quit uses the same close path; the result is ignored because nothing is reopened
        // afterwards.
        closePlayerSession(event.getPlayer().getUniqueId(), "Quit");
    }

    /**
     * Applies the same admin-lock and already-viewing checks as a block click, then opens with no
     * block, so no lid animates and no block count changes.
     */
    public void openCustomInventoryByCommand(Player player) {
        UUID uuid = player.getUniqueId();
        if (adminListener != null && adminListener.isTargetLocked(uuid)
                && sharedManager != null && sharedManager.getInventory(uuid) == null) {
            player.sendMessage(Component.text(
                "Your ender chest is currently being edited by an administrator.",
                NamedTextColor.RED));
            return;
        }
        if (sharedManager != null && sharedManager.isViewer(uuid, uuid)) {
            return;
        }
        if (!closePlayerSession(uuid, "CommandReopen")) return;
        openCustomInventoryInternal(player, uuid, null);
    }

    /**
     * Returns true when there is no session or when the close did not end in a failed last-viewer
     * save. The manager's callback removes the session and decrements the block count, and on
     * failure it tells the online player, with wording that depends on whether backups are
     * enabled.
     */
    private boolean closePlayerSession(UUID playerUuid, String context) {
        EnderChestSession session = sessions.get(playerUuid);
        if (session == null) return true;

        // The block is taken before closeFor because the callback may remove the session entry.
        Block block = session.getBlock();

        CloseResult result;
        if (sharedManager != null) {
            result = sharedManager.closeFor(playerUuid, playerUuid, context, (uuid, success) -> {
                sessions.remove(uuid);
                decrementBlockCount(session.getBlock());
                if (!success) {
                    Player p = plugin.getServer().getPlayer(uuid);
                    if (p != null && p.isOnline()) {
                        p.sendMessage(Component.text(
                            plugin.getBackupStorage().isEnabled()
                                ? "Your Ender Chest could not be saved. A recovery backup was created and the live session was retained for retry."
                                : "Your Ender Chest could not be saved. The live session was retained for retry.",
                            NamedTextColor.RED));
                    }
                }
            });
        } else {
            // Without a shared manager nothing is saved, and the session is released as if the
            // save had succeeded.
            result = CloseResult.LAST_VIEWER_SAVED;
        }

        // A synchronous save has already released the session in the callback, so it is counted
        // down here only if still present; a close that leaves other viewers releases it too.
        // Other results (deferred or failed save) leave the session for the callback or a retry.
        if ((result == CloseResult.LAST_VIEWER_SAVED || result == CloseResult.VIEWER_REMOVED)
                && sessions.remove(playerUuid) != null) {
            decrementBlockCount(block);
        }

        // The close sound plays for every existing session, including one whose save failed.
        Player player = plugin.getServer().getPlayer(playerUuid);
        if (player != null && player.isOnline()) {
            player.playSound(player.getLocation(), Sound.BLOCK_ENDER_CHEST_CLOSE, 1.0f, 1.0f);
        }

        return result != CloseResult.LAST_VIEWER_SAVE_FAILED;
    }

    private void openCustomInventory(Player player, UUID uuid, Block clickedBlock) {
        // If the clicked block's state is not an EnderChest, nothing opens; the lid animates only
        // after the inventory has actually opened.
        if (clickedBlock.getState() instanceof EnderChest chestState) {
            boolean opened = openCustomInventoryInternal(player, uuid, clickedBlock);
            if (opened) {
                try {
                    chestState.open();
                    chestState.update();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING,
                        "Error opening block animation for " + uuid, e);
                }
            }
        } else {
            plugin.getLogger().warning("Block state is not an ender chest for " + uuid);
        }
    }

    /**
     * Returns true only when player.openInventory succeeded; block is null for command opens.
     */
    private boolean openCustomInventoryInternal(Player player, UUID uuid, Block block) {
        // An inventory the manager still holds is reused instead of being reloaded, so its
        // contents are not overwritten from storage.
        Inventory sharedInv = sharedManager.getInventory(uuid);
        if (sharedInv != null) {
            if (sharedManager.isPendingJoin(uuid) || sharedManager.isJoinApplying(uuid)) {
                player.sendMessage(Component.text(
                    "Your ender chest is being restored after rejoin. Please try again in a moment.",
                    NamedTextColor.RED));
                return false;
            }

            if (sharedManager.isSaving(uuid)) {
                player.sendMessage(Component.text(
                    "Your ender chest is currently being saved. Please try again in a moment.",
                    NamedTextColor.RED));
                return false;
            }

            try {
                // An IllegalStateException from openFor is treated as a save in progress and gets
                // the same message.
                sharedManager.openFor(uuid, uuid, sharedInv);
            } catch (IllegalStateException e) {
                player.sendMessage(Component.text(
                    "Your ender chest is currently being saved. Please try again in a moment.",
                    NamedTextColor.RED));
                return false;
            }
            // The session and block count are recorded before openInventory; if it throws, they
            // are undone together with the viewer entry.
            EnderChestSession session = new EnderChestSession(sharedInv, block);
            sessions.put(uuid, session);
            incrementBlockCount(block);
            try {
                player.openInventory(sharedInv);
                sharedManager.markActive(uuid);
                player.playSound(player.getLocation(), Sound.BLOCK_ENDER_CHEST_OPEN, 1.0f, 1.0f);
                return true;
            } catch (Exception e) {
                sharedManager.abortViewer(uuid, uuid);
                sessions.remove(uuid);
                decrementBlockCount(block);
                plugin.getLogger().log(Level.WARNING,
                    "Error opening existing shared inventory for " + uuid, e);
                return false;
            }
        }

        DoubleEnderChestData data;
        try {
            // loadOnline returns null when the stored extra slots are corrupt, which is reported
            // below as corrupted data.
            data = repository.loadOnline(player);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                "Error loading ender chest for " + uuid, e);
            player.sendMessage(Component.text(
                "Your ender chest could not be opened. Please try again.",
                NamedTextColor.RED));
            return false;
        }

        if (data == null) {
            player.sendMessage(Component.text(
                "Your ender chest data is corrupted. Please contact an admin.",
                NamedTextColor.RED));
            return false;
        }

        // The holder and the inventory reference each other; the inventory has TOTAL_SLOT_COUNT
        // slots and the vanilla translated title.
        SharedEnderChestHolder holder = new SharedEnderChestHolder(uuid);
        Inventory customInv = plugin.getServer().createInventory(holder, EnderChestConstants.TOTAL_SLOT_COUNT,
            Component.translatable("container.enderchest"));
        holder.setInventory(customInv);

        ItemStack[] allContents = data.getAllContents();
        // Items are cloned so the inventory shares no stacks with the loaded data; null slots stay
        // empty.
        for (int i = 0; i < allContents.length; i++) {
            if (allContents[i] != null) {
                customInv.setItem(i, allContents[i].clone());
            }
        }

        // The inventory returned by openFor, not customInv, is the one recorded and shown.
        sharedInv = sharedManager.openFor(uuid, uuid, customInv);

        sessions.put(uuid, new EnderChestSession(sharedInv, block));
        incrementBlockCount(block);

        try {
            player.openInventory(sharedInv);
            sharedManager.markActive(uuid);
            player.playSound(player.getLocation(), Sound.BLOCK_ENDER_CHEST_OPEN, 1.0f, 1.0f);
            return true;
        } catch (Exception e) {
            // The rollback matches the reuse branch above: the session, viewer entry and block
            // count are all undone.
            sessions.remove(uuid);
            sharedManager.abortViewer(uuid, uuid);
            decrementBlockCount(block);
            plugin.getLogger().log(Level.WARNING,
                "Error opening inventory for " + uuid, e);
            player.sendMessage(Component.text(
                "Your ender chest could not be opened. Please try again.",
                NamedTextColor.RED));
            return false;
        }
    }

    private void incrementBlockCount(Block block) {
        // A null block from a command open is not counted.
        if (block == null) return;
        BlockKey key = new BlockKey(block);
        openBlockCount.merge(key, 1, Integer::sum);
    }

    /**
     * Two viewers on one block, for example, go 2 → 1 on the first close, and the second close
     * removes the entry and shuts the lid.
     */
    private void decrementBlockCount(Block block) {
        if (block == null) return;
        BlockKey key = new BlockKey(block);
        Integer count = openBlockCount.get(key);
        // A block without an entry, for example after clearAllSessions, is left alone.
        if (count == null) return;

        if (count <= 1) {
            openBlockCount.remove(key);
            try {
                BlockState state = block.getState();
                if (state instanceof EnderChest ec) {
                    ec.close();
                    ec.update();
                }
            } catch (Exception ignored) {}
        } else {
            openBlockCount.put(key, count - 1);
        }
    }

    /**
     * Identifies a block by world UID and coordinates, so different Block objects at the same
     * position share one count.
     */
    private static final class BlockKey {
        private final UUID world;
        private final int x;
        private final int y;
        private final int z;

        BlockKey(Block block) {
            this.world = block.getWorld().getUID();
            this.x = block.getX();
            this.y = block.getY();
            this.z = block.getZ();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BlockKey k)) return false;
            return x == k.x && y == k.y && z == k.z && world.equals(k.world);
        }

        @Override
        public int hashCode() {
            int r = world.hashCode();
            r = 31 * r + x;
            r = 31 * r + y;
            return 31 * r + z;
        }
    }
}
