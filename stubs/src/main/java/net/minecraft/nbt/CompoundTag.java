// Stand-in for the server's CompoundTag: named tags; a missing or mistyped key reads as empty or zero.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public final class CompoundTag extends Tag {
    private final Map<String, Tag> entries = new LinkedHashMap<>();

    public CompoundTag() {
        super(null);
    }

    @Override
    BinaryTag toBinary() {
        CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
        entries.forEach((key, tag) -> builder.put(key, tag.toBinary()));
        return builder.build();
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    /**
     * Returns nothing, unlike the server's CompoundTag, which returns the tag it replaced.
     */
    public void put(String key, Tag tag) {
        entries.put(key, tag);
    }

    public CompoundTag getCompound(String key) {
        return entries.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The list, if its elements are of the given NBT type id (an empty list is of any type). */
    public ListTag getList(String key, int type) {
        if (entries.get(key) instanceof ListTag list
                && (list.size() == 0 || list.get(0).toBinary().type().id() == type)) {
            return list;
        }
        return new ListTag();
    }

    public byte[] getByteArray(String key) {
        return value(key) instanceof ByteArrayBinaryTag tag ? tag.value() : new byte[0];
    }

    /** Reads any number tag, such as the byte "Slot". */
    public int getInt(String key) {
        return value(key) instanceof NumberBinaryTag tag ? tag.intValue() : 0;
    }

    public String getString(String key) {
        return value(key) instanceof StringBinaryTag tag ? tag.value() : "";
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new Tag(ByteArrayBinaryTag.byteArrayBinaryTag(value)));
    }

    public void putByte(String key, byte value) {
        put(key, new Tag(ByteBinaryTag.byteBinaryTag(value)));
    }

    public void putInt(String key, int value) {
        put(key, new Tag(IntBinaryTag.intBinaryTag(value)));
    }

    public void putString(String key, String value) {
        put(key, new Tag(StringBinaryTag.stringBinaryTag(value)));
    }

    private BinaryTag value(String key) {
        Tag tag = entries.get(key);
        return tag == null ? null : tag.toBinary();
    }
}
