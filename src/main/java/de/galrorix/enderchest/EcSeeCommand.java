/*
 * Everything runs on the main thread except the offline load, which reads data on an async task
 * and hops back through runTask before touching players or inventories. A target reservation taken
 * from AdminEnderChestListener spans every later branch, and each failure after it releases the
 * reservation. Every opened view goes through SharedEnderChestManager.openFor and then markActive,
 * so admin and target edit one live inventory; failures after openFor call abortViewer to undo it.
 */
package de.galrorix.enderchest;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Implements the /ecsee <player> command: an admin views and edits a target player's live ender chest.
 *
 * <p>Flow:</p>
 * <ol>
 *   <li>Resolve the target; the admin's own ender chest is rejected</li>
 *   <li>Reopen a pending admin session for the target, if there is one</li>
 *   <li>Reserve the target so a second admin cannot double-open</li>
 *   <li>Reuse the shared inventory maintained by {@link SharedEnderChestManager} if it exists,
 *       otherwise load the target's data (online or offline) and open a new shared admin inventory</li>
 * </ol>
 */
public final class EcSeeCommand {

    private final DoubleEnderChest plugin;
    private final EnderChestRepository repository;
    private final AdminEnderChestListener adminListener;

    public EcSeeCommand(DoubleEnderChest plugin, EnderChestRepository repository,
                        AdminEnderChestListener adminListener) {
        this.plugin = plugin;
        this.repository = repository;
        this.adminListener = adminListener;
    }

    public void run(Player admin, String targetName) {
        // A null UUID ends the command without any further message here.
        UUID targetUuid = PlayerLookup.resolveTarget(admin, targetName);
        if (targetUuid == null) return;

        // Checked before any reservation, so rejecting the admin's own chest never needs a
        // release.
        if (admin.getUniqueId().equals(targetUuid)) {
            admin.sendMessage(Component.text("Use /ec to open your own ender chest.", NamedTextColor.RED));
            return;
        }

        // Runs before reserveTarget, so reopening a pending session neither takes nor needs a new
        // reservation.
        if (adminListener.reopenPendingSession(admin, targetUuid)) {
            admin.sendMessage(Component.text("Reopened the pending admin session for " + targetName + ".",
                NamedTextColor.YELLOW));
            return;
        }

        // False means the target is already reserved; nothing was taken, so nothing is released.
        if (!adminListener.reserveTarget(targetUuid)) {
            admin.sendMessage(Component.text("The ender chest of " + targetName + " is currently being edited by another administrator.",
                NamedTextColor.RED));
            return;
        }

        // An inventory already held by the shared manager is the live copy on screen; reusing it
        // avoids loading a second copy from storage that could diverge from it.
        Inventory existing = plugin.getSharedManager().getInventory(targetUuid);
        if (existing != null) {
            openExistingSession(admin, targetUuid, targetName, existing);
            return;
        }

        Player targetPlayer = plugin.getServer().getPlayer(targetUuid);
        if (targetPlayer != null && targetPlayer.isOnline()) {
            openOnlineSession(admin, targetUuid, targetPlayer, targetName);
        } else {
            openOfflineSessionAsync(admin, targetUuid, targetName);
        }
    }

    /**
     * The session is registered before anything opens; if addSession fails nothing was shown yet,
     * so only the reservation is released.
     */
    private void openExistingSession(Player admin, UUID targetUuid, String targetName, Inventory inventory) {
        AdminEnderChestSession session = new AdminEnderChestSession(admin.getUniqueId(), targetUuid, inventory);
        if (!adminListener.addSession(session)) {
            adminListener.releaseTarget(targetUuid);
            admin.sendMessage(Component.text("Could not create admin session. Please try again.", NamedTextColor.RED));
            return;
        }
        try {
            // The return value is not needed because the inventory passed in is already the shared
            // one.
            plugin.getSharedManager().openFor(targetUuid, admin.getUniqueId(), inventory);
            admin.openInventory(inventory);
            plugin.getSharedManager().markActive(targetUuid);
            admin.sendMessage(Component.text("You are now viewing the live ender chest of " + targetName + ".",
                NamedTextColor.YELLOW));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not open existing shared inventory for " + targetUuid, e);
            plugin.getSharedManager().abortViewer(targetUuid, admin.getUniqueId());
            adminListener.releaseTarget(targetUuid);
            admin.sendMessage(Component.text("Could not open ender chest.", NamedTextColor.RED));
        }
    }

    private void openOnlineSession(Player admin, UUID targetUuid, Player targetPlayer, String targetName) {
        try {
            // A null result from loadOnline is reported as corrupt data.
            DoubleEnderChestData data = repository.loadOnline(targetPlayer);
            if (data == null) {
                adminListener.releaseTarget(targetUuid);
                admin.sendMessage(Component.text("Ender chest data of " + targetName + " is corrupt.", NamedTextColor.RED));
                return;
            }
            openAdminInventory(admin, targetUuid, targetName, true, data);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error loading online data for " + targetUuid, e);
            adminListener.releaseTarget(targetUuid);
            admin.sendMessage(Component.text("Error loading ender chest.", NamedTextColor.RED));
        }
    }

