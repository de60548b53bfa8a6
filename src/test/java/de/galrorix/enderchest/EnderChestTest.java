/*
 * Drives a scripted test server through ServerHarness, which is built fresh for each test in its
 * own temporary folder. Each test types console lines (joins, block clicks, commands, item puts,
 * closes) and checks either the printed transcript or the live Bukkit inventories. Together the
 * tests cover opening the 54-slot chest by block and by command, keeping both halves across close
 * and rejoin, /ecsee on online players, and viewers who share one live inventory.
 */
package de.galrorix.enderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Players' own chests, /ec, the vanilla redirect, /ecsee on online players and shared sessions. */
class EnderChestTest {

    /**
     * JUnit supplies a new empty directory per test, and it becomes the server root, so no config,
     * playerdata or backups carry over between tests.
     */
    @TempDir
    File folder;

    /**
     * Tests that click rely on these coordinates, 0 64 0, for the ender chest block.
     */
    private ServerHarness start() throws Exception {
        ServerHarness h = new ServerHarness(folder, null);
        h.run("setblock 0 64 0 ender_chest", "join Bob");
        return h;
    }

    @Test
    void infoCommandPrintsVersionNmsSupportAndSessionCount() throws Exception {
        // No player is needed here; the expected text starts with the "> " echo of the console
        // line itself.
        ServerHarness h = new ServerHarness(folder, null);
        assertEquals("> /doubleenderchest\nDoubleEnderChest v1.0.0\nNMS support: enabled\nActive shared sessions: 0\n",
                h.run("/doubleenderchest"));
        // The config file appears even though the harness was given none, so loading the plugin
        // writes its bundled config.
        assertTrue(new File(folder, "plugins/DoubleEnderChest/config.yml").exists());
    }

    @Test
    void blockOpensBothHalvesAndKeepsThemAcrossRejoin() throws Exception {
        ServerHarness h = start();
        String open = h.run("Bob click 0 64 0");
        assertTrue(open.contains("Bob opens 'container.enderchest' (54 slots)"), open);
        assertTrue(open.contains("[Bob] hears BLOCK_ENDER_CHEST_OPEN"), open);
        assertTrue(open.contains("Ender chest at 0 64 0: lid opens"), open);

        // Slot 3 lies in the first 27 slots and slot 40 in the extra 27, which the checks below
        // tell apart.
        String close = h.run("Bob put 3 diamond 5", "Bob put 40 stone 20", "Bob close");
        assertTrue(close.contains("Ender chest at 0 64 0: lid closes"), close);
        ItemStack[] vanilla = h.player("Bob").getEnderChest().getContents();
        assertEquals(Material.DIAMOND, vanilla[3].getType());
        assertEquals(5, vanilla[3].getAmount());
        // Exactly one filled vanilla slot (the diamond) shows the stone from slot 40 did not land
        // in the vanilla ender chest.
        assertEquals(1, java.util.Arrays.stream(vanilla).filter(java.util.Objects::nonNull).count());
        assertNotNull(h.extraData("Bob"));

        assertTrue(h.run("Bob click 0 64 0", "Bob show").contains("Bob sees: 3 DIAMOND x5, 40 STONE x20"));
        // Quitting and rejoining reloads the player, so both halves must come back from stored
        // data rather than from the open inventory.
        assertTrue(h.run("Bob close", "quit Bob", "join Bob", "Bob click 0 64 0", "Bob show")
                .contains("Bob sees: 3 DIAMOND x5, 40 STONE x20"));
    }

    @Test
    void ecAndEnderchestOpenTheChestForPlayersButNotTheConsole() throws Exception {
        ServerHarness h = start();
        h.run("Bob /ec", "Bob put 30 apple 2", "Bob close");
        assertTrue(h.run("Bob /enderchest", "Bob show").contains("Bob sees: 30 APPLE x2"));
        // The console is not a player, so it gets the unknown-command reply.
        assertEquals("> /ec\nUnknown or incomplete command\n", h.run("/ec"));
    }

    @Test
    void ecToggleRefusesOthersButNotOperators() throws Exception {
        // This config turns /ec off; Bob, who is not an operator, is refused, while operator Alice
        // still opens it.
        ServerHarness h = new ServerHarness(folder, "commands:\n  ec:\n    enabled: false\n");
        h.run("join Bob", "join Alice", "op Alice");
        assertTrue(h.run("Bob /ec").contains("[Bob] Unknown or incomplete command"));
        assertTrue(h.run("Alice /ec").contains("Alice opens 'container.enderchest' (54 slots)"));
    }

    @Test
    void vanillaChestIsReplacedOnTheNextTick() throws Exception {
        ServerHarness h = start();
        // The item goes straight into the vanilla ender chest through Bukkit, without the plugin.
        h.player("Bob").getEnderChest().setItem(2, new ItemStack(Material.DIRT, 4));
        // Sneaking with an empty hand still opens the 54-slot view, and the dirt in vanilla slot 2
        // shows up in it.
        String out = h.run("Bob sneak", "Bob click 0 64 0", "Bob show");
        assertTrue(out.contains("Bob opens 'container.enderchest' (54 slots)"), out);
        assertTrue(out.contains("Bob sees: 2 DIRT x4"), out);
        assertEquals(54, h.player("Bob").getOpenInventory().getSize());
    }

