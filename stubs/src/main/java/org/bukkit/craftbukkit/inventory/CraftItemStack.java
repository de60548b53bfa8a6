// Stand-in for the server's CraftItemStack: converts between API and server item stacks.
package org.bukkit.craftbukkit.inventory;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {

    private CraftItemStack() {
    }

    /** An id the server does not know becomes AIR. */
    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack stack) {
        String id = stack.getId();
        Material type;
        try {
            type = Material.valueOf(id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            type = Material.AIR;
        }
        return new ItemStack(type, stack.getCount());
    }

    /**
     * Only type and amount carry over, and a null item throws. CraftItemStack copies the meta and
     * maps null to the empty stack.
     */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item) {
        return new net.minecraft.world.item.ItemStack(
                "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT), item.getAmount());
    }
}
