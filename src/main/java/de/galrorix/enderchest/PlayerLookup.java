/*
 * Turns a player name from a command into a UUID. An exact online match wins; otherwise only a
 * server-cached offline player who has played before counts. On failure it messages the sender and
 * returns null, so callers just stop.
 */
package de.galrorix.enderchest;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class PlayerLookup {

    private PlayerLookup() {
    }

    static UUID resolveTarget(CommandSender feedback, String targetName) {
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null && online.isOnline()) {
            return online.getUniqueId();
        }

        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
            feedback.sendMessage(Component.text(
                    "Player '" + targetName + "' has never played on this server.", NamedTextColor.RED));
            return null;
        }
        return target.getUniqueId();
    }
}
