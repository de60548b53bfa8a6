// Stand-in for Paper's Action: how a player interacted.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
