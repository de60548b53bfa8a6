// Stand-in for the Paper server: loads plugin jars, runs their tasks and events, and takes console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {

    static {
        // With one core to spare, CompletableFuture would start a thread per task instead of using
        // the common pool, whose work settle() waits for.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
    }

    private final File folder;
    private final PrintStream out;
    private final Thread primaryThread = Thread.currentThread();
    private final List<String> asyncOutput = new ArrayList<>();
    private final Logger logger;
    private final World world;
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, CommandNode<CommandSourceStack>> commands = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** The thread that makes the server is its primary thread. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.logger = newLogger("Server");
        this.world = new World(this, new File(folder, "world"));
        Bukkit.setServer(this);
    }

    /** Starts a server in the folder given (default "server") and reads console lines until stop. */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"), System.out);
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.stop();
    }

    public void loadPlugins() {
        File[] jars = getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                pluginManager.loadPlugin(jar);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load " + jar.getName(), e);
            }
        }
        settle();
    }

    /** Each plugin is disabled, then the online players' data is written as on quit. */
    public void stop() {
        settle();
        pluginManager.disablePlugins();
        for (Player player : online.values()) {
            savePlayer(player);
        }
        settle();
        scheduler.shutdown();
    }

    // ── The API the plugin calls ───────────────────────────────────────────────

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online player, or one whose playerdata file exists, else null. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        // Known means a playerdata file exists for the name's offline UUID here; Paper instead
        // looks the name up in its cache of known profiles.
        Player player = getPlayerExact(name);
        if (player != null) return player;
        Player offline = new Player(this, name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getBukkitVersion() {
        // A fixed string; Paper reports the version of the build that is running.
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public File getWorldContainer() {
        return folder;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(InventoryType.CHEST, holder, size, title);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // ── What the stand-in's own classes use ────────────────────────────────────

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public Map<String, CommandNode<CommandSourceStack>> getCommands() {
        return commands;
    }

    /**
     * Operators are matched by lower-cased name here, as added by the console's op lines; the
     * server keeps its operators by UUID.
     */
    public boolean isOp(String name) {
        return operators.contains(name.toLowerCase());
    }

    public boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    public void addDefaultPermission(String permission) {
        defaultPermissions.add(permission);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Prints a console line. Lines from other threads wait until the server settles, so that the
     * same input always gives the same output.
     */
    public void print(String line) {
        if (isPrimaryThread()) {
            out.println(line);
            return;
        }
        synchronized (asyncOutput) {
            asyncOutput.add(line);
        }
    }

    /** A logger whose records print as "[name] message", with the level when it is not INFO. */
    public Logger newLogger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                        + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
                flush();
            }
        });
        return log;
    }

    /**
     * Runs the worker's and the common pool's work and every queued task, each at its tick (20 a
     * second), until nothing is left.
     */
    public void settle() {
        // Tasks run only while this loop runs, that is after a console line or at start and stop;
        // a Paper server ticks on its own whether or not input arrives.
        while (true) {
            while (!ForkJoinPool.commonPool().isQuiescent()) {
                pause(1);
            }
            Future<?> async = scheduler.pollAsync();
            if (async != null) {
                try {
                    async.get();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Asynchronous task failed", e);
                }
                continue;
            }
            synchronized (asyncOutput) {
                asyncOutput.forEach(out::println);
                asyncOutput.clear();
            }
            long tick = scheduler.getCurrentTick();
            Runnable task = scheduler.pollTask();
            if (task == null) return;
            pause((scheduler.getCurrentTick() - tick) * 50);
            try {
                task.run();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Task failed", e);
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // ── The console ────────────────────────────────────────────────────────────

    /** Takes one console line (see the README), then lets the server settle. */
    public void console(String line) {
        out.println("> " + line);
        String[] words = line.trim().split(" +");
        try {
            if (line.startsWith("/")) {
                dispatchCommand(console, line.substring(1));
            } else if (words[0].equals("join")) {
                join(words[1]);
            } else if (words[0].equals("quit")) {
                quit(player(words[1]));
            } else if (words[0].equals("op")) {
                operators.add(words[1].toLowerCase());
            } else if (words[0].equals("setblock")) {
                block(words, 1).setType(Material.valueOf(words[4].toUpperCase()));
            } else {
                playerLine(player(words[0]), line.trim().substring(words[0].length()).trim(), words);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e.getMessage());
        }
        settle();
    }

    private void playerLine(Player player, String rest, String[] words) {
        Inventory open = player.getOpenInventory();
        if (rest.startsWith("/")) {
            dispatchCommand(player, rest.substring(1));
            return;
        }
        switch (words[1]) {
            case "click" -> click(player, block(words, 2));
            case "sneak" -> player.toggleSneaking();
            case "hold" -> player.getInventory().setItem(0, new ItemStack(Material.valueOf(words[2].toUpperCase()), 1));
            case "put" -> requireOpen(open).setItem(Integer.parseInt(words[2]),
                    new ItemStack(Material.valueOf(words[3].toUpperCase()), Integer.parseInt(words[4])));
            case "take" -> requireOpen(open).setItem(Integer.parseInt(words[2]), null);
            case "show" -> show(player, requireOpen(open));
            case "close" -> player.closeInventory();
            default -> throw new IllegalArgumentException("unknown console line");
        }
    }

    private static Inventory requireOpen(Inventory open) {
        if (open == null) throw new IllegalStateException("no inventory is open");
        return open;
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private void show(Player player, Inventory inventory) {
        StringJoiner slots = new StringJoiner(", ");
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                slots.add(slot + " " + contents[slot].getType() + " x" + contents[slot].getAmount());
            }
        }
        out.println(player.getName() + " sees: " + (slots.length() == 0 ? "(empty)" : slots));
    }

    /** Reads the playerdata file, puts the player online, then fires PlayerJoinEvent. */
    public Player join(String name) {
        // A second login under an online name fails here; the server instead disconnects the older
        // session.
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        Player player = new Player(this, name);
        try {
            player.load();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the playerdata of " + name, e);
        }
        player.setOnline(true);
        online.put(player.getUniqueId(), player);
        out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Closes the open inventory, fires PlayerQuitEvent, writes the playerdata file, then goes offline. */
    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        savePlayer(player);
        online.remove(player.getUniqueId());
        player.setOnline(false);
        out.println(player.getName() + " left the game");
    }

    private void savePlayer(Player player) {
        try {
            player.save();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not write the playerdata of " + player.getName(), e);
        }
    }

    /** Fires the click; uncancelled, an ender chest opens as vanilla unless sneaking with an item. */
    private void click(Player player, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        boolean holding = player.getInventory().getItemInMainHand().getType() != Material.AIR;
        // Only the main hand counts, and nothing on top can block the chest; in vanilla, sneaking
        // with an item in either hand skips opening, and a solid block above keeps an ender chest
        // shut.
        if (!event.isCancelled() && block.getType() == Material.ENDER_CHEST && !(player.isSneaking() && holding)) {
            player.openInventory(player.getEnderChest());
        }
    }

    /**
     * Walks the registered nodes word by word; a node whose requirement fails is as if absent.
     */
    public void dispatchCommand(CommandSender sender, String line) {
        CommandSourceStack source = new CommandSourceStack(sender);
        Map<String, Object> arguments = new HashMap<>();
        Collection<CommandNode<CommandSourceStack>> options = commands.values();
        CommandNode<CommandSourceStack> node = null;
        // Words split on spaces, so one argument never spans words; Brigadier arguments can read
        // quoted or greedy strings across spaces.
        for (String word : line.trim().split(" +")) {
            CommandNode<CommandSourceStack> next = null;
            String error = "Unknown or incomplete command";
            // The first usable child that parses wins, in map order for the roots, with no
            // backtracking; Brigadier prefers a matching literal, otherwise tries every argument
            // node and keeps the best parse.
            for (CommandNode<CommandSourceStack> child : options) {
                if (!child.canUse(source)) continue;
                try {
                    Object value = child.parse(word);
                    if (value == null) continue;
                    if (child.isArgument()) arguments.put(child.getName(), value);
                    next = child;
                    break;
                } catch (IllegalArgumentException e) {
                    error = e.getMessage();
                }
            }
            if (next == null) {
                sender.sendMessage(Component.text(error));
                return;
            }
            node = next;
            options = node.getChildren();
        }
        if (node.getCommand() == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command"));
            return;
        }
        node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
