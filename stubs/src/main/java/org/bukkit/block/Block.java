// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
