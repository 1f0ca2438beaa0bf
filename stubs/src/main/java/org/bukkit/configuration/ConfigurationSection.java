package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Bukkit API: a section of a YAML file, read by dotted paths such as
 * "args.min". Keys keep their file order; a typed getter gives its default when the key is absent
 * or holds another type.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Fills this section from a map that SnakeYAML read, nested maps becoming sections. */
    protected void load(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                ConfigurationSection section = new ConfigurationSection();
                section.load(child);
                value = section;
            }
            values.put(String.valueOf(entry.getKey()), value);
        }
    }

    private Object value(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object head = values.get(path.substring(0, dot));
        return head instanceof ConfigurationSection section ? section.value(path.substring(dot + 1)) : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return value(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return value(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = value(path);
        return value == null || value instanceof ConfigurationSection || value instanceof List ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return value(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return value(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return value(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return value(path) instanceof Number value ? value.doubleValue() : def;
    }

    /** Never null: an absent key or another type gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (value(path) instanceof List<?> items) {
            for (Object item : items) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    list.add(item.toString());
                }
            }
        }
        return list;
    }
}
