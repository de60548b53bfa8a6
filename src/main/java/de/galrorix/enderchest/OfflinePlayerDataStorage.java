/*
 * Reads and rewrites a player's ender chest inside the world's playerdata file while that player
 * is offline. The vanilla slots come from the EnderItems list, and the extra slots come from a
 * wrapped byte array under DataStorage.PDC_KEY_STRING in PublicBukkitValues. load and save take a
 * striped per-UUID lock, then run loadInternal or saveInternal, which find the file through
 * getPlayerDataFile and parse it through readRoot; save then passes the edited tree to writeRoot.
 * Both refuse while the player is online, and failures are logged and returned as null or false
 * rather than thrown.
 */
package de.galrorix.enderchest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class OfflinePlayerDataStorage {

    /**
     * Number of lock objects that UUIDs are spread over; two players whose hashes land on the same
     * stripe simply wait on each other.
     */
    private static final int LOCK_STRIPES = 32;

    private static final int ENDER_ITEMS_TAG_TYPE = 10; // TAG_Compound

    private final DoubleEnderChest plugin;
    private final DataStorage dataStorage;
    private final BackupStorage backupStorage;
    /**
     * Stripe locks indexed by getLock; they are created once in the constructor and never
     * replaced, so every call for a given UUID synchronizes on the same object.
     */
    private final Object[] fileLocks;

    public OfflinePlayerDataStorage(DoubleEnderChest plugin, DataStorage dataStorage, BackupStorage backupStorage) {
        this.plugin = plugin;
        this.dataStorage = dataStorage;
        this.backupStorage = backupStorage;
        this.fileLocks = new Object[LOCK_STRIPES];
        for (int i = 0; i < fileLocks.length; i++) {
            fileLocks[i] = new Object();
        }
    }

    /**
     * Offline access depends only on whether NmsHelper reports itself available.
     */
    public boolean isAvailable() {
        return NmsHelper.isAvailable();
    }

    private Object getLock(UUID uuid) {
        // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is never negative;
        // for example a hash of -5 becomes 2147483643, and 2147483643 % 32 is 27.
        return fileLocks[(uuid.hashCode() & Integer.MAX_VALUE) % LOCK_STRIPES];
    }

    /**
     * Resolves to <world>/playerdata/<uuid>.dat; the world folder is looked up afresh on every
     * call, so each load or save reads server.properties again.
     */
    private File getPlayerDataFile(UUID uuid) {
        File worldFolder = getPrimaryWorldFolder();
        File playerDataDir = new File(worldFolder, "playerdata");
        return new File(playerDataDir, uuid + ".dat");
    }

    /**
     * Picks the folder holding playerdata: the level-name from server.properties (default "world")
     * if that directory exists, otherwise the first loaded world's folder, otherwise the world
     * container itself. A read error only logs a warning and falls through to the later choices.
     */
    private File getPrimaryWorldFolder() {
        File serverProps = new File(Bukkit.getWorldContainer(), "server.properties");
        if (serverProps.exists()) {
            try (FileInputStream fis = new FileInputStream(serverProps)) {
                Properties props = new Properties();
                props.load(fis);
                String levelName = props.getProperty("level-name", "world");
                File folder = new File(Bukkit.getWorldContainer(), levelName);
                if (folder.exists() && folder.isDirectory()) {
                    return folder;
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Could not read level-name from server.properties", e);
            }
        }
        if (!Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().get(0).getWorldFolder();
        }
        return Bukkit.getWorldContainer();
    }

    private Object readRoot(UUID uuid) throws Exception {
        File file = getPlayerDataFile(uuid);
        // A missing file is reported as null rather than an exception, so callers can tell absent
        // data from unreadable data.
        if (!file.exists()) return null;

        try (InputStream in = Files.newInputStream(file.toPath())) {
            return NmsHelper.readCompressed(in);
        }
    }

    /**
     * Writes to <uuid>.dat.tmp in the same directory, forces it to disk, then renames it over the
     * real file, so an interrupted write leaves the old file in place. Any failure logs, deletes
     * the temp file and returns false.
     */
    private boolean writeRoot(UUID uuid, Object root) {
        File file = getPlayerDataFile(uuid);
        File tmpFile = new File(file.getParent(), uuid + ".dat.tmp");

        try {
            Files.createDirectories(file.getParentFile().toPath());
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create playerdata directory", e);
            return false;
        }

        FileOutputStream fos = null;
        FileChannel channel = null;
        try {
            fos = new FileOutputStream(tmpFile);
            channel = fos.getChannel();
            NmsHelper.writeCompressed(root, fos);
            fos.flush();
            // force(true) flushes both content and metadata before the rename, so the rename
            // cannot become durable ahead of the bytes it points to.
            channel.force(true);
            // The channel is closed and nulled here so the finally block does not close it a
            // second time on the success path.
            channel.close();
            channel = null;
            fos.close();
            fos = null;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error writing playerdata for " + uuid, e);
            tmpFile.delete();
            return false;
        } finally {
            if (channel != null) {
                try { channel.close(); } catch (Exception ignored) {}
            }
        }

        try {
            // ATOMIC_MOVE lets readers see either the old or the new file; filesystems that cannot
            // do it throw AtomicMoveNotSupportedException and get a plain replacing move instead.
            Files.move(tmpFile.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            plugin.getLogger().warning("ATOMIC_MOVE not supported for " + uuid + " — using non-atomic fallback");
            try {
                Files.move(tmpFile.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception moveEx) {
                plugin.getLogger().log(Level.SEVERE, "Could not move playerdata for " + uuid, moveEx);
                tmpFile.delete();
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not move playerdata for " + uuid, e);
            tmpFile.delete();
            return false;
        }

        return true;
    }

    public DoubleEnderChestData load(UUID uuid) {
        // Uses the same stripe lock as save, so a load and a save for one player never interleave
        // within this class.
        synchronized (getLock(uuid)) {
            return loadInternal(uuid);
        }
    }

    private DoubleEnderChestData loadInternal(UUID uuid) {
        // While the player is online the server holds their live data and the file may be stale,
        // so the load is refused with null.
        if (Bukkit.getPlayer(uuid) != null) {
            plugin.getLogger().warning("Offline load aborted for " + uuid + " — player is online");
            return null;
        }

        Object root;
        try {
            root = readRoot(uuid);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error reading playerdata for " + uuid, e);
            return null;
        }

        if (root == null) {
            plugin.getLogger().warning("Player data file not found for " + uuid);
            return null;
        }

        // Slots not found in the file stay null, meaning empty: with no EnderItems list every
        // vanilla slot is empty, and with no PDC key every extra slot is.
        ItemStack[] vanilla = new ItemStack[EnderChestConstants.VANILLA_SLOT_COUNT];
        ItemStack[] extra = new ItemStack[EnderChestConstants.EXTRA_SLOT_COUNT];

        try {
            if (NmsHelper.compoundHasKey(root, "EnderItems")) {
                Object enderItems = NmsHelper.compoundGetList(root, "EnderItems", ENDER_ITEMS_TAG_TYPE);
                int size = NmsHelper.listSize(enderItems);
                // Records which slots are already filled so a repeated Slot value is caught; for
                // example, if two tags both carry Slot 3, the second one aborts the whole load.
                boolean[] occupied = new boolean[EnderChestConstants.VANILLA_SLOT_COUNT];
                for (int i = 0; i < size; i++) {
                    Object itemTag = NmsHelper.listGet(enderItems, i);
                    int slot = NmsHelper.compoundGetInt(itemTag, "Slot");
                    // An out-of-range slot rejects the entire file instead of dropping the one
                    // item, so a partial chest is never returned.
                    if (slot < 0 || slot >= EnderChestConstants.VANILLA_SLOT_COUNT) {
                        plugin.getLogger().severe("Invalid slot value " + slot + " for " + uuid + " — CORRUPT");
                        return null;
                    }
                    if (occupied[slot]) {
                        plugin.getLogger().severe("Duplicate slot " + slot + " for " + uuid + " — CORRUPT");
                        return null;
                    }
                    occupied[slot] = true;
                    ItemStack converted = NmsHelper.nmsTagToBukkit(itemTag);
                    if (converted == null) {
                        plugin.getLogger().severe("Item conversion failed for slot " + slot + " for " + uuid + " — CORRUPT");
                        return null;
                    }
                    vanilla[slot] = converted;
                }
            }

            if (NmsHelper.compoundHasKey(root, "PublicBukkitValues")) {
                Object pdc = NmsHelper.compoundGetCompound(root, "PublicBukkitValues");
                if (NmsHelper.compoundHasKey(pdc, DataStorage.PDC_KEY_STRING)) {
                    byte[] raw = NmsHelper.compoundGetByteArray(pdc, DataStorage.PDC_KEY_STRING);
                    // Each rejection of the extra-slot payload below passes the raw bytes to
                    // backupCorruptData before returning null; a null or empty payload has nothing
                    // to copy.
                    if (raw == null || raw.length == 0) {
                        plugin.getLogger().severe("Offline PDC key present but no data for " + uuid + " — CORRUPT");
                        backupCorruptData(uuid, raw);
                        return null;
                    }
                    if (raw.length > DataStorage.MAX_PDC_BYTES) {
                        plugin.getLogger().severe("Offline PDC too large for " + uuid + " (" + raw.length + " bytes) — CORRUPT");
                        backupCorruptData(uuid, raw);
                        return null;
                    }
                    byte[] itemBytes = dataStorage.unwrapPdcData(raw, uuid);
                    if (itemBytes == null) {
                        backupCorruptData(uuid, raw);
                        return null;
                    }
                    ItemStack[] deserialized = ItemStack.deserializeItemsFromBytes(itemBytes);
                    // The unwrapped array must hold exactly EXTRA_SLOT_COUNT entries; any other
                    // length counts as corruption.
                    if (deserialized == null || deserialized.length != EnderChestConstants.EXTRA_SLOT_COUNT) {
                        plugin.getLogger().severe("Offline PDC wrong length for " + uuid + " — CORRUPT");
                        backupCorruptData(uuid, raw);
                        return null;
                    }
                    extra = deserialized;
                }
            }
        } catch (Exception e) {
            // Exceptions from the NBT helpers or from deserialization end in null, like the
            // explicit checks, but without a corrupt-data backup.
            plugin.getLogger().log(Level.SEVERE, "Error reading offline data for " + uuid, e);
            return null;
        }

        return new DoubleEnderChestData(vanilla, extra);
    }

    public boolean save(UUID uuid, DoubleEnderChestData data) {
        synchronized (getLock(uuid)) {
            return saveInternal(uuid, data);
        }
    }

    private boolean saveInternal(UUID uuid, DoubleEnderChestData data) {
        // Refused while online for the same reason as loading; this method only returns false and
        // does not perform an online save itself.
        if (Bukkit.getPlayer(uuid) != null) {
            plugin.getLogger().warning("Offline save aborted for " + uuid + " — player is online, delegating to online save path");
            return false;
        }

        byte[] serialized;
        try {
            // Serializing and size-checking come before the backup and the file read, so an
            // oversized or unserializable chest creates no pre-write backup and leaves the file
            // untouched.
            serialized = ItemStack.serializeItemsAsBytes(data.getExtraContents());
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error serializing extra slots for " + uuid, e);
            return false;
        }

        byte[] wrapped = dataStorage.wrapPdcData(serialized);

        // Uses the same MAX_PDC_BYTES limit that loadInternal enforces, so anything saved here
        // passes that check when loaded back.
        if (wrapped.length > DataStorage.MAX_PDC_BYTES) {
            plugin.getLogger().severe("Offline extra slots too large for " + uuid + " (" + wrapped.length + " bytes) — save aborted");
            return false;
        }

        // The backup is taken before readRoot, and a failure to create it does not stop the save.
        backupBeforeWrite(uuid);

        Object root;
        try {
            root = readRoot(uuid);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error reading playerdata for " + uuid, e);
            return false;
        }

        if (root == null) {
            plugin.getLogger().severe("Player data file not found for " + uuid);
            return false;
        }

        // Checked a second time because the backup copy and the file read take time, and the
        // player may have joined since the first check.
        if (Bukkit.getPlayer(uuid) != null) {
            plugin.getLogger().warning("Offline save aborted for " + uuid + " — player came online during save");
            return false;
        }

        try {
            ItemStack[] vanillaContents = data.getVanillaContents();
            // EnderItems is rebuilt from scratch rather than edited, so slots emptied since
            // loading disappear from the file; null and AIR entries are skipped, and each kept
            // item stores its array index as the Slot byte.
            Object newEnderItems = NmsHelper.createEmptyList();
            for (int i = 0; i < vanillaContents.length; i++) {
                if (vanillaContents[i] != null && vanillaContents[i].getType() != Material.AIR) {
                    Object itemTag = NmsHelper.bukkitToNmsTag(vanillaContents[i]);
                    NmsHelper.compoundPutByte(itemTag, "Slot", (byte) i);
                    NmsHelper.listAdd(newEnderItems, itemTag);
                }
            }

            Object newPdc;
            // An existing PublicBukkitValues compound is reused, so its other keys survive and
            // only this plugin's key is overwritten.
            if (NmsHelper.compoundHasKey(root, "PublicBukkitValues")) {
                newPdc = NmsHelper.compoundGetCompound(root, "PublicBukkitValues");
            } else {
                newPdc = NmsHelper.createEmptyCompound();
            }
            NmsHelper.compoundPutByteArray(newPdc, DataStorage.PDC_KEY_STRING, wrapped);

            // Only these two entries are replaced; every other tag in the root is written back
            // exactly as it was read.
            NmsHelper.compoundPut(root, "EnderItems", newEnderItems);
            NmsHelper.compoundPut(root, "PublicBukkitValues", newPdc);

            return writeRoot(uuid, root);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving offline data for " + uuid, e);
            return false;
        }
    }

    /**
     * Copies the current playerdata file to <uuid><PREWRITE_MARKER><millis>.dat in the recovery
     * backups directory. It is skipped when backups are disabled or no file exists yet, and a
     * failure is only logged.
     */
    private void backupBeforeWrite(UUID uuid) {
        if (!backupStorage.isEnabled()) return;
        File file = getPlayerDataFile(uuid);
        if (!file.exists()) return;

        try {
            File backupDir = backupStorage.getRecoveryBackupsDir();
            Files.createDirectories(backupDir.toPath());
            File backup = new File(backupDir,
                    uuid + BackupStorage.PREWRITE_MARKER + System.currentTimeMillis() + ".dat");
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Pre-write backup created for " + uuid + ": " + backup.getName());
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not create pre-write backup for " + uuid, e);
        }
    }

    /**
     * Passes the raw PDC bytes to BackupStorage.writeCorruptBackup; null or empty input is only
     * logged, and nothing is written when backups are disabled.
     */
    private void backupCorruptData(UUID uuid, byte[] raw) {
        if (raw == null || raw.length == 0) {
            plugin.getLogger().warning("No raw PDC data to backup for " + uuid);
            return;
        }
        if (backupStorage.isEnabled()) {
            backupStorage.writeCorruptBackup(uuid, raw);
        }
    }
}
