/*
 * Stores a player's extra ender-chest slots as a byte array in the player's persistent data
 * container and reads them back. wrapPdcData prepends four marker bytes and a one-byte version to
 * serialized item bytes. loadExtraSlots checks the raw size, strips the header through
 * unwrapPdcData (which falls back to migrateLegacy when the marker is absent), deserializes the
 * items, and requires exactly EXTRA_SLOT_COUNT entries. Each failure returns CORRUPT with an empty
 * slot array. When backups are enabled, it first copies the raw bytes to BackupStorage, except for
 * a present but empty value.
 */
package de.galrorix.enderchest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Byte persistence layer for the plugin-owned extra ender-chest slots.
 *
 * <p>Holds the PDC key/format constants, the wrap/unwrap helpers and the
 * PDC load. Corrupt data is backed up via {@link BackupStorage}.
 */
public final class DataStorage {

    public static final String PDC_NAMESPACE = "doubleenderchest";
    public static final String PDC_KEY_NAME = "double-ender";
    public static final String PDC_KEY_STRING = PDC_NAMESPACE + ":" + PDC_KEY_NAME;

    /**
     * Upper bound on the raw value that loadExtraSlots accepts. Anything larger is treated as
     * corrupt.
     */
    public static final int MAX_PDC_BYTES = 100_000;
    /**
     * Larger than MAX_PDC_BYTES, so a value rejected as too large here can still be written as a
     * corrupt backup, provided it is at most 500000 bytes.
     */
    public static final int MAX_BACKUP_PAYLOAD_BYTES = 500_000;

    /**
     * Every value written by wrapPdcData starts with these four bytes. Their presence decides
     * between the current format and the legacy path.
     */
    private static final byte[] MAGIC = new byte[]{0x44, 0x53, 0x45, 0x43};
    private static final int FORMAT_VERSION = 1;
    /**
     * Legacy data starts with this value stored as a four-byte big-endian int.
     */
    private static final int LEGACY_VERSION = 0;
    /**
     * The header is the four marker bytes plus one version byte, 5 bytes in total.
     */
    private static final int HEADER_SIZE = MAGIC.length + 1;

    private final DoubleEnderChest plugin;
    private final NamespacedKey pdcKey;
    private final BackupStorage backupStorage;

    public DataStorage(DoubleEnderChest plugin, BackupStorage backupStorage) {
        this.plugin = plugin;
        this.pdcKey = new NamespacedKey(plugin, PDC_KEY_NAME);
        this.backupStorage = backupStorage;
    }

    public NamespacedKey getPdcKey() {
        return pdcKey;
    }

