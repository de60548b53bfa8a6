/*
 * Keeps one lock per target ender chest while an admin edits it, and releases that lock once the
 * shared manager reports the chest saved. A caller first reserves a target with reserveTarget,
 * which stores a null placeholder, and then fills it with addSession. Inventory close and admin
 * quit events pass the close on to the shared manager, which is set after construction through
 * setSharedManager. When a save fails, the entry stays, so the same admin can bring the live
 * inventory back with reopenPendingSession.
 */
package de.galrorix.enderchest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

public final class AdminEnderChestListener implements Listener {

    private final DoubleEnderChest plugin;
    /**
     * This field is not final because it arrives after construction through setSharedManager.
     * Every close and reopen path calls into it.
     */
    private SharedEnderChestManager sharedManager;
    /**
     * Keyed by target UUID. A key mapped to null is a reservation from reserveTarget that
     * addSession has not filled yet. The close callbacks also remove entries from this map.
     */
    private final Map<UUID, AdminEnderChestSession> adminSessions = new HashMap<>();

    public AdminEnderChestListener(DoubleEnderChest plugin) {
        this.plugin = plugin;
    }

    public void setSharedManager(SharedEnderChestManager sharedManager) {
        this.sharedManager = sharedManager;
    }

    public boolean isTargetLocked(UUID targetUuid) {
        // Also true for a reservation that has no session yet, since containsKey ignores the
        // value.
        return adminSessions.containsKey(targetUuid);
    }

    public String getLockingAdminName(UUID targetUuid) {
        AdminEnderChestSession session = adminSessions.get(targetUuid);
        // A bare reservation also lands here, so the result is null, the same as when there is no
        // lock.
        if (session == null) return null;
        Player admin = plugin.getServer().getPlayer(session.getAdminUuid());
        // getPlayer returns null for players who are not online, so an offline locking admin gets
        // a fixed label.
        return admin != null ? admin.getName() : "Unknown Admin";
    }

    /**
     * Reserves the target UUID for an upcoming admin session.
     * Returns true if the reservation succeeded (no existing lock),
     * false if already locked.
     */
    public boolean reserveTarget(UUID targetUuid) {
        if (adminSessions.containsKey(targetUuid)) {
            return false;
        }
        // addSession later replaces this null placeholder. Until then isTargetLocked reports true
        // and getLockingAdminName returns null.
        adminSessions.put(targetUuid, null);
        return true;
    }

    public void releaseTarget(UUID targetUuid) {
        // Drops a bare reservation or a filled session alike, without saving anything.
        adminSessions.remove(targetUuid);
    }

    public void clearAllSessions() {
        adminSessions.clear();
    }

    /**
     * Completes an admin session that was previously reserved
     * via {@link #reserveTarget}. Returns true if the session was
     * successfully registered.
     */
    public boolean addSession(AdminEnderChestSession session) {
        UUID targetUuid = session.getTargetUuid();
        // Only an existing placeholder is filled. A target that was never reserved, was released
        // in the meantime, or already holds a session returns false and leaves the map unchanged.
        if (adminSessions.containsKey(targetUuid) && adminSessions.get(targetUuid) == null) {
            adminSessions.put(targetUuid, session);
            return true;
        }
        return false;
    }

    /**
     * Reopens the ender chest inventory for an existing admin session of the
     * given admin, unless it is being saved or awaiting a player rejoin.
     * Returns true if the inventory was successfully reopened.
     */
    public boolean reopenPendingSession(Player admin, UUID targetUuid) {
        AdminEnderChestSession session = adminSessions.get(targetUuid);
        // Only the admin who owns the session may reopen it. A bare reservation also returns false
        // here.
        if (session == null || !admin.getUniqueId().equals(session.getAdminUuid())) {
            return false;
        }
        try {
            Inventory inventory = sharedManager.getInventory(targetUuid);
            if (inventory == null) {
                return false;
            }
            if (sharedManager.isSaving(targetUuid)) {
                admin.sendMessage(Component.text(
                        "The ender chest is currently being saved. Please try again in a moment.",
                        NamedTextColor.RED));
                return false;
            }
            // Either join state blocks the reopen, because the manager is still busy with the
            // target's own data.
            if (sharedManager.isPendingJoin(targetUuid) || sharedManager.isJoinApplying(targetUuid)) {
                admin.sendMessage(Component.text(
                        "The ender chest is awaiting a player rejoin. Please try again later.",
                        NamedTextColor.RED));
                return false;
            }
            // The admin is registered as a viewer before the view opens, and the chest is marked
            // active afterwards.
            sharedManager.openFor(targetUuid, admin.getUniqueId(), inventory);
            admin.openInventory(inventory);
            sharedManager.markActive(targetUuid);
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not reopen pending admin session for " + targetUuid, e);
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player admin)) return;

        Inventory closed = event.getInventory();
        // Only inventories held by a SharedEnderChestHolder are considered. Every other close is
        // ignored.
        if (!(closed.getHolder() instanceof SharedEnderChestHolder holder)) return;

        UUID targetUuid = holder.getTargetUuid();
        AdminEnderChestSession session = adminSessions.get(targetUuid);
        // Identity comparison means a close of some other Inventory object for the same target
        // does not end the session, and neither does a bare reservation.
        if (session == null || session.getInventory() != closed) return;
        if (!admin.getUniqueId().equals(session.getAdminUuid())) return;

        // The callback drops the lock on success. On failure it keeps the entry so that
        // reopenPendingSession can restore the live inventory. It looks the admin up again, so the
        // message is sent only if that admin is still online when the result arrives.
        CloseResult result = sharedManager.closeFor(targetUuid, admin.getUniqueId(), "AdminClose", (uuid, success) -> {
            if (success) {
                adminSessions.remove(uuid);
                plugin.getLogger().info("Admin " + admin.getName() + " saved ender chest of " + uuid);
            } else {
                plugin.getLogger().severe("Admin save failed for " + uuid + " — lock retained");
                Player adminPlayer = plugin.getServer().getPlayer(session.getAdminUuid());
                if (adminPlayer != null && adminPlayer.isOnline()) {
                    adminPlayer.sendMessage(Component.text(
                            "The ender chest could not be saved. The live session was retained and can be reopened with /ecsee.",
                            NamedTextColor.RED));
                }
            }
        });
        // A synchronous successful save releases the lock right away, and so does a close that
        // leaves other viewers behind: the last of them saves the chest when it closes.
        if (result == CloseResult.LAST_VIEWER_SAVED || result == CloseResult.VIEWER_REMOVED) {
            adminSessions.remove(targetUuid);
        }

        plugin.getLogger().info("Admin " + admin.getName() + " closed ender chest of " + targetUuid);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onAdminQuit(PlayerQuitEvent event) {
        UUID adminUuid = event.getPlayer().getUniqueId();
        // The loop walks a copy, because a callback may remove entries from adminSessions while
        // the loop is still running.
        for (Map.Entry<UUID, AdminEnderChestSession> entry : new HashMap<>(adminSessions).entrySet()) {
            AdminEnderChestSession session = entry.getValue();
            // Null reservations are skipped, since they have no admin to compare.
            if (session != null && session.getAdminUuid().equals(adminUuid)) {
                UUID targetUuid = entry.getKey();
                sharedManager.closeFor(targetUuid, adminUuid, "AdminQuit", (uuid, success) -> {
                    if (success) {
                        adminSessions.remove(uuid);
                    } else {
                        plugin.getLogger().severe("Admin save failed for " + uuid + " on quit — lock retained for retry");
                    }
                });
            }
        }
    }
}
