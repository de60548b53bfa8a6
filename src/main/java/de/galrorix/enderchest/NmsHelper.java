/*
 * Reaches Minecraft server internals by reflection to read and write compressed NBT, build and
 * query compound and list tags, and convert item stacks between the Bukkit API and the server's
 * own item class. Class and method lookups happen once, lazily, in the synchronized init(). Every
 * public wrapper first calls requireAvailable, which runs that lookup if needed and throws when it
 * failed, then forwards its arguments through Method.invoke. Tags travel as plain Object because
 * their classes are only resolved at runtime. Calling init(plugin) first makes log output use the
 * plugin logger.
 */
package de.galrorix.enderchest;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class NmsHelper {

    /**
     * Set before any lookup runs, so a failed init is never retried for the life of the class;
     * available records whether every lookup succeeded.
     */
    private static boolean initialized = false;
    private static boolean available = false;
    private static String mcVersion = "unknown";
    /**
     * Stays null until init(plugin) is called; init then falls back to the Bukkit logger.
     */
    private static Logger logger;

    // NBT IO methods
    private static Method nbtReadCompressed, nbtWriteCompressed;

    // CompoundTag methods
    private static Method compoundGetCompound, compoundGetList, compoundGetByteArray;
    private static Method compoundPut, compoundPutByteArray, compoundContainsKey;
    private static Method compoundGetInt, compoundPutByte;

    // ListTag methods
    private static Method listSize, listGet, listAdd;

    // ItemStack (NMS) methods
    private static Method itemStackOf, itemStackSave, itemStackGetCount;

    // NBT tag and NMS item classes
    private static Class<?> tagClass, compoundTagClass, listTagClass, itemStackClass;

    // CraftItemStack methods (Bukkit <-> NMS)
    private static Method craftAsBukkitCopy, craftAsNMSCopy;

    private NmsHelper() {
    }

    /**
     * Sets the logger before running init so the version and NMS messages go to the plugin logger.
     * If init already ran through another entry point, only the logger changes and no message is
     * repeated.
     */
    public static void init(DoubleEnderChest plugin) {
        logger = plugin.getLogger();
        init();
    }

    /**
     * Triggers the lookup on first use, so the answer is valid even if init(plugin) was never
     * called.
     */
    public static boolean isAvailable() {
        init();
        return available;
    }

    /**
     * Makes each wrapper fail with a clear IllegalStateException instead of a NullPointerException
     * from an unset Method field.
     */
    private static void requireAvailable() throws Exception {
        init();
        if (!available) {
            throw new IllegalStateException("NmsHelper is not available on this server version");
        }
    }

    /**
     * synchronized makes concurrent first calls perform the lookup exactly once; every later call
     * sees initialized and returns.
     */
    private static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        Logger log = logger != null ? logger : Bukkit.getLogger();
        String prefix = "[DoubleEnderChest] ";

        // Detect version
        try {
            String bukkitVer = Bukkit.getBukkitVersion();
            // Keeps the part before the first hyphen, for example 1.20.4-R0.1-SNAPSHOT gives
            // 1.20.4. mcVersion is only used in log messages, so a failure here does not stop the
            // lookups below.
            mcVersion = bukkitVer.split("-")[0];
            log.info(prefix + "Detected server version: MC " + mcVersion);
        } catch (Exception e) {
            log.warning(prefix + "Could not detect server version");
        }

        // All lookups share one try block: any missing class or method signature leaves available
        // false and disables every wrapper, even those whose own lookup succeeded. Fields assigned
        // before the failure stay set but are never reached because of requireAvailable.
        try {
            // NBT IO classes
            String nms = "net.minecraft.nbt";
            Class<?> nbtIoClass = Class.forName(nms + ".NbtIo");
            compoundTagClass = Class.forName(nms + ".CompoundTag");
            listTagClass = Class.forName(nms + ".ListTag");
            tagClass = Class.forName(nms + ".Tag");
            itemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
            Class<?> craftItemStackClass = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");

            // NbtIo
            nbtReadCompressed = nbtIoClass.getMethod("readCompressed", InputStream.class);
            nbtWriteCompressed = nbtIoClass.getMethod("writeCompressed", compoundTagClass, OutputStream.class);

            // CompoundTag
            compoundGetCompound = compoundTagClass.getMethod("getCompound", String.class);
            compoundGetList = compoundTagClass.getMethod("getList", String.class, int.class);
            compoundGetByteArray = compoundTagClass.getMethod("getByteArray", String.class);
            compoundPut = compoundTagClass.getMethod("put", String.class, tagClass);
            compoundPutByteArray = compoundTagClass.getMethod("putByteArray", String.class, byte[].class);
            compoundContainsKey = compoundTagClass.getMethod("containsKey", String.class);
            compoundGetInt = compoundTagClass.getMethod("getInt", String.class);
            compoundPutByte = compoundTagClass.getMethod("putByte", String.class, byte.class);

            // ListTag
            listSize = listTagClass.getMethod("size");
            listGet = listTagClass.getMethod("get", int.class);
            listAdd = listTagClass.getMethod("add", tagClass);

            // ItemStack (NMS)
            itemStackOf = itemStackClass.getMethod("of", compoundTagClass);
            itemStackSave = itemStackClass.getMethod("save", compoundTagClass);
            itemStackGetCount = itemStackClass.getMethod("getCount");

            // CraftItemStack
            craftAsBukkitCopy = craftItemStackClass.getMethod("asBukkitCopy", itemStackClass);
            craftAsNMSCopy = craftItemStackClass.getMethod("asNMSCopy", ItemStack.class);

            available = true;
            log.info(prefix + "NMS support enabled for MC " + mcVersion + " — offline player data access available");
        } catch (Exception e) {
            log.log(Level.WARNING, prefix + "NMS initialization failed — offline player data support disabled", e);
            available = false;
        }
    }

    // ── NbtIo ──────────────────────────────────────────────────────────────────

    public static Object readCompressed(InputStream in) throws Exception {
        // Returns the root compound tag as a plain Object. As with every wrapper here, an
        // exception thrown inside the target method arrives wrapped in InvocationTargetException.
        requireAvailable();
        return nbtReadCompressed.invoke(null, in);
    }

    public static void writeCompressed(Object tag, OutputStream out) throws Exception {
        requireAvailable();
        nbtWriteCompressed.invoke(null, tag, out);
    }

    // ── CompoundTag ────────────────────────────────────────────────────────────

    public static boolean compoundHasKey(Object compound, String key) throws Exception {
        // The cast unboxes the Boolean returned by invoke; a null result would throw
        // NullPointerException.
        requireAvailable();
        return (boolean) compoundContainsKey.invoke(compound, key);
    }

    public static Object compoundGetCompound(Object compound, String key) throws Exception {
        requireAvailable();
        return compoundGetCompound.invoke(compound, key);
    }

    /**
     * type is passed through unchanged as the second argument of the looked-up getList method.
     */
    public static Object compoundGetList(Object compound, String key, int type) throws Exception {
        requireAvailable();
        return compoundGetList.invoke(compound, key, type);
    }

    public static byte[] compoundGetByteArray(Object compound, String key) throws Exception {
        requireAvailable();
        return (byte[]) compoundGetByteArray.invoke(compound, key);
    }

    public static int compoundGetInt(Object compound, String key) throws Exception {
        requireAvailable();
        return (int) compoundGetInt.invoke(compound, key);
    }

    public static void compoundPut(Object compound, String key, Object tag) throws Exception {
        requireAvailable();
        compoundPut.invoke(compound, key, tag);
    }

    public static void compoundPutByteArray(Object compound, String key, byte[] data) throws Exception {
        requireAvailable();
        compoundPutByteArray.invoke(compound, key, data);
    }

    public static void compoundPutByte(Object compound, String key, byte value) throws Exception {
        requireAvailable();
        compoundPutByte.invoke(compound, key, value);
    }

    // ── ListTag ────────────────────────────────────────────────────────────────

    public static int listSize(Object listTag) throws Exception {
        requireAvailable();
        return (int) listSize.invoke(listTag);
    }

    public static Object listGet(Object listTag, int index) throws Exception {
        requireAvailable();
        return listGet.invoke(listTag, index);
    }

    public static boolean listAdd(Object listTag, Object tag) throws Exception {
        requireAvailable();
        return (boolean) listAdd.invoke(listTag, tag);
    }

    // ── NBT Tag creation ───────────────────────────────────────────────────────

    public static Object createEmptyCompound() throws Exception {
        // Both factories call the public no-argument constructor, so each call returns a new,
        // separate tag.
        requireAvailable();
        return compoundTagClass.getConstructor().newInstance();
    }

    public static Object createEmptyList() throws Exception {
        requireAvailable();
        return listTagClass.getConstructor().newInstance();
    }

    // ── Item conversion ────────────────────────────────────────────────────────

    /**
     * Converts an NMS CompoundTag item to a Bukkit ItemStack.
     * Uses ItemStack.of() + CraftItemStack.asBukkitCopy().
     */
    public static ItemStack nmsTagToBukkit(Object itemTag) throws Exception {
        // Rejects a bad conversion with an Exception rather than returning a wrong item. For
        // example, an NMS count of 16 with a Bukkit amount of 16 of a non-air type passes. A
        // Bukkit AIR result for that count fails, and so does an amount of 15.
        requireAvailable();
        Object nmsStack = itemStackOf.invoke(null, itemTag);
        if (nmsStack == null) {
            throw new Exception("ItemStack.of() returned null");
        }

        // Get count from NMS before conversion — used for validation
        int count = (int) itemStackGetCount.invoke(nmsStack);

        ItemStack result = (ItemStack) craftAsBukkitCopy.invoke(null, nmsStack);
        if (result == null) {
            throw new Exception("asBukkitCopy returned null");
        }
        if (result.getType() == Material.AIR && count > 0) {
            throw new Exception("Conversion produced AIR for non-empty stack (count=" + count + ")");
        }

        // Runtime validation: count must match
        if (result.getAmount() != count) {
            throw new Exception("ItemStack count mismatch: NMS=" + count + ", Bukkit=" + result.getAmount());
        }

        return result;
    }

    /**
     * Converts a Bukkit ItemStack to an NMS CompoundTag.
     * Uses CraftItemStack.asNMSCopy() + NMS ItemStack.save().
     */
    public static Object bukkitToNmsTag(ItemStack item) throws Exception {
        // save fills the freshly created compound, and whatever it returns is passed back as the
        // result; unlike nmsTagToBukkit, this direction performs no checks.
        requireAvailable();
        Object craftStack = craftAsNMSCopy.invoke(null, item);
        Object tag = createEmptyCompound();
        return itemStackSave.invoke(craftStack, tag);
    }
}