    /** Loads the 27 extra slots from the player's PDC. */
    public LoadResult loadExtraSlots(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        // A missing key means the player has no stored extra slots, which yields EMPTY rather than
        // CORRUPT.
        if (pdc.has(pdcKey, PersistentDataType.BYTE_ARRAY)) {
            byte[] raw = pdc.get(pdcKey, PersistentDataType.BYTE_ARRAY);
            if (raw == null || raw.length == 0) {
                // PDC key present but no bytes — treat as corrupt, not as empty.
                plugin.getLogger().severe("PDC key present but no data for " + player.getUniqueId()
                        + " — treating as corrupt");
                // No backup is made here, because there are no bytes to copy.
                return new LoadResult(LoadResult.Status.CORRUPT, new ItemStack[EnderChestConstants.EXTRA_SLOT_COUNT]);
            }
            // The size is checked before unwrapping, so oversized data is never parsed.
            if (raw.length > MAX_PDC_BYTES) {
                plugin.getLogger().severe("PDC data too large for " + player.getUniqueId() + " ("
                        + raw.length + " bytes, limit " + MAX_PDC_BYTES + ") — possibly corrupt, creating backup");
                if (backupStorage.isEnabled()) {
                    backupStorage.writeCorruptBackup(player.getUniqueId(), raw);
                }
                return new LoadResult(LoadResult.Status.CORRUPT, new ItemStack[EnderChestConstants.EXTRA_SLOT_COUNT]);
            }
            // Unwrap format header if present, or attempt legacy migration
            byte[] itemBytes = unwrapPdcData(raw, player.getUniqueId());
            // A null result covers data shorter than the header, an unsupported version, and an
            // unrecognized legacy prefix.
            if (itemBytes == null) {
                plugin.getLogger().severe("PDC data corrupt for " + player.getUniqueId() + " — creating backup");
                if (backupStorage.isEnabled()) {
                    backupStorage.writeCorruptBackup(player.getUniqueId(), raw);
                }
                return new LoadResult(LoadResult.Status.CORRUPT, new ItemStack[EnderChestConstants.EXTRA_SLOT_COUNT]);
            }
            try {
                // Only the unwrapped bytes are deserialized. The backups below always copy raw,
                // header included.
                ItemStack[] items = ItemStack.deserializeItemsFromBytes(itemBytes);
                // An array of the wrong length is refused even if it is well formed, so SUCCESS
                // always carries exactly EXTRA_SLOT_COUNT entries.
                if (items == null || items.length != EnderChestConstants.EXTRA_SLOT_COUNT) {
                    // Invalid length — treat as corrupt.
                    plugin.getLogger().log(Level.SEVERE, "PDC data has wrong length for " + player.getUniqueId()
                            + " (expected 27, got "
                            + (items == null ? "null" : items.length) + ")");
                    if (backupStorage.isEnabled()) {
                        backupStorage.writeCorruptBackup(player.getUniqueId(), raw);
                    }
                    return new LoadResult(LoadResult.Status.CORRUPT, new ItemStack[EnderChestConstants.EXTRA_SLOT_COUNT]);
                }
                return new LoadResult(LoadResult.Status.SUCCESS, items);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "PDC data corrupt for " + player.getUniqueId() + " — creating backup", e);
                if (backupStorage.isEnabled()) {
                    backupStorage.writeCorruptBackup(player.getUniqueId(), raw);
                }
                return new LoadResult(LoadResult.Status.CORRUPT, new ItemStack[EnderChestConstants.EXTRA_SLOT_COUNT]);
            }
        }
        // EMPTY and CORRUPT both carry an array of EXTRA_SLOT_COUNT slots that are all null, so
        // callers can index it without a length check.
        return new LoadResult(LoadResult.Status.EMPTY, new ItemStack[EnderChestConstants.EXTRA_SLOT_COUNT]);
    }

    /**
     * Wraps extra-slot envelope bytes into the PDC format header for writing.
     */
    public byte[] wrapPdcData(byte[] itemBytes) {
        // The output is the item bytes plus 5. For example, 200 item bytes become a 205-byte
        // value.
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + itemBytes.length);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(MAGIC);
        buf.put((byte) FORMAT_VERSION);
        buf.put(itemBytes);
        return buf.array();
    }

    /**
     * Unwraps PDC data: strips the format header if present, or migrates legacy format.
     *
     * @return the extra-slot envelope bytes, or {@code null} if data is corrupt/unreadable
     */
    public byte[] unwrapPdcData(byte[] raw, UUID uuid) {
        // This check also applies to data without the marker, so a 4-byte legacy value is refused
        // before migrateLegacy sees it.
        if (raw.length < HEADER_SIZE) {
            plugin.getLogger().severe("PDC data too short for header for " + uuid
                    + " (" + raw.length + " bytes) — treating as corrupt");
            return null;
        }

        // Check for magic bytes
        if (raw[0] == MAGIC[0] && raw[1] == MAGIC[1] && raw[2] == MAGIC[2] && raw[3] == MAGIC[3]) {
            // The byte is masked so the version reads as 0 to 255 instead of a signed value.
            int version = raw[4] & 0xFF;
            if (version == FORMAT_VERSION) {
                // A value of exactly 5 bytes yields an empty array, which is then handed to item
                // deserialization.
                byte[] itemBytes = new byte[raw.length - HEADER_SIZE];
                System.arraycopy(raw, HEADER_SIZE, itemBytes, 0, itemBytes.length);
                return itemBytes;
            }
            plugin.getLogger().severe("PDC format version " + version + " not supported for " + uuid + " — treating as corrupt");
            return null;
        }

        // No magic header — attempt legacy migration.
        plugin.getLogger().warning("PDC data has no magic header for " + uuid
                + " — attempting legacy migration");
        // Data without the marker is not rejected yet; migrateLegacy decides whether it is usable.
        return migrateLegacy(raw, uuid);
    }

    private byte[] migrateLegacy(byte[] raw, UUID uuid) {
        if (raw.length < 4) {
            plugin.getLogger().severe("Legacy PDC data too short for " + uuid + " (" + raw.length + " bytes) — treating as corrupt");
            return null;
        }
        // Check first 4 bytes as version int (legacy format)
        ByteBuffer buf = ByteBuffer.wrap(raw);
        buf.order(ByteOrder.BIG_ENDIAN);
        // Reads the first four bytes as a big-endian int. Only LEGACY_VERSION is accepted.
        int legacyVersion = buf.getInt();
        if (legacyVersion == LEGACY_VERSION) {
            // Version 0 legacy: strip 4-byte version prefix
            plugin.getLogger().info("Migrating legacy PDC data for " + uuid + " (version "
                    + LEGACY_VERSION + ") — treating item bytes as legacy payload");
            // The buffer position is now 4, so get copies the remainder. For example, a 104-byte
            // value yields 100 item bytes.
            byte[] itemBytes = new byte[raw.length - 4];
            buf.get(itemBytes);
            return itemBytes;
        }
        plugin.getLogger().severe("PDC data for " + uuid + " has unrecognized format (first 4 bytes: "
                + legacyVersion + ") — treating as corrupt");
        return null;
    }

}
