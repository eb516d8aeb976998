/*
 * Saves each player's last death point and timestamp to a YAML file under players.<uuid>, storing
 * the world name, coordinates, yaw, pitch and ts. The file is read once in the constructor. load
 * fills the caller's maps from that copy. save rebuilds the whole document from the maps and, when
 * the write succeeds, replaces the copy. getWorldName reads that copy to recover the world of
 * points whose World object is null.
 */
package ru.garbenex.back;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataStorage {
    private final File file;
    /**
     * The content last loaded or last saved successfully, read by load and getWorldName.
     */
    private YamlConfiguration yml;

    public DataStorage(File file) {
        this.file = file;
        this.yml = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Both maps are cleared even when the file has no players section. An entry with a bad UUID is
     * logged and skipped. A point whose world is not loaded is kept with a null world.
     */
    public void load(Map<UUID, Location> target, Map<UUID, Long> tsTarget, Logger log) {
        target.clear();
        tsTarget.clear();
        if (yml.getConfigurationSection("players") == null) return;
        for (String sId : yml.getConfigurationSection("players").getKeys(false)) {
            try {
                UUID id = UUID.fromString(sId);
                String base = "players." + sId + ".";
                String world = yml.getString(base + "world", null);
                double x = yml.getDouble(base + "x");
                double y = yml.getDouble(base + "y");
                double z = yml.getDouble(base + "z");
                float yaw = (float) yml.getDouble(base + "yaw");
                float pitch = (float) yml.getDouble(base + "pitch");
                // A missing ts is set to the current time, so the TTL for that point starts
                // counting at load.
                long ts = yml.getLong(base + "ts", System.currentTimeMillis());
                World w = world == null ? null : Bukkit.getWorld(world);
                Location loc = new Location(w, x, y, z, yaw, pitch);
                target.put(id, loc);
                tsTarget.put(id, ts);
            } catch (Exception ex) {
                log.warning("Failed to load entry for " + sId + ": " + ex.getMessage());
            }
        }
    }

    /**
     * The output starts empty, so players absent from the maps are dropped from the file. If the
     * write fails, both the file and yml keep their earlier content.
     */
    public void save(Map<UUID, Location> data, Map<UUID, Long> tsData, Logger log) {
        YamlConfiguration out = new YamlConfiguration();
        for (Map.Entry<UUID, Location> e : data.entrySet()) {
            UUID id = e.getKey();
            Location l = e.getValue();
            String base = "players." + id + ".";
            // For a null world, the name is taken from the earlier copy, which is still current
            // here because yml is replaced only after the write.
            out.set(base + "world", l.getWorld() == null ? getWorldName(id) : l.getWorld().getName());
            out.set(base + "x", l.getX());
            out.set(base + "y", l.getY());
            out.set(base + "z", l.getZ());
            out.set(base + "yaw", l.getYaw());
            out.set(base + "pitch", l.getPitch());
            Long ts = tsData.get(id);
            out.set(base + "ts", ts == null ? System.currentTimeMillis() : ts);
        }
        try {
            out.save(file);
            this.yml = out;
        } catch (IOException ex) {
            log.warning("Failed to save data.yml: " + ex.getMessage());
        }
    }

    /**
     * Returns null when the player has no stored entry or no world name.
     */
    public String getWorldName(UUID id) {
        return yml.getString("players." + id + ".world", null);
    }
}
