/*
 * Writes corrupt and recovery backups of a player's ender-chest bytes into two folders under the
 * plugin data folder, and reads recovery backups back. Both write paths build a unique name from
 * the player UUID, a millisecond timestamp and a shared counter. They write a .tmp file, force it
 * to disk, rename it to .dat, and then trim that player's older files to the configured maximum.
 * Recovery files hold a versioned header followed by two length-prefixed payloads, which
 * readRecoveryBackup checks against size limits before returning copies. I/O failures are logged
 * and returned as null.
 */
package de.galrorix.enderchest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Owns local backup/recovery artifact storage. Holds the corrupt-backup
 * directory, the recovery-backup directory, the recovery read/write paths,
 * and old-backup cleanup.
 */
public final class BackupStorage {

    /**
     * Written first in every recovery file. readRecoveryBackup rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * All fields have a fixed width and there are no colons, so one UUID's names sort by time when
     * compared as plain strings. listRecoveryBackups and cleanupOldBackups depend on that
     * ordering.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss-SSS");
    /**
     * Static and shared by both write paths, so two backups made in the same millisecond still get
     * different names. It starts at zero each time the class is loaded.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0);
    /** Marks the copies of a playerdata file taken before an offline write. */
    static final String PREWRITE_MARKER = "-prewrite-";

    private final DoubleEnderChest plugin;
    private final boolean enabled;
    private final int maxFilesPerPlayer;

