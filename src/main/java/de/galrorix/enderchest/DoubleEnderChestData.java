package de.galrorix.enderchest;

import org.bukkit.inventory.ItemStack;

/**
 * Contains the full Double Ender Chest data for a player.
 * This holds both the vanilla 27 slots and the extra 27 slots.
 * All access is immutable-safe through cloning.
 */
public final class DoubleEnderChestData {

    private final ItemStack[] vanillaContents;
    private final ItemStack[] extraContents;

    /**
     * Creates a new DoubleEnderChestData instance.
     *
     * @param vanillaContents The 27 slots from the vanilla ender chest (must be exactly 27 elements)
     * @param extraContents The 27 extra slots (must be exactly 27 elements)
     * @throws IllegalArgumentException if arrays don't have expected length
     */
    public DoubleEnderChestData(ItemStack[] vanillaContents, ItemStack[] extraContents) {
        if (vanillaContents == null || vanillaContents.length != EnderChestConstants.VANILLA_SLOT_COUNT) {
            throw new IllegalArgumentException("vanillaContents must have exactly " + EnderChestConstants.VANILLA_SLOT_COUNT + " slots, got " +
                (vanillaContents == null ? "null" : vanillaContents.length));
        }
        if (extraContents == null || extraContents.length != EnderChestConstants.EXTRA_SLOT_COUNT) {
            throw new IllegalArgumentException("extraContents must have exactly " + EnderChestConstants.EXTRA_SLOT_COUNT + " slots, got " +
                (extraContents == null ? "null" : extraContents.length));
        }

        this.vanillaContents = deepClone(vanillaContents);
        this.extraContents = deepClone(extraContents);
    }

    public ItemStack[] getVanillaContents() {
        return deepClone(vanillaContents);
    }

    public ItemStack[] getExtraContents() {
        return deepClone(extraContents);
    }

    /**
     * Returns all 54 slots combined (vanilla first, then extra).
     */
    public ItemStack[] getAllContents() {
        ItemStack[] all = new ItemStack[EnderChestConstants.TOTAL_SLOT_COUNT];
        System.arraycopy(deepClone(vanillaContents), 0, all, 0, vanillaContents.length);
        System.arraycopy(deepClone(extraContents), 0, all, vanillaContents.length, extraContents.length);
        return all;
    }

    /**
     * Copies every non-null stack with clone() and leaves null entries as null.
     */
    private static ItemStack[] deepClone(ItemStack[] source) {
        ItemStack[] result = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            if (source[i] != null) {
                result[i] = source[i].clone();
            }
        }
        return result;
    }
}
