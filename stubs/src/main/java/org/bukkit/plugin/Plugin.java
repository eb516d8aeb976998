// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
