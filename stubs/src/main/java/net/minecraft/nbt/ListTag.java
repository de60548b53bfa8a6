// Stand-in for the server's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public final class ListTag extends Tag {
    private final List<Tag> elements = new ArrayList<>();

    public ListTag() {
        super(null);
    }

    @Override
    BinaryTag toBinary() {
        return ListBinaryTag.from(elements.stream().map(Tag::toBinary).toList());
    }

    public int size() {
        return elements.size();
    }

    public Tag get(int index) {
        return elements.get(index);
    }

    /**
     * Accepts tags of any type; the server's ListTag keeps one type.
     */
    public boolean add(Tag tag) {
        return elements.add(tag);
    }
}
