// Stand-in for Paper's Player: a console-driven player, its ender chest, persistent data and playerdata file.
package org.bukkit.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;

public final class Player implements HumanEntity, CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(InventoryType.ENDER_CHEST, this, 27,
            Component.translatable("container.enderchest"));
    private CompoundTag bukkitValues = new CompoundTag();
    private boolean online;
    private boolean sneaking;
    private Inventory open;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // The offline-mode UUID of the name; an online-mode server uses the account's own UUID
        // instead.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return dataFile().exists();
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        // An operator passes every check here; on the server a permission defaulting to false or
        // not-op stays denied to operators unless granted.
        return isOp() || server.isDefaultPermission(permission);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void toggleSneaking() {
        sneaking = !sneaking;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer(bukkitValues);
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] hears " + sound);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    public Inventory getOpenInventory() {
        return open;
    }

    public void openInventory(Inventory inventory) {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(this, inventory);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        open = inventory;
        server.print(name + " opens '" + Server.plain(inventory.getTitle()) + "' (" + inventory.getSize() + " slots)");
    }

    public void closeInventory() {
        if (open == null) return;
        Inventory closing = open;
        open = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
    }

    private File dataFile() {
        return new File(server.getWorlds().get(0).getWorldFolder(), "playerdata/" + uuid + ".dat");
    }

    /** Reads the ender chest and persistent data from the playerdata file, if there is one. */
    public void load() throws IOException {
        if (!dataFile().exists()) return;
        CompoundTag root;
        try (InputStream in = Files.newInputStream(dataFile().toPath())) {
            root = NbtIo.readCompressed(in);
        }
        ListTag items = root.getList("EnderItems", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag tag = (CompoundTag) items.get(i);
            enderChest.setItem(tag.getInt("Slot"),
                    CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.of(tag)));
        }
        bukkitValues = root.getCompound("PublicBukkitValues");
    }

    /** Writes the ender chest and persistent data into the playerdata file. */
    public void save() throws IOException {
        ListTag items = new ListTag();
        ItemStack[] contents = enderChest.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) continue;
            CompoundTag tag = CraftItemStack.asNMSCopy(contents[slot]).save(new CompoundTag());
            tag.putByte("Slot", (byte) slot);
            items.add(tag);
        }
        // Only these two keys are written, replacing the file; the server's playerdata also holds
        // the rest of the player, such as position and inventory.
        CompoundTag root = new CompoundTag();
        root.put("EnderItems", items);
        root.put("PublicBukkitValues", bukkitValues);
        Files.createDirectories(dataFile().getParentFile().toPath());
        try (OutputStream out = Files.newOutputStream(dataFile().toPath())) {
            NbtIo.writeCompressed(root, out);
        }
    }
}
