/*
 * Covers storage beyond the live chest: offline edits through /ecsee are written into
 * world/playerdata NBT files, saves leave recovery backups in the plugin folder that
 * /doubleenderchest restore lists and writes back, and damaged extra data is refused and copied
 * aside. Fixtures build state by scripting the harness, and some tests write raw bytes, backup
 * files or NBT by hand to simulate damage. The last test restarts the server on the same folder to
 * check that open chests are saved at shutdown.
 */
package de.galrorix.enderchest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Offline players, recovery backups and restore, unreadable data, and shutdown. */
class RecoveryTest {

    /**
     * These must match the playerdata file names the server uses, since playerdata() opens
     * "<uuid>.dat".
     */
    private static final UUID BOB = uuid("Bob");
    private static final UUID CAROL = uuid("Carol");

    @TempDir
    File folder;

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Carol has left with DIRT in slot 1 and APPLE in slot 30; Alice is an online operator. */
    private ServerHarness withOfflineCarol() throws Exception {
        ServerHarness h = new ServerHarness(folder, null);
        h.run("join Carol", "Carol /ec", "Carol put 1 dirt 7", "Carol put 30 apple 3", "Carol close", "quit Carol",
                "join Alice", "op Alice");
        return h;
    }

    /**
     * Bob saved twice: first DIAMOND in slot 3, then STONE in slot 40 too. Rejoining in between
     * waits a tick, so the two backups' names are not of the same millisecond.
     */
    private ServerHarness withTwoSavesOfBob(String config) throws Exception {
        ServerHarness h = new ServerHarness(folder, config);
        h.run("join Bob", "Bob /ec", "Bob put 3 diamond 5", "Bob close", "quit Bob", "join Bob",
                "Bob /ec", "Bob put 40 stone 20", "Bob close");
        return h;
    }

    private CompoundTag playerdata(UUID uuid) throws Exception {
        // The playerdata file is compressed NBT; EnderItems is read from its root.
        try (InputStream in = Files.newInputStream(new File(folder, "world/playerdata/" + uuid + ".dat").toPath())) {
            return NbtIo.readCompressed(in);
        }
    }

    @Test
    void offlineEcseeWritesThePlayerdataAndAppliesOnJoin() throws Exception {
        ServerHarness h = withOfflineCarol();
        String out = h.run("Alice /ecsee Carol", "Alice show");
        // An offline target is marked "[offline]" in the title.
        assertTrue(out.contains("Alice opens 'Carol [offline]' (54 slots)"), out);
        assertTrue(out.contains("Alice sees: 1 DIRT x7, 30 APPLE x3"), out);

        h.run("Alice put 3 diamond 5", "Alice put 40 stone 20", "Alice close");
        // Two entries: list type 10 holds compounds, and only the vanilla half goes into
        // EnderItems, here DIRT in slot 1 and DIAMOND in slot 3; APPLE in 30 and STONE in 40 are
        // kept apart and applied when Carol joins.
        assertEquals(2, playerdata(CAROL).getList("EnderItems", 10).size());
        // Writing an offline player's file first leaves a copy named with the UUID and
        // "-prewrite-".
        assertTrue(Arrays.stream(h.files("recovery-backups"))
                .anyMatch(f -> f.getName().startsWith(CAROL + "-prewrite-")));

        assertTrue(h.run("join Carol").contains("Applied pending ender chest state to Carol"));
        assertTrue(h.run("Carol /ec", "Carol show").contains("Carol sees: 1 DIRT x7, 3 DIAMOND x5, 30 APPLE x3, 40 STONE x20"));
    }

    @Test
    void offlineSavesStartedTogetherAreWrittenInTheirOrder() throws Exception {
        ServerHarness h = withOfflineCarol();
        // Goes around commands to call the save service directly, so several saves can be queued
        // before any of them runs.
        EnderChestSaveService saves = ((DoubleEnderChest) h.plugin).getSaveService();
        // Each round queues amounts 1, 2 and 3 without settling in between; after settle the file
        // must hold 3, the last one, so the writes run in call order. Ten rounds repeat the check.
        for (int round = 0; round < 10; round++) {
            for (int amount = 1; amount <= 3; amount++) {
                Inventory inventory = h.server.createInventory(null, 54, Component.text("Carol"));
                inventory.setItem(0, new ItemStack(Material.STONE, amount));
                saves.saveInventory(CAROL, inventory, "Test", null);
            }
            h.server.settle();
            assertEquals(3, ((CompoundTag) playerdata(CAROL).getList("EnderItems", 10).get(0)).getInt("count"));
        }
    }

    @Test
    void onlineSavesKeepRecoveryBackupsThatRestoreIntoTheLiveChest() throws Exception {
        ServerHarness h = withTwoSavesOfBob(null);
        assertEquals(2, h.files("recovery-backups").length);
        // Zero descriptors under the plugin folder means the backup files were closed after
        // writing.
        assertEquals(0, h.openFiles());
        // Index 0, the newest backup, holds only the diamond; the trailing newline shows the stone
        // from the second save is gone after restoring it.
        assertTrue(h.run("/doubleenderchest restore Bob 0", "Bob /ec", "Bob show").contains("Bob sees: 3 DIAMOND x5\n"));
    }

