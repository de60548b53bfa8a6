// Stand-in for Paper's PlayerJoinEvent: fired when a player has joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent {
    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
