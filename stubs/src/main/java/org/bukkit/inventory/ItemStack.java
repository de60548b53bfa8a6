// Stand-in for Paper's ItemStack: a type and an amount; arrays of them serialize as gzip NBT.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftItemStack;

public class ItemStack {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    /** Null entries are written as empty compounds, so the array keeps its length and gaps. */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        ListTag list = new ListTag();
        for (ItemStack item : items) {
            list.add(item == null ? new CompoundTag() : CraftItemStack.asNMSCopy(item).save(new CompoundTag()));
        }
        CompoundTag root = new CompoundTag();
        root.put("items", list);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            NbtIo.writeCompressed(root, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Throws for bytes that are not a gzip NBT compound. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        ListTag list;
        try {
            list = NbtIo.readCompressed(new ByteArrayInputStream(bytes)).getList("items", 10);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized item array", e);
        }
        ItemStack[] items = new ItemStack[list.size()];
        for (int i = 0; i < items.length; i++) {
            CompoundTag tag = (CompoundTag) list.get(i);
            items[i] = tag.containsKey("id") ? CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.of(tag)) : null;
        }
        return items;
    }
}
