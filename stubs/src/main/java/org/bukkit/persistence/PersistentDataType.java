// Stand-in for Paper's PersistentDataType: only byte arrays are stored.
package org.bukkit.persistence;

public final class PersistentDataType<T> {
    public static final PersistentDataType<byte[]> BYTE_ARRAY = new PersistentDataType<>(byte[].class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    T cast(Object value) {
        return type.cast(value);
    }
}
