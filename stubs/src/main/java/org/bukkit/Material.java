// Stand-in for Paper's Material: the item types the console and the tests use.
package org.bukkit;

public enum Material {
    AIR(true),
    ENDER_CHEST(true),
    STONE(true),
    DIRT(true),
    DIAMOND(false),
    APPLE(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }
}
