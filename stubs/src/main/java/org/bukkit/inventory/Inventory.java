// Stand-in for Paper's Inventory: a fixed number of slots, a holder and a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryType type, InventoryHolder holder, int size, Component title) {
        this.type = type;
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    /** Empty slots are null. */
    public ItemStack[] getContents() {
        return items.clone();
    }

    /** A shorter array empties the slots past its end. */
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected "
                    + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    public int getSize() {
        return items.length;
    }

    /**
     * Paper's Inventory has no title getter; the title is on the InventoryView.
     */
    public Component getTitle() {
        return title;
    }
}
