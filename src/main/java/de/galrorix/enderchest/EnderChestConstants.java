package de.galrorix.enderchest;

/**
 * Centralizes slot-count constants shared across the plugin.
 */
public final class EnderChestConstants {

    /** Slots in the native vanilla ender chest. */
    public static final int VANILLA_SLOT_COUNT = 27;

    /** Slots in the extra block placed after the vanilla storage. */
    public static final int EXTRA_SLOT_COUNT = 27;

    /** Total slots provided by the shared inventory (vanilla + extra). */
    public static final int TOTAL_SLOT_COUNT = VANILLA_SLOT_COUNT + EXTRA_SLOT_COUNT; // 54

    private EnderChestConstants() {
    }
}
