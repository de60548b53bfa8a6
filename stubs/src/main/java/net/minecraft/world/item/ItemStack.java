// Stand-in for the server's item stack: an item id and a count, saved as {id, count}.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    private final String id;
    private final int count;

    public ItemStack(String id, int count) {
        this.id = id;
        this.count = count;
    }

    public static ItemStack of(CompoundTag tag) {
        return new ItemStack(tag.getString("id"), tag.getInt("count"));
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putString("id", id);
        tag.putInt("count", count);
        return tag;
    }

    public String getId() {
        return id;
    }

    public int getCount() {
        return count;
    }
}
