/*
 * Handles the admin restore subcommands: list shows a player's recovery backups by index, and
 * restore writes a chosen backup back as that player's ender chest. Both resolve the name through
 * PlayerLookup and then refuse through isTargetBusy while a live shared session or an admin lock
 * exists. restore deserializes the backup into DoubleEnderChestData and passes it to
 * EnderChestRepository, using the online save when the player is connected and the offline save
 * otherwise.
 */
package de.galrorix.enderchest;

import java.io.File;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RestoreCommand {

    private final DoubleEnderChest plugin;
    private final EnderChestRepository repository;
    /**
     * May be null, in which case isTargetBusy only checks for a shared session.
     */
    private final AdminEnderChestListener adminListener;

    public RestoreCommand(DoubleEnderChest plugin,
                          EnderChestRepository repository,
                          AdminEnderChestListener adminListener) {
        this.plugin = plugin;
        this.repository = repository;
        this.adminListener = adminListener;
    }

    public void list(CommandSender sender, String targetName) {
        UUID targetUuid = PlayerLookup.resolveTarget(sender, targetName);
        if (targetUuid == null) return;
        if (isTargetBusy(sender, targetName, targetUuid)) return;

        // The indices shown are positions in this array; restore lists the backups again and uses
        // the same position, so an index only matches if the set of backups has not changed in
        // between.
        File[] backups = plugin.getBackupStorage().listRecoveryBackups(targetUuid);
        if (backups.length == 0) {
            sender.sendMessage(Component.text(
                    "No recovery backups found for " + targetName + ".", NamedTextColor.RED));
            return;
        }

        sender.sendMessage(Component.text(
                "Recovery backups for " + targetName + " (newest first):", NamedTextColor.GOLD));
        for (int i = 0; i < backups.length; i++) {
            BackupStorage.RecoveryBackup backup = plugin.getBackupStorage().readRecoveryBackup(backups[i]);
            // An unreadable backup is still listed, with "unknown" as its version, so the printed
            // indices stay aligned with the positions restore uses.
            String pluginVersion = backup != null ? backup.getPluginVersion() : "unknown";
            sender.sendMessage(Component.text("[" + i + "] " + backups[i].getName()
                    + " (" + pluginVersion + ")", NamedTextColor.YELLOW));
        }
        sender.sendMessage(Component.text(
                "Restore with /doubleenderchest restore <player> <index>.",
                NamedTextColor.GRAY));
    }

    public void restore(CommandSender sender, String targetName, int index) {
        UUID targetUuid = PlayerLookup.resolveTarget(sender, targetName);
        if (targetUuid == null) return;
        if (isTargetBusy(sender, targetName, targetUuid)) return;

        File[] backups = plugin.getBackupStorage().listRecoveryBackups(targetUuid);
        // Checked against a fresh listing; when there are no backups the length is 0 and every
        // index is rejected.
        if (index < 0 || index >= backups.length) {
            sender.sendMessage(Component.text("Invalid backup index " + index + " for "
                    + targetName + " (" + backups.length + " backup(s) available). Use /"
                    + "doubleenderchest restore <player> to list them.",
                    NamedTextColor.RED));
            return;
        }

        File file = backups[index];
        BackupStorage.RecoveryBackup backup = plugin.getBackupStorage().readRecoveryBackup(file);
        // readRecoveryBackup gives null for a file it cannot parse.
        if (backup == null) {
            sender.sendMessage(Component.text(
                    "Recovery backup is corrupt or unreadable: " + file.getName(), NamedTextColor.RED));
            return;
        }

        DoubleEnderChestData data;
        try {
            // Exceptions from deserializing either byte array or from the DoubleEnderChestData
            // constructor end here, before anything is written.
            data = new DoubleEnderChestData(
                    ItemStack.deserializeItemsFromBytes(backup.getVanillaBytes()),
                    ItemStack.deserializeItemsFromBytes(backup.getExtraBytes()));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not load recovery backup " + file.getName(), e);
            sender.sendMessage(Component.text(
                    "Recovery backup is corrupt or has invalid slot counts: " + file.getName(),
                    NamedTextColor.RED));
            return;
        }

        Player target = plugin.getServer().getPlayer(targetUuid);
        // Online status is decided once here and selects which repository save runs.
        boolean online = target != null && target.isOnline();

        SaveResult result;
        try {
            if (online) {
                result = repository.saveOnline(targetUuid, data, target);
            } else if (!repository.isOfflineAccessAvailable()) {
                sender.sendMessage(Component.text(
                        "Offline access is not available on this server. Cannot restore data for offline player " + targetName + ".",
                        NamedTextColor.RED));
                return;
            } else {
                result = repository.saveOffline(targetUuid, data);
            }
        } catch (Exception e) {
            // A save that throws is reported to the sender like a failed result, with the details
            // only in the server log.
            plugin.getLogger().log(Level.SEVERE, "Restore save threw for " + targetUuid, e);
            sender.sendMessage(Component.text(
                    "Restore failed for " + targetName + " — see server log.", NamedTextColor.RED));
            return;
        }

        if (result == SaveResult.SUCCESS) {
            sender.sendMessage(Component.text(
                    "Restored ender chest of " + targetName + " from " + file.getName() + ".",
                    NamedTextColor.GREEN));
            if (!online && plugin.getBackupStorage().isEnabled()) {
                sender.sendMessage(Component.text(
                        "A pre-write backup of the previous playerdata exists in recovery-backups/ "
                                + "and can be used for rollback.", NamedTextColor.GRAY));
            }
        } else {
            sender.sendMessage(Component.text(
                    "Restore failed for " + targetName + " (" + result + ").", NamedTextColor.RED));
        }
    }

    /**
     * Returns true, after messaging the sender, when the target has a live shared session or an
     * admin lock. Both list and restore stop on true, so neither one reads or replaces data that
     * an open view is holding.
     */
    private boolean isTargetBusy(CommandSender sender, String targetName, UUID targetUuid) {
        if (plugin.getSharedManager().hasSession(targetUuid)) {
            sender.sendMessage(Component.text(
                    "Cannot access " + targetName + " while a live ender chest session exists. Wait until it is closed.",
                    NamedTextColor.RED));
            return true;
        }
        if (adminListener != null && adminListener.isTargetLocked(targetUuid)) {
            sender.sendMessage(Component.text(
                    "Cannot access " + targetName + " while the ender chest is locked by an administrator.",
                    NamedTextColor.RED));
            return true;
        }
        return false;
    }
}
