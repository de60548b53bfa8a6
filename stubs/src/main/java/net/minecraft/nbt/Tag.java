// Stand-in for the server's NBT tag: a value held as an adventure-nbt tag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class Tag {
    private final BinaryTag value;

    Tag(BinaryTag value) {
        this.value = value;
    }

    BinaryTag toBinary() {
        return value;
    }

    /** Compounds and lists become mutable tags; other values are kept as they are. */
    static Tag of(BinaryTag value) {
        if (value instanceof CompoundBinaryTag compound) {
            CompoundTag tag = new CompoundTag();
            compound.keySet().forEach(key -> tag.put(key, of(compound.get(key))));
            return tag;
        }
        if (value instanceof ListBinaryTag list) {
            ListTag tag = new ListTag();
            list.forEach(element -> tag.add(of(element)));
            return tag;
        }
        return new Tag(value);
    }
}