    private void openOfflineSessionAsync(Player admin, UUID targetUuid, String targetName) {
        // Guards the two scheduled callbacks so that at most one of them proceeds and releases the
        // reservation.
        AtomicBoolean completed = new AtomicBoolean(false);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                DoubleEnderChestData data = repository.loadOffline(targetUuid);
                // Player and inventory access happens only inside this main-thread task.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!completed.compareAndSet(false, true)) return;
                    // The admin may have logged out during the async load; the reservation is
                    // released silently.
                    if (!admin.isOnline()) {
                        adminListener.releaseTarget(targetUuid);
                        return;
                    }
                    if (data == null) {
                        adminListener.releaseTarget(targetUuid);
                        admin.sendMessage(Component.text("Could not load ender chest data for " + targetName + ".",
                            NamedTextColor.RED));
                        return;
                    }
                    // The target may have joined while the offline data loaded; that data may then
                    // be stale, so the live chest is reloaded and used instead.
                    Player current = plugin.getServer().getPlayer(targetUuid);
                    if (current != null && current.isOnline()) {
                        try {
                            DoubleEnderChestData online = repository.loadOnline(current);
                            if (online == null) {
                                throw new IllegalStateException("online data is corrupt");
                            }
                            openAdminInventory(admin, targetUuid, targetName, true, online);
                        } catch (Exception e) {
                            adminListener.releaseTarget(targetUuid);
                            plugin.getLogger().log(Level.WARNING, "Error updating online data for " + targetUuid, e);
                            admin.sendMessage(Component.text("Error updating online data for " + targetName + ".",
                                NamedTextColor.RED));
                        }
                    } else {
                        // Offline data is used as is, and the title gains an " [offline]" suffix.
                        openAdminInventory(admin, targetUuid, targetName, false, data);
                    }
                });
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading offline ender chest for " + targetUuid, e);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!completed.compareAndSet(false, true)) return;
                    adminListener.releaseTarget(targetUuid);
                    if (admin.isOnline()) {
                        admin.sendMessage(Component.text("Error loading offline ender chest.", NamedTextColor.RED));
                    }
                });
            }
        });
    }

    /**
     * Rechecks the shared manager because an inventory for the target may have appeared since
     * run() looked, especially after the async load.
     */
    private void openAdminInventory(Player admin, UUID targetUuid, String targetName, boolean online, DoubleEnderChestData data) {
        Inventory existing = plugin.getSharedManager().getInventory(targetUuid);
        if (existing != null) {
            openExistingSession(admin, targetUuid, targetName, existing);
            return;
        }

        SharedEnderChestHolder holder = new SharedEnderChestHolder(targetUuid);
        Inventory inventory = plugin.getServer().createInventory(holder,
            EnderChestConstants.TOTAL_SLOT_COUNT,
            Component.text(targetName + (online ? "" : " [offline]"), NamedTextColor.DARK_PURPLE));
        // The holder must exist before createInventory, so the inventory is attached to it
        // afterwards.
        holder.setInventory(inventory);

        // Slots 0 to 26 hold the vanilla contents and 27 to 53 the extra contents; null slots stay
        // empty, and each item is cloned again on top of getAllContents' copies.
        ItemStack[] contents = data.getAllContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) inventory.setItem(i, contents[i].clone());
        }

        AdminEnderChestSession session = new AdminEnderChestSession(admin.getUniqueId(), targetUuid, inventory);
        if (!adminListener.addSession(session)) {
            adminListener.releaseTarget(targetUuid);
            admin.sendMessage(Component.text("Could not create session. Please try again.", NamedTextColor.RED));
            return;
        }

        try {
            // The admin is shown whatever inventory openFor returns, not necessarily the one built
            // here.
            Inventory shared = plugin.getSharedManager().openFor(targetUuid, admin.getUniqueId(), inventory);
            admin.openInventory(shared);
            plugin.getSharedManager().markActive(targetUuid);

            Player target = plugin.getServer().getPlayer(targetUuid);
            // Only an online target is told, since an offline one cannot receive the message.
            if (target != null && target.isOnline()) {
                target.sendMessage(Component.text("An administrator is now viewing your live ender chest.", NamedTextColor.YELLOW));
            }

            plugin.getLogger().info("Admin " + admin.getName() + " opened live ender chest of " + targetName + " (" + (online ? "online" : "offline") + ")");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error opening admin inventory for " + targetUuid, e);
            plugin.getSharedManager().abortViewer(targetUuid, admin.getUniqueId());
            adminListener.releaseTarget(targetUuid);
            admin.sendMessage(Component.text("Could not open ender chest. Please try again.", NamedTextColor.RED));
        }
    }
}
