// Stand-in for a server's world: flat, stone below y 64 and air from 64 up.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

// Public with a public getMinHeight, which plugins find by reflection.
public class FlatWorld implements World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> chunks = new HashSet<>();

    public FlatWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.contains(List.of(x, z));
    }

    @Override
    public void loadChunk(int x, int z) {
        chunks.add(List.of(x, z));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        loadChunk(x >> 4, z >> 4);
        Material set = blocks.get(List.of(x, y, z));
        Material type = set != null ? set : y < 64 ? Material.STONE : Material.AIR;
        // The block keeps the type read at this call, so a later setBlock does not change it,
        // unlike a Bukkit block, which reads the world each time.
        return () -> type;
    }

    void setBlock(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }
}