    @Test
    void backupSettingsLimitOrTurnOffRecoveryBackups(@TempDir File other) throws Exception {
        // A written config replaces the bundled one, so it also keeps /ec enabled for the scripted
        // lines.
        String ec = "commands:\n  ec:\n    enabled: true\n";
        ServerHarness h = withTwoSavesOfBob(ec + "backup:\n  enabled: true\n  max-files-per-player: 3\n");
        // Two more saves would make four recovery backups, but max-files-per-player keeps the
        // three newest.
        h.run("Bob /ec", "Bob close", "Bob /ec", "Bob close");
        assertEquals(3, h.files("recovery-backups").length);
        // The pre-write copy of an offline edit is kept beside the three newest recovery backups.
        h.run("quit Bob", "join Alice", "op Alice", "Alice /ecsee Bob", "Alice put 1 dirt 1", "Alice close",
                "join Bob", "Bob /ec", "Bob close");
        assertEquals(4, h.files("recovery-backups").length);

        // Pointing the next harness at a fresh directory keeps the earlier backups out of the
        // count.
        folder = other;
        assertEquals(0, withTwoSavesOfBob(ec + "backup:\n  enabled: false\n").files("recovery-backups").length);
    }

    @Test
    void restoreListsBackupsNewestFirst() throws Exception {
        ServerHarness h = new ServerHarness(folder, null);
        assertTrue(h.run("join Bob", "/doubleenderchest restore Bob").contains("No recovery backups found for Bob."));

        h.run("Bob /ec", "Bob close", "Bob /ec", "Bob close");
        // names[0] is the echoed console line, so the heading is names[1] and entries start at
        // names[2].
        String[] names = h.run("/doubleenderchest restore Bob").split("\n");
        assertEquals("Recovery backups for Bob (newest first):", names[1]);
        // Each entry starts with its index and the player's UUID and ends with the plugin version
        // in parentheses.
        assertTrue(names[2].startsWith("[0] " + BOB) && names[2].endsWith(" (1.0.0)"), names[2]);
        assertTrue(names[3].startsWith("[1] " + BOB), names[3]);
        // Both lines given the same "[0]" prefix compare by file name alone; newest first means
        // the first name sorts after the second.
        assertTrue(names[2].compareTo(names[3].replace("[1]", "[0]")) > 0);
    }

    @Test
    void restoreWritesABackupIntoAnOfflinePlayersFile() throws Exception {
        ServerHarness h = withTwoSavesOfBob(null);
        // Bob is offline, so the restore goes into his playerdata file and leaves a pre-write
        // copy.
        String out = h.run("quit Bob", "/doubleenderchest restore Bob 0");
        assertTrue(out.contains("Restored ender chest of Bob from "), out);
        assertTrue(out.contains("A pre-write backup of the previous playerdata exists in recovery-backups/"), out);
        assertTrue(h.run("join Bob", "Bob /ec", "Bob show", "Bob close").contains("Bob sees: 3 DIAMOND x5\n"));

        // While Bob's chest is open, restore is refused rather than writing under the live
        // session.
        assertTrue(h.run("Bob /ec", "/doubleenderchest restore Bob 0")
                .contains("Cannot access Bob while a live ender chest session exists. Wait until it is closed."));
        // Index 9 is out of range; the reply gives the number of backups available.
        assertTrue(h.run("Bob close", "/doubleenderchest restore Bob 9").contains("Invalid backup index 9 for Bob (4 backup(s) available)."));
    }

