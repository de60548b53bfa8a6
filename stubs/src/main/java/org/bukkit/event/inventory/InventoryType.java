// Stand-in for Paper's InventoryType: the kinds of inventory the stand-in makes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    ENDER_CHEST,
    PLAYER
}
