/*
 * Plugin entry point that builds the backup, storage, repository, save and shared-session objects
 * in dependency order, points both inventory listeners at the same shared manager, and registers
 * its Brigadier commands through Paper's COMMANDS lifecycle event. The order matters:
 * BackupStorage feeds DataStorage and the repository, the save service needs the repository, and
 * the shared manager needs the save service. The command lambdas read these fields when they run,
 * so every field is assigned before the handler is registered. Shutdown flags the repository
 * first, then saves and closes shared sessions, then clears each listener's sessions.
 */
package de.galrorix.enderchest;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DoubleEnderChest extends JavaPlugin {

    /**
     * Assigned only in onEnable; if enable throws partway, later fields stay null, which is why
     * onDisable null-checks each one.
     */
    private EnderChestListener listener;
    private EnderChestRepository repository;
    private AdminEnderChestListener adminListener;
    private SharedEnderChestManager sharedManager;
    private EnderChestSaveService saveService;
    private BackupStorage backupStorage;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so checkCommandPermission reads the
        // shipped keys rather than always falling back to false.
        saveDefaultConfig();

        // Runs before any storage object is built; /doubleenderchest later reports whether it
        // became available.
        NmsHelper.init(this);

        backupStorage = new BackupStorage(this);
        DataStorage storage = new DataStorage(this, backupStorage);
        repository = new EnderChestRepository(this, storage, backupStorage);
        saveService = new EnderChestSaveService(this, repository, backupStorage);
        sharedManager = new SharedEnderChestManager(this, saveService);

        listener = new EnderChestListener(this, repository);
        listener.setSharedManager(sharedManager);
        getServer().getPluginManager().registerEvents(listener, this);

        adminListener = new AdminEnderChestListener(this);
        adminListener.setSharedManager(sharedManager);
        getServer().getPluginManager().registerEvents(adminListener, this);
        // The admin listener is handed over only after it exists, so this call must come after its
        // construction rather than beside setSharedManager.
        listener.setAdminListener(adminListener);

        registerBrigadierCommands();

        getLogger().info("DoubleEnderChest enabled - Ender chest now has 54 slots!");
    }

    private void registerBrigadierCommands() {
        // Each run of this handler builds fresh RestoreCommand and EcSeeCommand helpers bound to
        // the current repository and admin listener.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();

            // /doubleenderchest [restore <player> [index]]
            RestoreCommand restore = new RestoreCommand(this, repository, adminListener);
            // The bare literal has no requires, so any sender can see the info output, while the
            // restore branch is gated by the doubleenderchest.restore permission.
            commands.register(
                Commands.literal("doubleenderchest")
                    .executes(ctx -> {
                        CommandSender sender = ctx.getSource().getSender();
                        sender.sendMessage(Component.text("DoubleEnderChest v" + getPluginMeta().getVersion(), NamedTextColor.GOLD));
                        sender.sendMessage(Component.text("NMS support: " + (NmsHelper.isAvailable() ? "enabled" : "disabled"), NamedTextColor.YELLOW));
                        sender.sendMessage(Component.text("Active shared sessions: " + sharedManager.getActiveSessionCount(), NamedTextColor.YELLOW));
                        return Command.SINGLE_SUCCESS;
                    })
                    .then(Commands.literal("restore")
                        .requires(source -> source.getSender().hasPermission("doubleenderchest.restore"))
                        .then(Commands.argument("player", StringArgumentType.word())
                            .executes(ctx -> {
                                CommandSender sender = ctx.getSource().getSender();
                                String playerName = ctx.getArgument("player", String.class);
                                restore.list(sender, playerName);
                                return Command.SINGLE_SUCCESS;
                            })
                            .then(Commands.argument("index", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    String playerName = ctx.getArgument("player", String.class);
                                    int idx = ctx.getArgument("index", Integer.class);
                                    restore.restore(sender, playerName, idx);
                                    return Command.SINGLE_SUCCESS;
                                })
                            )
                        )
                    )
                    .build(),
                "DoubleEnderChest Info"
            );

            // /ec and /enderchest
            commands.register(
                Commands.literal("ec")
                    .requires(source -> checkCommandPermission(source, "commands.ec.enabled", "doubleenderchest.ec"))
                    .executes(ctx -> {
                        // A null player means the sender was told it must be a player; returning 0
                        // reports no success to Brigadier.
                        Player player = requirePlayer(ctx.getSource().getSender());
                        if (player == null) return 0;
                        listener.openCustomInventoryByCommand(player);
                        return Command.SINGLE_SUCCESS;
                    })
                    .build(),
                "Open your Double Ender Chest"
            );

            // Same config key, permission and handler as /ec, so both names behave identically and
            // must be changed together.
            commands.register(
                Commands.literal("enderchest")
                    .requires(source -> checkCommandPermission(source, "commands.ec.enabled", "doubleenderchest.ec"))
                    .executes(ctx -> {
                        Player player = requirePlayer(ctx.getSource().getSender());
                        if (player == null) return 0;
                        listener.openCustomInventoryByCommand(player);
                        return Command.SINGLE_SUCCESS;
                    })
                    .build(),
                "Open your Double Ender Chest"
            );

            // /ecsee <player>
            EcSeeCommand ecsee = new EcSeeCommand(this, repository, adminListener);
            // Without a player argument only the usage line below runs; with one the target name
            // is passed to EcSeeCommand.
            commands.register(
                Commands.literal("ecsee")
                    .requires(source -> checkCommandPermission(source, "commands.ecsee.enabled", "doubleenderchest.ecsee"))
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> {
                            // Only a player can be shown an inventory, so console senders stop
                            // here.
                            Player admin = requirePlayer(ctx.getSource().getSender());
                            if (admin == null) return 0;
                            String targetName = ctx.getArgument("player", String.class);
                            ecsee.run(admin, targetName);
                            return Command.SINGLE_SUCCESS;
                        })
                    )
                    .executes(ctx -> {
                        // The usage message still returns success.
                        CommandSender sender = ctx.getSource().getSender();
                        sender.sendMessage(Component.text("Usage: /ecsee <player>", NamedTextColor.RED));
                        return Command.SINGLE_SUCCESS;
                    })
                    .build(),
                "View and edit another player's Double Ender Chest"
            );
        });
    }

    /**
     * Operators always pass. Other players need the config flag to be true (missing keys count as
     * false) and the permission node, so a non-op holding doubleenderchest.ec is still denied
     * while commands.ec.enabled is false. Non-player senders are always denied.
     */
    private boolean checkCommandPermission(CommandSourceStack source, String configKey, String permission) {
        if (source.getSender() instanceof Player player) {
            if (player.isOp()) return true;
            boolean enabled = getConfig().getBoolean(configKey, false);
            if (!enabled) return false;
            return player.hasPermission(permission);
        }
        return false;
    }

    /**
     * Returns null after messaging the sender, leaving callers to end with 0.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        sender.sendMessage(Component.text("Only players can use this command.", NamedTextColor.RED));
        return null;
    }

    @Override
    public void onDisable() {
        if (repository != null) {
            // Flagged before shared sessions are saved below, so repository work triggered by that
            // save already sees the shutdown state.
            repository.setShuttingDown(true);
        }
        if (sharedManager != null) {
            sharedManager.closeAllAndSave();
        }
        if (adminListener != null) {
            // Listener sessions are cleared only after shared inventories were closed and saved.
            adminListener.clearAllSessions();
        }
        if (listener != null) {
            listener.clearAllSessions();
        }
        getLogger().info("DoubleEnderChest disabled.");
    }

    /**
     * Returns null until onEnable has run.
     */
    public EnderChestRepository getRepository() {
        return repository;
    }

    public SharedEnderChestManager getSharedManager() {
        return sharedManager;
    }

    public BackupStorage getBackupStorage() {
        return backupStorage;
    }

    public EnderChestSaveService getSaveService() {
        return saveService;
    }
}