    public BackupStorage(DoubleEnderChest plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        // This flag is only exposed through isEnabled. The write methods never check it, so
        // callers such as DataStorage decide whether to back up.
        this.enabled = config.getBoolean("backup.enabled", true);
        // Negative config values clamp to 0, and 0 turns cleanup off so that every backup is kept.
        this.maxFilesPerPlayer = Math.max(0, config.getInt("backup.max-files-per-player", 10));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public File getCorruptBackupsDir() {
        return new File(plugin.getDataFolder(), "corrupt-backups");
    }

    public File getRecoveryBackupsDir() {
        return new File(plugin.getDataFolder(), "recovery-backups");
    }

    /**
     * Writes a corrupt-backup file using atomic-write semantics.
     *
     * @return the target file, or {@code null} if the write was prevented
     */
    public File writeCorruptBackup(UUID uuid, byte[] data) {
        // Null or empty data produces no file at all.
        if (data == null || data.length == 0) {
            plugin.getLogger().warning("No data to backup for corrupt backup of " + uuid);
            return null;
        }
        // This is the same bound that readRecoveryBackup enforces on each payload.
        if (data.length > DataStorage.MAX_BACKUP_PAYLOAD_BYTES) {
            plugin.getLogger().severe("Corrupt backup too large for " + uuid + " (" + data.length
                    + " bytes) — write denied");
            return null;
        }
        File dir = getCorruptBackupsDir();
        return writeRawBackup(dir, uuid, "corrupt", data);
    }

    /**
     * Writes a recovery-backup file containing the vanilla and extra byte payloads.
     *
     * @return the target file, or {@code null} if the write was prevented
     */
    public File writeRecoveryBackup(UUID uuid, byte[] vanillaBytes, byte[] extraBytes) {
        // The sum is widened to long so that two large lengths cannot overflow int. The limit
        // covers both payloads together. For example, 300000 plus 250000 gives 550000, which is
        // over 500000 and denied, even though each part fits on its own.
        long totalSize = (long) vanillaBytes.length + extraBytes.length;
        if (totalSize > DataStorage.MAX_BACKUP_PAYLOAD_BYTES) {
            plugin.getLogger().severe("Recovery backup too large for " + uuid + " (" + totalSize
                    + " bytes, limit " + DataStorage.MAX_BACKUP_PAYLOAD_BYTES + ") — write denied");
            return null;
        }

        File dir = getRecoveryBackupsDir();
        try {
            Files.createDirectories(dir.toPath());
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create recovery backup directory", e);
            return null;
        }

        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        long counter = COUNTER.getAndIncrement();
        String base = uuid.toString() + "-" + timestamp + "-" + counter;

        File tmpFile = new File(dir, base + "-recovery.tmp");
        File finalFile = new File(dir, base + "-recovery.dat");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            DataOutputStream out = new DataOutputStream(fos);
            // Layout: an int version, then UTF strings for the plugin version, the UUID and the
            // write instant, then an int length plus bytes for the vanilla payload and again for
            // the extra payload. readRecoveryBackup reads the fields in exactly this order, so any
            // change must be made in both places.
            out.writeInt(FORMAT_VERSION);
            out.writeUTF(plugin.getPluginMeta().getVersion());
            out.writeUTF(uuid.toString());
            out.writeUTF(Instant.now().toString());
            out.writeInt(vanillaBytes.length);
            out.write(vanillaBytes);
            out.writeInt(extraBytes.length);
            out.write(extraBytes);
            out.flush();

            // Forces data to disk before the rename so the final name never points at unflushed
            // content; the stream is closed before the rename, and the finally block only closes
            // it if forcing or closing failed.
            fos.getChannel().force(true);
            fos.close();
            fos = null;

            try {
                // Until this rename the file ends in .tmp, which the .dat filters in
                // listRecoveryBackups and cleanupOldBackups never match, so a half-written file is
                // never listed.
                Files.move(tmpFile.toPath(), finalFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                plugin.getLogger().warning("ATOMIC_MOVE not supported for recovery backup — using non-atomic fallback");
                Files.move(tmpFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            plugin.getLogger().info("Recovery backup saved: " + finalFile.getAbsolutePath());

            // Cleanup runs after the new file exists, so the new backup counts among the ones that
            // are kept.
            cleanupOldBackups(dir, uuid);
            return finalFile;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not write recovery backup for " + uuid, e);
            try {
                // The partial .tmp file is removed so a failed attempt leaves nothing behind. A
                // failure of that delete is ignored.
                Files.deleteIfExists(tmpFile.toPath());
            } catch (IOException ignored) {
            }
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Lists recovery-backup files for a player, newest first.
     */
    public File[] listRecoveryBackups(UUID uuid) {
        File dir = getRecoveryBackupsDir();
        // Matches the UUID string as a prefix together with the -recovery.dat suffix, so leftover
        // .tmp files are excluded.
        File[] files = dir.listFiles((d, name) -> name.startsWith(uuid.toString()) && name.endsWith("-recovery.dat"));
        // listFiles returns null when the directory is missing or unreadable, and that case yields
        // an empty array instead.
        if (files == null) {
            return new File[0];
        }
        // Descending name order puts the newest timestamp first.
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        return files;
    }

    /**
     * Reads a recovery-backup file.
     *
     * @return structured recovery data, or {@code null} on failure
     */
    public RecoveryBackup readRecoveryBackup(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int version = in.readInt();
            // The version is checked before anything else, so a file with another layout is
            // rejected rather than misread.
            if (version != FORMAT_VERSION) {
                plugin.getLogger().warning("Recovery backup version mismatch: expected "
                        + FORMAT_VERSION + ", got " + version + " in " + file.getName());
                return null;
            }
            String pluginVersion = in.readUTF();
            // Parsed only to validate the stored UUID
            @SuppressWarnings("unused")
            UUID playerUuid = UUID.fromString(in.readUTF());
            @SuppressWarnings("unused")
            String timestamp = in.readUTF();

            byte[] vanillaBytes = null;
            byte[] extraBytes = null;

            int vanillaLen = in.readInt();
            // The length is checked before allocating. A corrupt value cannot demand a huge array,
            // and a negative one is refused before new byte[] would throw.
            if (vanillaLen < 0 || vanillaLen > DataStorage.MAX_BACKUP_PAYLOAD_BYTES) {
                plugin.getLogger().warning("Recovery backup vanilla size invalid: " + vanillaLen + " in " + file.getName());
                return null;
            }
            vanillaBytes = new byte[vanillaLen];
            // readFully throws EOFException if the file is shorter than the declared length, and
            // the catch below turns that into null.
            in.readFully(vanillaBytes);

            int extraLen = in.readInt();
            if (extraLen < 0 || extraLen > DataStorage.MAX_BACKUP_PAYLOAD_BYTES) {
                plugin.getLogger().warning("Recovery backup extra size invalid: " + extraLen + " in " + file.getName());
                return null;
            }
            extraBytes = new byte[extraLen];
            in.readFully(extraBytes);

            // Each payload can pass its own check while the sum is still too large. For example,
            // 400000 and 200000 give 600000 and are rejected, matching the combined limit applied
            // on write.
            long totalSize = (long) (vanillaBytes != null ? vanillaBytes.length : 0)
                    + extraBytes.length;
            if (totalSize > DataStorage.MAX_BACKUP_PAYLOAD_BYTES) {
                plugin.getLogger().warning("Recovery backup total size exceeds limit: " + totalSize + " in " + file.getName());
                return null;
            }

            // Reject trailing data after payload
            if (in.read() != -1) {
                plugin.getLogger().warning("Recovery backup has trailing data after payload: " + file.getName() + " — treating as corrupt");
                return null;
            }

            // The arrays are cloned here and cloned again by the getters, so no caller shares the
            // buffers read from disk.
            return new RecoveryBackup(pluginVersion, vanillaBytes != null ? vanillaBytes.clone() : null,
                    extraBytes.clone());
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not read recovery backup: " + file.getName(), e);
            return null;
        }
    }

    /**
     * Writes raw bytes to a backup file using atomic-write semantics.
     */
    private File writeRawBackup(File dir, UUID uuid, String label, byte[] data) {
        // Follows the same temp-file, force, rename and cleanup sequence as writeRecoveryBackup.
        // The difference is that data is written as-is with no header, and the label appears in
        // the file name.
        try {
            Files.createDirectories(dir.toPath());
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create backup directory: " + dir.getAbsolutePath(), e);
            return null;
        }

        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        long counter = COUNTER.getAndIncrement();
        String base = uuid.toString() + "-" + timestamp + "-" + counter;

        File tmpFile = new File(dir, base + "-" + label + ".tmp");
        // With the label corrupt the final name ends in -corrupt.dat, which cleanupOldBackups
        // matches by its .dat suffix.
        File finalFile = new File(dir, base + "-" + label + ".dat");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            fos.write(data);
            fos.flush();

            // force(true) flushes both file content and metadata before the rename.
            fos.getChannel().force(true);
            fos.close();
            fos = null;

            try {
                Files.move(tmpFile.toPath(), finalFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                plugin.getLogger().warning("ATOMIC_MOVE not supported for backup — using non-atomic fallback");
                Files.move(tmpFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            plugin.getLogger().info("Backup saved: " + finalFile.getAbsolutePath());

            // Clean up old backups if max-files-per-player is configured
            cleanupOldBackups(dir, uuid);

            return finalFile;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not write backup for " + uuid, e);
            try {
                Files.deleteIfExists(tmpFile.toPath());
            } catch (IOException ignored) {
            }
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void cleanupOldBackups(File dir, UUID uuid) {
        // A limit of 0 turns trimming off entirely.
        if (maxFilesPerPlayer <= 0) {
            return;
        }
        // Matches every .dat file in the directory for this UUID but the -prewrite- copies, so in
        // the recovery directory it limits recovery files and in the corrupt directory it limits
        // corrupt files.
        File[] files = dir.listFiles((d, name) -> name.startsWith(uuid.toString()) && name.endsWith(".dat")
                && !name.startsWith(uuid + PREWRITE_MARKER));
        // Nothing is deleted when the directory cannot be listed or the count is at or below the
        // limit.
        if (files == null || files.length <= maxFilesPerPlayer) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        // After sorting newest first, every index from the limit onward is an older file. For
        // example, with a limit of 10 and 13 files, the files at indexes 10 to 12 are deleted.
        for (int i = maxFilesPerPlayer; i < files.length; i++) {
            try {
                // A file that is already gone is simply skipped. Other delete failures are logged
                // and the loop carries on.
                if (Files.deleteIfExists(files[i].toPath())) {
                    plugin.getLogger().info("Old backup removed: " + files[i].getName());
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not remove old backup: " + files[i].getName(), e);
            }
        }
    }

    /**
     * Structured data read from a recovery backup file.
     */
    public static final class RecoveryBackup {
        private final String pluginVersion;
        private final byte[] vanillaBytes;
        private final byte[] extraBytes;

        public RecoveryBackup(String pluginVersion, byte[] vanillaBytes, byte[] extraBytes) {
            this.pluginVersion = pluginVersion;
            this.vanillaBytes = vanillaBytes;
            this.extraBytes = extraBytes;
        }

        public String getPluginVersion() {
            return pluginVersion;
        }

        /**
         * Each call returns a fresh copy, so changes a caller makes never reach the stored bytes.
         */
        public byte[] getVanillaBytes() {
            return vanillaBytes != null ? vanillaBytes.clone() : null;
        }

        public byte[] getExtraBytes() {
            return extraBytes.clone();
        }
    }
}
