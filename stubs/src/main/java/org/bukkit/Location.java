// Stand-in for Paper's Location: the stand-in does not track where players stand.
package org.bukkit;

/**
 * Holds no world or coordinates, unlike Paper's Location.
 */
public final class Location {
}
