// Stand-in for Paper's HumanEntity: the type the inventory events name their player by.
package org.bukkit.entity;

public interface HumanEntity {
}
