// Stand-in for Spigot's FileConfiguration: values by dotted path in nested maps, with defaults that
// reads fall back to and that a save copies in when copyDefaults is on.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps values in nested maps addressed by dotted paths, falls back to the defaults on reads, and
 * merges the defaults in on save when copyDefaults is on.
 */
public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfigurationOptions options() { return options; }
    public void setDefaults(FileConfiguration defaultValues) { defaults = defaultValues; }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
        }
        // A path that ends at a section gives its raw Map here, where Spigot gives a
        // ConfigurationSection.
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.compute(parts[i],
                    (key, old) -> old instanceof Map ? old : new LinkedHashMap<String, Object>());
        }
        if (value == null) section.remove(parts[parts.length - 1]);
        else section.put(parts[parts.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    public double getDouble(String path) { return getDouble(path, 0); }
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every element is turned into text, including nulls and nested maps, where Spigot keeps
        // only strings and primitive wrappers.
        if (get(path) instanceof List<?> values) values.forEach(value -> list.add(String.valueOf(value)));
        return list;
    }

    /** The top-level keys (deep listing is not used by the plug-in, so it is not kept apart). */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>(root.keySet());
        if (options.copyDefaults() && defaults != null) keys.addAll(defaults.root.keySet());
        return keys;
    }

    public void save(File file) throws IOException {
        Map<String, Object> data = options.copyDefaults() && defaults != null ? merge(defaults.root, root) : root;
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), data.isEmpty() ? "" : new Yaml(dumper).dump(data), StandardCharsets.UTF_8);
    }

    /** Values over defaults, section by section. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> values) {
        Map<String, Object> merged = new LinkedHashMap<>(base);
        values.forEach((key, value) -> merged.put(key, value instanceof Map && base.get(key) instanceof Map
                ? merge((Map<String, Object>) base.get(key), (Map<String, Object>) value) : value));
        return merged;
    }
}
