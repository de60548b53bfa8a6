// Stand-in for Paper's BlockState: a snapshot of a block; plain blocks carry nothing the plugin reads.
package org.bukkit.block;

public class BlockState {
}
