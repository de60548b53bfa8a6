// Stand-in for Paper's EventPriority: handlers run in this order.
package org.bukkit.event;

/**
 * Paper has six priorities, with LOWEST, LOW and HIGHEST also present; this stub has only three.
 */
public enum EventPriority {
    NORMAL,
    HIGH,
    MONITOR
}