    @Test
    void sneakingWithABlockInHandLeavesTheClickToTheServer() throws Exception {
        ServerHarness h = start();
        // Sneaking while holding a block is the placing gesture, so neither a view opens nor an
        // "opens" line is printed.
        String out = h.run("Bob hold stone", "Bob sneak", "Bob click 0 64 0");
        assertFalse(out.contains("opens"), out);
        assertNull(h.player("Bob").getOpenInventory());
    }

    @Test
    void adminEditsAnOnlinePlayersChestLive() throws Exception {
        ServerHarness h = start();
        h.run("join Alice", "op Alice");
        String out = h.run("Alice /ecsee Bob");
        // An admin's view is titled with the owner's name, and the owner is told about it.
        assertTrue(out.contains("Alice opens 'Bob' (54 slots)"), out);
        assertTrue(out.contains("[Bob] An administrator is now viewing your live ender chest."), out);
        h.run("Alice put 4 diamond 1", "Alice put 50 stone 9", "Alice close");
        assertTrue(h.run("Bob /ec", "Bob show").contains("Bob sees: 4 DIAMOND x1, 50 STONE x9"));
    }

    @Test
    void ecseeRefusals() throws Exception {
        ServerHarness h = start();
        h.run("join Alice", "op Alice");
        // The refusals in order: own name, unknown player, missing argument, and a non-operator
        // caller.
        assertTrue(h.run("Alice /ecsee Alice").contains("[Alice] Use /ec to open your own ender chest."));
        assertTrue(h.run("Alice /ecsee Nobody").contains("[Alice] Player 'Nobody' has never played on this server."));
        assertTrue(h.run("Alice /ecsee").contains("[Alice] Usage: /ecsee <player>"));
        assertTrue(h.run("Bob /ecsee Alice").contains("[Bob] Unknown or incomplete command"));
    }

    @Test
    void secondViewerJoinsTheLiveInventoryAndTheLastCloseSaves() throws Exception {
        ServerHarness h = start();
        h.run("join Alice", "op Alice", "Alice /ecsee Bob", "Alice put 7 apple 3");
        assertTrue(h.run("Bob click 0 64 0", "Bob show").contains("Bob sees: 7 APPLE x3"));
        // Same object, not just equal contents: the block click joined the inventory Alice already
        // had open.
        assertTrue(h.player("Alice").getOpenInventory() == h.player("Bob").getOpenInventory());
        h.run("Bob put 33 dirt 1", "Bob close");
        // Vanilla slot 7 is still empty after Bob closes, because Alice keeps the session open;
        // the save waits for her close on the next line.
        assertNull(h.player("Bob").getEnderChest().getContents()[7]);
        h.run("Alice close");
        assertEquals(Material.APPLE, h.player("Bob").getEnderChest().getContents()[7].getType());
        assertTrue(h.run("Bob /ec", "Bob show").contains("Bob sees: 7 APPLE x3, 33 DIRT x1"));
    }

    @Test
    void sessionCountFollowsOpenChests() throws Exception {
        ServerHarness h = start();
        // One open chest counts as one session; closing it brings the count back to 0.
        assertTrue(h.run("Bob /ec", "/doubleenderchest").contains("Active shared sessions: 1"));
        assertTrue(h.run("Bob close", "/doubleenderchest").contains("Active shared sessions: 0"));
    }

    @Test
    void adminLockEndsWhenTheAdminClosesBeforeThePlayer() throws Exception {
        ServerHarness h = start();
        // Here Bob opens first and Alice closes first; the reopen and the later /ecsee below must
        // still work, so nothing stays locked.
        h.run("join Alice", "op Alice", "Bob click 0 64 0", "Alice /ecsee Bob", "Alice close", "Bob close");
        String out = h.run("Bob click 0 64 0");
        assertTrue(out.contains("Bob opens 'container.enderchest' (54 slots)"), out);
        h.run("Bob close");
        assertTrue(h.run("Alice /ecsee Bob").contains("Alice opens 'Bob' (54 slots)"));
        assertTrue(h.run("Alice close", "/doubleenderchest restore Bob").contains("Recovery backups for Bob"));
    }

    @Test
    void lidClosesWhenTheLastPlayerFromTheBlockCloses() throws Exception {
        ServerHarness h = start();
        h.run("join Carol", "Bob click 0 64 0", "Carol click 0 64 0");
        // With two players opened from the block, the lid stays open until the second closes.
        assertFalse(h.run("Bob close").contains("lid closes"));
        assertTrue(h.run("Carol close").contains("Ender chest at 0 64 0: lid closes"));

        h.run("join Alice", "op Alice", "Bob click 0 64 0", "Alice /ecsee Bob");
        // Alice opened by /ecsee, not by the block, so Bob's close is the last one from the block
        // and closes the lid while Alice still views.
        assertTrue(h.run("Bob close").contains("Ender chest at 0 64 0: lid closes"));
        assertTrue(h.run("Bob click 0 64 0").contains("Ender chest at 0 64 0: lid opens"));
        assertTrue(h.run("Alice close", "Bob close").contains("lid closes"));
    }
}
