// Stand-in for Paper's PlayerQuitEvent: fired when a player leaves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
