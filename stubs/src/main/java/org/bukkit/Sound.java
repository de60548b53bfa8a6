// Stand-in for Paper's Sound: the two sounds of an ender chest.
package org.bukkit;

public enum Sound {
    BLOCK_ENDER_CHEST_OPEN,
    BLOCK_ENDER_CHEST_CLOSE
}
