// Stand-in for the Bukkit API: only the members that are used.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/** Values in nested maps, reached by dotted paths. */
@SuppressWarnings("unchecked")
public abstract class FileConfiguration implements ConfigurationSection {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract void save(File file) throws IOException;

    /**
     * Getters here never fall back to the defaults section, unlike Bukkit, which gives a default's
     * value for a missing path.
     */
    public Object get(String path) {
        Object v = root;
        for (String key : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<String, Object>) v).get(key);
        }
        return v;
    }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = m.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                m.put(keys[i], next);
            }
            m = (Map<String, Object>) next;
        }
        if (value == null) m.remove(keys[keys.length - 1]);
        else m.put(keys[keys.length - 1], value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public int getInt(String path, int def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public double getDouble(String path) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof Map ? deep -> new LinkedHashSet<>(((Map<String, Object>) v).keySet()) : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Here and in getConfigurationSection the deep flag is ignored and only top-level keys
        // come back, while Bukkit with deep true also lists nested dotted paths.
        return new LinkedHashSet<>(root.keySet());
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Options options() {
        return new Options();
    }

    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((k, v) -> {
            Object have = into.get(k);
            if (have == null) into.put(k, v);
            else if (have instanceof Map && v instanceof Map) merge((Map<String, Object>) have, (Map<String, Object>) v);
        });
    }

    public class Options {
        /** Copies the default keys missing here into this configuration, so getKeys and save see them. */
        public Options copyDefaults(boolean value) {
            if (value && defaults != null) merge(root, defaults.root);
            return this;
        }
    }
}
