// Stand-in for Paper's PlayerInventory: only the held item (slot 0) is used.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public final class PlayerInventory extends Inventory {

    public PlayerInventory(Player player) {
        super(InventoryType.PLAYER, player, 36, Component.translatable("container.inventory"));
    }

    /** An AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        // This stub always reads slot 0, unlike Paper, which reads the selected hotbar slot, 0 to
        // 8.
        ItemStack held = getContents()[0];
        return held == null ? new ItemStack(Material.AIR, 0) : held;
    }
}
