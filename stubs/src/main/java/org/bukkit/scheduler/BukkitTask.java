// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
