// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit.event;

public interface Listener {
}