    @Test
    void corruptDataIsRefusedAndKeptWhileLegacyDataIsMigrated() throws Exception {
        ServerHarness h = new ServerHarness(folder, null);
        h.run("join Bob");
        // Bytes that match neither the current format nor the legacy layout.
        byte[] garbage = {1, 2, 3, 4, 5, 6, 7};
        h.setExtraData("Bob", garbage);
        assertTrue(h.run("Bob /ec").contains("[Bob] Your ender chest data is corrupted. Please contact an admin."));
        assertArrayEquals(garbage, Files.readAllBytes(h.files("corrupt-backups")[0].toPath()));
        assertEquals(0, h.openFiles());

        ItemStack[] extra = new ItemStack[27];
        extra[0] = new ItemStack(Material.STONE, 2);
        // Legacy layout: four zero bytes, then the 27 extra items serialized; extra slot 0 shows
        // as slot 27 of the 54.
        ByteArrayOutputStream legacy = new ByteArrayOutputStream();
        legacy.write(new byte[4]);
        legacy.write(ItemStack.serializeItemsAsBytes(extra));
        h.setExtraData("Bob", legacy.toByteArray());
        assertTrue(h.run("Bob /ec", "Bob show", "Bob close").contains("Bob sees: 27 STONE x2"));
        // After this open and close, the stored data starts with the "DSEC" marker.
        assertEquals("DSEC", new String(h.extraData("Bob"), 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    void unsupportedVersionAndTooShortDataAreCorrupt() throws Exception {
        ServerHarness h = new ServerHarness(folder, null);
        h.run("join Bob");
        // The first value has the DSEC marker but a version the plugin does not read; the second
        // is shorter than the four-byte prefix either format starts with.
        for (byte[] raw : new byte[][]{{'D', 'S', 'E', 'C', 2, 0, 0}, {0, 0, 0}}) {
            h.setExtraData("Bob", raw);
            assertTrue(h.run("Bob /ec").contains("[Bob] Your ender chest data is corrupted."));
        }
    }

    @Test
    void damagedRecoveryBackupsAreUnreadable() throws Exception {
        ServerHarness h = new ServerHarness(folder, null);
        h.run("join Bob", "quit Bob");
        // Hand-made backup files named with Bob's UUID and ending in "-recovery.dat", so restore
        // lists them as his.
        File dir = new File(folder, "plugins/DoubleEnderChest/recovery-backups");
        Files.createDirectories(dir.toPath());
        byte[] items = ItemStack.serializeItemsAsBytes(new ItemStack[27]);
        // Each file is damaged one way: version 2, a negative vanilla length, or one extra byte
        // after the data.
        writeBackup(new File(dir, BOB + "-1-wrong-version-recovery.dat"), 2, items.length, items, 0);
        writeBackup(new File(dir, BOB + "-2-bad-length-recovery.dat"), 1, -1, items, 0);
        writeBackup(new File(dir, BOB + "-3-trailing-recovery.dat"), 1, items.length, items, 1);

        // Splitting on "(unknown)" yields one more piece than there are entries listed without a
        // readable version, so three damaged files give 3.
        assertEquals(3, h.run("/doubleenderchest restore Bob").split("\\(unknown\\)").length - 1);
        for (int index = 0; index < 3; index++) {
            assertTrue(h.run("/doubleenderchest restore Bob " + index).contains("Recovery backup is corrupt or unreadable"));
        }
    }

    /**
     * Writes a version int, three strings (plugin version, UUID, timestamp), the items array twice
     * with its length before each, then `trailing` zero bytes.
     */
    private static void writeBackup(File file, int version, int vanillaLength, byte[] items, int trailing) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(version);
            out.writeUTF("1.0.0");
            out.writeUTF(BOB.toString());
            out.writeUTF("2026-01-01T00:00:00Z");
            out.writeInt(vanillaLength);
            out.write(items);
            out.writeInt(items.length);
            out.write(items);
            out.write(new byte[trailing]);
        }
    }

    @Test
    void offlineDataWithASlotOutsideTheVanillaHalfIsRefused() throws Exception {
        ServerHarness h = withOfflineCarol();
        // Slot 27 lies past the vanilla half's slots 0 to 26, so loading must refuse the file
        // rather than place the item.
        CompoundTag item = new net.minecraft.world.item.ItemStack("minecraft:stone", 1).save(new CompoundTag());
        item.putByte("Slot", (byte) 27);
        ListTag list = new ListTag();
        list.add(item);
        CompoundTag root = new CompoundTag();
        root.put("EnderItems", list);
        // Replaces Carol's whole playerdata with a root holding only this list.
        try (OutputStream out = new FileOutputStream(new File(folder, "world/playerdata/" + CAROL + ".dat"))) {
            NbtIo.writeCompressed(root, out);
        }
        assertTrue(h.run("Alice /ecsee Carol").contains("[Alice] Could not load ender chest data for Carol."));
    }

    @Test
    void shutdownSavesOpenChestsBeforeThePluginStops() throws Exception {
        ServerHarness h = withOfflineCarol();
        // Leaves both chests open at shutdown: Bob's own and Alice's offline view of Carol's.
        h.run("join Bob", "Bob /ec", "Bob put 3 diamond 5", "Bob put 40 stone 20",
                "Alice /ecsee Carol", "Alice put 5 apple 1", "Alice put 45 dirt 2");
        // The saves must be done by the time the plugin reports it is disabled, which is the last
        // line stop prints.
        assertTrue(h.stop().endsWith("[DoubleEnderChest] DoubleEnderChest disabled.\n"));

        // A new harness on the same folder acts as a restart, so the contents below must come from
        // disk.
        h = new ServerHarness(folder, null);
        assertTrue(h.run("join Bob", "Bob /ec", "Bob show").contains("Bob sees: 3 DIAMOND x5, 40 STONE x20"));
        // Carol's original items in slots 1 and 30 stay, merged with Alice's apple in slot 5 and
        // dirt in slot 45.
        assertTrue(h.run("join Carol", "Carol /ec", "Carol show").contains("Carol sees: 1 DIRT x7, 5 APPLE x1, 30 APPLE x3, 45 DIRT x2"));
    }
}
