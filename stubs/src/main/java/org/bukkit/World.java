// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    boolean isChunkLoaded(int x, int z);

    void loadChunk(int x, int z);

    Block getBlockAt(int x, int y, int z);

    int getMaxHeight();
}
