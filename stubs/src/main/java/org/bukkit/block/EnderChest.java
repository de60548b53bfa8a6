// Stand-in for Paper's EnderChest block state: open() and close() take effect on update().
package org.bukkit.block;

public final class EnderChest extends BlockState {
    private final Block block;
    private boolean lidOpen;

    EnderChest(Block block, boolean lidOpen) {
        this.block = block;
        this.lidOpen = lidOpen;
    }

    public void open() {
        lidOpen = true;
    }

    public void close() {
        lidOpen = false;
    }

    public void update() {
        block.setLid(lidOpen);
    }
}
