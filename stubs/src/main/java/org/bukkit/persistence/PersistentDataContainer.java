// Stand-in for Paper's PersistentDataContainer: a view of the player's PublicBukkitValues NBT compound.
package org.bukkit.persistence;

import net.minecraft.nbt.CompoundTag;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final CompoundTag values;

    public PersistentDataContainer(CompoundTag values) {
        this.values = values;
    }

    /**
     * The type is ignored here, so any value under the key counts. In Paper, a value of another
     * type gives false.
     */
    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return values.containsKey(key.toString());
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        return has(key, type) ? type.cast(values.getByteArray(key.toString())) : null;
    }

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.putByteArray(key.toString(), (byte[]) value);
    }
}
