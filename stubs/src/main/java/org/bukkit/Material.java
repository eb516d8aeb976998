// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit;

public enum Material {
    AIR(false), CAVE_AIR(false), STONE(true), LAVA(false), WATER(false),
    CACTUS(true), MAGMA_BLOCK(true), OAK_FENCE(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
