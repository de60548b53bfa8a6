package de.galrorix.enderchest;

import org.bukkit.inventory.ItemStack;

/**
 * Outcome of loading the extra slots: the status tells an absent value (EMPTY) from an unreadable
 * one (CORRUPT), since both come with 27 empty slots.
 */
public final class LoadResult {

    public enum Status {
        SUCCESS,
        EMPTY,
        CORRUPT
    }

    private final Status status;
    private final ItemStack[] items;

    /**
     * The array is stored as given, not copied, so changes made through getItems reach this
     * result.
     */
    public LoadResult(Status status, ItemStack[] items) {
        this.status = status;
        this.items = items;
    }

    public Status getStatus() {
        return status;
    }

    public ItemStack[] getItems() {
        return items;
    }
}
