// Stand-in for the server's NbtIo: gzip NBT files, read and written by adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public final class NbtIo {

    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException {
        return (CompoundTag) Tag.of(BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) tag.toBinary(), out, BinaryTagIO.Compression.GZIP);
    }
}
